/*
 * Replacement for the maker's serial-port library (pa.serialport): a listener of a
 * SerialPortReader.
 */
package pa.serialport;

public interface ISerialPortListener {
  public void onSerialPortEvent(SerialPortEvent event);
}
