/*
 * Reads barcodes from a serial port in two threads of work. onSerialPortEvent appends received
 * text to strData and stamps lastTickTime. A Timer task running every 5 ms parses strData with a
 * PSHelper and publishes BarcodeEvents to the listeners. Both sides lock on the scanner instance,
 * so appends and parses never interleave. connect needs prepareParams to pass the prefix, suffix
 * and serial settings before it opens the port. disconnect cancels the timer, detaches the
 * listener and closes the port.
 */
package pa.equipment.scanner;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Timer;
import java.util.TimerTask;

import pa.equipment.IDevice;
import pa.equipment.PSHelper;
import pa.serialport.ISerialPortListener;
import pa.serialport.SerialPort;
import pa.serialport.SerialPortEvent;
import pa.serialport.SerialPortReader;
import pa.tools.ParamsMap;
import pa.tools.StringParams;

public final class BarcodeScannerSerial implements IBarcodeScanner, ISerialPortListener, IDevice {
	
    private final SerialPortReader serialPort = new SerialPortReader();
    
    /**
     * Time of the last received chunk; written by onSerialPortEvent and read by the timer task,
     * both under the scanner's lock.
     */
    private long lastTickTime = System.currentTimeMillis();
    private long waitTime = 250;
    
    /**
     * Received text not yet consumed by the helper; guarded by the same lock.
     */
    private String strData = new String();
    private PSHelper barcodeHelper = new PSHelper();
    
    /**
     * Created on each successful connect, then cancelled and cleared by disconnect.
     */
    private Timer timer;
    private int error = 0;
    private final CopyOnWriteArrayList<IBarcodeListener> eventListeners = new CopyOnWriteArrayList<IBarcodeListener>();
    private StringParams params = new StringParams();
    
    /**
     * Runs on the Timer's thread every 5 ms; holding the scanner's lock keeps it from interleaving
     * with appends from onSerialPortEvent.
     */
    class WaitTimer extends TimerTask {
 
    	public void run() {
    		synchronized ( BarcodeScannerSerial.this ) {
	            // Nothing is pending, so this tick does nothing.
	            if( strData.isEmpty() ) {
	                return;
	            }

	            if( barcodeHelper.ifSimpleCheck() ) {
	            	long tickTime = System.currentTimeMillis();
	                long elapsedTime = tickTime - lastTickTime;

	                // Parses only once the port has been quiet longer than waitTime: after a chunk
	                // at 1000 ms, ticks up to 1250 ms skip and the first later tick parses, and
	                // any leftover stays in strData.
	                if( elapsedTime > waitTime ) {
	                    StringBuilder sb = new StringBuilder(strData);
	                    String[] barcodes = barcodeHelper.getSimple(sb);
	                    strData = sb.toString();
	                    process( barcodes );
	                }

	            } else {
	            	// Outside simple mode every tick with pending data parses at once, without
	            	// waiting for quiet.
	            	StringBuilder sb = new StringBuilder( strData );
	                String[] barcodes = barcodeHelper.get(sb);
	                strData = sb.toString();
	                process( barcodes );
	                
	                // drop leftover data once the port has been quiet long enough
	                long tickTime = System.currentTimeMillis();
	                long elapsedTime = tickTime-lastTickTime;
	                if( elapsedTime > waitTime ) {
	                    strData = new String();
	                }
	            }
    		}
		}
	}


    /**
     * Called from WaitTimer while the scanner's lock is held, so listeners run on the timer thread
     * and incoming port data waits until they return.
     */
    protected void process(String[] data) {
        if(data == null)
            return;

        BarcodeEvent event = new BarcodeEvent( this, data );
        for( IBarcodeListener listener : eventListeners ) {
            listener.onBarcode(event);
        }
    }


    public boolean connect() {
        error = 0;
        
        if( !prepareParams() )
            return false;
        
        // The timer starts with no delay and a 5 ms period, before the port listener is attached.
        if( serialPort.open() ) {
            timer = new Timer();
            timer.schedule( new WaitTimer(), 0, 5 );
            
            serialPort.addSerialPortListener(this);
            
            return true;
        }

        // Port error codes -1 to -5 become errors 2 to 6, for example -3 becomes 4; any other code
        // becomes 2.
        int err = serialPort.getError();
        switch( err ) {
            case -5:
                error = 6;
                break;
            case -4:
                error = 5;
                break;
            case -3:
                error = 4;
                break;
            case -2:
                error = 3;
                break;
            case -1:
                error = 2;
                break;
            default:
                error = 2;
        }

        return false;
    }


    public boolean disconnect() {
        if( timer != null ) {
            timer.cancel();
        }
        timer = null;

        serialPort.removeSerialPortListener(this);
        
        // The error is cleared even if close fails; the result of close is what disconnect
        // returns.
        error = 0;
        return serialPort.close();
    }


    public boolean isConnected() {
        // Reflects only the port state, not whether the timer is running.
        return serialPort.isOpened();
    }


    public int getLastError() {
        return error;
    }


    public boolean setParams(StringParams params) {
        this.params = params;
        return prepareParams();
    }


    public StringParams getParams() {
        return params;
    }


    public void setParam( String name, String value ) {
        params.setValue(name, value);
    }


    public String getParam(String name) {
        return params.getValue(name);
    }



    public void onSerialPortEvent( SerialPortEvent event ) {
        // only data-received events are handled
        if( event.getEventType() != SerialPortEvent.DATA_RECEIVED ) {
        	return;
        }

        // Appending and stamping together under the lock lets the timer measure quiet time against
        // the same data it will parse.
        SerialPort.ReceivedData data = event.getData();
        
        synchronized ( this ) {
        	strData += data.strData;
        	lastTickTime = System.currentTimeMillis();
        }
    }


    /**
     * All seven keys are required, otherwise error 4 and false. Prefix and suffix are stored as
     * soon as they are read, so a later missing key leaves them changed while the port settings
     * stay as before. The four numeric values go through Integer.parseInt, which throws
     * NumberFormatException on non-numeric text instead of setting an error.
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

        value = params.get("Порт");
        if( value == null ) {
        	error = 4;
        	return false;
        }
        String port = value.getValue();


        value = params.get("Скорость");
        if( value == null ) {
        	error = 4;
        	return false;
        }
        int baudrate = Integer.parseInt(value.getValue());


        value = params.get("БитДанных");
        if( value == null ) {
        	error = 4;
        	return false;
        }
        int dataBits = Integer.parseInt(value.getValue());
        

        value = params.get("СтопБит");
        if( value == null ) {
        	error = 4;
        	return false;
        }
        int stopBits = Integer.parseInt(value.getValue());


        value = params.get("Четность");
        if( value == null ) {
        	error = 4;
        	return false;
        }
        int parity = Integer.parseInt(value.getValue());
        
        // Port settings are applied only here, after every key was found.
        serialPort.setSerialParams(port, baudrate, dataBits, stopBits, parity);

        return true;
    }


    public void addBarcodeListener(IBarcodeListener targetListener) {
        // CopyOnWriteArrayList accepts duplicates, so a listener added twice is called twice;
        // remove drops one occurrence.
        eventListeners.add(targetListener);
    }


    public void removeBarcodeListener(IBarcodeListener targetListener) {
        eventListeners.remove(targetListener);
    }

    
    @Override
    public boolean test() {
        // No self-test: always fails with error 6.
        error = 6;
        return false;
    }


}
