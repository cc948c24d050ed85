package ie.garlabex.ac.world;

/**
 * <code>FrameRateReceiver</code> is an interface for object wishing to be a
 * recipient of the frame rate which a 3D display is able to achieve
 *
 */
public interface FrameRateReceiver {
  /**
   * Receives frames per second averaged over roughly the last second.
   */
  public void setFrameRate(double rate);
}
