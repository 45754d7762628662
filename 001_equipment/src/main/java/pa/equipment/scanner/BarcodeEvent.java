/*
 * Event carrying the barcode strings decoded in one pass, passed to each IBarcodeListener.
 */
package pa.equipment.scanner;

import pa.equipment.DeviceEvent;

public class BarcodeEvent extends DeviceEvent {
	
	private static final long serialVersionUID = 1L;
	
	public BarcodeEvent( Object source, String[] data ) {
		super( source, Type.Barcode );
		this.data = data;
	}
	
	public String[] getBarcodes(){
		return data;
	}
}
