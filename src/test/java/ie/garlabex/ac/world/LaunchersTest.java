/*
 * Runs the launcher classes in a separate JVM on this JVM's class path and checks their exit codes
 * and combined output. The tree printer runs in the same JVM, with System.out swapped for a buffer
 * while it prints.
 */
package ie.garlabex.ac.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The launchers, run as a user runs them, and the tree printer. */
public class LaunchersTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Runs the class in a new JVM with af.home set and returns its exit code and output. */
    static String[] run(String mainClass, String... args) throws Exception {
        // Builds the command as java, then af.home set to the working folder, then this JVM's
        // class path, then the main class, followed by the caller's arguments.
        java.util.List<String> command = new java.util.ArrayList<String>(java.util.Arrays.asList(
                "java", "-Daf.home=.", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(java.util.Arrays.asList(args));
        // Merging standard error into standard output puts every message in one stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 holds the exit code as a string and index 1 holds the output.
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    @Test
    public void bootstrapStartsThePlatformOnTheScript() throws Exception {
        File script = temp.newFile("a.afs");
        // The script declares an agent, gives it the avatar-creation actuator and asks it to
        // create a Robot avatar.
        Files.write(script.toPath(), ("agent a\n"
                + "actuator a ie.garlabex.ac.world.actuators.AvatarCreationActuator\n"
                + "do a createAvatar(Robot)\n").getBytes(StandardCharsets.UTF_8));
        File copy = new File(temp.getRoot(), "out.txt");
        String[] result = run("ie.garlabex.ac.world.Bootstrap", "-s", script.getPath(), "-o", copy.getPath());
        assertTrue(result[1], result[1].contains("default used"));
        // The script builds no world, so createAvatar reports false.
        assertTrue("no world yet: " + result[1], result[1].contains("[a] createAvatar(Robot) -> false"));
        // The -o option writes a copy of the output to the given file.
        assertTrue(Files.readString(copy.toPath()).contains("[a] createAvatar(Robot) -> false"));
    }

    @Test
    public void bootstrapWithoutScriptFails() throws Exception {
        // Giving only a configuration, with no -s script, must fail with exit code 1.
        String[] result = run("ie.garlabex.ac.world.Bootstrap", "-c", "x.cfg");
        assertEquals("1", result[0]);
        assertTrue(result[1].contains("No script file has been supplied"));
    }

    @Test
    public void bodyFormLauncherWithoutBodyFormPrintsUsage() throws Exception {
        // This -cp comes after the main class, so it reaches the launcher as a program argument,
        // not as a JVM option. Without -bf, the launcher prints its usage and exits with 1.
        String[] result = run("ie.garlabex.ac.debug.BodyForm", "-cp", ".");
        assertEquals("1", result[0]);
        assertTrue(result[1].contains("java ie.garlabex.ac.debug.BodyForm -bf file:///folder/file.bfm"));
    }

    @Test
    public void treePrinterPrintsTheObjSceneGraph() {
        // Keeps the real System.out so the finally block can restore it even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            TreePrinter.main(new String[] {"examples/bodyforms/arm0.obj"});
        } finally {
            System.setOut(out);
        }
        // Carriage returns are removed so the expected text also matches Windows line endings.
        assertEquals("|--> javax.media.j3d.BranchGroup\n   |--> javax.media.j3d.Shape3D\n",
                printed.toString().replace("\r", ""));
    }
}
