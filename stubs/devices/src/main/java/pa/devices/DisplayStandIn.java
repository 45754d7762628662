/*
 * A stand-in for a customer display (not a real device): it sits on one end of a Pty, prints every
 * byte that arrives (hex and text) and answers the status request ESC 0xF4 with 0x1B, its status
 * byte and the XOR of those two. ESC 0xF7 p sets the status bit with value 2 for p = 1 and clears
 * it for p = 0.
 */
package pa.devices;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class DisplayStandIn implements AutoCloseable {
  private final Pty pty = new Pty();
  private final FileInputStream in;
  private final FileOutputStream out;
  private final PrintStream log;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  private final Thread reader;
  private volatile boolean running = true;
  private volatile long lastArrival;
  private int status;
  private int parsed;

  /** Starts on a new Pty with the given status byte; log (or null) gets what arrives. */
  public DisplayStandIn(int status, PrintStream log) throws IOException {
    this.status = status;
    this.log = log;
    try {
      in = new FileInputStream(pty.devicePath());
      out = new FileOutputStream(pty.devicePath());
    } catch (IOException e) {
      pty.close();
      throw e;
    }
    reader = new Thread(this::run, "display stand-in");
    reader.setDaemon(true);
    reader.start();
  }

  /** The port path for the driver's "Порт" setting. */
  public String driverPath() {
    return pty.driverPath();
  }

  /** All bytes received so far, once nothing has arrived for quietMs (waits at most 2 s). */
  public byte[] received(long quietMs) throws InterruptedException {
    long start = System.currentTimeMillis();
    while (System.currentTimeMillis() - Math.max(start, lastArrival) < quietMs
        && System.currentTimeMillis() - start < 2000)
      Thread.sleep(5);
    synchronized (received) {
      return received.toByteArray();
    }
  }

  private void run() {
    byte[] chunk = new byte[256];
    try {
      while (running) {
        int n = in.available() > 0 ? in.read(chunk) : 0;
        if (n <= 0) {
          Thread.sleep(5);
          continue;
        }
        lastArrival = System.currentTimeMillis();
        print("in ", chunk, n);
        byte[] all;
        synchronized (received) {
          received.write(chunk, 0, n);
          all = received.toByteArray();
        }
        answer(all);
      }
    } catch (IOException | InterruptedException e) {
      if (running && log != null)
        log.println("stand-in stopped: " + e);
    }
  }

  /** Acts on the commands not yet parsed; a command cut short waits for its remaining bytes. */
  private void answer(byte[] b) throws IOException {
    while (parsed < b.length) {
      if (b[parsed] != 0x1B) {
        parsed++;
        continue;
      }
      if (parsed + 1 >= b.length)
        return;
      int command = b[parsed + 1] & 0xFF;
      if (command == 0xF4) {
        byte[] reply = {0x1B, (byte) status, (byte) (0x1B ^ status)};
        out.write(reply);
        print("out", reply, reply.length);
        parsed += 2;
      } else if (command == 0xF7) {
        if (parsed + 2 >= b.length)
          return;
        status = b[parsed + 2] == 1 ? status | 2 : status & ~2;
        parsed += 3;
      } else {
        parsed++;
      }
    }
  }

  private void print(String dir, byte[] b, int n) {
    if (log == null)
      return;
    StringBuilder hex = new StringBuilder();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < n; i++) {
      hex.append(String.format("%02X ", b[i] & 0xFF));
      text.append(b[i] >= 0x20 && b[i] < 0x7F ? (char) b[i] : '.');
    }
    log.println(dir + ": " + hex + " |" + text + "|");
  }

  @Override
  public void close() {
    running = false;
    try {
      reader.join(1000);
      in.close();
      out.close();
    } catch (IOException | InterruptedException e) {
      // closing anyway
    }
    pty.close();
  }

  /** Args: [status byte, e.g. 0 or 2 (default 0)]. Prints the driver's port path, then bytes. */
  public static void main(String[] args) throws Exception {
    DisplayStandIn display = new DisplayStandIn(args.length > 0 ? Integer.decode(args[0]) : 0,
        System.out);
    Runtime.getRuntime().addShutdownHook(new Thread(display::close));
    System.out.println("Port for the driver: " + display.driverPath());
    Thread.currentThread().join();
  }
}
