/*
 * Every ten rendered frames, copies the head sensor's latest reading into a TransformGroup, using
 * the same arm and re-arm wakeup cycle as the hand behaviour.
 */
package ie.garlabex.ac.world.inputs;

import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnElapsedFrames;

/**
 *
 * Fires when a frame has passed so that the head tracker transform
 * can be recomputed
 *
 *
 */
public class HeadTrackerBehaviour
    extends Behavior
{
    private WakeupCondition _runTrigger;
    private TransformGroup _tg;
    private Sensor _sensor;
    private BoundingSphere _schedulingBound;
    private Transform3D _tx;

    public HeadTrackerBehaviour(BoundingSphere schedulingBound, Sensor sensor, TransformGroup tg)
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
        // Unlike the hand behaviour, this applies every read, including one stamped with time
        // zero.
        _sensor.getRead(_tx);

        _tg.setTransform(_tx);

        // Re-arming is needed here because a Java 3D behaviour that sets no new wakeup condition
        // is not run again.
        wakeupOn(_runTrigger);
    }
}
