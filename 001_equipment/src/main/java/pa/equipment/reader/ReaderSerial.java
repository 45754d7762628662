/*
 * Reads barcodes from a scanner on a serial port. prepareParams loads the prefix and suffix into a
 * PSHelper and passes the port settings to the port. connect opens the port, starts a timer that
 * fires every 10 ms, and subscribes to port events. onSerialPortEvent appends received text to a
 * shared buffer and records the time. The timer task holds the same lock while it cuts barcodes
 * out of that buffer and passes them to listeners through process. disconnect cancels the timer
 * and unsubscribes before closing the port.
 */
package pa.equipment.reader;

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

/** 
 * Сканнер штрих-кода, подключаемый через COM порт
 * pa.serialport.SerialPortReader
 */
public final class ReaderSerial implements IReader, ISerialPortListener, IDevice
{
	private final SerialPortReader serialPort = new SerialPortReader();
	
	/**
	 * Time of the last received data. The timer task compares it with waitTime to detect a pause
	 * of more than 250 ms.
	 */
	private long lastTickTime = System.currentTimeMillis();
	private long waitTime = 250l;
	/**
	 * Text received but not yet consumed. It is read and written only while this object's lock is
	 * held.
	 */
	private String strData = new String();
	private PSHelper readerHelper = new PSHelper();
	
	/**
	 * Null until connect opens the port, and set back to null on disconnect.
	 */
	private Timer timer;
	
	private int error = 0;
	private final CopyOnWriteArrayList<IReaderListener> eventListeners = new CopyOnWriteArrayList<IReaderListener>();
	private StringParams params = new StringParams();
	
	/** 
	 * Конструктор
	 */
	public ReaderSerial()
	{
	}
	
	/**
	 * Skips a null array; otherwise each listener gets the same event. This runs on the timer
	 * thread while the object's lock is held, so incoming data waits until the listeners return.
	 */
	protected void process(String[] data)
	{
		if (data == null)
			return;

		ReaderEvent event = new ReaderEvent(this, data);
		for(IReaderListener next : eventListeners)
		{
			next.onReader(event);
		}
	}
	
	// IDevice
	// ---------------------------------------------------------------------------
	@Override
	public boolean connect()
	{
		error = 0;
		if (!prepareParams())
			return false;

		// открываем порт и запускаем разбор принятых данных
		if(serialPort.open())
		{
			timer = new Timer();
			// Polls the buffer at once and then every 10 ms until disconnect cancels the timer.
			timer.schedule(new WaitTimer(), 0, 10);
			
			serialPort.addSerialPortListener(this);
			return true;
		}

		// определение причины ошибки
		int err = serialPort.getError();
		// Maps port error codes to device error codes. -4 and -5 give 5, -3 gives 4, -2 gives 3,
		// and -1 or any other value gives 2.
		switch (err)
		{
			case -5: err = 5; break;
			case -4: err = 5; break;
			case -3: err = 4; break;
			case -2: err = 3; break;
			case -1: err = 2; break;
			default: err = 2; break;
		}
		error = err;

		return false;
	}

	@Override
	public boolean disconnect()
	{
		if (timer != null)
		{
			// A cancelled Timer cannot take new tasks, so the reference is dropped and the next
			// connect creates a new one.
			timer.cancel();
			timer = null;
		}
		
		serialPort.removeSerialPortListener(this);
		error = 0;
		// The method returns whatever the port's close returns. error is reset to 0 either way.
		return serialPort.close(); // true - success , false - fail
	}

	@Override
	public boolean isConnected()
	{
		return serialPort.isOpened();
	}

	@Override
	public int getLastError()
	{
		return error;
	}
	
	@Override
	public boolean setParams(StringParams params)
	{
		this.params = params;
		return prepareParams();
	}

	@Override
	public StringParams getParams()
	{
		return params;
	}

	@Override
	public void setParam(String name, String value)
	{
		params.setValue(name, value);
	}
	
	@Override
	public String getParam(String name)
	{
		return params.getValue(name);
	}
	
	public void onSerialPortEvent(SerialPortEvent event)
	{
		// Only DATA_RECEIVED carries data to append. Every other type is ignored.
		if (event.getEventType() != SerialPortEvent.DATA_RECEIVED)
			return;

		SerialPort.ReceivedData data = event.getData();
		
		// Uses the same lock as WaitTimer.run, so an append cannot interleave with the timer
		// cutting barcodes out of strData.
		synchronized (this)
		{
			strData += data.strData;
			lastTickTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Returns false with error 4 on a null map or on any missing key. The port settings reach the
	 * port only when all seven keys are present, but the prefix and suffix are stored as soon as
	 * each is read. Integer.parseInt reads the numeric settings, so a non-numeric value throws
	 * NumberFormatException instead of setting an error.
	 */
	protected boolean prepareParams()
	{
		error = 0;

		if (params == null)
		{
			error = 4;
			return false;
		}
		ParamsMap<String>.Value value = params.get("Префикс");
		if (value == null)
		{
			error = 4;
			return false;
		}
		readerHelper.prefix = value.getValue();

		value = params.get("Суффикс");
		if (value == null)
		{
			error = 4;
			return false;
		}
		readerHelper.suffix = value.getValue();
		

		// Загружаем настройки COM порта
		String port;
		int baudrate;
		int dataBits;
		int stopBits;
		int parity;

		value = params.get("Порт");
		if (value == null)
		{
			error = 4;
			return false;
		}
		port = value.getValue();

		value = params.get("Скорость");
		if (value == null)
		{
			error = 4;
			return false;
		}
		baudrate = Integer.parseInt(value.getValue());

		value = params.get("БитДанных");
		if (value == null)
		{
			error = 4;
			return false;
		}
		dataBits = Integer.parseInt(value.getValue());

		value = params.get("СтопБит");
		if (value == null)
		{
			error = 4;
			return false;
		}
		stopBits = Integer.parseInt(value.getValue());

		value = params.get("Четность");
		if (value == null)
		{
			error = 4;
			return false;
		}
		parity = Integer.parseInt(value.getValue());

		serialPort.setSerialParams(port, baudrate, dataBits, stopBits, parity);
		return true;
	}
	
	@Override
	public void addReaderListener(IReaderListener targetListener)
	{
		eventListeners.add(targetListener);
	}

	@Override
	public void removeReaderListener(IReaderListener targetListener)
	{
		eventListeners.remove(targetListener);
	}
	
	//--------------------------------
	class WaitTimer extends TimerTask
	{
		@Override
		public void run()
		{
			synchronized (ReaderSerial.this) // блокируем, т.к. в строку может в любой момент упасть следующий символ
			{
				if(strData.isEmpty())
					return;
				
				// Simple-check mode waits until no data has arrived for more than 250 ms, then
				// parses the whole buffer once.
				if(readerHelper.ifSimpleCheck())
				{
					long elapsedTime = System.currentTimeMillis() - lastTickTime;
					if(elapsedTime > waitTime)
					{
						StringBuilder sb = new StringBuilder(strData);
						String[] data = readerHelper.getSimple(sb);
						strData = sb.toString();
						process(data);
					}
				}
				else
				{
					// Otherwise the buffer is parsed on every tick. If no new data has arrived for
					// more than 250 ms, any text left over is dropped so it cannot join the next
					// scan. Example: data last came 300 ms ago and the helper left "12" in the
					// builder, so strData becomes empty.
					StringBuilder sb = new StringBuilder(strData);
					String[] data = readerHelper.get(sb);
					strData = sb.toString();
					process(data);
					long elapsedTime = System.currentTimeMillis() - lastTickTime;
					if(elapsedTime > waitTime)
					{
						strData = new String();						
					}
				}
			}
		}
	}

	@Override
	public boolean test()
	{
		// Self-test is not available, so it always fails with error 6.
		error = 6;
		return false;
	}
}
