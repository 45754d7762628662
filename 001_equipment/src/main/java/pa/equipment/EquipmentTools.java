package pa.equipment;

public final class EquipmentTools {
  private EquipmentTools() {}

  /**
   * Maps a serial port error (-1..-5) to a device error (2..6); any other code gives 2.
   */
  public static int parseSerialPortError(int err) {
    switch (err) {
      case -5: return 6;
      case -4: return 5;
      case -3: return 4;
      case -2: return 3;
      default: return 2;
    }
  }

  /**
   * XOR of length bytes from offset.
   */
  public static byte getCRC(byte[] data, int offset, int length) {
    byte crc = 0;
    for (int i = offset; i < offset + length; i++)
      crc ^= data[i];
    return crc;
  }

  /**
   * Reads unpacked BCD, one decimal digit a byte, most significant first.
   */
  public static long convertLongBSDToDec(byte[] data, int offset, int length) {
    long v = 0;
    for (int i = offset; i < offset + length; i++)
      v = v * 10 + data[i];
    return v;
  }
}
