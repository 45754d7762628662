package pa.equipment;

/** 
 * <p>
 * Идентификация jar архива.
 * </p> 
 */
public abstract class Lib {
	/**
	 * Имя архива.
	 */
	public static final String NAME = "equipment";
	/** 
	 *  Старший номер версии. 
	 */
	public static final int VERSION_MAJOR  = 1;
	/** 
	 *  Младший номер версии.
	 */
	public static final int VERSION_MINOR  = 0;
	/**
	 * Номер сборки. 
	 */
	public static final int VERSION_BUILD  = 22;

    public static boolean isSupported(String prop) {
    	return false;
  }
  /**
   * Возвращает номер версии в виде строки.
   *  
   * @return
   * 	номер версии в виде строки.
   */
  public static String getTextVersion() {
    // With the constants shown, this produces "1.0.22".
    return String.format("%d.%d.%d", VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD);
  }
}
