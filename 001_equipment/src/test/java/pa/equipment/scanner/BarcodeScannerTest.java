/*
 * Checks the barcode scanner drivers: serial scanners fed by ScannerStandIn and keyboard scanners
 * fed by TestKeys. Each event's barcodes are joined by "|" and put on a queue that the tests poll
 * with timeouts. The tests cover a scan closed by its suffix, a serial scan with no suffix that
 * ends after 250 ms of quiet, the error for a missing suffix setting, and a keyboard burst that
 * holds a suffix before the prefix and so gives two barcodes.
 */
package pa.equipment.scanner;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import pa.devices.ScannerStandIn;
import pa.equipment.TestKeys;
import pa.equipment.TestPorts;
import pa.tools.StringParams;

public class BarcodeScannerTest {
  private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
  private final IBarcodeListener listener = e -> got.add(String.join("|", e.getBarcodes()));

  private BarcodeScannerSerial serial(String port, String suffix) {
    BarcodeScannerSerial scanner = new BarcodeScannerSerial();
    StringParams params = TestPorts.params(port);
    // The prefix is empty and the suffix is chosen per test; passing "" means the scan is closed
    // by quiet time instead.
    params.setValue("Префикс", "");
    params.setValue("Суффикс", suffix);
    scanner.setParams(params);
    scanner.addBarcodeListener(listener);
    return scanner;
  }

  /** A keyboard scanner with that prefix and suffix, listened to and connected. */
  private BarcodeScannerKeyboard keyboard(String prefix, String suffix) {
    BarcodeScannerKeyboard scanner = new BarcodeScannerKeyboard();
    scanner.setParam("Префикс", prefix);
    scanner.setParam("Суффикс", suffix);
    scanner.addBarcodeListener(listener);
    assertTrue(scanner.connect());
    return scanner;
  }

  @Test(timeout = 10000)
  public void serialScannerRaisesAnEventForAScanWithItsSuffix() throws Exception {
    try (ScannerStandIn device = new ScannerStandIn("\r")) {
      BarcodeScannerSerial scanner = serial(device.driverPath(), "\r");
      assertTrue(scanner.connect());
      try {
        device.scan("4600000000005");
        assertEquals("4600000000005", got.poll(2000, MILLISECONDS));
      } finally {
        scanner.disconnect();
      }
    }
  }

  @Test(timeout = 10000)
  public void serialScannerWithNoSuffixTakesTheWholeTextAfter250msOfQuiet() throws Exception {
    try (ScannerStandIn device = new ScannerStandIn("")) {
      BarcodeScannerSerial scanner = serial(device.driverPath(), "");
      assertTrue(scanner.connect());
      try {
        device.scan("460000");
        Thread.sleep(100);
        // Sent 100 ms after the first piece, inside the 250 ms quiet window, so both pieces make
        // one barcode.
        device.scan("0000005");
        assertEquals("4600000000005", got.poll(2000, MILLISECONDS));
        // No second event follows: the two pieces were delivered once, together.
        assertNull(got.poll(400, MILLISECONDS));
      } finally {
        scanner.disconnect();
      }
    }
  }

  @Test
  public void aMissingSuffixGivesError4() {
    BarcodeScannerSerial scanner = new BarcodeScannerSerial();
    StringParams params = TestPorts.params("/dev/null");
    params.setValue("Префикс", "");
    // "Суффикс" is never set, so connect fails with error 4.
    scanner.setParams(params);
    assertFalse(scanner.connect());
    assertEquals(4, scanner.getLastError());
  }

  @Test(timeout = 5000)
  public void keyboardScannerTakesAFastBurst() throws Exception {
    BarcodeScannerKeyboard scanner = keyboard("", "\n");
    try {
      TestKeys.type("4600000000005\n");
      assertEquals("4600000000005", got.poll(2000, MILLISECONDS));
    } finally {
      scanner.disconnect();
    }
  }

  @Test(timeout = 5000)
  public void keyboardScannerTakesTextBeforeASuffixThatComesBeforeThePrefix() throws Exception {
    BarcodeScannerKeyboard scanner = keyboard("<", ">");
    try {
      // The text "12" before the first '>' becomes one barcode, and "<4600000000005>" a second, in
      // the same event.
      TestKeys.type("12><4600000000005>");
      assertEquals("12|4600000000005", got.poll(2000, MILLISECONDS));
    } finally {
      scanner.disconnect();
    }
  }
}
