package ie.garlabex.ac.world.bfdlparser.data;

/** A step of a group animation: an animation by name, or hiding or unhiding the element. */
public class AnimationStep {
    public static final int ANIMATION = 0;
    public static final int HIDE = 1;
    public static final int UNHIDE = 2;

    private final int _type;
    private final String _name;

    public AnimationStep(int type, String name) {
        _type = type;
        _name = name;
    }

    public int getType() {
        return _type;
    }

    /**
     * Null for HIDE and UNHIDE steps, as the element parser builds them.
     */
    public String getName() {
        return _name;
    }
}
