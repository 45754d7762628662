/*
 * Each constant is what getType returns in one serial display class.
 */
package pa.equipment.customerDisplay;

//==============================================================================
public enum ECustomerDisplay
{
	Datecs,
	Firich,
	ShtrihT,
	Epson,
	DSP800,


}
