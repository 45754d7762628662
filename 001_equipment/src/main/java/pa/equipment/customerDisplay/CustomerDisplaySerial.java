/*
 * Drives a customer display attached to a serial port, sharing the port, its connection settings,
 * the last error code and the current code page with every subclass. connect first turns the
 * settings into port parameters through prepareParams and only then opens the port, so the
 * settings must be in place beforehand. Each operation records its outcome in error, which
 * getLastError returns until the next call replaces it. The display operations here only fail with
 * error 6 and return false or -1, so a subclass overrides the ones its device supports.
 */
package pa.equipment.customerDisplay;

import pa.equipment.EquipmentTools;
import pa.equipment.IDevice;
import pa.serialport.SerialPortReadWrite;
import pa.tools.ECodePage;
import pa.tools.ParamsMap;
import pa.tools.StringParams;

public abstract class CustomerDisplaySerial implements ICustomerDisplay, IDevice
{
    /**
     * Final and created with the object, so one port instance serves the device for its whole
     * life, and subclasses write their command bytes to it directly.
     */
    protected final SerialPortReadWrite serialPort = new SerialPortReadWrite();
    protected StringParams params = new StringParams();
    protected int error = 0;
    protected ECodePage codePage = ECodePage.None;

    //=========================================================================
    //	IDevice
    //=========================================================================
    @Override
    public boolean connect()
    {
        error = 0;

        // Подготавливаем параметры COM-порта
        if (!prepareParams())
            return false;

        // Открываем COM-порт
        if (serialPort.open())
        {
            error = 0;
            return true;
        }

        // Port failures are turned into this class's error codes by EquipmentTools from the port's
        // own error value.
        error = EquipmentTools.parseSerialPortError(serialPort.getError());
        return false;
    }

    @Override
    public boolean disconnect()
    {
        if (serialPort.close())
        {
            error = 0;
            return true;
        }
        error = EquipmentTools.parseSerialPortError(serialPort.getError());
        return false;
    }

    @Override
    public boolean isConnected()
    {
        return serialPort.isOpened();
    }

    @Override
    public boolean setParams(StringParams params)
    {
        // Replaces the whole settings object and applies it to the port at once; a missing key
        // returns false with error 4 and leaves the port parameters as they were.
        this.params = params;
        return prepareParams();
    }

    @Override
    public StringParams getParams()
    {
        return params;
    }

    @Override
    public void setParam(String name, String value)
    {
        // Changes one value in the current settings only; the port sees it the next time
        // prepareParams runs, from connect or setParams.
        params.setValue(name, value);
    }

    @Override
    public String getParam(String name)
    {
        return params.getValue(name);
    }


    /**
     * Reads the keys "Порт", "Скорость", "БитДанных", "СтопБит" and "Четность" and passes all five
     * to the port in one call, so the port parameters change only when every key is present. A
     * null settings object or any absent key stops it with error 4 and false. The last four values
     * must be plain integer text, because Integer.parseInt throws NumberFormatException otherwise,
     * for example on "9600 " with a trailing space.
     */
    protected boolean prepareParams()
    {
        error = 0;

        if (params == null)
        {
            error = 4;
            return false;
        }

        ParamsMap<String>.Value value;
        String port;
        int baudrate, dataBits, stopBits, parity;

        // Получаем номер COM-порта
        value = params.get("Порт");
        if (value == null)
        {
            error = 4;
            return false;
        }
        port = value.getValue();

        // Получаем скорость COM-порта
        value = params.get("Скорость");
        if (value == null)
        {
            error = 4;
            return false;
        }
        baudrate = Integer.parseInt(value.getValue());

        // Получаем число бит данных в слове
        value = params.get("БитДанных");
        if (value == null)
        {
            error = 4;
            return false;
        }
        dataBits = Integer.parseInt(value.getValue());

        // Получаем число стоп-бит
        value = params.get("СтопБит");
        if (value == null)
        {
            error = 4;
            return false;
        }
        stopBits = Integer.parseInt(value.getValue());

        // Получаем четность
        value = params.get("Четность");
        if (value == null)
        {
            error = 4;
            return false;
        }
        parity = Integer.parseInt(value.getValue());

        // Set SerialPort parameters
        serialPort.setSerialParams(port, baudrate, dataBits, stopBits, parity);

        return true;
    }

    @Override
    public int getLastError()
    {
        return error;
    }

    @Override
    public boolean test()
    {
        // From here on the defaults set error 6 and return false, or -1 from getStringLength,
        // until a device class overrides them.
        error = 6;
        return false;
    }

    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================
    @Override
    public boolean displayText(String text)
    {
        error = 6;
        return false;
    }

    @Override
    public boolean clearDisplay()
    {
        error = 6;
        return false;
    }

    @Override
    public boolean setStringLength(int length)
    {
        error = 6;
        return false;
    }

    @Override
    public int getStringLength()
    {
        error = 6;
        return -1;
    }

    @Override
    public boolean setCodePage(ECodePage codePage)
    {
        // Only stores the value, refusing with error 1 while the port is closed; subclasses encode
        // the text in displayText with the stored code page.
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        this.codePage = codePage;

        error = 0;
        return true;
    }

    @Override
    public ECodePage getCodePage()
    {
        error = 0;
        return codePage;
    }

    @Override
    public boolean initialize()
    {
        error = 6;
        return false;
    }

    @Override
    public boolean moveCursor(int pos)
    {
        error = 6;
        return false;
    }

}
