package pa.equipment;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.im.InputContext;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import pa.tools.Tools;

/**
 * Мендежер клавиатуры
 */
public final class KeyboardManager implements AWTEventListener {
  /**
   * There is one shared manager. getInstance builds it lazily, and freeInstance drops it so that
   * the next call builds a new one.
   */
  private static KeyboardManager instance;
  
  protected final CopyOnWriteArrayList<IKeyboardFilterListener> eventFilterListeners =
      new CopyOnWriteArrayList<IKeyboardFilterListener>();
  protected final LinkedList<IKeyboardDevice> keyboardDevices =
      new LinkedList<IKeyboardDevice>();

  /**
   * A collected character buffer is handed out only after more than this many milliseconds pass
   * with no new character.
   */
  private int eventTuplesTimeout = 50; // миллисекунды
  // минимальная длина буфера для передачи отдельно
  private int minCharsBufferLen = 5; 

  private final ArrayList<KeyboardLayout> keyboardLayouts = new ArrayList<KeyboardLayout>();
  
  private final ArrayList<KeyboardEvent> eventsBuffer = new ArrayList<KeyboardEvent>();
  private final StringBuilder chars = new StringBuilder();
  private Handler handler = new Handler();
  
  private volatile boolean stop = true;
  
  private long lastEventTime = System.currentTimeMillis();
  private long lastCharTime = System.currentTimeMillis();
  
  private KeyboardManager() {}
  
  /**
   * Возвращает готовый к работе объект
   * <code>KeyboardManager</code>
   * 
   * @return объект <code>KeyboardManager</code>
   */
	public static KeyboardManager getInstance() {
	  if (instance == null) {
	    instance = new KeyboardManager();
      // Names are country codes because the current layout is looked up by the input locale's
      // country. US and GB are read with an empty charset name.
      instance.addKeyboardLayout("US", "");
      instance.addKeyboardLayout("GB", "");
      instance.addKeyboardLayout("RU", "Cp1251");
      // The AWT listener is registered only after the layouts exist, so the first key event
      // already finds them.
      instance.init();
	  }
	  return instance;
  }
  /**
   * Освобождает экземпляр объекта, возвращенного
   * методом {@link KeyboardManager#getInstance()}. 
   * Следующая попытка вызова метода 
   * {@link KeyboardManager#getInstance()} создаст новый 
   * экземпляр.
   */
	public static void freeInstance() {
	  instance.uninit();
	  instance = null;
  }
  /**
   * Возвращает статус NumLock
   * @return true если NumLock "зажат", false - не "зажат"
   */
  public static boolean getNumlockStatus() {
    return getLockKeyStatus(KeyEvent.VK_NUM_LOCK);
  }
  /**
   * Возвращает статус CapsLock
   * @return true если CapsLock "зажат", false - не "зажат"
   */
  public static boolean getCapslockStatus() {
    return getLockKeyStatus(KeyEvent.VK_CAPS_LOCK);
  }
  /**
   * Возвращает статус ScrollLock
   * @return true если ScrollLock "зажат", false - не "зажат"
   */
  public static boolean getScrolllockStatus() {
    return getLockKeyStatus(KeyEvent.VK_SCROLL_LOCK);
  }
  /**
   * Устанавливает статус NumLock
   * @param status true если начальный NumLock "зажат", 
   * false - не "зажат"
   */
  public static void setNumlockStatus(boolean status) {
    setLockKeyStatus(KeyEvent.VK_NUM_LOCK, status);
  }
  /**
   * Устанавливает статус CapsLock
   * @param status true если начальный CapsLock "зажат", 
   * false - не "зажат"
   */
  public static void setCapslockStatus(boolean status) {
    setLockKeyStatus(KeyEvent.VK_CAPS_LOCK, status);
  }
  /**
   * Устанавливает статус ScrollLock
   * @param status true если начальный ScrollLock "зажат", 
   * false - не "зажат"
   */
  public static void setScrolllockStatus(boolean status) {
    setLockKeyStatus(KeyEvent.VK_SCROLL_LOCK, status);
  }
  /**
   * Возвращает статус клавиши модификатора
   * @param key один из кодов VK_NUM_LOCK,
   * VK_CAPS_LOCK, или VK_SCROLL_LOCK, определенных в 
   * классе KeyEvent
   * @return true если клавиша "зажата", false 
   * - не "зажата"
   */
  public static boolean getLockKeyStatus(int key) {
    return Toolkit.getDefaultToolkit().getLockingKeyState(key);
  }
  /**
   * Устанавливает статус клавиши
   * @param key клавиша, один из кодов VK_NUM_LOCK,
   * VK_CAPS_LOCK, или VK_SCROLL_LOCK, определенных в 
   * классе KeyEvent 
   * @param status true если клавиша "зажата", false 
   * - не "зажата"
   */
  public static void setLockKeyStatus(int key, boolean status) {
    Toolkit.getDefaultToolkit().setLockingKeyState(key, status);
  }
  /**
   * Отписывается от событий клавиатуры AWT
   */
  public void uninit() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
  }
  /**
   * Подписывается на события клавиатуры AWT
   */
  public void init() {
    Toolkit.getDefaultToolkit().addAWTEventListener(this, 
                          AWTEvent.KEY_EVENT_MASK);
  }
  /**
   * Добавляет новую таблицу соответствий  строки из 
   * класса KeyEvent и таблицы символов
   * 
   * @param name					имя таблицы раскладки клавиатуры
   * @param charsetName	имя кодировки 
   */
  public void addKeyboardLayout(String name, String charsetName) {
    // A layout whose name is already present is ignored. The first registration with that name
    // stays, along with its charset.
    if (!isKeyboardLayoutExist(name)) {
      keyboardLayouts.add(new KeyboardLayout(name, charsetName));
    }
  }
  
  /**
   * Возвращает таблицу соответствий
   * @param name имя таблицы
   * @return таблица соответствий
   */
  public KeyboardLayout getKeyboardLayout(String name) {
    for(KeyboardLayout layout : keyboardLayouts) {
      // Allows a lookup by null name, which matches only a layout whose name is null.
      if (name != null ? name.equals(layout.name()) : layout.name() == null)
        return layout;
    }
    return null;
  }
  
  /**
   * Возвращает текущую таблицу соответствий
   * @return текущая таблица соответствий
   */
  public KeyboardLayout getCurrentKayboardLayout() {
    // If the input locale's country has no registered layout, this returns null, and the event is
    // then built with a null layout.
    return getKeyboardLayout(InputContext.getInstance().getLocale().getCountry());
  }
  
  /**
   * Удаляет таблицу соответствий
   * @param name имя таблицы
   */
  public void removeKeyboardLayout(String name) {
    KeyboardLayout layout = getKeyboardLayout(name);
    if (layout != null) {
      keyboardLayouts.remove(layout);
    }
  }
  
  /**
   * Проверяет есть ли в коллекции данная таблица соответствий
   * @param name имя таблицы соответствий
   * @return true - таблица соответствий есть в коллекции, 
   *         false - нет
   */
  public boolean isKeyboardLayoutExist(String name) {
    return (getKeyboardLayout(name) != null);
  }
  
  /**
   * Возвращает коллекцию таблиц соответствий
   * @return коллекция таблиц соответствий
   */
  public List<KeyboardLayout> getKeyboardLayouts() { return keyboardLayouts; }
	
	/**
	 * Устанавливает интервал (в мсек) между последнем событием
	 * и приемом буфера чаров
	 * 
	 * @param sequenceTimeout 
	 * 							в милисекундах
	 */
	synchronized public void setEventTuplesTimeout( int sequenceTimeout ) {
		this.eventTuplesTimeout = sequenceTimeout;
	}

	/**
	 * Возвpащает интервал (в мсек) между последним событием и приемом буфера чаров
	 * 
	 * @return 
   *        интервал в милисекундах
	 */
	synchronized public int getEventTuplesTimeout() {
		return eventTuplesTimeout;
	}
  
  /**
   * Добавляет слушатель события клавиатуры
   * 
   * @param targetListener	слушатель события клавиатуры
   */
  public void addKeyboardListener(IKeyboardFilterListener targetListener) {
    eventFilterListeners.add(targetListener);
  }
  
  /**
   * Удаляет слушатель события клавиатуры
   * 
   * @param targetListener	слушатель события
   */
  public void removeKeyboardListener(IKeyboardFilterListener targetListener) {
    eventFilterListeners.remove(targetListener);
  }
  
  /**
   * Добавляет устройство клавиатуры
   * 
   * @param device	 устройство клавиатуры
   */
  public void addKeyboardDevice(IKeyboardDevice device) {
    // The flag is set inside the lock and acted on outside it, so the handler is started only when
    // the list goes from empty to one device.
    boolean firstDevice = false;
    synchronized(keyboardDevices) {
      keyboardDevices.add(device);
      if (keyboardDevices.size() == 1)
        firstDevice = true;
    }
    if (firstDevice) {
      stop = false;
      handler = new Handler();
      handler.start();
    }
  }
  
  /**
   * Удаляет устройство клавиатуры
   * 
   * @param device		устройство клавиатуры
   */
  public void removeKeyboardDevice(IKeyboardDevice device) {
    boolean lastDevice = false;
    synchronized(keyboardDevices) {
      keyboardDevices.remove(device);
      if (keyboardDevices.size() <= 0)
        lastDevice = true;
    }
    // When the last device is removed, the handler is stopped and joined before the buffers are
    // cleared, so it cannot deliver a buffer after the clear. A device removed from the handler's
    // own thread, by a listener, is not joined, as the handler would wait on itself.
    if (lastDevice) {
      stop = true;
      try {
        if (handler != Thread.currentThread())
          handler.join();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      synchronized(eventsBuffer) {
        eventsBuffer.clear();
        chars.delete(0, chars.length());
      }
    }
  }
  
  /**
   * Listeners are asked in registration order. The first that returns true consumes the event, and
   * it is then neither passed on nor buffered.
   */
  private void dispatchKeyboardEvent(KeyboardEvent event) {
    // событие, обработанное слушателем, в буфер не попадает
    for(IKeyboardFilterListener keyboardListener : eventFilterListeners) {
      if (keyboardListener.onKeyEvent(event))
        return;
    }
    // With no devices registered, events are not buffered, so nothing piles up while the handler
    // is stopped.
    synchronized(keyboardDevices) {
      if (keyboardDevices.size() <= 0)
        return;
    }
    synchronized(eventsBuffer) {
      lastEventTime = System.currentTimeMillis();
      eventsBuffer.add(event);
      // Every event is kept in eventsBuffer, but only typed characters extend the string given to
      // devices.
      if (event.type() == KeyboardEvent.K_CHAR) {
        chars.append(event.keyChar());
        lastCharTime = System.currentTimeMillis();
      }
    }
  }
  
  @Override
  public void eventDispatched(AWTEvent awtEvent) {
    try {
      // Key events are cast here. Any other AWT event fails the cast and is ignored.
      KeyEvent event = (KeyEvent)awtEvent;
      dispatchKeyEvent(event);
    } catch ( ClassCastException e ) {}
  }
  
  public void dispatchKeyEvent(KeyEvent event) {
    int type = KeyboardEvent.K_UNKNOWN;
    switch (event.getID()) {
      case KeyEvent.KEY_PRESSED:  type = KeyboardEvent.K_PRESSED;  break;
      case KeyEvent.KEY_RELEASED: type = KeyboardEvent.K_RELEASED; break;
      case KeyEvent.KEY_TYPED:    type = KeyboardEvent.K_CHAR;     break;
      default: break;
    }

    KeyboardLayout keyboardLayout = getCurrentKayboardLayout();
    
    int keyCode = event.getKeyCode();
    char keyChar = '?';
    // Only KEY_TYPED carries a meaningful character. For pressed and released events, keyChar
    // stays '?' and hasChar stays false.
    boolean hasChar = (type == KeyboardEvent.K_CHAR);
    if (hasChar) 
      keyChar = event.getKeyChar();
    
    boolean shift = event.isShiftDown();
    boolean alt = event.isAltDown();
    boolean ctrl = event.isControlDown();
    boolean meta = event.isMetaDown();

    // The lock key states are read from the toolkit at dispatch time, not taken from the AWT
    // event.
    boolean capslock = getCapslockStatus();
    boolean numlock = getNumlockStatus();
    boolean scrolllock = getScrolllockStatus();

    dispatchKeyboardEvent(new KeyboardEvent(this, type, 
        shift, alt, ctrl, meta,
        keyCode, keyChar, hasChar, 
        keyboardLayout,
        numlock, scrolllock, capslock));
  }
  
  /**
   * Polls roughly every millisecond while stop is false. It groups rapidly typed characters into
   * one string per burst.
   */
  private class Handler extends Thread {
    public Handler() {}

    @Override
    public void run() {
      while(!stop) {
        String s = null; 
        long curTime = System.currentTimeMillis();
        synchronized(eventsBuffer) {
          if (chars.length() > 0) {
            // With the 50 ms default, a burst is taken only once 51 ms or more have passed since
            // its last character. The event list and the character buffer are cleared together.
            if (curTime - lastCharTime > eventTuplesTimeout) {
              s = chars.toString();
              eventsBuffer.clear();
              chars.delete(0, chars.length());
            }
          }
        }
        if (s != null) {
          // With the default of 5, a burst "12345" is delivered and a lone "a" is dropped. The
          // dropped text has already been seen by the listeners.
          if (s.length() >= minCharsBufferLen) {
            synchronized(keyboardDevices) {
              // Devices are offered the string in registration order, and the first one that
              // returns true ends the loop.
              for(IKeyboardDevice keyboardDevice : keyboardDevices) {
                if (keyboardDevice.dispatchCharsBuffer(s))
                  break;
              }
            }
          }
        }
        Tools.sleep(1);
      }
    }
  }
}
