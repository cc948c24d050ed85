package ie.garlabex.ac.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ie.garlabex.ac.world.Windows.find;

import ie.garlabex.ac.demoworlds.eg.Museum;
import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.bfl.BodyLoader;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.swing.JTextArea;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/** The debug programs' windows, driven as their users drive them. */
public class DisplaysTest {
    /** The text of the newest window that shows one. */
    static String windowText() {
        Frame[] frames = Frame.getFrames();
        for (int i = frames.length - 1; i >= 0; i--) {
            JTextArea text = (JTextArea) find(frames[i], JTextArea.class, null);
            if (text != null && frames[i].isVisible()) {
                frames[i].dispose();
                return text.getText();
            }
        }
        return null;
    }

    static Vector3d waitForZ(WorldDisplay display, double z) throws InterruptedException {
        Vector3d location = new Vector3d();
        for (int i = 0; i < 50; i++) {
            display.get(new Quat4d(), location);
            if (Math.abs(location.z - z) < 1e-6) {
                break;
            }
            Thread.sleep(100);
        }
        return location;
    }

    @Test
    public void worldViewerMovesTheUserOnlyWhereTheCollisionMapAllows() throws Exception {
        Museum museum = new Museum();
        WorldDisplay display = new WorldDisplay(museum);
        display.switchTo("User Location");
        Canvas3D canvas = (Canvas3D) find(display.getContentPane(), Canvas3D.class, null);
        Thread.sleep(1000);
        for (int i = 0; i < 7; i++) {
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP,
                    KeyEvent.CHAR_UNDEFINED));
            Thread.sleep(50);
        }
        assertEquals("seven steps of 0.5 forward", -3.5, waitForZ(display, -3.5).z, 1e-6);
        for (int i = 0; i < 14; i++) {
            canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP,
                    KeyEvent.CHAR_UNDEFINED));
            Thread.sleep(50);
        }
        double z = waitForZ(display, -7.5).z;
        Thread.sleep(500);
        assertEquals("the inner wall at z = -8 stops the user", -7.5, z, 1e-6);

        assertEquals("globeSpinning(true)", museum.getProperties()[0]);
        museum.requestWorldAction("toggleGlobe");
        assertEquals("globeSpinning(false)", museum.getProperties()[0]);

        WorldDisplay.main(new String[] {"java.lang.String"});
        assertTrue(windowText().contains("java.lang.String is not a world definition"));
    }

    @Test
    public void bodyFormViewerPlaysTheChosenAnimation() throws Exception {
        // as BodyFormDisplay.main joins them
        BodyLoader.initBodyTypes(new File("examples/bodyforms").toURI());
        ie.garlabex.ac.world.bfl.BodyForm robot = new ie.garlabex.ac.world.bfl.BodyForm(false,
                new File("examples/bodyforms/robot.bfm").toURI());
        Matrix3d orientation = new Matrix3d();
        orientation.setIdentity();
        BoundingSphere bounds = new BoundingSphere(new Point3d(), Double.MAX_VALUE);
        Avatar avatar = new Avatar(null, bounds, new Vector3d(), orientation);
        avatar.changeBodyForm(robot);
        BodyFormDisplay display = new BodyFormDisplay(avatar, bounds);

        Choice animations = (Choice) find(display, Choice.class, null);
        animations.select("Robot@arm,   raise");
        Button trigger = (Button) find(display, Button.class, "Trigger Animation");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        assertTrue(Arrays.asList(avatar.getPossibleAnimations()).contains("Robot@arm.lower"));

        animations.select("Robot@arm,   lower");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        animations.select("Robot,   dance");
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        int looping = avatar.getLoopingAnimations().length;
        assertTrue(looping > 0);
        animations.select(animations.getItemCount() - 1);
        assertTrue(animations.getSelectedItem().startsWith("Stop "));
        display.actionPerformed(new ActionEvent(trigger, ActionEvent.ACTION_PERFORMED, ""));
        assertEquals(looping - 1, avatar.getLoopingAnimations().length);

        BodyFormDisplay.main(new String[] {new File("examples/bodyforms/arm.bfe").toURI().toString()});
        assertTrue(windowText().contains("arm.bfe cannot be read"));
    }

    @Test
    public void bodyTypeAndIdentityFeatureViewersPrintTheirFile() {
        BodyType.main(new String[] {new File("examples/bodyforms/limb.btp").toURI().toString()});
        assertTrue(windowText().startsWith("Body-type Limb"));
        IdentityFeature.main(new String[] {new File("examples/bodyforms/hat.idf").toURI().toString()});
        assertTrue(windowText().contains("Single animation bob from 0 to 1 looping"));
        IdentityFeature.main(new String[] {"file:///nowhere/x.idf"});
        assertTrue(windowText().contains("x.idf cannot be read"));
    }
}
