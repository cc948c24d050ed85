/*
 * Parses a .bfe element block into fields that callers read through the getters once parse has
 * returned. file() loops over statements until the closing brace. Key frames, the initial frame
 * and plain animations go through the inherited frameStatement into the shared vectors, while
 * groups, states, capabilities, identity colours and the one-word flags are handled here. A "loop"
 * prefix is read before anything else and passed on, so it can only qualify an animation or a
 * group. After the block, a file with states must also name an initial state.
 */
package ie.garlabex.ac.world.bfdlparser;

import ie.garlabex.ac.world.bfdlparser.data.AnimationState;
import ie.garlabex.ac.world.bfdlparser.data.AnimationStep;
import ie.garlabex.ac.world.bfdlparser.data.BFECapability;
import ie.garlabex.ac.world.bfdlparser.data.CompoundAnimation;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a body-form element (.bfe):
 * <pre>
 * element {
 *     hidden;
 *     type TYPE;
 *     keyframe N "geometry.obj";
 *     initialframe N;
 *     [loop] animation NAME START STOP;
 *     [loop] group NAME { ANIMATION; hide; unhide; ... }
 *     state NAME { ANIMATION -&gt; STATE; ... }
 *     initialstate STATE;
 *     capability NAME(ARGS) [animation A] { actuator CLASS(ARGUMENTS); perceptor CLASS; }
 *     idcolour 0|1 [OBJECT, ...];
 * }
 * </pre>
 */
public class BodyFormElementParser extends BfdlParser {
    private boolean _hidden;
    private String _type;
    /**
     * Group animations in the order they are written.
     */
    private Vector _compoundAnimations = new Vector();
    /**
     * AnimationState objects, one per "state" block, in file order.
     */
    private Vector _states = new Vector();
    /**
     * Null until an initialstate statement; file() rejects a file that has states but leaves this
     * null.
     */
    private String _initialState;
    private Vector _capabilities = new Vector();
    // per identity colour: null when not given, else the named objects (empty for all geometry)
    private Vector[] _idColours = new Vector[2];

    public BodyFormElementParser(InputStream in) {
        super(in);
    }

    protected void file() throws ParseException {
        expect("element");
        expect("{");
        while (!accept("}")) {
            // "loop" is taken first; with loop true, frameStatement accepts only "animation", so
            // "loop keyframe" falls through to the group branch and fails at expect("group").
            boolean loop = accept("loop");
            if (frameStatement(loop)) {
                continue;
            } else if (loop || accept("group")) {
                if (loop) {
                    expect("group");
                }
                CompoundAnimation group = new CompoundAnimation(name(), loop);
                expect("{");
                while (!accept("}")) {
                    // "hide;" gives a HIDE step with a null name, "wave;" gives an ANIMATION step
                    // named wave; so inside a group, hide and unhide cannot be animation names.
                    int type = accept("hide") ? AnimationStep.HIDE
                            : accept("unhide") ? AnimationStep.UNHIDE : AnimationStep.ANIMATION;
                    group.addStep(new AnimationStep(type, type == AnimationStep.ANIMATION ? name() : null));
                    expect(";");
                }
                _compoundAnimations.addElement(group);
            } else if (accept("state")) {
                AnimationState state = new AnimationState(name());
                expect("{");
                while (!accept("}")) {
                    String animation = name();
                    // Each line is "ANIMATION -> STATE;"; addTransition keeps the two names paired
                    // by index.
                    expect("->");
                    state.addTransition(animation, name());
                    expect(";");
                }
                _states.addElement(state);
            } else if (accept("capability")) {
                BFECapability capability = new BFECapability();
                // capability() reads through its own closing brace, and no ";" is expected after
                // it.
                capability(capability);
                _capabilities.addElement(capability);
            } else if (accept("idcolour")) {
                // integer() rejects fractions; the range check matches the two slots of
                // _idColours.
                int colour = integer();
                if (colour < 0 || colour > 1) {
                    throw new ParseException("Identity colour " + colour + " is not 0 or 1");
                }
                // "idcolour 1;" stores an empty vector, meaning all geometry; "idcolour 0 hat,
                // brim;" stores [hat, brim], and names() consumes the ";". A repeated statement
                // for the same colour replaces the earlier value.
                _idColours[colour] = accept(";") ? new Vector() : names();
            } else {
                // The one-word statements left over share the trailing ";" check below.
                if (accept("hidden")) {
                    _hidden = true;
                } else if (accept("type")) {
                    _type = name();
                } else if (accept("initialstate")) {
                    _initialState = name();
                } else {
                    throw error("a statement of an element");
                }
                expect(";");
            }
        }
        // Checked only after the closing brace, so initialstate may come before or after the
        // states; its name is not matched against them.
        if (!_states.isEmpty() && _initialState == null) {
            throw new ParseException("The element has states but no initialstate");
        }
    }

    public boolean getHidden() {
        return _hidden;
    }

    public boolean hasType() {
        return _type != null;
    }

    public String getType() {
        return _type;
    }

    public Enumeration getSingleAnimations() {
        return _singleAnimations.elements();
    }

    public Enumeration getCompoundAnimations() {
        return _compoundAnimations.elements();
    }

    public Enumeration getAnimationStates() {
        return _states.elements();
    }

    public boolean hasAnimationStates() {
        return !_states.isEmpty();
    }

    public String getInitialState() {
        return _initialState;
    }

    public Enumeration getCapabilities() {
        return _capabilities.elements();
    }

    public boolean hasIdColour(int colour) {
        return _idColours[colour] != null;
    }

    /**
     * Call only after hasIdColour(colour) is true, since the slot is null otherwise; colour must
     * be 0 or 1.
     */
    public boolean idColourHasNamedGeometry(int colour) {
        return !_idColours[colour].isEmpty();
    }

    /**
     * Same precondition as idColourHasNamedGeometry: the slot must have been set by an idcolour
     * statement.
     */
    public Enumeration getIdColourObjects(int colour) {
        return _idColours[colour].elements();
    }
}
