/*
 * Writes two tracker readings into a temporary file, points the polhemus.readings system property
 * at it, and checks the transforms that the tracker's two sensors give after one poll. The
 * property is global to the JVM, so its earlier value is put back after each test.
 */
package ie.garlabex.ac.world.inputs;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tracker's readings, as createWorld's input device reads them on a poll. */
public class PositionTrackerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The readings that an earlier test's world still polls. */
    private final String before = System.getProperty("polhemus.readings");

    @After
    public void readingsAsBefore() {
        // Clears rather than sets, since System.setProperty does not accept a null value.
        if (before == null) {
            System.clearProperty("polhemus.readings");
        } else {
            System.setProperty("polhemus.readings", before);
        }
    }

    @Test
    public void headTurnsWithTheAzimuthAndTheHandPointsAwayFromTheHead() throws Exception {
        File readings = temp.newFile("readings.txt");
        // Set before the tracker is created and polled.
        System.setProperty("polhemus.readings", readings.getPath());
        Files.write(readings.toPath(), "0 5 2 90 0 0\n1 0 3 0 0 0\n".getBytes("UTF-8"));
        PositionTracker tracker = new PositionTracker();
        tracker.pollAndProcessInput();

        Transform3D head = new Transform3D();
        tracker.getSensor(0).getRead(head);
        Vector3d forward = new Vector3d(0, 0, -1);
        head.transform(forward);
        // Forward, (0, 0, -1), turned a quarter to the right becomes (1, 0, 0).
        assertEquals("turned a quarter to the right", 1, forward.x, 1e-3);

        Transform3D hand = new Transform3D();
        tracker.getSensor(1).getRead(hand);
        Vector3d pointer = new Vector3d();
        hand.get(pointer);
        // A distance of 2 along the 45-degree diagonal gives sqrt(2) on each axis, since 2 + 2 = 4
        // = 2 squared.
        assertEquals("two along the head-to-hand line on the floor", Math.sqrt(2), pointer.x, 1e-3);
        assertEquals(Math.sqrt(2), pointer.z, 1e-3);
    }
}
