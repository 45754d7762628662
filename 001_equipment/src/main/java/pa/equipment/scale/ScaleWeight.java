/*
 * Immutable scale reading: raw weight, tare, price and sum, plus weight and tare divided by 1000
 * as floats for the kilogram text of toString.
 */
package pa.equipment.scale;

public class ScaleWeight {

    public final long weight;
    public final long tara;
    public final long price;
    public final long summ;

    public final float fWeight;
    public final float fTara;      

    public ScaleWeight( long weight, long tara, long price, long summ ) {
        this.weight = weight;
        this.tara   = tara;
        this.price  = price;
        this.summ   = summ;
        
        // Example: weight 1250 gives fWeight 1.25.
        fWeight = weight / 1000.0f;
        fTara   = tara   / 1000.0f;
    }
    


    @Override
    public String toString() {
        String rc = "Вес: "+fWeight+" кг. \r\n";
             rc += "Тара: "+fTara+" кг.";
        
        return rc;
    }

    
}
