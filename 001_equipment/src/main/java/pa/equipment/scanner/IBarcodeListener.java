/*
 * Callback that scanners invoke with each BarcodeEvent they dispatch.
 */
package pa.equipment.scanner;

import java.util.EventListener;

public interface IBarcodeListener extends EventListener {
	   public void onBarcode(BarcodeEvent event);
	}
