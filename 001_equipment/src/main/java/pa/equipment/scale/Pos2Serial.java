/*
 * Drives a POS2 scale over a serial port through ShtrihMProtocolSerial. Each operation builds a
 * command, usually starting with the password from the parameters via prepareCommand, and sends it
 * through execCommand. Byte 0 of the reply is the device's error code, which parseScaleError turns
 * into the shared error field. The bytes after it carry the result. Connection, port settings and
 * parameter storage come from ScaleSerial.
 */
package pa.equipment.scale;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import pa.equipment.ShtrihMProtocolSerial;
import pa.tools.Tools;

/**
 * Драйвер весов POS2
 */
public class Pos2Serial extends ScaleSerial
{
	/**
	 * Built over the inherited serialPort. Superclass fields are initialised before this one, so
	 * the port already exists at this point.
	 */
	private final ShtrihMProtocolSerial protocol = new ShtrihMProtocolSerial(serialPort);
	
	private final byte CMD_WEIGHT = 0x3A;
	private final byte CMD_TARA = 0x31;
	private final byte CMD_TARA_SET = 0x32;
	private final byte CMD_ZERO = 0x30;
	private final byte CMD_DEVICE_METRICS = (byte)0xFC;

	// IScale
	// --------------------------------------------------------------------------------------------------
	@Override
	public EScale getType()
	{
		return EScale.Pos2;
	}
	
	@Override
	public boolean tara() 
	{
		// Any protocol or device error makes execCommand return null and leaves its code in error.
		ShtrihMProtocolSerial.Command in = execCommand(CMD_TARA, 1000, true);
		if (in == null)
			return false;
		return true;
	}

	@Override
	public boolean tara(long v) 
	{
		// Built by hand because the password data must be followed by the tare value.
		ShtrihMProtocolSerial.Command out = prepareCommand(CMD_TARA_SET, 1000);
		if (out == null)
			return false;

		// Six bytes hold the password data and then the two-byte tare, so the password data must
		// be 4 bytes. Only the low 16 bits of v are kept: 70000 (hex 11170) becomes hex 1170. The
		// value then passes through Tools.swapBytes before it is written.
		ByteBuffer buffer = ByteBuffer.allocate(6);
		buffer.put(out.data);
		buffer.putShort(Tools.swapBytes((short)(v & 0xFFFF)));
		out.data = buffer.array();
		
		ShtrihMProtocolSerial.Command in = protocol.execCommand(out);
		// The protocol's error is kept only when there is no reply. A reply's own code replaces
		// it.
		error = protocol.getLastError();
		if (in != null)
		{
			error = parseScaleError(in);
			if (error != 0)
				return false;
		}
		else
			return false;
		return true;
	}
	
	@Override
	public boolean zero()
	{
		ShtrihMProtocolSerial.Command in = execCommand(CMD_ZERO, 1000, true);
		if (in == null)
			return false;
		return true;
	}
	
	@Override
	public ScaleWeight getWeight()
	{
		// Uses 1000 ms unless the Таймаут_Вес parameter gives another value.
		int timeout = 1000;
		String value = getParam("Таймаут_Вес");
		if (value != null)
			timeout = Integer.parseInt(value);
		
		ShtrihMProtocolSerial.Command in = execCommand(CMD_WEIGHT, timeout, true);
		if (in == null)
			return null;
		
		// Reply layout: bit 0 of byte 1 is the fixed flag (set in 0x03, clear in 0x02). Bytes 3 to
		// 6 hold the weight and bytes 7 and 8 the tare.
		boolean fixed = ((in.data[1] & 0x01) == 0x01); // Признак фиксации веса
		long weight = Tools.bytesToLong(in.data, 3, 4, true);
		long tara = Tools.bytesToLong(in.data, 7, 2, true);
		// An unsettled reading is reported as weight 0, but the tare is still returned.
		if (!fixed)
			weight = 0;
		return new ScaleWeight(weight, tara, 0, 0);
	}
	
	@Override
	public DeviceMetrics getDeviceMetrics()
	{
		int timeout = 1000;
		String value = getParam("Таймаут_ТипУстройства");
		if (value != null)
			timeout = Integer.parseInt(value);
		
		// Sent without the password prefix, using only the command byte and timeout.
		ShtrihMProtocolSerial.Command in = execCommand(CMD_DEVICE_METRICS, timeout, false);
		if (in == null)
			return null;

		String description = "Неизвестное устройство";
		// Bytes 1 to 6 are each read as one value into the six numeric fields.
		int type = Tools.byteToInt(in.data[1]);
		int subType = Tools.byteToInt(in.data[2]);
		int majorVersion = Tools.byteToInt(in.data[3]);
		int minorVersion = Tools.byteToInt(in.data[4]);
		int model = Tools.byteToInt(in.data[5]);
		int lang = Tools.byteToInt(in.data[6]);
		try
		{
			// The text starts at byte 7 and is decoded as Cp1251. If decoding throws, the
			// placeholder description is kept.
			description = new String(Tools.getBytes(in.data, 7, in.data.length + 1 - 8), "Cp1251");
		} catch (UnsupportedEncodingException e)
		{
		}
		
		return new DeviceMetrics(description, type, subType, majorVersion, minorVersion, model, lang);
	}

	// --------------------------------------------------------------------------------------------------
	protected ShtrihMProtocolSerial.Command execCommand(byte c, int timeout, boolean prepare)
	{
		// проверка подключения
		if (!isConnected())
		{
			// Not connected gives error 1 and null before anything is sent.
			error = 1;
			return null;
		}
		// выполняем команду
		ShtrihMProtocolSerial.Command in;
		// With prepare set, prepareCommand adds the password and a missing password stops here.
		// Without it, only the command byte and timeout are sent.
		if (prepare)
		{
			ShtrihMProtocolSerial.Command out = prepareCommand(c, timeout);
			if (out == null)
				return null;
			in = protocol.execCommand(out);
		}
		else
		{
			in = protocol.execCommand(c, timeout);
		}
		
		// Null is returned when there is no reply or the device code is not 0, with error holding
		// the reason. Otherwise the reply is returned.
		error = protocol.getLastError();
		if (in != null)
		{
			error = parseScaleError(in);
			if (error != 0)
				return null;
		}
		else
			return null;
		
		return in;
	}

	/**
	 * A missing Пароль parameter gives error 7 and null, and callers treat that as failure.
	 */
	protected ShtrihMProtocolSerial.Command prepareCommand(byte c, int timeout)
	{
		// получаем пароль
		String password = getParam("Пароль");
		if (password == null)
		{
			error = 7;
			return null;
		}

		ShtrihMProtocolSerial.Command out = protocol.createCommand();
		out.cmd = c;
		out.data = Tools.additionString(password, '0', 4, true).getBytes();
		out.timeout = timeout;
		
		return out;
	}
	
	/**
	 * Maps the reply's first byte to an error code. 0 stays 0, each listed code becomes 3000 plus
	 * its decimal value, and any other byte gives 2. Example: 0x96 is -106 as a Java byte, becomes
	 * 150 after masking, and gives 3150. The decimal case 180 gives 3180.
	 */
	protected int parseScaleError(ShtrihMProtocolSerial.Command cmd)
	{
		// код ошибки - беззнаковый байт
		switch (cmd.data[0] & 0xFF)
		{
			case 0x00: return 0;
			case 0x11: return 3017;
			case 0x78: return 3120;
			case 0x79: return 3121;
			case 0x7A: return 3122;
			case 0x7B: return 3123;
			case 0x7C: return 3124;
			case 0x96: return 3150;
			case 0x97: return 3151;
			case 0x98: return 3152;
			case 0xA6: return 3166;
			case 0xA7: return 3167;
			case 0xAA: return 3170;
			case 180: return 3180;
			case 181: return 3181;
			case 182: return 3182;
			case 183: return 3183;
			case 184: return 3184;
			case 185: return 3185;
			case 186: return 3186;
			default: return 2;
		}
	}
	
}
