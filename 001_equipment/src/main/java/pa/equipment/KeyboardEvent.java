/*
 * Captures one keyboard event as KeyboardManager builds it from an AWT KeyEvent. The event goes to
 * filter listeners first and, if none of them consumes it, into the manager's buffer for keyboard
 * devices. The constructor stamps each event with a number from a counter shared by every
 * instance. The accessors return the values fixed at construction, and toString joins them into
 * one line.
 */
package pa.equipment;

import java.util.EventObject;

/**
 * Событие клавиатуры
 */
public class KeyboardEvent extends EventObject {
	private static final long serialVersionUID = 1L;

  /**
   * Static, so every event draws from one sequence whatever its source.
   */
  private static long globalId = 0;
  
	/**
	 * KeyboardManager maps AWT KEY_PRESSED, KEY_RELEASED and KEY_TYPED to the next three values,
	 * and leaves any other id as K_UNKNOWN.
	 */
	public static final int K_UNKNOWN = -1;
	public static final int K_PRESSED = 0;
	public static final int K_RELEASED = 1;
	public static final int K_CHAR = 2;
	
	private int type = K_UNKNOWN;
	private long id = 0;

	private boolean shift = false;
	private boolean alt = false;
	private boolean ctrl = false;
	private boolean meta = false;
	
  private boolean numlock = false;
  private boolean scrolllock = false;
  private boolean capslock = false;
  
	private int keyCode = 0; 
	private char keyChar = '?';
	/**
	 * KeyboardManager sets this only for K_CHAR events; for the others keyChar stays '?' and
	 * carries no typed character.
	 */
	private boolean hasChar = false;
	
	/**
	 * Null when no registered layout is named after the current input locale's country.
	 */
	private KeyboardLayout keyboardLayout = null;
	
  public KeyboardEvent(Object source, int type, 
      boolean shift, boolean alt,
      boolean ctrl, boolean meta, 
      int keyCode, char keyChar, boolean hasChar,
      KeyboardLayout keyboardLayout, 
      boolean numlock, boolean scrolllock, boolean capslock) {
    super(source);
    
    this.id = getNextId();
    
    this.type = type;
    
    this.shift = shift;
    this.alt = alt;
    this.ctrl = ctrl;
    this.meta = meta;
    
    this.keyCode = keyCode;
    this.keyChar = keyChar;
    this.hasChar = hasChar;
    this.keyboardLayout = keyboardLayout;
    
    this.numlock = numlock;
    this.scrolllock = scrolllock; 
    this.capslock = capslock;
  }

  public boolean shift() { return shift; }
  public boolean alt() { return alt; }
  public boolean ctrl() { return ctrl; }
  public boolean meta() { return meta; }
  public boolean numlock() { return numlock; }
  public boolean scrolllock() { return scrolllock; }
  public boolean capslock() { return capslock; }
  public int keyCode() { return keyCode; }
  public char keyChar() { return keyChar; }
  public boolean hasChar() { return hasChar; }
  public int type() { return type; }
  public long getId() { return id; }
  public KeyboardLayout keyboardLayout() { return keyboardLayout; }
  
  /**
   * For a K_CHAR event of 'a' with shift down, the result contains
   * "KeyboardEvent(KeyboardEvent.K_CHAR)", then "char = 'a'" and "modifiers = shift ".
   */
  @Override
  public String toString() {
    String s = "KeyboardEvent(";
    if (type == K_PRESSED)
      s += "KeyboardEvent.K_PRESSED)";
    else if (type == K_RELEASED)
      s += "KeyboardEvent.K_RELEASED)";
    else if (type == K_CHAR)
      s += "KeyboardEvent.K_CHAR)";
    s += " keyCode = " + keyCode;
    s += ", char = " + (hasChar() ? "'" + keyChar : "[none]") + "'";
    s += ", modifiers = " + (shift ? "shift " : "") + 
        (alt ? "alt " : "") + (ctrl ? "ctrl " : "") +
        (meta ? "meta " : "");
    s += ", lockkeys = " + (numlock ? "numlock " : "") + 
        (scrolllock ? "scrolllock " : "") +
        (capslock ? "capslock " : "");
    s += ", lockkeys = " + (numlock ? "numlock " : "") + 
        (scrolllock ? "scrolllock " : "") +
        (capslock ? "capslock " : "");
    // The layout's name and charset are printed when the event carries one.
    if (keyboardLayout != null)
      s += ", keyboardLayout(name = '" + keyboardLayout.name() 
        + "', charsetName = '" + keyboardLayout.charsetName() + "')";
    return s;
  }

  /**
   * Returns the counter's value and then advances it, so the first event gets 0 and the second
   * gets 1.
   */
  synchronized protected long getNextId() {
    return globalId++;
  }
}
