/*
 * Part of the device stand-ins (not a real device): a pseudo-terminal pair made by socat. The
 * driver opens driverPath(); the stand-in reads and writes the other end, devicePath().
 */
package pa.devices;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Pty implements AutoCloseable {
  private final Process socat;
  private final File dir;

  public Pty() throws IOException {
    dir = Files.createTempDirectory("pty").toFile();
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + driverPath(),
        "pty,raw,echo=0,link=" + devicePath()).inheritIO().start();
    long deadline = System.currentTimeMillis() + 5000;
    while (!new File(driverPath()).exists() || !new File(devicePath()).exists()) {
      if (System.currentTimeMillis() > deadline || !socat.isAlive())
        throw new IOException("socat did not make the pseudo-terminal pair");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
    }
  }

  /** The end the driver opens, as its port setting. */
  public String driverPath() {
    return new File(dir, "driver").getPath();
  }

  /** The end the device stand-in sits on. */
  public String devicePath() {
    return new File(dir, "device").getPath();
  }

  @Override
  public void close() {
    socat.destroy();
    new File(dir, "driver").delete();
    new File(dir, "device").delete();
    dir.delete();
  }
}
