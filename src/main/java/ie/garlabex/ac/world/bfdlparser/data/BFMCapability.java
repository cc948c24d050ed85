package ie.garlabex.ac.world.bfdlparser.data;

import java.util.Enumeration;
import java.util.Vector;

/** A capability of a body form, which may also call capabilities of its children and types. */
public class BFMCapability extends BFECapability {
    private final Vector _capabilities = new Vector();
    private int _numChildCapabilities;

    public void addCapability(ChildCapability capability) {
        _capabilities.addElement(capability);
        // Only CHILD entries are counted, and every other entry counts as a type capability: three
        // entries with one CHILD give two.
        if (capability.getType() == ChildCapability.CHILD) {
            _numChildCapabilities++;
        }
    }

    public Enumeration getCapabilities() {
        return _capabilities.elements();
    }

    public int getNumChildCapabilities() {
        return _numChildCapabilities;
    }

    public int getNumTypeCapabilities() {
        return _capabilities.size() - _numChildCapabilities;
    }
}
