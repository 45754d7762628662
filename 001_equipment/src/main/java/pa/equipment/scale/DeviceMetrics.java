/*
 * Holds a scale's identification as returned by the device: a text description plus six numbers
 * for type, subtype, version, subversion, model and language. All fields are final and set once in
 * the constructor. toString prints the description on one line and each number on its own line
 * after a CRLF and a tab.
 */
package pa.equipment.scale;

/**
 * Характеристики устройства
 */
public class DeviceMetrics
{
	final public String description;
	final public int type;
	final public int subType;
	final public int majorVersion;
	final public int minorVersion;
	final public int model;
	final public int lang;

	/** 
	 * Конструктор
	 */
	public DeviceMetrics(String description, int type, int subType, int majorVersion, int minorVersion, int model, int lang)
	{
		super();
		this.description = description;
		this.type = type;
		this.subType = subType;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.model = model;
		this.lang = lang;
	}
	
	@Override
	public String toString()
	{
		String s = "Название весов: " + description;
		s += "\r\n\tтип: " + type;
		s += "\r\n\tподтип: " + subType;
		s += "\r\n\tверсия: " + majorVersion;
		s += "\r\n\tподверсия: " + minorVersion;
		s += "\r\n\tмодель: " + model;
		s += "\r\n\tязык: " + lang;
		return s;
	}
}
