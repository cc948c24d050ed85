package ie.garlabex.ac.world.bfl;

/** Interface implemented by steps of group animations*/


public interface AnimationStep {
	
	/**
	 * Steps are heterogeneous (animations, hide, unhide), so this interface carries no behaviour
	 * of its own.
	 */
	public String toString ();
	
}
