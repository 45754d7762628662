/*
 * Replacement for the maker's serial-port library (pa.serialport): a port whose received bytes
 * are handed to listeners, through jSerialComm.
 */
package pa.serialport;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArrayList;

import com.fazecast.jSerialComm.SerialPortDataListener;

public class SerialPortReader extends SerialPort {
  private final CopyOnWriteArrayList<ISerialPortListener> listeners =
      new CopyOnWriteArrayList<ISerialPortListener>();

  public void addSerialPortListener(ISerialPortListener listener) {
    listeners.add(listener);
  }

  public void removeSerialPortListener(ISerialPortListener listener) {
    listeners.remove(listener);
  }

  /**
   * While open, received bytes go to the listeners as text, one character a byte (ISO-8859-1).
   */
  @Override
  protected void onOpened() {
    port.addDataListener(new SerialPortDataListener() {
      @Override
      public int getListeningEvents() {
        return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_RECEIVED;
      }

      @Override
      public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent e) {
        ReceivedData data = new ReceivedData();
        data.strData = new String(e.getReceivedData(), StandardCharsets.ISO_8859_1);
        SerialPortEvent event = new SerialPortEvent(SerialPortEvent.DATA_RECEIVED, data);
        for (ISerialPortListener listener : listeners)
          listener.onSerialPortEvent(event);
      }
    });
  }
}
