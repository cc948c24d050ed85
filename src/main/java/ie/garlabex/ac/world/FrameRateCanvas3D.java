/*
 * Counts postSwap calls, one for each swapped frame, and once at least 1000 ms have passed,
 * reports frames per second to the linked receiver and starts a new counting window. Reports occur
 * only when a frame is swapped, so an idle canvas sends none.
 */
package ie.garlabex.ac.world;

import java.awt.GraphicsConfiguration;

import javax.media.j3d.Canvas3D;

/**
 * <code>FrameRateCanvas3D</code> returns the frame rate which the display can
 * achieve to the <code>FrameRateReceiver</code> which it is linked with about
 * once a second
 *
 */
public class FrameRateCanvas3D extends Canvas3D {

  private long _startTime;
  private int _numFrames;
  private double _frameRate;

  private FrameRateReceiver _recipiant;

  public FrameRateCanvas3D(GraphicsConfiguration config,
                          FrameRateReceiver recipiant) {
    super(config);
    _recipiant = recipiant;
    // The first window starts at construction, so the first report includes any time before
    // rendering began.
    _startTime = System.currentTimeMillis();
    _frameRate = 0.0;
    _numFrames = 0;
  }

  public FrameRateCanvas3D(GraphicsConfiguration config,
                          boolean offScreen,
                          FrameRateReceiver recipiant) {
    super(config,offScreen);
    _recipiant = recipiant;
    _startTime = System.currentTimeMillis();
    _frameRate = 0.0;
    _numFrames = 0;
  }

  public void postSwap() {
    super.postSwap();

    _numFrames++;
    long endTime = System.currentTimeMillis();
    long timeSinceLast = endTime-_startTime;
    if (timeSinceLast >= 1000) {
      // Widening to double before dividing avoids integer truncation. For example, 45 frames in
      // 1500 ms gives 45/1500*1000 = 30.0.
      _frameRate = _numFrames;
      _frameRate = (_frameRate / timeSinceLast) * 1000.0;
      _startTime = endTime;
      _numFrames = 0;
      // The receiver must be non-null, or the first report throws NullPointerException inside the
      // render loop.
      _recipiant.setFrameRate(_frameRate);
    }
  }
}
