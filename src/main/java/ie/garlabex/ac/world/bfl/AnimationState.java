/*
 * Holds one named state of an animation state machine as two parallel lists, so the animation at
 * index i leads to the state at index i of the other list.
 */
package ie.garlabex.ac.world.bfl;

import java.util.Vector;

public class AnimationState  {
	
	private Vector _nextSteps;
	private Vector _animations;
	private String _name;
	
	public AnimationState (String name) {
		_name = name;
		_nextSteps = new Vector();
		_animations = new Vector();
		
	}
	
	public String getName() {
		return _name;
	}
	
	/**
	 * Both lists grow together, which keeps the index pairing; adding the same animation twice
	 * leaves the later entry unreachable.
	 */
	public void addAnimation (Animation anim, AnimationState next) {
		_nextSteps.addElement (next);
		_animations.addElement (anim);
	}
	
	public Animation[] getPossibleAnimations () {
		int size = _animations.size ();
		Animation[] result = new Animation[size];
		for (int i=0; i< size; i++) {
			result[i] = (Animation)_animations.elementAt (i);
		}
		return result;
	}
	
	/**
	 * Matches by reference, not by name, and returns the first matching transition's destination,
	 * or null if this state has none.
	 */
	public AnimationState getDestination (Animation anim) {
		for (int i=0; i< _animations.size (); i++) {
			if ((Animation)_animations.elementAt (i) == anim) return (AnimationState)_nextSteps.elementAt (i);
		}
		return null;
	}
	
	public String toString () {
		return "State " + _name;
		
	}
	
	
	
}
