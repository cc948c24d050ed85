/*
 * Parses a .btp body type: its name plus a list of animation names and a list of capability names,
 * each filled from any number of "animations" or "capabilities" statements in any order.
 */
package ie.garlabex.ac.world.bfdlparser;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Reads a body type (.btp):
 * <pre>
 * bodytype NAME {
 *     animations A, B;
 *     capabilities C;
 * }
 * </pre>
 */
public class BodyTypeParser extends BfdlParser {
    private String _name;
    private Vector _animations = new Vector();
    private Vector _capabilities = new Vector();

    public BodyTypeParser(InputStream in) {
        super(in);
    }

    protected void file() throws ParseException {
        expect("bodytype");
        _name = name();
        expect("{");
        while (!accept("}")) {
            if (accept("animations")) {
                // Repeated statements append; duplicate names are kept.
                _animations.addAll(names());
            } else {
                // Any statement not starting with "animations" must be "capabilities", so an
                // unknown keyword reports "capabilities" as the expected token.
                expect("capabilities");
                _capabilities.addAll(names());
            }
        }
    }

    public String getName() {
        return _name;
    }

    public int getNumAnimations() {
        return _animations.size();
    }

    public Enumeration getAnimations() {
        return _animations.elements();
    }

    public int getNumCapabilities() {
        return _capabilities.size();
    }

    public Enumeration getCapabilities() {
        return _capabilities.elements();
    }
}
