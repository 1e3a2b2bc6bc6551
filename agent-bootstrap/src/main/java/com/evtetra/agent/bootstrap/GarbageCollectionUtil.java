package com.evtetra.agent.bootstrap;

/**
 * Helps to run the garbage collector.
 */
public final class GarbageCollectionUtil {
  
  
  /**
   * Runs the garbage collector and finalization unless the no.gc system property is set.
   */
  public static void cleanUp() {
    // The mere presence of no.gc disables both calls, whatever its value.
    if (System.getProperty("no.gc") == null) {
      System.gc();
      System.runFinalization();
    }
  }
  
  /**
   * Hide constructor since this is a pure utility class.
   */
  private GarbageCollectionUtil() {
    super();
  }
}
