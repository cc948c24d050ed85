package ie.garlabex.ac.world.bfdlparser.data;

/** A body form's animation: a seq or par command over its children's and types' animations. */
public class HighAnimation {
    private final String _name;
    private final boolean _loop;
    private final AnimationCommand _command;

    public HighAnimation(String name, boolean loop, AnimationCommand command) {
        _name = name;
        _loop = loop;
        _command = command;
    }

    public String getName() {
        return _name;
    }

    public boolean getLoop() {
        return _loop;
    }

    public AnimationCommand getAnimationCommand() {
        // As BodyFormParser builds it, this is always a SeqCommand or a ParCommand, never a single
        // child command.
        return _command;
    }
}
