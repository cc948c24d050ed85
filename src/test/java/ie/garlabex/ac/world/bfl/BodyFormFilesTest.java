/*
 * Loads the example body-type, body-element, body-form and identity-feature files and checks what
 * each reader takes from them. It then writes small broken files into a temporary folder and
 * checks the message of the InvalidBodyFormException each one raises. Body types are registered
 * once from the example folder before any test, since element and form files name types such as
 * Limb, and the tests expect Limb to be known and Leg not. The error helper picks the reader from
 * the file's extension and returns the message; a file that loads fails the test.
 */
package ie.garlabex.ac.world.bfl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.idf.IdentityFeature;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The four body-form description files of the example folder, and the errors they report. */
public class BodyFormFilesTest {
    /**
     * Relative path, resolved against the working directory, so the tests must run from the
     * project root.
     */
    static final File FOLDER = new File("examples/bodyforms");

    /**
     * A fresh folder for each test, deleted afterwards, so the broken files of one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void loadTypes() {
        // Runs once before every test of the class, which is why it must be static.
        BodyLoader.initBodyTypes(FOLDER.toURI());
    }

    static URI example(String name) {
        return new File(FOLDER, name).toURI();
    }

    @Test
    public void bodyTypePrintsItsAnimationsAndCapabilities() throws Exception {
        BodyType type = new BodyType(example("limb.btp"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        type.print(new PrintStream(out, true));
        // Carriage returns are stripped so the expected text holds whatever line separator println
        // writes.
        assertEquals("Body-type Limb\n\nAnimations:\nwave\n\nCapabilities:\ngreet\n",
                out.toString().replace("\r", ""));
    }

    @Test
    public void elementReadsFramesAnimationsStatesCapabilitiesAndColours() throws Exception {
        BodyElement arm = new BodyElement(false, example("arm.bfe"), "arm");
        assertEquals("Limb", arm.getType().getName());
        // The enumeration is copied into a list only to count it: two key frames.
        assertEquals(2, Collections.list(arm.getKeyFrames()).size());
        assertTrue(arm.getAnimation("swing").getLooping());
        assertTrue(arm.getAnimation("wave") instanceof GroupAnimation);
        assertEquals("down", arm.getInitialState().getName());
        // Only the first capability is checked.
        assertEquals("greet", ((Capab) arm.getCapabilities().nextElement()).getName());
        assertEquals(1, Collections.list(arm.getModifications()).size());
        BodyElement body = new BodyElement(false, example("body.bfe"), "body");
        assertEquals("torso", ((FreeColourModifier) body.getModifications().nextElement()).getSubobject());
    }

    @Test
    public void bodyFormJoinsChildrenAnimationsAndCapabilities() throws Exception {
        BodyForm robot = new BodyForm(false, example("robot.bfm"));
        assertEquals("Robot", robot.getName());
        assertEquals(2, robot.getNumChildren());
        assertEquals(1.0, robot.getInitialScale(), 0);
        assertTrue(robot.getAnimation("dance").getLooping());
        Capab hello = null;
        Capab limbgreet = null;
        // Splits the capabilities by name: hello is the form's own, and any other lands in
        // limbgreet, so with more than two the last non-hello one is kept.
        for (Enumeration e = robot.getCapabilities(); e.hasMoreElements(); ) {
            Capab capab = (Capab) e.nextElement();
            if (capab.getName().equals("hello")) {
                hello = capab;
            } else {
                limbgreet = capab;
            }
        }
        // Filling the capability's actuator argument from the call term args(2) must give
        // args(forward,2).
        assertEquals("args(forward,2)", hello.getActuatorArguments()[0].toFOS(new FOS("args(2)")).toString());
        assertEquals("arm", hello.getSpecificCapabilityNodes()[0]);
        assertEquals("Limb", limbgreet.getGeneralCapabilityTypes()[0]);
    }

    @Test
    public void identityFeatureReadsFramesAndAnimations() throws Exception {
        IdentityFeature hat = new IdentityFeature(example("hat.idf"));
        assertEquals(2, Collections.list(hat.getKeyFrames()).size());
        assertEquals(3, Collections.list(hat.getAnimations()).size());
        // Counts this process's open file descriptors through /proc/self/fd, so the test needs a
        // Linux /proc.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            new IdentityFeature(example("hat.idf"));
        }
        // A leak of one descriptor per load would add 50, twice the allowed rise of 25.
        assertTrue("each file is closed once read", new File("/proc/self/fd").list().length < open + 25);
    }

    /** Writes the text to a file of that name and says why it fails to load. */
    String error(String name, String text) throws Exception {
        File file = new File(temp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        try {
            // The extension chooses the reader; any name not ending in .bfm, .bfe or .btp is read
            // as an identity feature.
            if (name.endsWith(".bfm")) {
                new BodyForm(false, file.toURI());
            } else if (name.endsWith(".bfe")) {
                new BodyElement(false, file.toURI(), "part");
            } else if (name.endsWith(".btp")) {
                new BodyType(file.toURI());
            } else {
                new IdentityFeature(file.toURI());
            }
        } catch (InvalidBodyFormException e) {
            // The exception must carry the URI of the very file that failed.
            assertEquals(file.toURI(), e.getUri());
            return e.getMessage();
        }
        // Reached only when the file loaded; exceptions of any other type propagate and fail the
        // test as well.
        fail(name + " loaded");
        // fail always throws, so this return only satisfies the method's return type.
        return null;
    }

    @Test
    public void syntaxErrorsNameTheirPlace() throws Exception {
        // Column 16 traced: two spaces, "animations" in columns 3 to 12, a space, "a" at 14, a
        // space, "b" at 16.
        assertTrue(error("a.btp", "bodytype T {\n  animations a b;\n}").contains(
                "Encountered \"b\" at line 2, column 16"));
        assertTrue(error("b.idf", "identityfeature {\n keyframe 0 arm0.obj;\n}").contains(
                "Was expecting: a quoted string"));
        // Column 42 traced: "hidden" fills columns 35 to 40, a space follows, and "!" is at 42.
        assertTrue(error("c.bfe", "element { keyframe 0 \"arm0.obj\" ; hidden ! }").contains(
                "Lexical error at line 1, column 42. Encountered: \"!\""));
        // A state is declared but no initialstate.
        assertTrue(error("d.bfe", "element { keyframe 0 \"arm0.obj\"; state s { } }").contains(
                "no initialstate"));
        // A body-form animation must begin with seq or par.
        assertTrue(error("e.bfm", "bodyform F { animation a arm.raise; }").contains(
                "Was expecting: \"seq\" or \"par\""));
    }

    @Test
    public void unknownNamesAreSemanticErrors() throws Exception {
        // Shared prefix with two key frames and one animation, up, so later entries can refer to
        // up but not to down or t.
        String frames = "keyframe 0 \"arm0.obj\"; keyframe 1 \"arm1.obj\"; animation up 0 1; ";
        assertTrue(error("f.bfe", "element { " + frames + "group g { up; down; } }").contains(
                "down in groupAnimation is not a valid Single Animation"));
        assertTrue(error("g.bfe", "element { " + frames + "state s { up -> t; } initialstate s; }")
                .contains("t in s does not refer to a valid state"));
        assertTrue(error("h.bfe", "element { type Leg; }").contains("Leg is not a valid body type"));
        // limb.btp lists the animation wave, as the print test shows, and this element declares
        // only up.
        assertTrue(error("i.bfe", "element { type Limb; " + frames + "}").contains(
                "Animation wave from Limb not implemented"));
        // The class exists but is still rejected as an actuator class.
        assertTrue(error("j.bfe", "element { capability c(0) { actuator java.lang.String(); } }")
                .contains("java.lang.String is not a valid actuator class"));
        assertTrue(error("k.btp", "bodytype T { animations a, a; }").contains("a is not a unique"));
        assertTrue(error("l.idf", "identityfeature { animation a 0 1; animation a 1 0; }").contains(
                "Duplicate animation a"));
        // Both children load the real example element, so only the repeated name e fails.
        String body = "\"" + example("body.bfe") + "\"";
        assertTrue(error("m.bfm", "bodyform F { element e " + body + "; element e " + body + "; }").contains(
                "already has a child called e"));
        assertTrue(error("n.bfm", "bodyform F { animation a seq(nobody.wave); }").contains(
                "nobody is not a vaild child"));
        // F has no children at all, so no child has type Limb.
        assertTrue(error("o.bfm", "bodyform F { capability c(0) { type Limb.greet(); } }").contains(
                "There is no child of F with type Limb"));
    }
}
