/*
 * Told by FixedMath.reserveMemory, through the static budgetListener, when the byte budget runs
 * out, so that it can let go of memory it can rebuild later.
 */
package graphics;

public interface LowMemoryHandler {

  /**
   * bytes is the shortfall, a positive number.
   */
  void onLowMemory(int bytes);
}
