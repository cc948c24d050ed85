package ie.garlabex.ac.world.bfdlparser.data;

/** A capability of a named child (CHILD) or of the child of a body type (TYPE) that a capability calls. */
public class ChildCapability {
    public static final int CHILD = 34;
    public static final int TYPE = 35;

    private final String _child;
    private final String _capability;
    private final String _arguments;
    private final int _type;

    public ChildCapability(String child, String capability, String arguments, int type) {
        _child = child;
        _capability = capability;
        _arguments = arguments;
        _type = type;
    }

    /** The child's name, or the body type's name. */
    public String getChild() {
        return _child;
    }

    public String getCapability() {
        return _capability;
    }

    public String getArguments() {
        // The argument list text as parsed, such as "(a,$1)". It is always in parentheses and is
        // "()" when empty.
        return _arguments;
    }

    /**
     * CHILD or TYPE. For TYPE, getChild names the body type.
     */
    public int getType() {
        return _type;
    }
}
