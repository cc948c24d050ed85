/*
 * Drives the debug viewers' windows the way a user would, in the same JVM. It opens a world
 * display on the Museum and on a bare world, presses keys and buttons, and checks the user's
 * position, captured screen pixels and the world's properties. It opens a body-form display on an
 * avatar wearing the robot form and triggers animations through its choice list. It also runs
 * several viewers' main methods on wrong or missing files and reads their message windows through
 * windowText. The tests need a screen and the example files under examples/bodyforms, relative to
 * the working directory.
 */
package ie.garlabex.ac.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ie.garlabex.ac.world.Windows.find;

import ie.garlabex.ac.demoworlds.eg.Museum;
import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.VRConstants;
import ie.garlabex.ac.world.WorldDefinition;
import ie.garlabex.ac.world.bfl.BodyLoader;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/** The debug programs' windows, driven as their users drive them. */
public class DisplaysTest {
    /** The text of the newest window that shows one. */
    static String windowText() {
        // Scans from the last frame in the array back to the first and stops at the first visible
        // frame that holds a text area.
        Frame[] frames = Frame.getFrames();
        for (int i = frames.length - 1; i >= 0; i--) {
            // A frame without a text area gives null and is skipped.
            JTextArea text = (JTextArea) find(frames[i], JTextArea.class, null);
            if (text != null && frames[i].isVisible()) {
                // Disposing the frame means the next call cannot return the same text again. The
                // tests depend on this, because they call several main methods in a row and read
                // each message once.
                frames[i].dispose();
                return text.getText();
            }
        }
        // A null result makes the caller's contains or startsWith throw a NullPointerException,
        // which fails the test.
        return null;
    }

    /**
     * Polls the display up to 50 times, 100 ms apart, which is about five seconds in all. If z
     * never matches, it returns the last location it read, so the caller's assertEquals reports
     * the real position.
     */
    static Vector3d waitForZ(WorldDisplay display, double z) throws InterruptedException {
        Vector3d location = new Vector3d();
        for (int i = 0; i < 50; i++) {
            display.get(new Quat4d(), location);
            // The tolerance matches the 1e-6 delta that the callers' assertions use.
            if (Math.abs(location.z - z) < 1e-6) {
                break;
            }
            Thread.sleep(100);
        }
        return location;
    }

    /** Whether the canvas shows a blue pixel, as of the Museum only its globe has. */
    static boolean showsBlue(Canvas3D canvas) throws Exception {
        // Captures real screen pixels where the canvas lies. Any window covering the canvas
        // changes the result, which is why the test calls toFront and sleeps before capturing.
        BufferedImage shown = new Robot().createScreenCapture(
                new Rectangle(canvas.getLocationOnScreen(), canvas.getSize()));
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                Color pixel = new Color(shown.getRGB(x, y));
                // A pixel counts as blue if its blue exceeds red by more than 50 and also exceeds
                // green. For example, (40, 60, 200) counts. (180, 120, 200) does not, because 200
                // is not above 230.
                if (pixel.getBlue() > pixel.getRed() + 50 && pixel.getBlue() > pixel.getGreen()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void worldViewerMovesTheUserOnlyWhereTheCollisionMapAllows() throws Exception {
        Museum museum = new Museum();
        WorldDisplay display = new WorldDisplay(museum);
        Canvas3D canvas = (Canvas3D) find(display.getContentPane(), Canvas3D.class, null);
        display.toFront();
        // Gives the canvas time to render its first frames before the capture.
        Thread.sleep(1500);
        assertTrue("the globe shows from the roof", showsBlue(canvas));
        // Moves to the User Location camera, which the arrow keys then move.
        display.switchTo("User Location");
        Thread.sleep(1000);
        // Key events go straight to the canvas, 50 ms apart. At 0.5 per step, seven steps go from
        // z = 0 to 7 × -0.5 = -3.5.
        for (int i = 0; i < 7; i++) {
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP,
                    KeyEvent.CHAR_UNDEFINED));
            Thread.sleep(50);
        }
        assertEquals("seven steps of 0.5 forward", -3.5, waitForZ(display, -3.5).z, 1e-6);
        // Fourteen more steps would reach -3.5 - 7 = -10.5 if nothing stopped them. The assertion
        // expects the user to stop at -7.5.
        for (int i = 0; i < 14; i++) {
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP,
                    KeyEvent.CHAR_UNDEFINED));
            Thread.sleep(50);
        }
        double z = waitForZ(display, -7.5).z;
        Thread.sleep(500);
        assertEquals("the inner wall at z = -8 stops the user", -7.5, z, 1e-6);

        // The first property reports the globe's state, and the toggleGlobe action flips it.
        assertEquals("globeSpinning(true)", museum.getProperties()[0]);
        museum.requestWorldAction("toggleGlobe");
        assertEquals("globeSpinning(false)", museum.getProperties()[0]);

        // A class that is not a world definition gives an error window instead of a display.
        WorldDisplay.main(new String[] {"java.lang.String"});
        assertTrue(windowText().contains("java.lang.String is not a world definition"));
    }

    /** A world of one camera, with no entry points and nothing to collide with. */
    static class Bare extends WorldDefinition {
        /**
         * Sets up only bounds of radius 100 around the origin and one camera group. The world has
         * no entry points and no collidable geometry.
         */
        protected void createGeometry() {
            setBounds(new BoundingSphere(new Point3d(), 100));
            BranchGroup camera = new BranchGroup();
            // In Java3D, ALLOW_CHILDREN_WRITE lets children be added or removed after the group
            // goes live.
            camera.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            setNonCollidableGeometry(camera);
            addCameraLocation(camera, "Here");
            setDefaultCameraLocation("Here");
        }
    }

    @Test
    public void worldViewerOpensAWorldWithoutEntryPointsOrCollidables() {
        // This test passes if opening the display and the clicks below throw nothing.
        WorldDisplay display = new WorldDisplay(new Bare());
        assertTrue(display.isVisible());
        ((JButton) find(display.getContentPane(), JButton.class, "Show Collision Map")).doClick();
        display.switchTo("User Location");
        Container cameras = find(display.getContentPane(), JButton.class, "Go").getParent();
        ((JButton) cameras.getComponent(5)).doClick();
        display.dispose();
    }

    @Test
    public void bodyFormViewerPlaysTheChosenAnimation() throws Exception {
        // as BodyFormDisplay.main joins them
        BodyLoader.initBodyTypes(new File("examples/bodyforms").toURI());
        ie.garlabex.ac.world.bfl.BodyForm robot = new ie.garlabex.ac.world.bfl.BodyForm(false,
                new File("examples/bodyforms/robot.bfm").toURI());
        Matrix3d orientation = new Matrix3d();
        orientation.setIdentity();
        // Bounds of radius Double.MAX_VALUE cover all of space, so nothing the avatar does falls
        // outside them.
        BoundingSphere bounds = new BoundingSphere(new Point3d(), Double.MAX_VALUE);
        // The avatar starts at the origin with the identity orientation.
        Avatar avatar = new Avatar(null, bounds, new Vector3d(), orientation);
        avatar.changeBodyForm(robot);
        BodyFormDisplay display = new BodyFormDisplay(avatar, bounds);

        Choice animations = (Choice) find(display, Choice.class, null);
        // Each item joins the form path and the animation name with a comma and three spaces.
        // After raise, lower becomes possible.
        animations.select("Robot@arm,   raise");
        Button trigger = (Button) find(display, Button.class, "Trigger Animation");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(Arrays.asList(avatar.getPossibleAnimations()).contains("Robot@arm.lower"));

        animations.select("Robot@arm,   lower");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        animations.select("Robot,   dance");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        // Counts the looping animations after dance has started. The last item, Stop ..., should
        // remove exactly one.
        int looping = avatar.getLoopingAnimations().length;
        assertTrue(looping > 0);
        animations.select(animations.getItemCount() - 1);
        assertTrue(animations.getSelectedItem().startsWith("Stop "));
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals(looping - 1, avatar.getLoopingAnimations().length);

        // Raising the arm directly on the avatar first means the display's own trigger of raise
        // must fail. That failure shows an error window and re-enables the button.
        animations.select("Robot@arm,   raise");
        avatar.triggerAnimation("Robot@arm", "raise");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(windowText().contains("raise cannot be triggered now"));
        assertTrue("the button is back after the error", trigger.isEnabled());

        // The colour is set to a known value first. A zero delta then checks that Ok with no edits
        // keeps it exactly.
        avatar.setIdentityColour(VRConstants.COLOUR_1, new Color3f(0.456f, 0, 0));
        ((JButton) find(new IdentityCueDialog(avatar, display), JButton.class, "Ok")).doClick();
        assertEquals("Ok without edits keeps the colour", 0.456f,
                avatar.getIdentityColour(VRConstants.COLOUR_1).x, 0);

        // An element file given where a body-form file is expected produces an error window.
        BodyFormDisplay.main(new String[] {new File("examples/bodyforms/arm.bfe").toURI().toString()});
        assertTrue(windowText().contains("arm.bfe cannot be read"));
    }

    @Test
    public void bodyTypeAndIdentityFeatureViewersPrintTheirFile() {
        // Each viewer's main method writes the file's description into a window, which windowText
        // reads and then closes.
        BodyType.main(new String[] {new File("examples/bodyforms/limb.btp").toURI().toString()});
        assertTrue(windowText().startsWith("Body-type Limb"));
        IdentityFeature.main(new String[] {new File("examples/bodyforms/hat.idf").toURI().toString()});
        assertTrue(windowText().contains("Single animation bob from 0 to 1 looping"));
        // A path that names no file gives the cannot-be-read message instead.
        IdentityFeature.main(new String[] {"file:///nowhere/x.idf"});
        assertTrue(windowText().contains("x.idf cannot be read"));
    }
}
