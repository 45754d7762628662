/*
 * Operations shared by customer displays; each reports success as a boolean or returns a value,
 * and implementations keep the reason for a failure as an error code.
 */
package pa.equipment.customerDisplay;

import pa.tools.ECodePage;

public interface ICustomerDisplay
{
    /**
     * Error code implementations set when an argument such as a cursor position, string length or
     * protocol number is outside the accepted range.
     */
    int ERROR_INVALID_VALUE_RANGE = 4001;

    //=========================================================================
    //	ICustomerDisplay
    //=========================================================================
    ECustomerDisplay getType();

    //=========================================================================
    //	ICustomerDisplay interface
    //=========================================================================
    boolean displayText(String text);

    boolean initialize();

    boolean clearDisplay();

    boolean moveCursor(int pos);

    boolean setStringLength(int length);

    int getStringLength();

    boolean setCodePage(ECodePage codePage);

    ECodePage getCodePage();


}
