package ie.garlabex.ac.world.bfl;

/**
 *
 * A TypeAnimation describes the combination requires for an animation
 * that has an animation for each part in a body type. This allows a
 * single animation to be used for bodies of different geometry.
 *
 *
 */

public class TypeAnimation
    implements HighAnimationElement
{
    /**
     * The body type and animation name are kept exactly as passed; a null type makes toString
     * throw.
     */
    private BodyType _type;

    private String _animationName;


    public TypeAnimation(BodyType bodyType, String animationName)
    {
	_type = bodyType;
    _animationName = animationName;
    }


    public BodyType getBodyType()
    {
	return _type;
    }


    public String getAnimationName()
    {
	return _animationName;
    }

    public String toString()
    {
	return "Type animation of " + _type.getName()
	    + " with " + _animationName;
    }
}
