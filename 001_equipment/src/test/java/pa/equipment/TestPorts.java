package pa.equipment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import pa.tools.StringParams;

/** Test helper: port settings for a driver, and bytes read from the far end of a pty pair. */
public final class TestPorts {
  private TestPorts() {}

  /** The five serial settings: the port path at 9600 baud, 8 data bits, 1 stop bit, no parity. */
  public static StringParams params(String port) {
    StringParams params = new StringParams();
    params.setValue("Порт", port);
    params.setValue("Скорость", "9600");
    params.setValue("БитДанных", "8");
    params.setValue("СтопБит", "1");
    params.setValue("Четность", "0");
    return params;
  }

  /** What arrives on in until it has been quiet for quietMs (at most 2 s in all). */
  public static byte[] read(InputStream in, long quietMs) throws IOException {
    byte[] data = new byte[0];
    long deadline = System.currentTimeMillis() + 2000;
    long last = System.currentTimeMillis();
    while (System.currentTimeMillis() - last < quietMs && System.currentTimeMillis() < deadline) {
      int n = in.available();
      if (n > 0) {
        int old = data.length;
        data = Arrays.copyOf(data, old + n);
        old += in.read(data, old, n);
        data = Arrays.copyOf(data, old);
        last = System.currentTimeMillis();
      } else {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new IOException(e);
        }
      }
    }
    return data;
  }
}
