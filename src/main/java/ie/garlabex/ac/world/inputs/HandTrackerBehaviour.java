/*
 * Copies a tracker sensor's latest reading into a TransformGroup every ten rendered frames, while
 * Java 3D has the behaviour scheduled within its bounds. The constructor builds the wakeup
 * condition and sets the bounds, initialize arms the first wakeup, and processStimulus re-arms it
 * after each run.
 */
package ie.garlabex.ac.world.inputs;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.Bounds;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 *
 * Fires when a frame has passed so that the hand tracker transform
 * can be recomputed
 *
 *
 */
public class HandTrackerBehaviour
    extends Behavior
{
    private WakeupCondition _runTrigger;
    private TransformGroup _tg;
    private Sensor _sensor;
    private Bounds _schedulingBound;
    private Transform3D _tx;

    public HandTrackerBehaviour(Bounds schedulingBound, Sensor sensor, TransformGroup tg)
    {
        _runTrigger = new WakeupOnElapsedFrames(10);
        _tg = tg;
        _sensor = sensor;
        _schedulingBound = schedulingBound;
        _tx = new Transform3D();
        setSchedulingBounds(_schedulingBound);
    }


    public void initialize()
    {
        wakeupOn(_runTrigger);
    }


    public void processStimulus(Enumeration criteria)
    {

        // Reads stamped with time zero are skipped, so the group keeps its previous transform when
        // the sensor has had no timed reading.
        if (_sensor.lastTime() != 0)
        {
            _sensor.getRead(_tx);
            _tg.setTransform(_tx);
        }

        wakeupOn(_runTrigger);
    }
}
