/*
 * Controls a display over the shared serial port with 20-character rows, placing the cursor by
 * column and row with the US '$' command. connect opens the port and then sends override mode and
 * the character table selection without checking them. displayText depends on moveCursor(0) to
 * start at the first cell before writing up to 40 encoded characters. Each method needs an open
 * port and sets error 1 otherwise.
 */
package pa.equipment.customerDisplay;

import pa.equipment.EquipmentTools;
import pa.tools.Tools;

public class EpsonSerial extends CustomerDisplaySerial
{
    //-----------------------------------------
    private static final int STRING_LENGTH = 20;


    //=========================================================================
    //	ICustomerDisplay
    //=========================================================================
    @Override
    public ECustomerDisplay getType()
    {
        return ECustomerDisplay.Epson;
    }


    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================

    @Override
    public boolean connect()
    {
        // Only the last setup write decides the final error value; connect returns true either way
        // once the port opened.
        if (super.connect())
        {
            overrideMode();
            selectCharsetCodeTable();
            return true;
        }

        return false;
    }

    @Override
    public boolean displayText(String text)
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        // A failed cursor move ends the call with moveCursor's error, so no text is written.
        if (!moveCursor(0))
            return false;

        String line = text;
        // Null text throws from length(); 41 or more characters are cut to the first 40.
        if (line.length() > 40)
            line = line.substring(0, 40);

        byte[] encodedString = Tools.getEncodedBytes(codePage, line);

        if (!serialPort.writeBytes(encodedString))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }


    @Override
    public boolean clearDisplay()
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        if (!serialPort.writeByte((byte) 0x0C))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

    @Override
    public boolean initialize()
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        //Initialize Display: ESC '@'
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, 0x40
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

    @Override
    public boolean moveCursor(int pos)
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        // Accepts 0 to 39, the 40 characters displayText may write; anything else sends nothing
        // and sets ERROR_INVALID_VALUE_RANGE.
        if (pos < 0 || pos > 39)
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        int x, y;

        // The position becomes 1-based and rows hold STRING_LENGTH cells: pos 19 gives x 20, y 1;
        // pos 25 becomes 26, which exceeds 20, so y is 2 and x is 26 - 20 = 6.
        pos++;
        y = pos > STRING_LENGTH ? 1 : 0;
        y++;
        x = pos - (y - 1) * STRING_LENGTH;

        //Move cursor: US '$' x y
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1F, 0x24, (byte) x, (byte) y
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

    @Override
    public int getStringLength()
    {
        // Fixed at 20; setStringLength is not overridden, so it fails with error 6.
        error = 0;
        return STRING_LENGTH;
    }

    //=========================================================================
    //	PROTECTED
    //=========================================================================

    protected boolean overrideMode()
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        //Override Mode: US 0x01
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1F, 0x01
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

    /**
     * Sends table byte 0x06 in the ESC 't' command; connect calls it after overrideMode.
     */
    protected boolean selectCharsetCodeTable()
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        //Select charset code table: ESC 't' c
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, 0x74, 0x06
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

}
