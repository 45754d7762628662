/*
 * A stand-in for a device (not a real one): a scale on the far end of a pseudo-terminal pair
 * (Pty). It keeps a gross weight in grams, a zero offset and a tare, and answers the scale drivers
 * of pa.equipment.scale as they ask:
 * - POS2 over the Shtrih-M protocol: ENQ is answered with NAK, or with ACK and the reply not yet
 *   taken; a frame STX, length, command, data, LRC (XOR of length, command and data) is answered
 *   with ACK, then the reply in the same form, which stays pending until the driver sends ACK.
 *   Commands: 0x3A weight, 0x30 zero, 0x31 tare, 0x32 set tare, 0xFC device metrics.
 * - Shtrih5 / Shtrih6: a 3-byte request whose byte 2 is 1 takes the tare (no answer); an 8 or
 *   9-byte one whose byte 2 is 3 is answered with one decimal digit a byte: net weight (6 digits),
 *   price (5 or 6) and sum (6), the sum being weight times price per kilogram.
 */
package pa.devices;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;

public class ScaleStandIn implements AutoCloseable {
  public enum Model { POS2, SHTRIH5, SHTRIH6 }

  /** The name the 0xFC reply carries, in Cp1251; then its version and subversion. */
  public static final String NAME = "Весы-заглушка";
  public static final int VERSION = 2, SUBVERSION = 7;

  /** The gross weight on the scale in grams; a test or a person may change it. */
  public volatile long gross;
  /** The POS2 error byte: when not 0, every reply is this byte alone and nothing is done. */
  public volatile int error;

  private final Model model;
  private final long price;
  private final PrintStream log;
  private final FileInputStream in;
  private final FileOutputStream out;
  private final Thread thread;
  private volatile boolean running = true;
  private long zero, tare;
  private byte[] pending;

  /** Starts answering on devicePath; price is per kilogram (Shtrih5/6); log may be null. */
  public ScaleStandIn(Model model, String devicePath, long gross, long price, PrintStream log)
      throws IOException {
    this.model = model;
    this.gross = gross;
    this.price = price;
    this.log = log;
    in = new FileInputStream(devicePath);
    out = new FileOutputStream(devicePath);
    thread = new Thread(this::run, "scale stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  private void run() {
    try {
      while (true) {
        if (model == Model.POS2)
          pos2(read());
        else
          shtrih();
      }
    } catch (IOException e) {
      // closed
    }
  }

  private void pos2(int b) throws IOException {
    if (b == 0x05) {
      log("ENQ", null, pending == null ? "NAK" : "ACK and the pending reply");
      write(pending == null ? 0x15 : 0x06);
      if (pending != null)
        out.write(pending);
    } else if (b == 0x06) {
      pending = null;
    } else if (b == 0x15 && pending != null) {
      out.write(pending);
    } else if (b == 0x02) {
      int len = read();
      byte[] frame = new byte[len];
      int lrc = len;
      for (int i = 0; i < len; i++)
        lrc ^= frame[i] = (byte) read();
      if (read() != (lrc & 0xFF)) {
        log("frame with a wrong LRC", frame, "NAK");
        write(0x15);
        return;
      }
      byte[] reply = answer(frame[0] & 0xFF, Arrays.copyOfRange(frame, 1, len));
      pending = new byte[reply.length + 4];
      pending[0] = 0x02;
      pending[1] = (byte) (reply.length + 1);
      pending[2] = frame[0];
      System.arraycopy(reply, 0, pending, 3, reply.length);
      for (int i = 1; i < pending.length - 1; i++)
        pending[pending.length - 1] ^= pending[i];
      log(String.format("command %02X", frame[0]), frame, "ACK, reply " + hex(pending));
      write(0x06);
      out.write(pending);
    } else {
      log("stray byte", new byte[] {(byte) b}, "nothing");
    }
  }

  private synchronized byte[] answer(int cmd, byte[] data) {
    int err = error;
    ByteBuffer r = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
    r.put((byte) err);
    if (err == 0) {
      switch (cmd) {
        case 0x3A: // state (bit 0: weight fixed), net weight, tare
          r.putShort((short) 1).putInt((int) (gross - zero - tare)).putShort((short) tare);
          break;
        case 0x30: // what lies on it now reads as 0
          zero = gross;
          tare = 0;
          break;
        case 0x31:
          tare = gross - zero;
          break;
        case 0x32: // after the 4-byte password
          tare = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(4) & 0xFFFF;
          break;
        case 0xFC: // type, subtype, version, subversion, model, language, name
          r.put(new byte[] {4, 0, VERSION, SUBVERSION, 1, 0}).put(
              NAME.getBytes(Charset.forName("Cp1251")));
          break;
        default: // command not supported
          r.put(0, (byte) 0x37);
      }
    }
    return Arrays.copyOf(r.array(), r.position());
  }

  private void shtrih() throws IOException {
    byte[] request = new byte[3];
    for (int i = 0; i < 3; i++)
      request[i] = (byte) read();
    if (request[2] == 1) {
      synchronized (this) {
        tare = gross - zero;
      }
      log("tare request", request, "nothing; tare " + tare + " g");
    } else if (request[2] == 3) {
      request = Arrays.copyOf(request, model == Model.SHTRIH5 ? 8 : 9);
      for (int i = 3; i < request.length; i++)
        request[i] = (byte) read();
      long net;
      synchronized (this) {
        net = Math.max(0, gross - zero - tare);
      }
      int priceDigits = model == Model.SHTRIH5 ? 5 : 6;
      byte[] reply = new byte[12 + priceDigits];
      digits(reply, 0, 6, net);
      digits(reply, 6, priceDigits, price);
      digits(reply, 6 + priceDigits, 6, (net * price + 500) / 1000);
      log("weight request", request, hex(reply));
      out.write(reply);
    } else {
      log("unknown request", request, "nothing");
    }
  }

  private static void digits(byte[] to, int offset, int length, long v) {
    for (int i = offset + length - 1; i >= offset; i--, v /= 10)
      to[i] = (byte) (v % 10);
  }

  private int read() throws IOException {
    while (running) {
      if (in.available() > 0) {
        int b = in.read();
        if (b < 0)
          break;
        return b;
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        break;
      }
    }
    throw new EOFException();
  }

  private void write(int b) throws IOException {
    out.write(b);
  }

  private void log(String what, byte[] data, String answer) {
    if (log != null)
      log.println(what + (data == null ? "" : " " + hex(data)) + " -> " + answer);
  }

  private static String hex(byte[] data) {
    StringBuilder s = new StringBuilder("[");
    for (byte b : data)
      s.append(String.format(" %02X", b));
    return s.append(" ]").toString();
  }

  @Override
  public void close() throws IOException {
    running = false;
    try {
      thread.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    in.close();
    out.close();
  }

  /** For a person: model (pos2, shtrih5, shtrih6), gross weight in grams, price per kg. */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("args: pos2|shtrih5|shtrih6 grossGrams [pricePerKg]");
      return;
    }
    Pty pty = new Pty();
    Runtime.getRuntime().addShutdownHook(new Thread(pty::close));
    ScaleStandIn scale = new ScaleStandIn(Model.valueOf(args[0].toUpperCase()), pty.devicePath(),
        Long.parseLong(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0, System.out);
    System.out.println("Port for the driver: " + pty.driverPath());
    scale.thread.join();
  }
}
