/*
 * Exercises each customer display driver through a serial port provided by DisplayStandIn or Pty,
 * and compares the exact bytes the display received against expected hex strings. The main test
 * runs one call sequence per model: connect, initialize, clear, set the code page, show text and
 * move the cursor inside and outside the range. It then checks the error codes, the test() result
 * and the 20-character string length. Other tests check that text written just before disconnect
 * is not lost, how ShtrihT follows its status and setProtocol, and the error codes that connect
 * gives on failure.
 */
package pa.equipment.customerDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import pa.devices.DisplayStandIn;
import pa.devices.Pty;
import pa.equipment.TestPorts;
import pa.tools.ECodePage;

public class CustomerDisplayTest {
  /**
   * Masks each byte with 0xFF so a negative byte prints as two hex digits, e.g. (byte) 0x96, which
   * is -106, prints as "96". It joins them with single spaces.
   */
  private static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b)
      s.append(String.format(" %02X", x & 0xFF));
    return s.toString().trim();
  }

  /** Each model: connect, initialize, clear, code page, text, cursor moves in and out of range. */
  @Test(timeout = 30000)
  public void eachModelSendsItsBytes() throws Exception {
    // Each row holds the driver, code page, text, an in-range cursor position, the expected test()
    // result and the full expected byte stream for the whole call sequence.
    Object[][] rows = {
        {new DatecsSerial(), ECodePage.CP866, "Цена", 10, false,
            "1F 01 1B 74 01 1B 40 0C 1B 48 01 96 A5 AD A0 1B 48 0B"},
        {new FirichSerial(), ECodePage.Win1251, "OK", 25, false,
            "1B 11 1B 63 52 1B 40 0C 1B 6C 01 01 4F 4B 1B 6C 06 02"},
        {new EpsonSerial(), ECodePage.Win1251, "OK", 25, false,
            "1F 01 1B 74 06 1B 40 0C 1F 24 01 01 4F 4B 1F 24 06 02"},
        {new Dsp800Serial(), ECodePage.KOI8_R, "OK", 39, true,
            "1F 01 1B 74 06 04 01 25 17 04 01 43 31 58 17 04 01 50 31 17 4F 4B 04 01 50 58 17"
                + " 04 01 40 17"},
        {new ShtrihTSerial(), ECodePage.Win1251, "OK", 10, true,
            "1B F4 1B 11 1B 40 0C 1B F5 01 1B F4 1B 48 01 4F 4B 1B 48 0B 1B F4"},
    };
    for (Object[] row : rows) {
      CustomerDisplaySerial d = (CustomerDisplaySerial) row[0];
      String model = d.getType().name();
      try (DisplayStandIn display = new DisplayStandIn(0, null)) {
        d.setParams(TestPorts.params(display.driverPath()));
        assertTrue(model, d.connect());
        assertTrue(model, d.initialize());
        assertTrue(model, d.clearDisplay());
        assertTrue(model, d.setCodePage((ECodePage) row[1]));
        assertTrue(model, d.displayText((String) row[2]));
        assertTrue(model, d.moveCursor((Integer) row[3]));
        // Position 40 is out of range for every model; the call fails and sets error 4001.
        assertFalse(model, d.moveCursor(40));
        assertEquals(model, 4001, d.getLastError());
        assertEquals(model, row[4], d.test());
        // A model whose test() succeeds leaves error 0; one whose test() fails leaves 6.
        assertEquals(model, (Boolean) row[4] ? 0 : 6, d.getLastError());
        assertEquals(model, 20, d.getStringLength());
        // The expected string covers everything sent since connect, in order, so any extra,
        // missing or reordered byte fails the row.
        assertEquals(model, row[5], hex(display.received(200)));
        assertTrue(model, d.disconnect());
      }
    }
  }

  /** A text followed at once by disconnect() still reaches the display (a race: five tries). */
  @Test(timeout = 30000)
  public void textBeforeDisconnectArrives() throws Exception {
    String text = "Weight, kg          1.375 x 12.50 = 17.2";
    // Losing the tail of the text depends on timing, so the check is repeated five times to make a
    // failure likely to show.
    for (int i = 0; i < 5; i++) {
      try (DisplayStandIn display = new DisplayStandIn(0, null)) {
        DatecsSerial d = new DatecsSerial();
        d.setParams(TestPorts.params(display.driverPath()));
        assertTrue(d.connect());
        assertTrue(d.clearDisplay());
        assertTrue(d.displayText(text));
        assertTrue(d.disconnect());
        // The received bytes must end with the fixed sequence shown, followed by the text's ASCII
        // bytes, so every character written before disconnect() arrived.
        assertTrue("try " + i, hex(display.received(300)).endsWith(
            "0C 1B 48 01 " + hex(text.getBytes("US-ASCII"))));
      }
    }
  }

  /** The status read at connect picks the cursor command; setProtocol switches it. */
  @Test(timeout = 10000)
  public void shtrihTFollowsItsStatus() throws Exception {
    String line = "0123456789012345678901234567890123456789ABCDEFGHIJ";
    ShtrihTSerial d = new ShtrihTSerial();
    // The first argument is 2; connect reads it back as the display's status, which getStatus()
    // confirms.
    try (DisplayStandIn display = new DisplayStandIn(2, null)) {
      d.setParams(TestPorts.params(display.driverPath()));
      assertTrue(d.connect());
      assertEquals(2, d.getStatus());
      assertTrue(d.displayText("A"));
      assertTrue(d.setProtocol(0));
      assertTrue(d.moveCursor(10));
      assertTrue(d.setStringLength(22));
      assertEquals(22, d.getStringLength());
      assertTrue(d.displayText(line));
      assertTrue(d.setProtocol(1));
      assertTrue(d.moveCursor(21));
      assertTrue(d.test());
      // Only the first 44 characters of the 50-character line appear, twice the string length of
      // 22 set above.
      assertEquals("1B F4 1B 11 1B F4 1B 6C 01 01 41 1B F7 00 1B F4 1B 48 0B 1B F3 01 1B 48 01 "
          + hex(line.substring(0, 44).getBytes("US-ASCII")) + " 1B F7 01 1B F4 1B 6C 16 01 1B F4",
          hex(display.received(0)));
      d.disconnect();
    }
  }

  /** A missing setting gives 4, a missing port 2, a ShtrihT that does not answer 6 (closed). */
  @Test(timeout = 10000)
  public void connectFailures() throws Exception {
    // All settings but "Четность" are given, so connect fails with 4 before opening the port.
    DatecsSerial datecs = new DatecsSerial();
    datecs.setParam("Порт", "/dev/null");
    datecs.setParam("Скорость", "9600");
    datecs.setParam("БитДанных", "8");
    datecs.setParam("СтопБит", "1");
    assertFalse(datecs.connect());
    assertEquals(4, datecs.getLastError());

    EpsonSerial epson = new EpsonSerial();
    epson.setParams(TestPorts.params("/nonexistent/tty"));
    assertFalse(epson.connect());
    assertEquals(2, epson.getLastError());

    try (Pty pty = new Pty()) {
      ShtrihTSerial shtrihT = new ShtrihTSerial();
      shtrihT.setParams(TestPorts.params(pty.driverPath()));
      // The pty's far end never answers, so connect fails with 6 and the driver reports itself as
      // not connected.
      assertFalse(shtrihT.connect());
      assertEquals(6, shtrihT.getLastError());
      assertFalse(shtrihT.isConnected());
    }
  }
}
