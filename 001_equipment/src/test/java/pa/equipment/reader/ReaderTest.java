package pa.equipment.reader;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import pa.devices.ScannerStandIn;
import pa.equipment.TestKeys;
import pa.equipment.TestPorts;
import pa.tools.StringParams;

public class ReaderTest {
  private final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
  private final IReaderListener listener = e -> got.add(String.join("|", e.getData()));

  @Test(timeout = 10000)
  public void serialReaderRaisesAnEventForAFramedTrack() throws Exception {
    try (ScannerStandIn device = new ScannerStandIn("?")) {
      ReaderSerial reader = new ReaderSerial();
      StringParams params = TestPorts.params(device.driverPath());
      params.setValue("Префикс", ";");
      params.setValue("Суффикс", "?");
      reader.setParams(params);
      reader.addReaderListener(listener);
      assertTrue(reader.connect());
      try {
        device.scan(";4276000011112222=2512");
        assertEquals("4276000011112222=2512", got.poll(2000, MILLISECONDS));
      } finally {
        reader.disconnect();
      }
    }
  }

  @Test(timeout = 5000)
  public void keyboardReaderTakesAFastBurst() throws Exception {
    ReaderKeyboard reader = new ReaderKeyboard();
    reader.setParam("Префикс", ";");
    reader.setParam("Суффикс", "?");
    reader.addReaderListener(listener);
    assertTrue(reader.connect());
    try {
      TestKeys.type(";4276000011112222=2512?");
      assertEquals("4276000011112222=2512", got.poll(2000, MILLISECONDS));
    } finally {
      reader.disconnect();
    }
  }
}
