package ie.garlabex.ac.world;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.JFrame;

/** Finds the open windows of the programs under test, and the parts in them. */
public class Windows {
    /** The newest open window with this title. */
    public static JFrame frame(String title) {
        // Walks from the last frame back, so among windows with the same title the one latest in
        // this array is returned.
        Frame[] frames = Frame.getFrames();
        for (int i = frames.length - 1; i >= 0; i--) {
            if (frames[i].getTitle().equals(title)) {
                // A same-titled frame that is not a JFrame fails this cast with a
                // ClassCastException.
                return (JFrame) frames[i];
            }
        }
        throw new AssertionError("no window " + title);
    }

    /** The first part of that type inside the container, with that button label unless null. */
    public static Component find(Container container, Class type, String label) {
        for (Component child : container.getComponents()) {
            String text = child instanceof Button ? ((Button) child).getLabel()
                    : child instanceof AbstractButton ? ((AbstractButton) child).getText() : null;
            Component found = type.isInstance(child) && (label == null || label.equals(text)) ? child
                    : child instanceof Container ? find((Container) child, type, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
