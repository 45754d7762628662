package pa.equipment;

/**
 * Base of the devices that read their data from the keyboard through KeyboardManager.
 */
public abstract class KeyboardReader implements IKeyboardDevice {
}
