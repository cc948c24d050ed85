package ie.garlabex.ac.world.bfdlparser;

import java.io.InputStream;
import java.util.Enumeration;

/**
 * Reads an identity feature (.idf):
 * <pre>
 * identityfeature {
 *     keyframe 0 "hat0.obj";
 *     keyframe 1 "hat1.obj";
 *     initialframe 0;
 *     [loop] animation NAME START STOP;
 * }
 * </pre>
 */
public class IdentityFeatureParser extends BfdlParser {
    public IdentityFeatureParser(InputStream in) {
        super(in);
    }

    protected void file() throws ParseException {
        expect("identityfeature");
        expect("{");
        while (!accept("}")) {
            // loop allows only an animation. Without loop, the next token cannot be "keyframe"
            // here, so this throws with keyframe named as expected.
            if (!frameStatement(accept("loop"))) {
                expect("keyframe");
            }
        }
    }

    public Enumeration getAnimations() {
        return _singleAnimations.elements();
    }
}
