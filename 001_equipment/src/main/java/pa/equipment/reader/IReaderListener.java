package pa.equipment.reader;

import java.util.EventListener;

/** 
 * Интерфейс сканера штрих-кода
 */
public interface IReaderListener extends EventListener
{
//	onReader(ReaderEvent event) – метод вызываемый объектом, сгенерировавшим событие
	
	/**
	 * Сработка DeviceEvent.Type.Reader объекта, к которому подключен обработчик
	 */
	public void onReader(ReaderEvent event);
}
