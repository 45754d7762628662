/*
 * A stand-in for a device (not a real device): a serial barcode scanner or card reader on the far
 * end of a socat pseudo-terminal pair. Each scan is the text, one byte a character, followed by
 * the suffix given at start (a carriage return unless told otherwise).
 */
package pa.devices;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ScannerStandIn implements AutoCloseable {
  private final Pty pty = new Pty();
  private final OutputStream out;
  private final String suffix;

  public ScannerStandIn(String suffix) throws IOException {
    this.suffix = suffix;
    out = new FileOutputStream(pty.devicePath());
  }

  /** The end the driver opens, as its port setting. */
  public String driverPath() {
    return pty.driverPath();
  }

  /** Sends text as one scan, followed by the suffix. */
  public void scan(String text) throws IOException {
    out.write((text + suffix).getBytes(StandardCharsets.ISO_8859_1));
    out.flush();
  }

  @Override
  public void close() throws IOException {
    out.close();
    pty.close();
  }

  /**
   * Sends each line typed on standard input as a scan. The one argument, if given, is the suffix,
   * with \r, \n and \t written as such ("" for none); without it the suffix is a carriage return.
   */
  public static void main(String[] args) throws IOException {
    String suffix = args.length > 0
        ? args[0].replace("\\r", "\r").replace("\\n", "\n").replace("\\t", "\t") : "\r";
    try (ScannerStandIn scanner = new ScannerStandIn(suffix)) {
      System.out.println("Port for the driver: " + scanner.driverPath());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
      String line;
      while ((line = in.readLine()) != null) {
        scanner.scan(line);
        System.out.println("sent " + line);
      }
    }
  }
}
