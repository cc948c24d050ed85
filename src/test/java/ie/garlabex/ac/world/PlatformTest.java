/*
 * Builds one Museum world for the whole class: a builder agent with the WorldActuator creates it,
 * with a window viewer and a position tracker as inputs. The tracker reads its values from a
 * temporary file named by the polhemus.readings property. Each test then makes its own agent
 * through agent(name), enters the world with createAvatar, and acts through the actuators. It
 * checks the results through the agent's AvatarModule and the world's WorldService. All tests
 * share one platform and one world, and avatars stay in the world after their test. So the
 * world-action test toggles the globe twice to return it to the state the world-building test
 * expects.
 */
package ie.garlabex.ac.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ie.garlabex.ac.world.Windows.find;
import static ie.garlabex.ac.world.Windows.frame;

import com.agentfactory.platform.InitialisationManager;
import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.inputs.PositionTracker;
import ie.garlabex.ac.world.modules.AgentViewerModule;
import ie.garlabex.ac.world.modules.AvatarModule;
import ie.garlabex.ac.world.services.WorldService;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hosted actions as the agent platform runs them: the stand-in platform's config and script
 * lines, then actions handed to the project's actuators, one Museum world for all, with the
 * tracker's head and hand receivers read from a file.
 */
public class PlatformTest {
    /**
     * The example folder as a URI string, passed to createWorld and to identity-feature actions.
     */
    static final String FOLDER = new File("examples/bodyforms").toURI().toString();
    /**
     * These 16 actuator names are prefixed with the actuators package in agent(). WorldActuator is
     * not among them; only the builder has it.
     */
    static final String[] ACTUATORS = {"AvatarCreationActuator", "MotionActuator",
        "RotationActuator", "JumpActuator", "FlyActuator", "AnimationActuator",
        "LoopingAnimationActuator", "CapabilityActuator", "UserControlActuator",
        "ViewerFocusActuator", "WorldActionActuator", "IdentityColourActuator",
        "IdentityFeatureActuator", "MutationActuator", "AgentViewerActuator",
        "ThreeDMouseActuator"};

    static InitialisationManager platform;
    static MentalAgent builder;

    @BeforeClass
    public static void createWorld() throws Exception {
        // The file holds two lines of six numbers each.
        File readings = File.createTempFile("readings", ".txt");
        // The file is deleted only when the JVM exits, so it stays for the whole run.
        readings.deleteOnExit();
        // The file must be written, and its path set in polhemus.readings, before the world and
        // its tracker are created below.
        Files.write(readings.toPath(), "0 0 0 0 0 0\n1 0 -1 0 0 0\n".getBytes("UTF-8"));
        System.setProperty("polhemus.readings", readings.getPath());
        platform = new InitialisationManager();
        platform.run("ie/garlabex/ac/Threaded.cfg");
        platform.perform("agent builder");
        platform.perform("actuator builder ie.garlabex.ac.world.actuators.WorldActuator");
        builder = platform.agent("builder");
        // The world must exist before any test runs, because every test's createAvatar, jump and
        // fly act on it.
        assertTrue(act(builder, "createWorld(ie.garlabex.ac.demoworlds.eg.Museum, "
                + "viewers(ie.garlabex.ac.world.viewers.WindowViewer), " + FOLDER + ", true, "
                + "inputDevices(ie.garlabex.ac.world.inputs.PositionTracker))"));
    }

    /**
     * Parses the text into a first-order structure and returns whatever the agent's act reports.
     */
    static boolean act(MentalAgent agent, String action) {
        return agent.act(new FOS(action));
    }

    /** Acts, then gives Java3D a moment to start the new avatar's behaviours, as a script waits. */
    static boolean enter(MentalAgent agent, String action) throws InterruptedException {
        // Waits one second after acting, so that what follows sees the avatar's behaviours already
        // running.
        boolean done = act(agent, action);
        Thread.sleep(1000);
        return done;
    }

    /** An agent with both modules and every actuator but the world's, not yet in the world. */
    static MentalAgent agent(String name) throws Exception {
        // Each test passes a different name, so agents on the shared platform do not meet.
        platform.perform("agent " + name);
        platform.perform("module " + name + " avatar ie.garlabex.ac.world.modules.AvatarModule");
        platform.perform("module " + name + " viewer ie.garlabex.ac.world.modules.AgentViewerModule");
        for (int i = 0; i < ACTUATORS.length; i++) {
            platform.perform("actuator " + name + " ie.garlabex.ac.world.actuators." + ACTUATORS[i]);
        }
        return platform.agent(name);
    }

    static AvatarModule avatar(MentalAgent agent) {
        return (AvatarModule) agent.getModuleByName("avatar");
    }

    static Vector3d position(MentalAgent agent) throws Exception {
        Vector3d position = new Vector3d();
        avatar(agent).get(position);
        return position;
    }

    static WorldService world() {
        // Takes the first service bound to the builder and uses it as the world service.
        return (WorldService) builder.getBoundServices().nextElement();
    }

    @Test
    public void createWorldBuildsTheWorldAndLoadsTheBodyForms() {
        assertTrue(world().isActive());
        java.util.List forms = new java.util.ArrayList();
        for (int i = 0; i < BodyLoader.getBodyForms().length; i++) {
            forms.add(BodyLoader.getBodyForms()[i].getName());
        }
        // containsAll allows other forms to be loaded as well.
        assertTrue(forms.containsAll(Arrays.asList("Blank", "Robot", "Pointer")));
        assertEquals("globeSpinning(true)", world().getProperties()[0]);
        // The world already exists, so a second createWorld returns false.
        assertFalse("only the first call is handled", act(builder,
                "createWorld(ie.garlabex.ac.demoworlds.eg.Museum, viewers(), " + FOLDER + ", false)"));
    }

    @Test
    public void createAvatarEntersAtTheEntryPoint() throws Exception {
        MentalAgent agent = agent("enterer");
        // Nobody names no loaded body form, so creation fails.
        assertFalse(act(agent, "createAvatar(Nobody)"));
        // A lowercase form name is accepted. The Weapons entry point puts the avatar at (5, 0,
        // -15).
        assertTrue(enter(agent, "createAvatar(robot, Weapons)"));
        assertEquals(new Vector3d(5, 0, -15), position(agent));
        assertFalse("already in the world", act(agent, "createAvatar(Robot)"));
        // mutateAvatar(none) takes the avatar out of the world, so it is inactive, and a second
        // createAvatar then succeeds.
        assertTrue(act(agent, "mutateAvatar(none)"));
        assertFalse(avatar(agent).active());
        assertTrue("enters again", enter(agent, "createAvatar(Robot)"));
        assertTrue(act(agent, "mutateAvatar(none)"));

        // This agent has only the user creation actuator, which should mark its avatar as the
        // user's.
        platform.perform("agent user");
        platform.perform("module user avatar ie.garlabex.ac.world.modules.AvatarModule");
        platform.perform("actuator user ie.garlabex.ac.world.actuators.UserAvatarCreationActuator");
        MentalAgent user = platform.agent("user");
        assertTrue(enter(user, "createAvatar(Robot)"));
        WorldService.VisibleAvatarsResultsSet seen = world().getVisibleAvatars(new Vector3d(), null);
        boolean found = false;
        for (int i = 0; i < seen.getNumEntries(); i++) {
            // The loop uses |= so it checks every entry, and one match is enough.
            found |= seen.getName(i).equals("user") && seen.isUserAvatar(i);
        }
        assertTrue("the user's avatar is seen at the default entry point", found);
    }

    @Test
    public void movesTurnsJumpsAndFliesStoppedByTheCollisionMap() throws Exception {
        MentalAgent agent = agent("mover");
        assertTrue(enter(agent, "createAvatar(Robot, Centre)"));
        // From Centre, forward runs along -z, so moving 4 gives z = -4.
        assertTrue(act(agent, "move(forward, 4)"));
        assertEquals(-4, position(agent).z, 1e-6);
        assertFalse(avatar(agent).justCollided());
        // Moving 6 more would reach z = -10, but the wall at z = -8 stops the avatar short and
        // sets justCollided.
        assertTrue(act(agent, "move(forward, 6)"));
        assertTrue("the inner wall at z = -8 stops the move", avatar(agent).justCollided());
        assertTrue(position(agent).z > -8);
        // Moves 2 along x while playing the arm's swing animation.
        assertTrue(act(agent, "move(x, 2, Robot@arm, swing)"));
        assertEquals(2, position(agent).x, 1e-6);
        // The move action does not accept sideways as a direction and fails.
        assertFalse(act(agent, "move(sideways, 2)"));

        // Turning half a turn about yaw points forward at +z, so moving 1 takes z from just above
        // -8 to above -7.
        assertTrue(act(agent, "rotate(yaw, 3.14159265)"));
        assertTrue(act(agent, "move(forward, 1)"));
        assertTrue("turned round, forward is +z", position(agent).z > -7);
        assertTrue(act(agent, "rotate(1, 0, 0, 0)"));

        assertTrue(act(agent, "jump(Weapons)"));
        // jump and fly accept either an entry-point name or three coordinates.
        assertEquals(new Vector3d(5, 0, -15), position(agent));
        assertFalse(act(agent, "jump(Nowhere)"));
        assertTrue(act(agent, "jump(0, 0, 3)"));
        assertEquals(new Vector3d(0, 0, 3), position(agent));
        assertTrue(act(agent, "fly(2, 0, 3)"));
        assertEquals(new Vector3d(2, 0, 3), position(agent));
        assertTrue(act(agent, "fly(Centre)"));
        assertEquals(new Vector3d(0, 0, 0), position(agent));
        assertTrue(avatar(agent).canMove());
    }

    /**
     * The timeout turns an action that never returns into a failure instead of a hung build.
     */
    @Test(timeout = 60000)
    public void aRollThatKeepsTheForwardDirectionEnds() throws Exception {
        MentalAgent agent = agent("roller");
        assertTrue(enter(agent, "createAvatar(Robot)"));
        assertTrue(act(agent, "rotate(yaw, 0.37)"));
        assertTrue(act(agent, "rotate(roll, 0.3)"));
        assertTrue(act(agent, "rotate(1, 0, 0, 0)"));
        assertTrue(act(agent, "rotate(yaw, 0.74)"));
        assertTrue("rounding put the cosine above 1", act(agent, "rotate(roll, 0.3)"));
    }

    @Test
    public void animationsPlayAndLoopingOnesStop() throws Exception {
        MentalAgent agent = agent("animator");
        assertTrue(enter(agent, "createAvatar(Robot)"));
        assertTrue(act(agent, "triggerAnimation(Robot@arm, raise)"));
        assertTrue(Arrays.asList(avatar(agent).getPossibleAnimations()).contains("Robot@arm.lower"));
        // Raise is allowed again only after lower, so a second raise fails while the arm is up.
        assertFalse("the arm is up", act(agent, "triggerAnimation(Robot@arm, raise)"));
        assertTrue(act(agent, "triggerAnimation(Robot@arm, lower)"));

        assertTrue(act(agent, "triggerAnimation(Robot, dance)"));
        assertTrue(Arrays.asList(avatar(agent).getLoopingAnimations()).contains("Robot@arm.swing"));
        // Stopping dance leaves no looping animation running at all.
        assertTrue(act(agent, "stopAnimationLooping(Robot, dance)"));
        assertEquals(0, avatar(agent).getLoopingAnimations().length);
        assertTrue(act(agent, "triggerAnimation(Robot, limbwave)"));
    }

    @Test
    public void capabilitiesRunTheirChildrenAndActuators() throws Exception {
        MentalAgent agent = agent("capable");
        assertTrue(enter(agent, "createAvatar(Robot, Centre)"));
        // Capabilities become beliefs only when percieveCapabilities is called.
        avatar(agent).percieveCapabilities();
        assertTrue(Arrays.asList(agent.getBeliefs()).contains("BELIEF(capability(Robot,hello))"));

        // Hello needs one argument, so the call fails without args.
        assertFalse("hello takes one argument", act(agent, "triggerCapability(Robot, hello)"));
        assertTrue(act(agent, "triggerCapability(Robot, hello, args(2))"));
        // The avatar entered at Centre, z = 0, and hello's actuator moved it forward by its
        // argument 2, so z = -2.
        assertEquals("its actuator moved the robot forward", -2, position(agent).z, 1e-6);
        assertTrue("the arm's greet raised it", armCanLower(agent));
        assertTrue(act(agent, "triggerAnimation(Robot@arm, lower)"));
        assertFalse(armCanLower(agent));
        // limbgreet is a type capability. It reaches the arm's greet, which raises the arm again,
        // so lower becomes possible.
        assertTrue(act(agent, "triggerCapability(Robot, limbgreet)"));
        assertTrue("the type capability runs the arm's", armCanLower(agent));
    }

    static boolean armCanLower(MentalAgent agent) throws Exception {
        return Arrays.asList(avatar(agent).getPossibleAnimations()).contains("Robot@arm.lower");
    }

    @Test
    public void userControlViewerFocusAndWorldActions() throws Exception {
        MentalAgent agent = agent("controller");
        assertTrue(enter(agent, "createAvatar(Robot)"));
        // While the user has control, the agent's own move fails.
        assertTrue(act(agent, "userControl(true)"));
        assertTrue(avatar(agent).isUserInControl());
        assertFalse("the keyboard has the avatar", act(agent, "move(forward, 1)"));
        Canvas3D canvas = (Canvas3D) find(frame("Agent Chameleons 3D World"), Canvas3D.class, null);
        canvas.dispatchEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER,
                KeyEvent.CHAR_UNDEFINED));
        int event = -1;
        // Polls up to 30 times, 100 ms apart, for the Enter key event. A result of -1 means no
        // event yet.
        for (int i = 0; i < 30 && event == -1; i++) {
            Thread.sleep(100);
            event = avatar(agent).eventOccured();
        }
        assertEquals("Enter", Avatar.EVENT_KEY_ENTER, event);
        assertTrue(act(agent, "userControl(false)"));
        assertTrue(act(agent, "move(forward, 1)"));

        assertTrue(act(agent, "requestViewerFocus"));
        // The action name matches in lower case. Two toggles return the shared world's globe to
        // spinning.
        assertTrue(act(agent, "requestWorldAction(toggleglobe)"));
        assertEquals("globeSpinning(false)", world().getProperties()[0]);
        assertTrue(act(agent, "requestWorldAction(toggleglobe)"));
        assertEquals("globeSpinning(true)", world().getProperties()[0]);
    }

    @Test
    public void identityAndMutation() throws Exception {
        MentalAgent agent = agent("mutant");
        // Identity colours can be set only before the avatar enters; after entry the same action
        // fails.
        assertTrue(act(agent, "identityColour(0, 1, 0, 0)"));
        assertTrue(enter(agent, "createAvatar(Robot)"));
        assertFalse("colours are set before entering", act(agent, "identityColour(1, 0, 0, 1)"));

        String feature = new File("examples/bodyforms/hat.idf").toURI().toString();
        // The feature goes on Robot@arm. The missing file fails.
        assertTrue(act(agent, "identityFeature(\"" + feature + "\", Robot@arm, grow, raise)"));
        assertFalse(act(agent, "identityFeature(\"file:///missing.idf\", Robot@arm)"));
        // The feature carries over to the arm of the mutated form, which the tree shows as a node
        // with this exact text.
        assertTrue(enter(agent, "mutateAvatar(Robot)"));
        assertTrue("the feature is on the new arm", treeHolds(avatar(agent), "Identity Cue: Feature " + feature));

        // Mutating with a child path places Pointer inside the tree. Mutating with no path
        // replaces the whole form, and an unknown form fails.
        assertTrue(enter(agent, "mutateAvatar(Pointer, Robot@arm)"));
        assertTrue(Arrays.asList(avatar(agent).getChildStrings()).toString().contains("Pointer"));
        assertTrue(act(agent, "mutateAvatar(Pointer)"));
        assertEquals("Pointer", avatar(agent).getBodyForm().getName());
        assertFalse(act(agent, "mutateAvatar(Nobody)"));
    }

    static boolean treeHolds(AvatarModule module, String text) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) module.getJTree().getModel().getRoot();
        // Visits every node depth first. Each user object is compared through String.valueOf, so a
        // null one reads as "null".
        for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            if (String.valueOf(((DefaultMutableTreeNode) e.nextElement()).getUserObject()).equals(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void agentViewerShowsAndHides() throws Exception {
        MentalAgent agent = agent("viewed");
        assertTrue(enter(agent, "createAvatar(Robot)"));
        AgentViewerModule viewer = (AgentViewerModule) agent.getModuleByName("viewer");
        assertTrue(act(agent, "agentViewer(show)"));
        assertTrue(viewer.isVisible());
        JFrame window = frame("viewed");
        // The viewer window is titled with the agent's name, and its text area shows the body
        // form's name.
        assertEquals("Robot", ((JTextArea) find(window, JTextArea.class, null)).getText());

        ((JButton) find(window, JButton.class, "View Mental State")).doClick();
        assertTrue(frame("viewed: Mental State").isVisible());
        ((JButton) find(window, JButton.class, "View Avatar Tree")).doClick();
        assertTrue(frame("Body-Form Tree").isVisible());
        ((JButton) find(window, JButton.class, "Control Movement")).doClick();
        assertTrue(avatar(agent).isUserInControl());
        ((JButton) find(window, JButton.class, "Return Control")).doClick();
        assertFalse(avatar(agent).isUserInControl());

        assertTrue(act(agent, "agentViewer(hide)"));
        assertFalse(viewer.isVisible());
    }

    @Test
    public void doubleClickOnTheAvatarIsAnEvent() throws Exception {
        MentalAgent agent = agent("clicked");
        assertTrue(enter(agent, "createAvatar(Robot)"));
        // Puts the robot at z = -14, and the On Floor camera then looks at it after Go.
        assertTrue(act(agent, "jump(0, 0, -14)"));
        JFrame window = frame("Agent Chameleons 3D World");
        ((JComboBox) find(window, JComboBox.class, null)).setSelectedItem("On Floor");
        ((JButton) find(window, JButton.class, "Go")).doClick();
        Thread.sleep(1000);

        // where the middle of the robot shows on the canvas
        Canvas3D canvas = (Canvas3D) find(window, Canvas3D.class, null);
        // Maps the robot's middle, world point (0, 1, -14), into image-plate coordinates.
        Transform3D toPlate = new Transform3D();
        canvas.getVworldToImagePlate(toPlate);
        Point3d robot = new Point3d(0, 1, -14);
        toPlate.transform(robot);
        Point3d eye = new Point3d();
        canvas.getCenterEyeInImagePlate(eye);
        Point3d onPlate = new Point3d();
        // t = eye.z / (eye.z - robot.z) gives the point on the line from the eye to the robot
        // where z = 0, on the plate. For example, eye.z = 0.4 and robot.z = -0.6 give t = 0.4, and
        // z = 0.4 + 0.4 × (-1.0) = 0.
        onPlate.interpolate(eye, robot, eye.z / (eye.z - robot.z));
        Point2d pixel = new Point2d();
        canvas.getPixelLocationFromImagePlate(onPlate, pixel);

        // A click count of 2 with button 1 makes this event a double click.
        canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0,
                (int) pixel.x, (int) pixel.y, 2, false, MouseEvent.BUTTON1));
        int event = -1;
        for (int i = 0; i < 30 && event == -1; i++) {
            Thread.sleep(100);
            event = avatar(agent).eventOccured();
        }
        assertEquals("double click", Avatar.EVENT_CLICK, event);
    }

    @Test
    public void threeDMousePointerFollowsTheTrackersHand() throws Exception {
        MentalAgent agent = agent("pointer");
        // Without an avatar, createThreeDMouse fails.
        assertFalse("no avatar", act(agent, "createThreeDMouse"));
        assertTrue(enter(agent, "createAvatar(Robot)"));
        assertTrue(act(agent, "createThreeDMouse"));
        Thread.sleep(1000);

        // The agent's camera location is named after the agent.
        BranchGroup head = world().getCameras().getLocation("pointer");
        TransformGroup pointer = null;
        for (int i = 0; i < head.numChildren(); i++) {
            // The loop keeps the last BranchGroup child it finds and takes its first child as the
            // pointer's transform.
            if (head.getChild(i) instanceof BranchGroup) {
                pointer = (TransformGroup) ((BranchGroup) head.getChild(i)).getChild(0);
            }
        }
        Transform3D hand = new Transform3D();
        ((PositionTracker) world().getInputDevices()[0]).getSensor(1).getRead(hand);
        Transform3D shown = new Transform3D();
        pointer.getTransform(shown);
        assertEquals(hand, shown);
    }

    @Test
    public void perceptionsThroughTheModuleAndTheWorld() throws Exception {
        MentalAgent agent = agent("perceiver");
        // With no avatar, eventOccured gives -1, the same as with no event.
        assertEquals("no avatar, no event", -1, avatar(agent).eventOccured());
        assertTrue(enter(agent, "createAvatar(Robot, Weapons)"));
        assertEquals(-1, avatar(agent).eventOccured());
        assertTrue(avatar(agent).canMove());
        assertTrue(avatar(agent).getPossibleAnimations().length > 0);
        // The first point is one unit from the Weapons entry point at (5, 0, -15), and the second
        // is 40 units away.
        WorldService.VisibleAvatarsResultsSet near = world().getVisibleAvatars(new Vector3d(5, 0, -14), null);
        WorldService.VisibleAvatarsResultsSet far = world().getVisibleAvatars(new Vector3d(5, 0, 25), null);
        assertTrue(names(near).contains("perceiver"));
        assertFalse(names(far).contains("perceiver"));
    }

    static java.util.List names(WorldService.VisibleAvatarsResultsSet seen) {
        // Collects the names of all entries in index order.
        java.util.List names = new java.util.ArrayList();
        for (int i = 0; i < seen.getNumEntries(); i++) {
            names.add(seen.getName(i));
        }
        return names;
    }
}
