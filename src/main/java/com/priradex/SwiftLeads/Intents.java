/*
 * Holds constant strings for a scan action and for the extra keys of its result, result format and
 * mode; neither class can be instantiated.
 */
package com.priradex.SwiftLeads;

public final class Intents {  
  private Intents() {}

  public static final class Scan {
    /**
    * Activity Action for starting a scan.
    */
    public static final String ACTION = "com.manateeworks.mobiscan39.SCAN";

    public static final String RESULT = "SCAN_RESULT";  
    
     public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

     public static final String MODE = "SCAN_MODE";
     

    /** Do not instantiate */
    private Scan() {}
  }

}
