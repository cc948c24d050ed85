/*
 * Writes body-form, element and identity-feature files into a temporary folder and builds an
 * avatar tree from them. The forms nest inside each other, and the tree is built as the world
 * builds an avatar's. The tests stop looping animations by their nested paths, list the tree's
 * children, check whether an animation and a capability could run, and pose a feature that has a
 * single key frame. The body types in the example folder are loaded once before any test, because
 * the written forms refer to the Limb type and to example element files.
 */
package ie.garlabex.ac.world;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.idf.IdentityFeature;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import javax.media.j3d.BoundingSphere;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Avatar trees of body forms nested in body forms, built as the world builds an avatar's. */
public class AvatarTreeTest {
    static final File EXAMPLES = new File("examples/bodyforms");
    static final BoundingSphere BOUNDS = new BoundingSphere(new Point3d(), Double.MAX_VALUE);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void loadTypes() {
        // Runs once for the class, before any body form that names a type is built.
        BodyLoader.initBodyTypes(EXAMPLES.toURI());
    }

    /** Writes the file into the temporary folder; EX/ stands for the example folder. */
    URI write(String name, String text) throws Exception {
        // Each test gets a fresh temporary folder from the rule, so the names cannot clash between
        // tests.
        File file = new File(temp.getRoot(), name);
        // File.toURI ends an existing folder's URI with a slash. So "EX/arm.bfe" becomes the
        // example folder's URI followed by arm.bfe.
        Files.write(file.toPath(), text.replace("EX/", EXAMPLES.toURI().toString()).getBytes("UTF-8"));
        return file.toURI();
    }

    /**
     * Top holds an arm, a raised hand that is no Limb, Inner (an arm with a looping dance) and Mid
     * (which holds Inner again).
     */
    AvatarTree top() throws Exception {
        // Mid and Top name these files with relative paths, so all of them are written into the
        // same folder before Top is read.
        write("inner.bfm", "bodyform Inner { element arm \"EX/arm.bfe\"; loop animation dance par(arm.swing); }");
        write("mid.bfm", "bodyform Mid { bodyform inner \"inner.bfm\"; }");
        // The hand starts in state up, and raise is allowed only from down. Greet plays raise, so
        // it cannot run on this hand.
        write("hand.bfe", "element { keyframe 0 \"EX/arm0.obj\"; keyframe 1 \"EX/arm1.obj\"; "
                + "animation raise 0 1; state down { raise -> up; } state up { } initialstate up; "
                + "capability greet(0) animation raise { } }");
        BodyForm top = new BodyForm(false, write("top.bfm", "bodyform Top { element arm \"EX/arm.bfe\"; "
                + "element hand \"hand.bfe\"; bodyform inner \"inner.bfm\"; bodyform mid \"mid.bfm\"; "
                + "loop animation all par(inner.dance); animation up par(seq(arm.raise, arm.lower)); "
                + "capability both(0) { child hand.greet(); type Limb.greet(); } }"));
        // Both identity colours are left null.
        return new AvatarTree(top, null, BOUNDS, new Color3f[2]);
    }

    @Test
    public void nestedFormsStopTheirLoopsAndListTheirParts() throws Exception {
        AvatarTree top = top();
        // An @ separates nested forms and a dot comes before the animation name. The test passes
        // if neither call throws.
        top.stopAnimationLooping("Top@mid@inner.dance");
        top.stopAnimationLooping("Top.all");
        // The assertion treats any comma in the joined child list as a sign of a type entry.
        assertFalse("no types", String.join(" ", top.getChildStrings(false)).contains(","));
    }

    @Test
    public void nestedAnimationsAndCapabilitiesAreCheckedAsTheyRun() throws Exception {
        AvatarTree top = top();
        // The arm can raise but not lower at the start, so up counts as possible only when the
        // first step of its seq is checked.
        assertTrue("a nested seq needs only its first step", top.animationPossible("Top", "up"));
        // Both runs hand.greet, which fails on the raised hand, so the whole capability fails.
        assertFalse("the raised hand cannot greet", top.actCapability("Top", "both", new FOS("args()")));
    }

    @Test
    public void aFeatureOfOneKeyFrameHoldsItsPose() throws Exception {
        // The feature's single animation runs from key frame 0 to key frame 0. The test passes if
        // setAnimation throws nothing.
        IdFeature cap = new IdFeature(new IdentityFeature(write("cap.idf",
                "identityfeature { keyframe 0 \"EX/hat0.obj\"; animation still 0 0; }")), BOUNDS);
        cap.setAnimation(1.0, 0, 0);
    }
}
