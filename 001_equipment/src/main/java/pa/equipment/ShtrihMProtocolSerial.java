package pa.equipment;

import pa.serialport.SerialPort;
import pa.serialport.SerialPortReadWrite;

public class ShtrihMProtocolSerial {
  private SerialPortReadWrite serialPort = null;
  /**
   * 0 means no error and 1 means a general failure. Serial port failures are mapped through
   * EquipmentTools.parseSerialPortError.
   */
  protected int error = 0;
  
  public class Command {
    public byte cmd;
    public byte [] data;
    public byte crc;
    public int timeout;
    public Command(byte cmd, int timeout) {
      this.cmd = cmd;
      this.timeout = timeout;
    }
    public Command() {
    }
    
    @Override
    public String toString() {
      String s = String.format("Команда - %02X, ", cmd);
      // The printed length counts the command byte, matching the length byte sent on the line.
      s += String.format("длина - %d, данные - [", 
          (data == null ? 0 : data.length) + 1);
      for(int i = 0; data != null && i < data.length; i++)
        s += String.format(" %02X", data[i]);
      s += String.format(" ], LRC - %02X, ", crc);
      s += String.format("timeout - %d, ", timeout);
      return s;
    }
  }
  
  public ShtrihMProtocolSerial(SerialPortReadWrite serialPort) {
    this.serialPort = serialPort;
  }

  /**
   * Выполнить команду на устройстве.
   * 
   * @param cmd команда.
   * @param timeout таймаут, ms.
   * @return 
   *  в случае ошибки возвращает null.
   */
  public Command execCommand(byte cmd, int timeout){
    return execCommand(createCommand(cmd, timeout));
  }
  /**
   * Выполнить команду на устройстве.
   * 
   * @param cmd команда.
   * @return 
   *  в случае ошибки возвращает null.
   */
  public Command execCommand(Command cmd) {
    // Порт закрыт
    if (!serialPort.isOpened()){
      error = 1;
      return null;
    }
    error = 0;
    // The LRC is computed before sending, so cmd and data must be final at this point.
    cmd.crc = getCRC(cmd); // Получить crc
    
    // Sends ENQ (0x05) and waits for ACK (0x06) or NAK (0x15).
    int enq = requestCommand();
    
    // An ACK answer means a reply is still waiting. It is read and dropped, then ENQ is sent
    // again.
    if (enq == 0x06) {
      Command reply = readReply(cmd.timeout);
      if (reply == null)
        return null;
      enq = requestCommand();
    }    
    // Only a NAK answer lets the command be sent. Any other answer, including no answer (-1), ends
    // with error 1.
    if (enq == 0x15) {
      // Отсылаем команду
      if (writeCommand(cmd)) {
        Command reply = readReply(cmd.timeout);
        if (reply != null)
          return reply;
      }
    } else error = 1;
    
    return null;
  }
  /** 
   * Создать пустую команду.
   * @return 
   *   готовая структура команды
   */
  public Command createCommand(){
    return(new Command());
  }
  /** 
   * Создать команду.
   * @param cmd код команды.
   * @param timeout таймаут, ms.
   * @return 
   *   готовая структура команды
   */
  public Command createCommand(byte cmd, int timeout){
    return(new Command(cmd, timeout));
  }
  /**
   * Получить последнюю ошибку.
   * @return код ошибки, 
   *    0 - "нет ошибки",
   *    1 - "наружняя ошибка".
   */
  public int getLastError() {
    return error;
  }
  
  protected boolean writeCommand(Command cmd) {
    int dataLen = 0;
    if (cmd.data != null)
      dataLen = cmd.data.length;

    // The frame is STX, length, command, data, then LRC. For example, two data bytes give a 6-byte
    // frame with a length byte of 3.
    byte [] buffer = new byte[3 + dataLen + 1];// 1 байт на CRC
    buffer[0] = 0x02; // STX - Начальный байт
    buffer[1] = (byte)(dataLen + 1); // + 1 байт на код команды
    buffer[2] = cmd.cmd; // код команды
    
    if (dataLen > 0)
      System.arraycopy(cmd.data, 0, buffer, 3, cmd.data.length);
    buffer[buffer.length - 1] = cmd.crc;
    
    // The frame is sent up to 3 times while the device answers NAK.
    int attempts = 3;
    do {
      if (!serialPort.writeBytes(buffer)) {
        error = EquipmentTools.parseSerialPortError(serialPort.getError());
        return false;
      }
      int confirmation = serialPort.readByte(cmd.timeout);
      if (confirmation == 0x06) {
        error = 0;
        return true;
      } else if (confirmation != 0x15) {
        error = 1;
        return false;
      }
    } while (--attempts > 0);

    error = 1;
    return false; 
  }
  
  protected Command readReply(int timeout){
    int attempts = 3;
    Command command = new Command();
    SerialPort.Buffer buffer =
        serialPort.new Buffer();
    
    do {
      int stx = serialPort.readByte(timeout);
      if (stx < 0) {
        error = 1;
        return null;
      }
      // The length byte counts the command byte, so only len - 1 data bytes follow it.
      int len = serialPort.readByte(timeout); // менее 256
      if (len < 0) {
        error = 1;
        return null;
      }
      int cmd = serialPort.readByte(timeout);
      if (cmd < 0) {
        error = 1;
        return null;
      }
      if (!serialPort.read(buffer, len - 1, timeout)) {
        error = EquipmentTools.parseSerialPortError(serialPort.getError());
        return null;
      }
      int lrc = serialPort.readByte(timeout);
      if (lrc < 0) {
        error = 1;
        return null;
      }
      command.cmd = (byte) cmd;
      command.data = buffer.data;
      command.crc = (byte)lrc;
      // A matching LRC is answered with ACK. A mismatch is answered with NAK, and the device is
      // expected to resend the whole frame; a third mismatch fails with error 1.
      if (command.crc == getCRC(command)) {
        if (!serialPort.writeByte((byte)0x06)) {
          error = 1;
          return null;
        }
        break;
      } else {
        if (!serialPort.writeByte((byte)0x15)) {
          error = 1;
          return null;
        }
      }
    } while (--attempts > 0);
    if (attempts == 0) {
      error = 1;
      return null;
    }
    error = 0;
    return command;
  }
  
  protected int requestCommand() {
    // Runs for c = 1 and 2 only, which is two ENQ attempts of up to 1000 ms each. It returns -1 if
    // both get no answer.
    for(int c = 1; c < 3; c++) {
      serialPort.writeByte((byte)0x05);
      int b;
      if ((b = serialPort.readByte(1000)) > -1)
        return b;
    }
    return -1;
  }
  
  protected byte getCRC(Command cmd) {
    int crc = 0;
    if (cmd.data != null) {
      // The LRC is the XOR of the length byte, the data bytes and the command code.
      crc ^= cmd.data.length + 1; // +1 код команды
      crc ^= EquipmentTools.getCRC(cmd.data, 0, cmd.data.length);
    } else
      // если длина 0, то функция вернет 0, но в LRC должно фигурировать и 
      // младший байт длины, поэтому его и ставим - 1
      crc ^= 1; 
    crc ^= cmd.cmd;
    return (byte)crc;
  }
}
