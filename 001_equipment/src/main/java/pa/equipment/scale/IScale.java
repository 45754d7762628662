/*
 * Scale operations: zeroing, tare, device details and a weight reading.
 */
package pa.equipment.scale;

/**
 * Весы
 */
public interface IScale
{
	EScale getType();

	boolean zero();

	boolean tara();

	boolean tara(long v);

	DeviceMetrics getDeviceMetrics();

	ScaleWeight getWeight();
}
