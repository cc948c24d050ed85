package ie.garlabex.ac.world.bfl;

/**
 * Holds a name and a looping flag. The frames or steps an animation plays are defined in
 * subclasses.
 */
public abstract class Animation {
	
	private String _name;
	private boolean _loop;
	
	// Constructor taking the name of the animation and boolean indiacting if it
	// will restart at the beginning on completion.
	public Animation (String name, boolean loop) {
		_name = name;
		_loop = loop;
	}
	
	public String getName () {
		return _name;
	}
	
	public String toString () {
		return "Animation " + _name;
	}
	
	public boolean getLooping () {
		return _loop;
	}
	
}
