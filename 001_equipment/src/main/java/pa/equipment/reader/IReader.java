package pa.equipment.reader;

/** 
 * Интерфейс сканера штрих-кода
 */
public interface IReader {
	
//------------------------------------------------------------------------------
	/**
	 * Добавить обработчик событий сканера
	 * @param targetListener Ссылка на свой класс, который реализует интерфейс IReaderListener
	 */
	public void addReaderListener(IReaderListener targetListener);
	
	/**
	 * Удалить обработчик событий сканера
	 * @param targetListener Ссылка на свой класс, который реализует интерфейс IReaderListener
	 */
	public void removeReaderListener(IReaderListener targetListener);

}
