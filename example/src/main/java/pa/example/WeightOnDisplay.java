package pa.example;

import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pa.equipment.IDevice;
import pa.equipment.customerDisplay.DatecsSerial;
import pa.equipment.scale.Pos2Serial;
import pa.equipment.scale.ScaleWeight;
import pa.tools.StringParams;

/**
 * The library as a POS program uses it: reads the weight from a POS2 scale and shows it on a
 * Datecs customer display. Arguments: the scale's port, the display's port, the scale's password.
 * Prints each step, or the error code of the step that failed (exit status 1).
 */
public class WeightOnDisplay {
  public static void main(String[] args) {
    if (args.length < 3) {
      System.out.println("arguments: scalePort displayPort scalePassword");
      System.exit(1);
    }
    Logger.getRootLogger().setLevel(Level.INFO); // the drivers log their steps at debug level

    Pos2Serial scale = new Pos2Serial();
    scale.setParams(serial(args[0]));
    scale.setParam("Пароль", args[2]);
    DatecsSerial display = new DatecsSerial();
    display.setParams(serial(args[1]));

    int status = run(scale, display);
    scale.disconnect();
    display.disconnect();
    System.exit(status);
  }

  private static int run(Pos2Serial scale, DatecsSerial display) {
    if (!scale.connect())
      return failed("connect the scale", scale);
    System.out.println("Connected the scale on " + scale.getParam("Порт"));
    if (!display.connect())
      return failed("connect the display", display);
    System.out.println("Connected the display on " + display.getParam("Порт"));

    ScaleWeight weight = scale.getWeight();
    if (weight == null)
      return failed("read the weight", scale);
    System.out.println("Read the weight: " + weight.weight + " g net, tare " + weight.tara + " g");

    // Two rows of 20 characters: a caption, then the weight on the right.
    String text = String.format(Locale.ROOT, "%-20s%20.3f", "Weight, kg", weight.fWeight);
    if (!display.clearDisplay())
      return failed("clear the display", display);
    if (!display.displayText(text))
      return failed("show the weight", display);
    System.out.println("Shown on the display: \"" + text + "\"");
    return 0;
  }

  private static int failed(String step, IDevice device) {
    System.out.println("Failed to " + step + ": error " + device.getLastError());
    return 1;
  }

  /** The port at 9600 baud, 8 data bits, 1 stop bit, no parity. */
  private static StringParams serial(String port) {
    StringParams params = new StringParams();
    params.setValue("Порт", port);
    params.setValue("Скорость", "9600");
    params.setValue("БитДанных", "8");
    params.setValue("СтопБит", "1");
    params.setValue("Четность", "0");
    return params;
  }
}
