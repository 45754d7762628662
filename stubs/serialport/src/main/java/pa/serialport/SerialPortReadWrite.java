/*
 * Replacement for the maker's serial-port library (pa.serialport): a port read and written by
 * the caller, through jSerialComm.
 */
package pa.serialport;

public class SerialPortReadWrite extends SerialPort {

  public boolean writeBytes(byte[] data) {
    com.fazecast.jSerialComm.SerialPort p = port;
    if (p == null || p.writeBytes(data, data.length) != data.length) {
      error = -4;
      return false;
    }
    error = 0;
    return true;
  }

  public boolean writeByte(byte b) {
    return writeBytes(new byte[] {b});
  }

  public boolean write(Buffer buffer) {
    return writeBytes(buffer.data);
  }

  /**
   * One byte (0..255), or -1 when nothing came within timeoutMs.
   */
  public int readByte(int timeoutMs) {
    byte[] b = new byte[1];
    int n = readBytes(b, 0, 1, System.currentTimeMillis() + timeoutMs);
    return n == 1 ? b[0] & 0xFF : -1;
  }

  /**
   * Reads exactly length bytes into buffer.data; false when they did not all come in time.
   */
  public boolean read(Buffer buffer, int length, int timeoutMs) {
    byte[] data = new byte[length];
    if (readBytes(data, 0, length, System.currentTimeMillis() + timeoutMs) != length)
      return false;
    buffer.data = data;
    return true;
  }

  private int readBytes(byte[] data, int offset, int length, long deadline) {
    com.fazecast.jSerialComm.SerialPort p = port;
    if (p == null) {
      error = -4;
      return -1;
    }
    int got = 0;
    while (got < length) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        error = -5;
        return got;
      }
      p.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
          (int) left, 0);
      int n = p.readBytes(data, length - got, offset + got);
      if (n < 0) {
        error = -4;
        return got;
      }
      got += n;
    }
    error = 0;
    return got;
  }
}
