package ie.garlabex.ac.world.bfdlparser.data;

import java.util.Enumeration;
import java.util.Vector;

/** A part of a body form's animation; seq and par groups hold the commands inside them. */
public class AnimationCommand {
    private final Vector _commands = new Vector();

    public void addCommand(AnimationCommand command) {
        // Commands keep the order they were written in within seq(...) or par(...).
        _commands.addElement(command);
    }

    public Enumeration getCommands() {
        return _commands.elements();
    }
}
