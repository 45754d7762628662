/*
 * Turns keyboard character buffers into barcode events. connect loads prefix and suffix into a
 * PSHelper and registers this reader with KeyboardManager. Each buffer that then reaches the
 * dispatchCharsBuffer override is split by the helper, and the resulting barcodes go to every
 * registered listener as one BarcodeEvent. In simple mode the helper's getSimple runs only after a
 * quiet gap; otherwise get parses every buffer. disconnect unregisters the reader.
 */
package pa.equipment.scanner;

import java.util.concurrent.CopyOnWriteArrayList;

import pa.equipment.IDevice;
import pa.equipment.KeyboardManager;
import pa.equipment.KeyboardReader;
import pa.equipment.PSHelper;
import pa.tools.ParamsMap;
import pa.tools.StringParams;

public final class BarcodeScannerKeyboard extends KeyboardReader implements IBarcodeScanner, IDevice {
    
	private PSHelper barcodeHelper   = new PSHelper();
    private int error                = 0;
    private CopyOnWriteArrayList<IBarcodeListener> eventListeners = new CopyOnWriteArrayList<IBarcodeListener>();
    
    private StringParams params      = new StringParams();
    private boolean connected = false;
    /**
     * Holds the current buffer and, after parsing, whatever the helper left in the builder; the
     * next call overwrites it with the new buffer.
     */
    private String strData = new String();
    private long lastTickTime = System.currentTimeMillis();
    /**
     * Minimum gap in milliseconds between buffers that simple mode needs before it parses.
     */
    private long waitTime = 250;



    protected void process( String[] data ) {
        // Null means the helper found no barcode, so no event is sent.
        if( data == null )
            return;

        BarcodeEvent event = new BarcodeEvent( this, data );
        // The iteration runs over a copy, so a listener may be added or removed meanwhile, even
        // inside onBarcode.
        for( IBarcodeListener listener : eventListeners ) {
            listener.onBarcode(event);
        }
    }


    public boolean connect() {
        error = 0;
        
        // On failure the error set by prepareParams stays and the reader is not registered.
        if( !prepareParams() )
            return false;

        KeyboardManager.getInstance().addKeyboardDevice(this);
        connected = true;

        return true;
    }


    public boolean disconnect() {
        KeyboardManager.getInstance().removeKeyboardDevice(this);
        connected = false;

        // disconnect always reports success.
        error = 0;
        return true;
    }


	public boolean isConnected() {
		return connected;
	}


    public boolean setParams( StringParams params ) {
        this.params = params;
        // The new params replace the old ones even when they fail validation.
        return prepareParams();
    }


    public StringParams getParams() {
        return params;
    }


    public void setParam( String name, String value ) {
        params.setValue(name, value);
    }


    public String getParam( String name ) {
        return params.getValue(name);
    }


    /**
     * Both keys must be present, otherwise error 4 and false. The prefix is stored before the
     * suffix is checked, so a missing suffix still changes the prefix.
     */
    protected boolean prepareParams() {
        error = 0;
        
        if( params == null ) {
            error = 4;
            return false;
        }

        ParamsMap<String>.Value value;
        
        value = params.get("Префикс");
        if( value == null ) {
            error = 4;
            return false;
        }
        barcodeHelper.prefix = value.getValue();


        value = params.get("Суффикс");
        if( value == null ) {
            error = 4;
            return false;
        }
        barcodeHelper.suffix = value.getValue();

        return true;
    }


    public int getLastError() {
        return error;
    }



    public void addBarcodeListener(IBarcodeListener targetListener) {
        eventListeners.add(targetListener);
    }


    public void removeBarcodeListener( IBarcodeListener targetListener ) {
        eventListeners.remove(targetListener);
    }


	@Override
	public boolean dispatchCharsBuffer( String buffer ) {
        strData = buffer;

        // An empty buffer returns false without touching lastTickTime.
        if( strData.isEmpty() )
        	return false;

		String[] barcodes = null;
		
        // In simple mode, parsing happens only after more than waitTime ms have passed since
        // lastTickTime, the time of the buffer before this one.
        if( barcodeHelper.ifSimpleCheck() ) {
        	long tickTime = System.currentTimeMillis();
            long elapsedTime = tickTime - lastTickTime;

            if( elapsedTime > waitTime ) {
                StringBuilder sb = new StringBuilder(strData);
                barcodes = barcodeHelper.getSimple( sb );
                strData = sb.toString();
                process( barcodes );
            }
            // Every non-empty buffer updates the stamp, parsed or not: after a buffer at 0 ms,
            // buffers at 100 and 400 ms give gaps of 100 (skipped) and 300 (parsed).
            lastTickTime = tickTime;

        } else {
        	StringBuilder sb = new StringBuilder( strData );
        	barcodes = barcodeHelper.get( sb );
        	strData = sb.toString();
            process( barcodes );
        }

        // True only when the helper returned a barcode array, which has already been sent to
        // listeners.
        if( barcodes != null )
        	return true;
        else
        	return false;
}


@Override
public boolean test() {
    // No self-test: always fails with error 6.
    error = 6;
    return false;
}
    
}
