/*
 * Parses a .bfm body form into a name, an optional position, orientation and scale, a type, child
 * files, high-level animations and capabilities, read through the getters after parse. file()
 * dispatches on the first keyword of each statement and needs a ";" after each one, except
 * capabilities, whose block ends at "}". Animations are trees built by the recursive command():
 * seq and par nodes hold sub-commands, and each leaf names an animation of a child path or of a
 * type.
 */
package ie.garlabex.ac.world.bfdlparser;

import ie.garlabex.ac.world.bfdlparser.data.AnimationCommand;
import ie.garlabex.ac.world.bfdlparser.data.BFMCapability;
import ie.garlabex.ac.world.bfdlparser.data.BodyFormChild;
import ie.garlabex.ac.world.bfdlparser.data.HighAnimation;
import ie.garlabex.ac.world.bfdlparser.data.NormAnimationCommand;
import ie.garlabex.ac.world.bfdlparser.data.ParCommand;
import ie.garlabex.ac.world.bfdlparser.data.SeqCommand;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a body form (.bfm):
 * <pre>
 * bodyform NAME {
 *     position (X, Y, Z);
 *     orientation (W, X, Y, Z);
 *     scale S;
 *     type TYPE;
 *     element NAME "part.bfe";
 *     bodyform NAME "part.bfm";
 *     [loop] animation NAME seq(...) | par(...);
 *     capability NAME(ARGS) [animation A] { actuator ...; perceptor ...; child ...; type ...; }
 * }
 * </pre>
 * Inside seq(...) and par(...), separated by commas, stand nested seq and par groups,
 * <code>CHILD.ANIMATION</code> (CHILD may be a dotted path such as <code>arm.hand</code>) and
 * <code>type TYPE.ANIMATION</code>.
 */
public class BodyFormParser extends BfdlParser {
    private String _name;
    /**
     * The text from numbers(3) with spaces removed, e.g. "( 1, 2 ,3 )" is kept as "(1,2,3)"; null
     * until a position statement.
     */
    private String _position;
    private String _orientation;
    /**
     * Stays 1.0 when the file has no scale statement.
     */
    private double _scale = 1.0;
    private String _type;
    private Vector _children = new Vector();
    private Vector _animations = new Vector();
    private Vector _capabilities = new Vector();

    public BodyFormParser(InputStream in) {
        super(in);
    }

    protected void file() throws ParseException {
        expect("bodyform");
        _name = name();
        expect("{");
        while (!accept("}")) {
            boolean loop = accept("loop");
            if (loop || accept("animation")) {
                if (loop) {
                    expect("animation");
                }
                String name = name();
                // The top of an animation must be a group; a bare CHILD.ANIMATION is refused here
                // even though command() would accept it as a leaf.
                if (!at("seq") && !at("par")) {
                    throw error("\"seq\" or \"par\"");
                }
                _animations.addElement(new HighAnimation(name, loop, command()));
            } else if (accept("capability")) {
                BFMCapability capability = new BFMCapability();
                capability(capability);
                _capabilities.addElement(capability);
                // Skips the expect(";") below, because a capability block ends at its own "}".
                continue;
            } else if (at("element") || at("bodyform")) {
                // at() only peeked, so name() now consumes the keyword. Example: element arm
                // "arm.bfe"; gives BodyFormChild("arm", "arm.bfe", ELEMENT).
                int type = name().equals("element") ? BodyFormChild.ELEMENT : BodyFormChild.BODYFORM;
                String name = name();
                _children.addElement(new BodyFormChild(name, string(), type));
            } else if (accept("position")) {
                _position = numbers(3);
            } else if (accept("orientation")) {
                _orientation = numbers(4);
            } else if (accept("scale")) {
                // A number token is an optional minus, digits and at most one fractional part, so
                // parseDouble accepts it, e.g. "-2.5".
                _scale = Double.parseDouble(number());
            } else if (accept("type")) {
                _type = name();
            } else {
                throw error("a statement of a body form");
            }
            expect(";");
        }
    }

    /** seq(...), par(...), CHILD.ANIMATION or type TYPE.ANIMATION */
    private AnimationCommand command() throws ParseException {
        // The do-while needs at least one command, so "seq()" fails. A child named seq or par is
        // read as a group, so "seq.wave" fails at expect("(").
        if (at("seq") || at("par")) {
            AnimationCommand group = name().equals("seq") ? new SeqCommand() : new ParCommand();
            expect("(");
            do {
                group.addCommand(command());
            } while (accept(","));
            expect(")");
            return group;
        }
        // "type walker.run" gives the TYPE command for animation run of type walker.
        if (accept("type")) {
            String type = name();
            expect(".");
            return new NormAnimationCommand(type, name(), NormAnimationCommand.TYPE);
        }
        // Everything before the last dot is the child path and the rest is the animation:
        // "arm.hand.wave" gives child "arm.hand" and animation "wave".
        String path = dottedName();
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            throw new ParseException(path + " names no animation: write CHILD.ANIMATION");
        }
        return new NormAnimationCommand(path.substring(0, dot), path.substring(dot + 1),
                NormAnimationCommand.CHILD);
    }

    public String getName() {
        return _name;
    }

    public boolean hasPositon() {
        return _position != null;
    }

    public String getPosition() {
        return _position;
    }

    public boolean hasOrientation() {
        return _orientation != null;
    }

    public String getOrientation() {
        return _orientation;
    }

    public double getScale() {
        return _scale;
    }

    public boolean hasType() {
        return _type != null;
    }

    public String getType() {
        return _type;
    }

    public Enumeration getChildNodes() {
        return _children.elements();
    }

    public Enumeration getAnimations() {
        return _animations.elements();
    }

    public Enumeration getCapabilities() {
        return _capabilities.elements();
    }
}
