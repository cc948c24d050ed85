package ie.garlabex.ac.world.bfdlparser.data;

/** One animation: of a child (CHILD, the child a path such as arm.hand) or of a body type (TYPE). */
public class NormAnimationCommand extends AnimationCommand {
    public static final int CHILD = 65;
    public static final int TYPE = 90;

    private final String _child;
    private final String _animation;
    private final int _type;

    public NormAnimationCommand(String child, String animation, int type) {
        _child = child;
        _animation = animation;
        _type = type;
    }

    public String getChild() {
        return _child;
    }

    public String getAnimation() {
        return _animation;
    }

    public int getType() {
        return _type;
    }
}
