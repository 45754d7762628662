package pa.equipment;

import java.awt.Label;
import java.awt.event.KeyEvent;

/** Test helper: keys handed to KeyboardManager as AWT hands them (needs a display). */
public final class TestKeys {
  private static final Label WINDOW = new Label();

  private TestKeys() {}

  /** Types text as one fast burst: pressed, typed and released for each character. */
  public static void type(String text) {
    for (char c : text.toCharArray()) {
      int code = KeyEvent.getExtendedKeyCodeForChar(c);
      long when = System.currentTimeMillis();
      send(new KeyEvent(WINDOW, KeyEvent.KEY_PRESSED, when, 0, code, c));
      send(new KeyEvent(WINDOW, KeyEvent.KEY_TYPED, when, 0, KeyEvent.VK_UNDEFINED, c));
      send(new KeyEvent(WINDOW, KeyEvent.KEY_RELEASED, when, 0, code, c));
    }
  }

  private static void send(KeyEvent event) {
    KeyboardManager.getInstance().eventDispatched(event);
  }
}
