/*
 * Controls a display that returns a status byte and follows one of two cursor protocols, chosen by
 * a bit of that byte. connect opens the port, reads the status through getStatus and closes the
 * port again if no valid reply arrives. The cached status is read again after setCodePage and
 * setProtocol, and moveCursor picks moveCursorFirich or moveCursorDatecs from it. The row length
 * is 20 or 22, set by setStringLength and used both to cut text and to check cursor positions.
 */
package pa.equipment.customerDisplay;

import pa.equipment.EquipmentTools;
import pa.serialport.SerialPort;
import pa.tools.ECodePage;
import pa.tools.Tools;

public class ShtrihTSerial extends CustomerDisplaySerial
{
    //-----------------------------------------
    private static final int STRING_LENGTH1 = 20;
    private static final int STRING_LENGTH2 = 22;

    //-----------------------------------------
    private int stringLen = STRING_LENGTH1;
    /**
     * -1 until a status is read, and again after any failed refresh; since -1 & 2 is 2, moveCursor
     * then takes the moveCursorFirich path.
     */
    private int status = -1;

    //=========================================================================
    //	ICustomerDisplay
    //=========================================================================
    @Override
    public ECustomerDisplay getType()
    {
        return ECustomerDisplay.ShtrihT;
    }

    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================

    @Override
    public boolean connect()
    {
        if (super.connect())
        {
            // The status read works as a handshake: on failure the port is closed directly,
            // connect returns false and keeps the error from getStatus. Unlike the other display
            // classes, no character table command is sent here.
            status = getStatus();
            if (status < 0)
            {
                serialPort.close();
                return false;
            }
            // The result of overrideMode is ignored; connect returns true.
            overrideMode();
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

        if (!moveCursor(0))
            return false;

        String line = text;
        // The limit is two rows of the current length: 40 characters at 20, 44 at 22. Null text
        // throws on length().
        if (line.length() > 2 * stringLen)
            line = line.substring(0, 2 * stringLen);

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

        // Бит 2 в статусе: дисплей работает по протоколу Firich
        if ((status & 2) > 0)
            return moveCursorFirich(pos);
        else
            return moveCursorDatecs(pos);
    }

    /**
     * Accepts only 20 or 22 and does not check the port first. stringLen changes before the write,
     * so it keeps the new length even if the write then fails. The last command byte is 1 for 22
     * and 0 for 20.
     */
    @Override
    public boolean setStringLength(int length)
    {
        if (length == STRING_LENGTH1 || length == STRING_LENGTH2)
            stringLen = length;
        else
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, -13, (byte) (length == STRING_LENGTH2 ? 1 : 0)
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
        // Reports the length last accepted by setStringLength, 20 until then.
        return stringLen;
    }


    @Override
    public boolean setCodePage(ECodePage codePage)
    {
        if (super.setCodePage(codePage))
        {
            // The device gets 1 for Win1251 and 0 for any other code page; the base call has
            // already checked the port and stored the code page.
            byte c = (byte) (codePage == ECodePage.Win1251 ? 1 : 0);

            if (!serialPort.writeBytes(new byte[]
                    {
                            0x1B, -11, c
                    }))
            {
                error = EquipmentTools.parseSerialPortError(serialPort.getError());
                return false;
            }

            // A failed status read returns false and leaves status at -1, while the code page
            // stays stored.
            status = getStatus();
            if (status < 0)
                return false;

            error = 0;
            return true;
        }

        return false;
    }

    /**
     * Only 0 or 1 is sent; status is then read again, so moveCursor picks its path from the
     * device's new reply.
     */
    public boolean setProtocol(int p)
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        if (p != 0 && p != 1)
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, -9, (byte) p
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        status = getStatus();
        if (status < 0)
            return false;

        error = 0;
        return true;
    }

    /**
     * Writes the request and reads a 3-byte reply that must start with 0x1B and end with getCRC
     * over its first two bytes; the middle byte comes back through Tools.byteToInt. A write or
     * read failure maps the port error, a bad header or checksum sets error 1, and every failure
     * returns -1. It does not check isConnected itself.
     */
    public int getStatus()
    {
        //Get status
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, -12
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return -1;
        }

        // Read result
        SerialPort.Buffer buffer = serialPort.new Buffer();
        if (!serialPort.read(buffer, 3, 1000))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return -1;
        }

        // Проверяем CRC
        if ((buffer.data[0] != 0x1B) || (buffer.data[2] != EquipmentTools.getCRC(buffer.data, 0, 2)))
        {
            error = 1;
            return -1;
        }

        error = 0;
        return Tools.byteToInt(buffer.data[1]);
    }


    @Override
    public boolean test()
    {
        // True exactly when a reply passes the checks in getStatus; the status field is not
        // updated, and the error from getStatus stays for getLastError.
        if (getStatus() >= 0)
            return true;

        return false;
    }

    //=========================================================================
    //	PROTECTED
    //=========================================================================

    protected boolean overrideMode()
    {
        // The same ESC 0x11 command as FirichSerial; in this class only connect calls it.
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        //Override Mode: ESC 0x11
        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, 0x11
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }


    protected boolean moveCursorFirich(int pos)
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }

        // Since pos is limited to stringLen - 1, the 1-based pos never exceeds stringLen, so y
        // always ends at 1 and x is pos + 1: pos 5 sends x 6, y 1.
        if (pos < 0 || pos > stringLen - 1)
        {
            error = ERROR_INVALID_VALUE_RANGE;
            return false;
        }

        int x, y;

        pos++;
        y = pos > stringLen ? 1 : 0;
        y++;
        x = pos - (y - 1) * stringLen;

        //Move cursor: ESC 'l' x y
        //x = column position, starting from 1
        //y = row position, starting from 1

        if (!serialPort.writeBytes(new byte[]
                {
                        0x1B, 0x6C, (byte) x, (byte) y
                }))
        {
            error = EquipmentTools.parseSerialPortError(serialPort.getError());
            return false;
        }

        error = 0;
        return true;
    }

    /**
     * The position goes out as one byte, pos + 1: with stringLen 22 the highest accepted pos, 21,
     * sends 22.
     */
    protected boolean moveCursorDatecs(int pos)
    {
        if (!isConnected())
        {
            error = 1;
            return false;
        }
        // Checks against one row of the current length, like the Firich path; sent as pos + 1.
        if (pos < 0 || pos > stringLen - 1)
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


}
