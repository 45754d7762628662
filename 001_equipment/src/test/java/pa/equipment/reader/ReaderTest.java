/*
 * Checks the card reader drivers: a serial reader fed through ScannerStandIn, and a keyboard
 * reader fed by TestKeys bursts. Both readers strip the ';' prefix and '?' suffix and raise an
 * event whose data strings go onto a queue, joined by "|". One test blocks a listener in the
 * middle of dispatch and adds another listener, then checks that a second scan still gets through.
 * The last test shows that, with no suffix, a keyboard burst that comes within 250 ms of the
 * previous one is skipped.
 */
package pa.equipment.reader;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import pa.devices.ScannerStandIn;
import pa.equipment.TestKeys;
import pa.equipment.TestPorts;
import pa.tools.StringParams;

public class ReaderTest {
  private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
  /**
   * Joins the event's data strings with "|", so a single track arrives as the plain track text.
   */
  private final IReaderListener listener = e -> got.add(String.join("|", e.getData()));

  /** A serial reader of tracks framed by ';' and '?'. */
  private static ReaderSerial serial(String port) {
    ReaderSerial reader = new ReaderSerial();
    StringParams params = TestPorts.params(port);
    params.setValue("Префикс", ";");
    params.setValue("Суффикс", "?");
    reader.setParams(params);
    return reader;
  }

  /** A keyboard reader with that prefix and suffix, listened to and connected. */
  private ReaderKeyboard keyboard(String prefix, String suffix) {
    ReaderKeyboard reader = new ReaderKeyboard();
    reader.setParam("Префикс", prefix);
    reader.setParam("Суффикс", suffix);
    reader.addReaderListener(listener);
    assertTrue(reader.connect());
    return reader;
  }

  @Test(timeout = 10000)
  public void serialReaderRaisesAnEventForAFramedTrack() throws Exception {
    try (ScannerStandIn device = new ScannerStandIn("?")) {
      ReaderSerial reader = serial(device.driverPath());
      reader.addReaderListener(listener);
      assertTrue(reader.connect());
      try {
        // The prefix ';' is sent; the expected text lacks it, and ScannerStandIn is built with
        // "?", so the framing is removed before the event.
        device.scan(";4276000011112222=2512");
        assertEquals("4276000011112222=2512", got.poll(2000, MILLISECONDS));
      } finally {
        reader.disconnect();
      }
    }
  }

  @Test(timeout = 5000)
  public void keyboardReaderTakesAFastBurst() throws Exception {
    ReaderKeyboard reader = keyboard(";", "?");
    try {
      TestKeys.type(";4276000011112222=2512?");
      assertEquals("4276000011112222=2512", got.poll(2000, MILLISECONDS));
    } finally {
      reader.disconnect();
    }
  }

  @Test(timeout = 10000)
  public void aListenerAddedWhileAScanIsDispatchedDoesNotStopTheReader() throws Exception {
    // inside signals that the first listener is running; release holds it there until the second
    // listener has been added.
    CountDownLatch inside = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    try (ScannerStandIn device = new ScannerStandIn("?")) {
      ReaderSerial reader = serial(device.driverPath());
      reader.addReaderListener(e -> {
        inside.countDown();
        try {
          release.await();
        } catch (InterruptedException ignored) {
        }
      });
      assertTrue(reader.connect());
      try {
        device.scan(";1111");
        // Waits until the reader is inside its dispatch of the first scan, so addReaderListener
        // runs concurrently with it.
        inside.await();
        reader.addReaderListener(listener);
        release.countDown();
        device.scan(";2222");
        // Receiving "2222" shows the reader kept reading after its listener list changed during
        // dispatch; "1111" never reaches this listener because it was added later.
        assertEquals("2222", got.poll(2000, MILLISECONDS));
      } finally {
        reader.disconnect();
      }
    }
  }

  @Test(timeout = 5000)
  public void keyboardReaderWithNoSuffixSkipsABurstWithin250msOfTheLast() throws Exception {
    ReaderKeyboard reader = keyboard("", "");
    try {
      // Waits past 250 ms so the first burst is not counted as too close to an earlier one.
      Thread.sleep(300);
      TestKeys.type("4276000011112222");
      assertEquals("4276000011112222", got.poll(2000, MILLISECONDS));
      // Typed at once after the first burst, so it falls within 250 ms and is dropped; nothing
      // arrives within 400 ms.
      TestKeys.type("=2512");
      assertNull(got.poll(400, MILLISECONDS));
    } finally {
      reader.disconnect();
    }
  }
}
