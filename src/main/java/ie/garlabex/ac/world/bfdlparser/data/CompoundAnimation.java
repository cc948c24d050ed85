/*
 * Holds one named group animation from a .bfe file: an ordered list of steps appended by the
 * parser, and a flag for the "loop" prefix.
 */
package ie.garlabex.ac.world.bfdlparser.data;

import java.util.Enumeration;
import java.util.Vector;

/** A group animation: steps played one after the other. */
public class CompoundAnimation {
    private final String _name;
    private final boolean _loop;
    /**
     * Steps in written order, which getAnimationSteps enumerates unchanged.
     */
    private final Vector _steps = new Vector();

    public CompoundAnimation(String name, boolean loop) {
        _name = name;
        _loop = loop;
    }

    public void addStep(AnimationStep step) {
        _steps.addElement(step);
    }

    public String getName() {
        return _name;
    }

    public boolean getLoop() {
        return _loop;
    }

    public Enumeration getAnimationSteps() {
        return _steps.elements();
    }
}
