/*
 * Drives the shared KeyboardManager singleton with bursts of keystrokes and checks what reaches a
 * connected keyboard barcode scanner. The bursts come from TestKeys, which calls the manager's
 * eventDispatched directly. Each scan is turned into one string, with barcodes joined by "|", and
 * put on a queue the test polls with a timeout. Filters and connected devices are registered on
 * the singleton, so tearDown must undo them or they would leak into later tests. Other tests check
 * that a KeyboardEvent with no layout still prints, and what the US, GB and RU layouts map keys
 * to.
 */
package pa.equipment;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.KeyStroke;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pa.equipment.scanner.BarcodeScannerKeyboard;

public class KeyboardManagerTest {
  /**
   * One instance shared by every test in the run, so anything registered on it outlives a single
   * test unless it is removed.
   */
  private final KeyboardManager manager = KeyboardManager.getInstance();
  private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
  private final BarcodeScannerKeyboard scanner = new BarcodeScannerKeyboard();
  /**
   * Returning true consumes the key: in the first test "123X45" reaches the scanner as "12345".
   */
  private final IKeyboardFilterListener filter = e -> e.keyChar() == 'X';

  @Before
  public void setUp() {
    // An empty prefix and a newline suffix, so each burst ending in "\n" closes one scan.
    scanner.setParam("Префикс", "");
    scanner.setParam("Суффикс", "\n");
    scanner.addBarcodeListener(e -> got.add(String.join("|", e.getBarcodes())));
  }

  @After
  public void tearDown() {
    // Removing the filter matters because the manager is a singleton; a filter left behind would
    // keep swallowing 'X' in every later test.
    scanner.disconnect();
    manager.removeKeyboardListener(filter);
  }

  @Test(timeout = 5000)
  public void aKeyConsumedByAFilterDoesNotReachTheDevices() throws Exception {
    manager.addKeyboardListener(filter);
    assertTrue(scanner.connect());
    TestKeys.type("123X45\n");
    assertEquals("12345", got.poll(2000, MILLISECONDS));
  }

  @Test(timeout = 5000)
  public void aBurstUnderTheMinimumLengthIsNotDelivered() throws Exception {
    assertTrue(scanner.connect());
    TestKeys.type("123\n");
    // Three digits fall below the scanner's minimum length, so nothing should arrive within 400
    // ms.
    assertNull(got.poll(400, MILLISECONDS));
  }

  @Test(timeout = 5000)
  public void aDeviceConnectedAgainStillGetsBursts() throws Exception {
    assertTrue(scanner.connect());
    assertTrue(scanner.disconnect());
    assertTrue(scanner.connect());
    TestKeys.type("4600000000005\n");
    assertEquals("4600000000005", got.poll(2000, MILLISECONDS));
  }

  @Test(timeout = 5000)
  public void aFilterMayRemoveItselfWhileKeysArrive() throws Exception {
    // Unregisters itself from inside its own callback while keys are being dispatched. The 'X'
    // filter added after it must still run for every key, so the result stays "12345".
    IKeyboardFilterListener once = new IKeyboardFilterListener() {
      public boolean onKeyEvent(KeyboardEvent e) {
        manager.removeKeyboardListener(this);
        return false;
      }
    };
    IKeyboardFilterListener none = e -> false;
    manager.addKeyboardListener(once);
    manager.addKeyboardListener(filter);
    manager.addKeyboardListener(none);
    try {
      assertTrue(scanner.connect());
      TestKeys.type("123X45\n");
      assertEquals("12345", got.poll(2000, MILLISECONDS));
    } finally {
      // Only none needs removing here; once has already removed itself, and tearDown removes
      // filter.
      manager.removeKeyboardListener(none);
    }
  }

  @Test(timeout = 5000)
  public void aScannerDisconnectedByItsListenerConnectsAgain() throws Exception {
    // Added after the listener from setUp, so the barcode is queued first and the scanner is then
    // disconnected from inside the dispatch. The later connect() must still succeed.
    scanner.addBarcodeListener(e -> scanner.disconnect());
    assertTrue(scanner.connect());
    TestKeys.type("4600000000005\n");
    assertEquals("4600000000005", got.poll(2000, MILLISECONDS));
    assertTrue(scanner.connect());
  }

  @Test
  public void anEventWithNoLayoutCanBePrinted() {
    // The layout argument is null; toString must not fail and must still show the character.
    KeyboardEvent e = new KeyboardEvent(manager, KeyboardEvent.K_CHAR, false, false, false, false,
        0, 'a', true, null, false, false, false);
    assertTrue(e.toString(), e.toString().contains("char = 'a'"));
  }

  @Test
  public void layoutsGiveTheCharacterOfAShiftedAndOfACyrillicKey() {
    // Each stroke is parsed by KeyStroke.getKeyStroke, so "shift Q" on RU gives the capital 'Й'
    // and a plain "Q" gives 'й'.
    assertEquals('#', (char) manager.getKeyboardLayout("US").getChar(key("shift 3")));
    assertEquals('@', (char) manager.getKeyboardLayout("GB").getChar(key("shift QUOTE")));
    assertEquals('Й', (char) manager.getKeyboardLayout("RU").getChar(key("shift Q")));
    assertEquals('й', (char) manager.getKeyboardLayout("RU").getChar(key("Q")));
  }

  private static KeyStroke key(String text) {
    return KeyStroke.getKeyStroke(text);
  }
}
