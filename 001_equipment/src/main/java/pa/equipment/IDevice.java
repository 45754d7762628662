/*
 * Contract every device driver here meets: open and close its connection, take settings as named
 * strings, report its last error code and run a self-test.
 */
package pa.equipment;

import pa.tools.StringParams;

/**
 * Устройство: подключение, настройки и код последней ошибки.
 */
public interface IDevice {
  public boolean connect();

  public boolean disconnect();

  public boolean isConnected();

  public boolean setParams(StringParams params);

  public StringParams getParams();

  public void setParam(String name, String value);

  public String getParam(String name);

  public int getLastError();

  public boolean test();
}
