/*
 * An event raised by a device, carrying its kind (reader or barcode) and the strings it read,
 * which subclasses fill in.
 */
package pa.equipment;

import java.util.EventObject;

/**
 * Событие устройства с прочитанными данными.
 */
public class DeviceEvent extends EventObject {
  private static final long serialVersionUID = 1L;

  public enum Type { Reader, Barcode }

  protected final Type type;
  protected String[] data;

  public DeviceEvent(Object source, Type type) {
    super(source);
    this.type = type;
  }
}
