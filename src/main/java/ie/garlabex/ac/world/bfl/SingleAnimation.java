package ie.garlabex.ac.world.bfl;

/**
 *
 * An SingleAnimation describes an animation of a part of a
 * BodyComponent.
 *
 *
 */
public class SingleAnimation
    extends Animation
    implements AnimationStep
{

    /**
     * Frame numbers are stored as given; nothing checks that the start frame comes before the stop
     * frame.
     */
    private int _startFrame;

    private int _stopFrame;

    /**
     * Start and stop frame of a looping animation, otherwise null
     */
    private int[] _loopEnds;

    public SingleAnimation(String name, boolean loop,
               int startFrame, int stopFrame)
    {
    super(name, loop);
    _startFrame = startFrame;
    _stopFrame = stopFrame;
	// The loop ends repeat the start and stop frames only for looping animations, so callers can
	// test for null to tell whether it loops.
	if (getLooping())
	{
	    _loopEnds = new int[2] ;
	    _loopEnds[0] = startFrame;
	    _loopEnds[1] = stopFrame;
	}
	else
	{
	    _loopEnds = null;
	}
    }


    public int getStartFrame()
    {
	return _startFrame;
    }


    public int getStopFrame()
    {
	return _stopFrame;
    }


    public int[] getLoopEnds()
    {
	// Returns the stored array itself, so a caller that writes into it changes the loop ends of
	// this animation.
	return _loopEnds;
    }


    public String toString()
    {
    return "Single animation " +  getName() +
        " from " + _startFrame +
        " to " + _stopFrame
        + (getLooping()?" looping":"");

    }
}
