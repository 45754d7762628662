package pa.equipment;

import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.KeyStroke;

import pa.tools.Tools;

/**
 * Таблица соответствий таблицы строки из класса KeyEvent 
 * и таблицы символов
 */
public final class KeyboardLayout {
	/**
	 * Внутренний класс для хранения таблицы соответствий
	 * строки из класса KeyEvent и таблицы символов
	 * 
	 */
  private class Entry {
	  char c;
	  KeyStroke k;
	  public Entry(char c, KeyStroke k) {
		  this.c = c;
		  this.k = k;
	  }
  }
  /**
   * The defaults are added before the resource lines, and getChar takes the first match, so a
   * default entry wins over a resource line with the same key or character.
   */
  private final ArrayList<Entry> keyStrokes = new ArrayList<Entry>();
  
  private final String name;
  private final String charsetName;
  
  /**
   * Конструктор
   * 
   * @param name					имя таблицы раскладки клавиатуры
   * @param charsetName	имя кодировки 
   */
  public KeyboardLayout(String name, String charsetName) {
    this.name = name;
    this.charsetName = charsetName;
    init();
  }
  
  /**
   * Возвращает имя таблицы раскладки клавиатуры
   * @return
   * 	имя таблицы раскладки клавиатуры
   */
  public String name() { return name; }
  /**
   * Возвращает имя кодировки таблицы раскладки клавиатуры
   * @return
   * 	имя кодировки таблицы раскладки клавиатуры
   */
  public String charsetName() { return charsetName; }
    
  /**
   * Возвращает символ в кодировке клавиатурной таблицы
   * из события keyStroke клавиатуры
   * 
   * @param keyStroke		событие клавиатуры 
   * @return	символ в кодировке клавиатурной таблицы
   */
  public Character getChar(KeyStroke keyStroke) {
  	return getChar(keyStroke.getKeyCode(), keyStroke.getModifiers(), keyStroke.getKeyChar());
  }
  /**
   * Возвращает символ в кодировке клавиатурной таблицы
   * из события keyStroke клавиатуры
   * 
   * @param keyCode		код клавиши
   * @param modifiers	модификаторы
   * @param c					символ (трактовка зависит от кодировки)
   * @return	символ в кодировке клавиатурной таблицы
   */
  public Character getChar(int keyCode, int modifiers, char c) {
  	Character v = null;
  	
    for (Entry entry :keyStrokes) {
      // Modifiers must be equal in both branches. Otherwise an entry matches on either the key
      // code or the character, so shift+3 never matches an entry stored with no modifiers.
      if ((entry.k.getKeyCode() == keyCode) && (entry.k.getModifiers() == modifiers) ||
      		(entry.c == c) && (entry.k.getModifiers() == modifiers)) {
        v = entry.c;
        break;
      }
    }
  	
  	return v;
  }
  
  @Override
  public String toString() {
    return "KeyboardLayout(name = '" + name 
		+ "', charsetName = '" + charsetName + "')";
  }
  
  private void initialiseDefaults() {
    // The char widens to the int keyCode overload. '0'..'9' are 48..57, which equal VK_0..VK_9, so
    // for example '5' (53) is mapped to key code VK_5 with no modifiers.
    for (char c = '0'; c <= '9'; c++) {
    	keyStrokes.add(new Entry(c, KeyStroke.getKeyStroke(c, 0)));
    }
    // Enter maps to line feed (10), Tab to 9, Backspace to 8 and Space to 32, all with no
    // modifiers.
    keyStrokes.add(new Entry((char)10, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
    keyStrokes.add(new Entry((char)9,  KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
    keyStrokes.add(new Entry((char)8,  KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0)));
    keyStrokes.add(new Entry((char)32, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0)));
  }
  
  /**
   * The defaults are always present. If no resource named after the layout exists, they are the
   * only entries.
   */
  private void init() {
    initialiseDefaults();

    // строка ресурса: символ, разделитель, описание KeyStroke
    String path = "pa/equipment/layouts/" + name;
		InputStream in = getClass().getClassLoader().getResourceAsStream(path);
    if (in != null) {
      ArrayList<String> lines = Tools.getLines(in, charsetName);
      for(String line : lines) {
        if (line.isEmpty()) 
          continue;
        // Each line holds the character at index 0, a separator at index 1, and a KeyStroke
        // description from index 2. For example, "# shift 3" maps '#' to shift+3.
        String keyStrokeSpec = line.substring(2);
        keyStrokes.add(new Entry(line.charAt(0), KeyStroke.getKeyStroke(keyStrokeSpec)));
      }
    }
  }
}
