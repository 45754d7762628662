/*
 * Runs the POS2, Shtrih5 and Shtrih6 scale drivers over a pty pair against ScaleStandIn, whose
 * gross weight, price and error byte the tests change between calls. scale() opens the pty and,
 * unless the model is null, the scale on its far end. connect() applies the serial settings and an
 * optional password, then remembers the driver so close() can disconnect it before closing the
 * scale and the pty. The tests cover weight, tare, zero, device details, error codes and scales
 * that stay silent or keep sending replies with a wrong LRC.
 */
package pa.equipment.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

import pa.devices.Pty;
import pa.devices.ScaleStandIn;
import pa.devices.ScaleStandIn.Model;
import pa.equipment.ShtrihMProtocolSerial;
import pa.equipment.TestPorts;

/** The scale drivers as a POS program calls them, against the scale stand-in on a pty pair. */
public class ScaleSerialTest {
  private Pty pty;
  private ScaleStandIn scale;
  private ScaleSerial driver;

  /** A scale of 1250 g gross on a new pty pair; model null leaves the far end unanswered. */
  private void scale(Model model, long price) throws Exception {
    pty = new Pty();
    // Starts at 1250 g gross; the tests reach the weights they check by changing scale.gross.
    if (model != null)
      scale = new ScaleStandIn(model, pty.devicePath(), 1250, price, null);
  }

  private <T extends ScaleSerial> T connect(T d, String password) {
    d.setParams(TestPorts.params(pty.driverPath()));
    if (password != null)
      d.setParam("Пароль", password);
    assertTrue(d.connect());
    // Kept so that close() disconnects it even when an assertion fails.
    driver = d;
    return d;
  }

  private Pos2Serial pos2(String password) throws Exception {
    scale(Model.POS2, 0);
    return connect(new Pos2Serial(), password);
  }

  @After
  public void close() throws Exception {
    // The driver is closed first, then the scale on the far end, then the pty pair under both.
    if (driver != null)
      driver.disconnect();
    if (scale != null)
      scale.close();
    if (pty != null)
      pty.close();
  }

  private static void assertWeight(long weight, long tara, ScaleWeight w) {
    assertEquals(weight, w.weight);
    assertEquals(tara, w.tara);
  }

  @Test(timeout = 10000)
  public void pos2WeightAfterTare() throws Exception {
    Pos2Serial s = pos2("30");
    assertWeight(1250, 0, s.getWeight());
    assertTrue(s.tara());
    scale.gross = 1400;
    // Tare taken at 1250 g, so a gross of 1400 reads as 150 net with tare 1250.
    assertWeight(150, 1250, s.getWeight());
  }

  @Test(timeout = 10000)
  public void pos2WeightAfterSetTare() throws Exception {
    Pos2Serial s = pos2("30");
    assertTrue(s.tara(300)); // 0x012C: both bytes count
    // 1250 gross minus a tare of 300 gives 950 net.
    assertWeight(950, 300, s.getWeight());
  }

  @Test(timeout = 10000)
  public void pos2Zero() throws Exception {
    Pos2Serial s = pos2("30");
    assertTrue(s.zero());
    assertWeight(0, 0, s.getWeight());
    scale.gross = 1300;
    // Zeroed at 1250 g, so a gross of 1300 reads as 50.
    assertWeight(50, 0, s.getWeight());
  }

  @Test(timeout = 10000)
  public void pos2DeviceMetrics() throws Exception {
    DeviceMetrics m = pos2("30").getDeviceMetrics();
    assertEquals(ScaleStandIn.NAME, m.description);
    assertEquals(ScaleStandIn.VERSION, m.majorVersion);
    assertEquals(ScaleStandIn.SUBVERSION, m.minorVersion);
  }

  @Test(timeout = 10000)
  public void pos2ErrorByteGivesItsCode() throws Exception {
    Pos2Serial s = pos2("30");
    // The scale reports this error byte; the driver turns it into 3120 for both getWeight and
    // tara.
    scale.error = 0x78;
    assertNull(s.getWeight());
    assertEquals(3120, s.getLastError());
    assertFalse(s.tara(5));
    assertEquals(3120, s.getLastError());
    scale.error = 0x01; // not listed
    assertFalse(s.zero());
    assertEquals(2, s.getLastError());
  }

  @Test(timeout = 10000)
  public void pos2WithoutPassword() throws Exception {
    // No password is set: weight and tare fail with 7, while getDeviceMetrics still answers.
    Pos2Serial s = pos2(null);
    assertNull(s.getWeight());
    assertEquals(7, s.getLastError());
    assertFalse(s.tara(100));
    assertEquals(7, s.getLastError());
    assertNotNull(s.getDeviceMetrics()); // sent without the password
  }

  private void shtrih(ScaleSerial s, Model model, long price, long sum, long sumAfterTare)
      throws Exception {
    scale(model, price);
    connect(s, null);
    // The weight, price and sum are read in one call; later the sum is checked again after tare.
    ScaleWeight w = s.getWeight();
    assertEquals(1250, w.weight);
    assertEquals(price, w.price);
    assertEquals(sum, w.summ);
    assertTrue(s.tara());
    assertEquals(0, s.getWeight().weight);
    scale.gross = 1500;
    w = s.getWeight();
    assertEquals(250, w.weight);
    assertEquals(sumAfterTare, w.summ);
  }

  @Test(timeout = 10000)
  public void shtrih5WeightPriceSumAndTare() throws Exception {
    // The expected sums equal weight × price / 1000, rounded down: 1250 × 12345 / 1000 = 15431.25
    // gives 15431, and 250 × 12345 / 1000 = 3086.25 gives 3086.
    shtrih(new Shtrih5Serial(), Model.SHTRIH5, 12345, 15431, 3086);
  }

  @Test(timeout = 10000)
  public void shtrih6WeightPriceSumAndTare() throws Exception {
    // 1250 × 123456 / 1000 = 154320 and 250 × 123456 / 1000 = 30864.
    shtrih(new Shtrih6Serial(), Model.SHTRIH6, 123456, 154320, 30864);
  }

  @Test(timeout = 10000)
  public void aScaleThatDoesNotAnswerFails() throws Exception {
    // Model null: the pty opens but nothing answers, so POS2 reports 1 and Shtrih6 reports 6.
    scale(null, 0);
    Pos2Serial pos2 = connect(new Pos2Serial(), "30");
    assertNull(pos2.getWeight()); // ENQ unanswered
    assertEquals(1, pos2.getLastError());
    pos2.disconnect();
    Shtrih6Serial shtrih6 = connect(new Shtrih6Serial(), null);
    assertNull(shtrih6.getWeight()); // reply timed out
    assertEquals(6, shtrih6.getLastError());
  }

  @Test(timeout = 10000)
  public void pos2ReplyWithAWrongLrcEveryTimeFails() throws Exception {
    scale(null, 0);
    Pos2Serial pos2 = connect(new Pos2Serial(), "30");
    try (FileOutputStream device = new FileOutputStream(pty.devicePath())) {
      device.write(new byte[] {0x15, 0x06}); // NAK to the ENQ, ACK to the command
      // A fixed weight of 100 g; its LRC would be 0x55
      byte[] reply = {0x02, 0x0A, 0x3A, 0, 1, 0, 0x64, 0, 0, 0, 0, 0, 0x00};
      // Three copies, so a repeated request still finds only replies with a wrong LRC; the call
      // gives null and error 1.
      for (int i = 0; i < 3; i++)
        device.write(reply);
      assertNull(pos2.getWeight());
      assertEquals(1, pos2.getLastError());
    }
  }

  @Test
  public void aCommandWithoutDataCanBePrinted() {
    // A command built with no data must print length 1 and empty data brackets instead of failing.
    String text = new ShtrihMProtocolSerial(null).createCommand((byte) 0x30, 1000).toString();
    assertTrue(text, text.contains("длина - 1, данные - [ ]"));
  }
}
