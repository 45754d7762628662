/*
 * Turns text typed by a keyboard-attached barcode scanner into reader events. connect checks the
 * prefix and suffix parameters, copies them into a PSHelper and registers the device with the
 * KeyboardManager instance. From then on each character buffer arrives through
 * dispatchCharsBuffer, the helper cuts barcodes from it, and process sends one ReaderEvent holding
 * them to every registered listener. One error code, read through getLastError, records the last
 * failure.
 */
package pa.equipment.reader;

import java.util.concurrent.CopyOnWriteArrayList;

import pa.equipment.IDevice;
import pa.equipment.KeyboardManager;
import pa.equipment.KeyboardReader;
import pa.equipment.PSHelper;
import pa.tools.ParamsMap;
import pa.tools.StringParams;

/** 
 * Сканер штрих-кода, подключаемый через клавиатуру
 */
public class ReaderKeyboard extends KeyboardReader implements IReader, IDevice
{
	/**
	 * Cuts barcodes out of buffers using the prefix and suffix that prepareParams copies into it.
	 */
	private PSHelper readerHelper = new PSHelper();
	
	private int error = 0;
	/**
	 * A copy-on-write list lets listeners be added or removed while process iterates, without a
	 * ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<IReaderListener> eventListeners = new CopyOnWriteArrayList<IReaderListener>();
	private StringParams params = new StringParams();
	private boolean connected = false;
	
	private String strData = new String();
	private long lastTickTime = System.currentTimeMillis();
	private long waitTime = 250l;
	
	/** 
	 * Конструктор
	 */
	public ReaderKeyboard()
	{
	}
	
	/**
	 * A null array means there is nothing to send. Otherwise every listener gets the same event
	 * object.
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
		// If the prefix or suffix is missing, the device is not registered and stays disconnected,
		// with error 4 left by prepareParams.
		if (!prepareParams())
			return false;
		
		KeyboardManager.getInstance().addKeyboardDevice(this);
		connected = true;
		return true;
	}

	@Override
	public boolean disconnect()
	{
		KeyboardManager.getInstance().removeKeyboardDevice(this);
		connected = false;
		error = 0;
		return true;
	}

	@Override
	public boolean isConnected()
	{
		return connected;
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
	
	/**
	 * Returns false with error 4 if the map is null or lacks either key. A key that is present but
	 * empty passes. The prefix is stored before the suffix is checked, so a map holding only a
	 * prefix still changes the helper.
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
		
		return true;
	}
	
	@Override
	public int getLastError()
	{
		return error;
	}
	
	@Override
	public boolean test()
	{
		// Self-test is not available for this device, so it always fails with error 6.
		error = 6;
		return false;
	}
	// ---------------------------------------------------------------------------
	@Override
	public boolean dispatchCharsBuffer(String buffer)
	{
		// The new buffer replaces strData rather than being added to it. An empty buffer is
		// rejected at once.
		strData = buffer;
		if(strData.isEmpty())
			return false;
		
		String[] barcodes = null;
		
		if(readerHelper.ifSimpleCheck())
		{
			// In simple-check mode, a buffer is parsed only when more than waitTime (250 ms) has
			// passed since lastTickTime, the time of the buffer before it.
			long elapsedTime = System.currentTimeMillis() - lastTickTime;
			// Example: after a buffer at 0 ms, a buffer at 100 ms is skipped because 100 is not
			// over 250, and lastTickTime moves to 100. A buffer at 400 ms is then parsed, with 300
			// ms elapsed.
			if(elapsedTime > waitTime)
			{
				StringBuilder sb = new StringBuilder(strData);
				// The builder is copied back into strData afterwards, so whatever text the helper
				// leaves in it becomes the current text.
				barcodes = readerHelper.getSimple(sb);
				strData = sb.toString();
				process(barcodes);
			}
			lastTickTime = System.currentTimeMillis();
		}
		else
		{
			StringBuilder sb = new StringBuilder(strData);
			barcodes = readerHelper.get(sb);
			strData = sb.toString();
			process(barcodes);
		}
		
		// True only when the helper returned barcodes. In simple-check mode a skipped buffer
		// leaves barcodes null, so it returns false.
		if(barcodes != null)
			return true;
		return false;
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
}
