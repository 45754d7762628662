/*
 * Replacement for the maker's serial-port library (pa.serialport), which cannot be had here: only
 * the members the drivers call, doing real serial I/O through jSerialComm.
 */
package pa.serialport;

/**
 * A serial port by its device path. getError() after a failure:
 * -1 the port cannot be opened, -2 it is already open, -3 the settings are not valid,
 * -4 a read or write failed, -5 the data did not come in time.
 */
public class SerialPort {
  public class Buffer {
    public byte[] data;
  }

  public class ReceivedData {
    public String strData;
  }

  protected com.fazecast.jSerialComm.SerialPort port = null;
  protected int error = 0;

  private String portName;
  private int baudrate;
  private int dataBits;
  private int stopBits;
  private int parity;

  /**
   * stopBits is 1 or 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space. Applied at open().
   */
  public void setSerialParams(String port, int baudrate, int dataBits, int stopBits, int parity) {
    this.portName = port;
    this.baudrate = baudrate;
    this.dataBits = dataBits;
    this.stopBits = stopBits;
    this.parity = parity;
  }

  public synchronized boolean open() {
    if (isOpened()) {
      error = -2;
      return false;
    }
    if (baudrate <= 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2
        || parity < 0 || parity > 4) {
      error = -3;
      return false;
    }
    com.fazecast.jSerialComm.SerialPort p;
    try {
      p = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
    } catch (RuntimeException e) {
      error = -1;
      return false;
    }
    p.setComPortParameters(baudrate, dataBits,
        stopBits == 2 ? com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS
            : com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT, parity);
    if (!p.openPort()) {
      error = -1;
      return false;
    }
    port = p;
    error = 0;
    onOpened();
    return true;
  }

  /** Called once the port is open. */
  protected void onOpened() {}

  public synchronized boolean close() {
    if (port != null) {
      com.fazecast.jSerialComm.SerialPort p = port;
      port = null;
      // closePort() throws away output that has not left yet (tcflush, no drain), so wait for
      // it first: the queued bytes at the port's speed, plus 20 ms for the last bytes in the
      // UART, or on a pseudo-terminal (whose queue reads 0) for the far end to take them.
      try {
        int bitsPerByte = 1 + dataBits + (parity == 0 ? 0 : 1) + stopBits;
        Thread.sleep(20 + Math.max(p.bytesAwaitingWrite(), 0) * bitsPerByte * 1000L / baudrate);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if (!p.closePort()) {
        error = -4;
        return false;
      }
    }
    error = 0;
    return true;
  }

  public boolean isOpened() {
    com.fazecast.jSerialComm.SerialPort p = port;
    return p != null && p.isOpen();
  }

  public int getError() {
    return error;
  }
}
