/*
 * Replacement for the maker's serial-port library (pa.serialport): what a SerialPortReader hands
 * its listeners.
 */
package pa.serialport;

public class SerialPortEvent {
  /** Bytes were received. */
  public static final int DATA_RECEIVED = 1;

  private final int eventType;
  private final SerialPort.ReceivedData data;

  public SerialPortEvent(int eventType, SerialPort.ReceivedData data) {
    this.eventType = eventType;
    this.data = data;
  }

  public int getEventType() {
    return eventType;
  }

  public SerialPort.ReceivedData getData() {
    return data;
  }
}
