/*
 * Base for scales on a serial port. It holds the parameter map, the port and one error code.
 * connect checks the port settings and passes them to the port before opening it, and disconnect
 * closes the port. The scale operations and the self-test here all set error 6 and fail, so a
 * subclass overrides the ones it supports and reuses the protected port, parameters and error
 * field. EquipmentTools.parseSerialPortError converts port errors from opening or closing into
 * device codes.
 */
package pa.equipment.scale;

import org.apache.log4j.Logger;

import pa.equipment.EquipmentTools;
import pa.equipment.IDevice;
import pa.serialport.SerialPortReadWrite;
import pa.tools.ParamsMap;
import pa.tools.StringParams;

/**
 * Абстрактный драйвер весов, подключаемых через СОМ порт
 */
public abstract class ScaleSerial implements IScale, IDevice
{
	/**
	 * Logs entry to and exit from connect and prepareParams at debug level.
	 */
	private final Logger logger = Logger.getLogger(ScaleSerial.class);
	
	/**
	 * Created together with the object, so subclass field initialisers can already wrap it.
	 */
	protected final SerialPortReadWrite serialPort = new SerialPortReadWrite();
	
	protected StringParams params = new StringParams();
	/**
	 * Last error code: 0 after a successful connect or disconnect, 4 for bad parameters, 6 for
	 * unsupported operations, and other values from the port or from subclasses.
	 */
	protected int error = 0;
	
	// IDevice
	// ---------------------------------------------------------------------------
	@Override
	public boolean connect()
	{
		logger.debug("-->connect()");
		// загружаем настройки
		error = 0;
		// Parameters are checked before the port is touched, so a bad map leaves the port closed
		// with error 4.
		if (!prepareParams())
		{
			logger.debug("<--connect() false");
			return false;
		}
		
		// открываем порт
		if (serialPort.open())
		{
			error = 0;
			logger.debug("<--connect() true");
			return true;
		}
		
		// определение причины ошибки
		error = EquipmentTools.parseSerialPortError(serialPort.getError());
		logger.debug("<--connect() false");
		return false;
	}

	@Override
	public boolean disconnect()
	{
		// On success error is reset to 0. On failure the port's error is converted.
		if (serialPort.close()) // true - success , false - fail
		{
			error = 0;
			return true;
		}
		
		// определение причины ошибки
		error = EquipmentTools.parseSerialPortError(serialPort.getError());
		return false;
	}
	
	@Override
	public boolean isConnected()
	{
		return serialPort.isOpened();
	}
	
	/**
	 * Replaces the map and checks it at once. A null map is stored and gives false with error 4;
	 * setParam and getParam need a non-null map.
	 */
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
	 * All five keys must be present. The first missing key stops with error 4 and nothing is
	 * passed to the port. Integer.parseInt reads the numbers, so a non-numeric value throws
	 * NumberFormatException instead of returning false.
	 */
	protected boolean prepareParams()
	{
		logger.debug("-->prepareParams()");
		// Загружаем настройки COM порта
		error = 0;
		String port;
		int baudrate;
		int dataBits;
		int stopBits;
		int parity;
		
		if (params == null)
		{
			error = 4;
			return false;
		}
		ParamsMap<String>.Value value;

		value = params.get("Порт");
		if (value == null)
		{
			error = 4;
			logger.debug("-->prepareParams() false (IDevice.PARAM_PORT)");
			return false;
		}
		port = value.getValue();
		logger.debug("port '" + port + "'");

		value = params.get("Скорость");
		if (value == null)
		{
			error = 4;
			logger.debug("-->prepareParams() false (IDevice.PARAM_BAUDRATE)");
			return false;
		}
		baudrate = Integer.parseInt(value.getValue());
		logger.debug("baudrate '" + baudrate + "'");

		value = params.get("БитДанных");
		if (value == null)
		{
			error = 4;
			logger.debug("-->prepareParams() false (IDevice.PARAM_DATABITS)");
			return false;
		}
		dataBits = Integer.parseInt(value.getValue());
		logger.debug("dataBits '" + dataBits + "'");

		value = params.get("СтопБит");
		if (value == null)
		{
			error = 4;
			logger.debug("-->prepareParams() false (IDevice.PARAM_STOPBITS)");
			return false;
		}
		stopBits = Integer.parseInt(value.getValue());
		logger.debug("stopBits '" + stopBits + "'");

		value = params.get("Четность");
		if (value == null)
		{
			error = 4;
			logger.debug("-->prepareParams() false (IDevice.PARAM_PARITY)");
			return false;
		}
		parity = Integer.parseInt(value.getValue());
		logger.debug("parity '" + parity + "'");
		
		// все параметры загружены
		serialPort.setSerialParams(port, baudrate, dataBits, stopBits, parity);
		logger.debug("-->prepareParams() true");
		return true;
	}

	@Override
	public int getLastError()
	{
		return error;
	}
	
	/**
	 * Default for scales without a zero command: error 6 and false. The tare, weight, metrics and
	 * test defaults below fail the same way.
	 */
	@Override
	public boolean zero()
	{
		error = 6;
		return false;
	}

	@Override
	public boolean tara()
	{
		error = 6;
		return false;
	}
	
	@Override
	public boolean tara(long v)
	{
		error = 6;
		return false;
	}
	
	@Override
	public DeviceMetrics getDeviceMetrics()
	{
		error = 6;
		return null;
	}

	@Override
	public ScaleWeight getWeight()
	{
		error = 6;
		return null;
	}

	@Override
	public boolean test()
	{
		error = 6;
		return false;
	}
}
