/*
 * A mutable holder that the parser fills one setter or add call at a time while reading a
 * capability block, then exposes through getters and counts. Actuators and perceptors keep the
 * order in which they are written.
 */
package ie.garlabex.ac.world.bfdlparser.data;

import java.util.Enumeration;
import java.util.Vector;

/** A capability of an element: its argument count, animation, actuators and perceptors. */
public class BFECapability {
    private String _name;
    /**
     * The count written in NAME(ARGS); zero until setNumArgs is called.
     */
    private int _numArgs;
    /**
     * Null unless the block header had "animation A"; hasAnimation tests for that.
     */
    private String _animation;
    private final Vector _actuators = new Vector();
    /**
     * Perceptor class names as dotted strings.
     */
    private final Vector _perceptors = new Vector();

    public void setName(String name) {
        _name = name;
    }

    public void setNumArgs(int numArgs) {
        _numArgs = numArgs;
    }

    public void setAnimation(String animation) {
        _animation = animation;
    }

    public void addActuator(Actuator actuator) {
        _actuators.addElement(actuator);
    }

    public void addPerceptor(String className) {
        _perceptors.addElement(className);
    }

    public String getName() {
        return _name;
    }

    public int getNumArgs() {
        return _numArgs;
    }

    public boolean hasAnimation() {
        return _animation != null;
    }

    public String getAnimation() {
        return _animation;
    }

    public int getNumActuators() {
        return _actuators.size();
    }

    public Enumeration getActuators() {
        return _actuators.elements();
    }

    public int getNumPerceptors() {
        return _perceptors.size();
    }

    public Enumeration getPerceptors() {
        return _perceptors.elements();
    }
}
