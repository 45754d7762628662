/*
 * Carries the barcode strings a reader decoded, tagged with the Reader device event type, from the
 * reader to its listeners.
 */
package pa.equipment.reader;

import pa.equipment.DeviceEvent;

public class ReaderEvent extends DeviceEvent
{
	private static final long serialVersionUID = 1L;

	/** 
	 * Конструктор
	 */
	public ReaderEvent(Object source, String[] data) 
	{
		super(source, DeviceEvent.Type.Reader);
		this.data = data;
	}
	
	/**
	 * Возвращает сгенерированное сообщение
	 */
	public String[] getData()
	{
		return data;
	}
}
