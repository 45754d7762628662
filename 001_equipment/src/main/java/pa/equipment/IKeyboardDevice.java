/*
 * Receives a collected string of typed characters; returning true stops it reaching further
 * devices.
 */
package pa.equipment;

public interface IKeyboardDevice {
  public boolean dispatchCharsBuffer(String text);
}
