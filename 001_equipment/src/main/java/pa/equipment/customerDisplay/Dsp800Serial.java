/*
 * Controls a display whose own commands are sent as one frame of 0x04, 0x01, parameters and 0x17,
 * while override mode and character table selection use escape sequences sent during connect. Text
 * goes through displayText: cursor to position 0, cut to 40 characters, encoded with the current
 * code page, then written. Unlike the base class, test sends a command to the device instead of
 * failing with error 6. Each method needs an open port and sets error 1 otherwise.
 */
package pa.equipment.customerDisplay;

import pa.equipment.EquipmentTools;
import pa.tools.Tools;

public class Dsp800Serial extends CustomerDisplaySerial
{
    //-----------------------------------------
    private static final int STRING_LENGTH = 20;


    //=========================================================================
    //	ICustomerDisplay
    //=========================================================================
    @Override
    public ECustomerDisplay getType()
    {
        return ECustomerDisplay.DSP800;
    }


    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================

    @Override
    public boolean connect()
    {
        // Setup results are ignored: after both writes the error field reflects
        // selectCharsetCodeTable alone, and connect returns true whenever the port opened.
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

        // Positioning at 0 before writing makes every call start at the first cell; if that fails
        // the method returns with moveCursor's error and sends no text.
        if (!moveCursor(0))
            return false;

        // Null text throws on length(). For a 50-character text only the first 40 characters are
        // encoded and sent.
        String line = text;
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

        // Clearing is function 'C', '1', 'X' inside the frame, written in a single call.
        if (!serialPort.writeBytes(new byte[]
                {
                        0x04,
                        //Enter function
                        0x01,
                        //Function number
                        'C', '1', 'X',
                        //Function params
                        0x17
                        //Terminator
                }))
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

        // Initialization sends parameter byte 0x25 inside the same frame that clearDisplay and
        // moveCursor use.
        if (!serialPort.writeBytes(new byte[]
                {
                        0x04,
                        //Enter function
                        0x01,
                        //Function number
                        0x25, 0x17
                        //Function params
                        //Terminator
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

        // The range 0 to 39 covers the 40 characters displayText may write; values outside it send
        // nothing and give ERROR_INVALID_VALUE_RANGE. The position goes out as one byte, 49 + pos:
        // pos 0 sends 49, pos 10 sends 59, pos 39 sends 88.
        if (pos < 0 || pos > 39)
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        //Move cursor: function 'P' with position
        if (!serialPort.writeBytes(new byte[]
                {
                        0x04,
                        //Enter function
                        0x01,
                        //Function number
                        'P', (byte) (49 + pos),
                        //Function params
                        0x17
                        //Terminator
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
        // Fixed at 20, and setStringLength keeps the base behaviour of failing with error 6.
        error = 0;
        return STRING_LENGTH;
    }

    @Override
    public boolean test()
    {
        // Sends function '@' and reports only whether the write succeeded; no reply is read.
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        if (!serialPort.writeBytes(new byte[]
                {
                        0x04,
                        //Enter function
                        0x01,
                        //Function number
                        '@',
                        //Function params
                        0x17
                        //Terminator
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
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
     * Sends table byte 0x06, the value EpsonSerial also sends, where DatecsSerial sends 0x01.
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
