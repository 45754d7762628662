/*
 * Drives a Shtrih5 scale through the serialPort inherited from ScaleSerial. tara writes a 3-byte
 * request and reads no reply. getWeight writes an 8-byte request and decodes a 17-byte reply into
 * a ScaleWeight with zero tare. Both methods check the connection first and set error 1 when it is
 * down, map port failures through EquipmentTools.parseSerialPortError, and leave error at 0 on
 * success.
 */
package pa.equipment.scale;

import pa.equipment.EquipmentTools;
import pa.serialport.SerialPort;

public class Shtrih5Serial extends ScaleSerial {

    public EScale getType() {
        return EScale.Shtrih5;
    }

    @Override
    public boolean tara() {
        if( !super.isConnected() ) {
            error = 1;
            return false;
        }

        // Buffer is an inner class, so it is created through the port instance; only byte index 2
        // is set and the other bytes stay zero.
        SerialPort.Buffer data = serialPort.new Buffer();
        data.data = new byte[3];
        data.data[2] = 1;

        if( ! serialPort.write(data) ) {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return false;
        }
        
        
        // No reply is read, so true means only that the request was written.
        error = 0;
        return true;
    }

    @Override
    public ScaleWeight getWeight() {
        if( !super.isConnected() ) {
            error = 1;
            return null;
        }
        
        // Error is cleared before the exchange, so a failed write or read replaces it with the
        // mapped port error.
        error = 0;
        SerialPort.Buffer data = serialPort.new Buffer();
        data.data = new byte[8];
        data.data[2] = 3;

        if( ! serialPort.write(data) ) {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return null;
        }

        
        // Reads 17 bytes. The fields are read by offset and length: weight at 0/6, price at 6/5,
        // summ at 11/6.
        if( serialPort.read(data, 17, 1000) ) {
            long weight = EquipmentTools.convertLongBSDToDec(data.data, 0, 6);
            long price  = EquipmentTools.convertLongBSDToDec(data.data, 6, 5);
            long summ   = EquipmentTools.convertLongBSDToDec(data.data, 11, 6);
            
            // Tare is passed as 0 because only weight, price and summ are taken from the reply.
            return new ScaleWeight(weight, 0, price, summ);
        } else {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return null;
        }

    }

}
