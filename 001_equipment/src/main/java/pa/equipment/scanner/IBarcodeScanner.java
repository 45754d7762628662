/*
 * Registration contract for listeners receiving barcodes decoded by a scanner.
 */
package pa.equipment.scanner;

public interface IBarcodeScanner {

    public void addBarcodeListener(IBarcodeListener targetListener);

    public void removeBarcodeListener(IBarcodeListener targetListener);
}
