package pa.equipment.scale;

/**
 * Типы весов в рамках драйвера оборудования
 */
public enum EScale
{
	/**
	 * Pos2Serial reports Pos2 from getType.
	 */
	Shtrih5,
	Shtrih6,
	Pos2
}
