package com.esri.core.internal.geometry;

/**
 * The type of coordinate conversion to perform.
 */
public enum ConversionType {
	/**
	 * Codes 1-8 convert notations to points and 21-28 do the reverse. Each reverse code is its
	 * forward code plus 20, e.g. GARS 4 and 24.
	 */
	DEGREES_DECIMAL_MINUTES_TO_POINTS(1), 
	DECIMAL_DEGREES_TO_POINTS(2), 
	DEGREES_MINUTUES_SECONDS_TO_POINT(3), 
	GARS_TO_POINTS(4), 
	GEOREF_TO_POINTS(5), 
	MGRS_TO_POINTS(6),
	USNG_TO_POINTS(7),
	UTM_TO_POINTS(8),
	POINTS_TO_DEGREES_DECIMAL_MINUTES(21),
	POINTS_TO_DECIMAL_DEGREES(22),
	POINTS_TO_DEGREES_MINUTES_SECONDS(23),
	POINTS_TO_GARS(24),
	POINTS_TO_GEOREF(25),
	POINTS_TO_MGRS(26),
	POINTS_TO_USNG(27),
	POINTS_TO_UTM(28);
  
  
  private int code;
  /**
   * Constructor
   * @param code The code that represents this instance.
   */
  private ConversionType(int code)
  {
    this.code = code;
  }
  
  /**
   * @param code The code for which it's instance representation will be returned.
   * @return The instance that's represented by the the code.
   */
  static public ConversionType fromCode(int code)
  {
    // Linear scan. An unknown code returns null, so callers must check for it.
    ConversionType[] vals = ConversionType.values();
    for (ConversionType val : vals)
    {
      if (val.getCode() == code)
        return val;
    }
    return null;
  }

  /**
   * @return The code that identifies the instance of this class.
   */
  public int getCode() {
    return code;
  }

}
