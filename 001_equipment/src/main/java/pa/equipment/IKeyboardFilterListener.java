package pa.equipment;

import java.util.EventListener;

/**
 * Фильтрованный слушатель клавиатуры
 */
public interface IKeyboardFilterListener extends EventListener {
  /**
   * Обработчик событий клавиатуры
   * 
   * @param event
   *          событие
   * @return
   *          true  - событие обработано и дальше не передается,
   *          false - событие не обработано и передается следующим 
   *                  слушателям
   */
  public boolean onKeyEvent(KeyboardEvent event);
}
