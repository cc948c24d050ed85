package ie.garlabex.ac.world.bfl;

/**
 *
 * An UnhideStep is a marker class in an animation.
 *
 *
 */

public class UnhideStep
    implements AnimationStep
{
    /**
     * Carries no data; only its type and position among the steps matter.
     */
    public String toString()
    {
	return "Unhide";
    }
}
