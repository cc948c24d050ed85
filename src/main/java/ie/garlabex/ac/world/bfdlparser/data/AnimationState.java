/*
 * Holds one element state and its outgoing transitions in two parallel vectors that addTransition
 * keeps in step, so index i of each names one transition.
 */
package ie.garlabex.ac.world.bfdlparser.data;

import java.util.Vector;

/** A state of an element: each transition is an animation that leads to a destination state. */
public class AnimationState {
    private final String _name;
    private final Vector _animations = new Vector();
    private final Vector _destinations = new Vector();

    public AnimationState(String name) {
        _name = name;
    }

    public void addTransition(String animation, String destination) {
        _animations.addElement(animation);
        _destinations.addElement(destination);
    }

    public String getName() {
        return _name;
    }

    public int getNumTransitions() {
        return _animations.size();
    }

    /**
     * i runs from 0 to getNumTransitions() - 1; elementAt throws outside that range.
     */
    public String getDestination(int i) {
        return (String) _destinations.elementAt(i);
    }

    public String getAnimation(int i) {
        return (String) _animations.elementAt(i);
    }
}
