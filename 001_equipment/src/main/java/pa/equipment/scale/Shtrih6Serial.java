/*
 * Same exchange as the Shtrih5 driver, but sized for Shtrih6. tara writes a 3-byte request and
 * reads no reply. getWeight writes a 9-byte request and reads an 18-byte reply into a ScaleWeight
 * with zero tare. A down connection sets error 1, port failures are mapped by
 * EquipmentTools.parseSerialPortError, and success clears error.
 */
package pa.equipment.scale;

import pa.equipment.EquipmentTools;
import pa.serialport.SerialPort;

public class Shtrih6Serial extends ScaleSerial {

    public EScale getType() {
        return EScale.Shtrih6;
    }

    @Override
    public boolean tara() {
        if( !super.isConnected() ) {
            error = 1;
            return false;
        }

        SerialPort.Buffer data = serialPort.new Buffer();
        data.data = new byte[3];
        data.data[2] = 1;

        if( ! serialPort.write(data) ) {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return false;
        }
        
        
        // True means only that the request was written; no reply is read.
        error = 0;
        return true;
    }

    @Override
    public ScaleWeight getWeight() {
        if( !super.isConnected() ) {
            error = 1;
            return null;
        }
        
        error = 0;
        SerialPort.Buffer data = serialPort.new Buffer();
        data.data = new byte[9];
        data.data[2] = 3;

        if( ! serialPort.write(data) ) {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return null;
        }

        // Reply fields are weight at offset 0, price at 6 and summ at 12, each 6 bytes long, which
        // together fill all 18 bytes.
        if( serialPort.read(data, 18, 1000) ) {
            long weight = EquipmentTools.convertLongBSDToDec(data.data, 0, 6);
            long price  = EquipmentTools.convertLongBSDToDec(data.data, 6, 6);
            long summ   = EquipmentTools.convertLongBSDToDec(data.data, 12, 6);
            
            return new ScaleWeight(weight, 0, price, summ);
        } else {
            error = EquipmentTools.parseSerialPortError( serialPort.getError() );
            return null;
        }
    }

}
