// Stand-in for the driver of a Polhemus Isotrak II on a serial port; no device is opened. See
// README, "Stand-ins".
package polhemus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Readings come from the text file named by the system property <code>polhemus.readings</code>,
 * read again on each poll: line n is receiver n, "x y z azimuth elevation roll". Without the
 * property there is one receiver, the head, at rest at the origin.
 */
public class Isotrak2 implements Polhemus {
    public Isotrak2(int port, int baud) {
    }

    /** The readings' lines, or null when none are given. */
    private static List<String> readings() {
        String file = System.getProperty("polhemus.readings");
        if (file == null) {
            return null;
        }
        try {
            return Files.readAllLines(Paths.get(file)).stream()
                    .map(String::trim).filter(line -> !line.isEmpty()).collect(Collectors.toList());
        } catch (IOException e) {
            throw new TrackerException(e.getMessage());
        }
    }

    /** A reading takes the device's update period, about 1/60 s, as on the serial line. */
    private static float[] reading(int receiver) {
        try {
            Thread.sleep(1000 / 60);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<String> lines = readings();
        float[] values = new float[6];
        if (lines == null) {
            return values;
        }
        if (receiver < 1 || receiver > lines.size()) {
            throw new TrackerException("No receiver " + receiver);
        }
        String[] words = lines.get(receiver - 1).split("\\s+");
        for (int i = 0; i < values.length; i++) {
            values[i] = Float.parseFloat(words[i]);
        }
        return values;
    }

    public int getActiveReceivers() {
        List<String> lines = readings();
        return lines == null ? 1 : lines.size();
    }

    public float[] getOrientation(int receiver) {
        float[] values = reading(receiver);
        return new float[] {values[3], values[4], values[5]};
    }

    public float[] getPosition(int receiver) {
        float[] values = reading(receiver);
        return new float[] {values[0], values[1], values[2]};
    }
}
