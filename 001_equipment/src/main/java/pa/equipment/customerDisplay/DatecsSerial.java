/*
 * Drives a display with escape commands over the shared serial port, reporting a string length of
 * 20 and writing text of up to 40 characters. connect opens the port and then sends override mode
 * followed by the character table selection. displayText always places the cursor at position 0
 * first, so each call writes from the start of the display. Every command method needs an open
 * port and sets error 1 when it is closed.
 */
package pa.equipment.customerDisplay;

import pa.equipment.EquipmentTools;
import pa.tools.Tools;

public class DatecsSerial extends CustomerDisplaySerial
{
    //-----------------------------------------
    private static final int STRING_LENGTH = 20;


    //=========================================================================
    //	ICustomerDisplay
    //=========================================================================
    @Override
    public ECustomerDisplay getType()
    {
        return ECustomerDisplay.Datecs;
    }


    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================

    @Override
    public boolean connect()
    {
        // The setup writes run only after the port opens, and their results are not checked: a
        // failed overrideMode is overwritten by a successful selectCharsetCodeTable, and connect
        // returns true in any case.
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

        // A failed cursor move returns at once with the error moveCursor set, so no text is
        // written.
        if (!moveCursor(0))
            return false;

        // text must not be null, since length() is called on it. Longer text is cut to 40
        // characters, twice the reported length of 20: a 45-character text sends only its first
        // 40.
        String line = text;
        if (line.length() > 40)
            line = line.substring(0, 40);

        // Characters become bytes in the code page last stored by setCodePage.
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

        // Positions 0 to 39 match the 40 characters displayText writes, sent as 1 to 40. Nothing
        // is sent outside them.
        if (pos < 0 || pos > 39)
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        //Move cursor: ESC 'H' c
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, 0x48, (byte) (pos + 1)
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
        error = 0;
        // Fixed at 20; setStringLength is not overridden here, so changing the length fails with
        // error 6.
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
     * Sends table byte 0x01 in the ESC 't' command; connect calls this right after overrideMode.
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
                        0x1B, 0x74, 0x01
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }
}
