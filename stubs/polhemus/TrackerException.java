// Stand-in for a Polhemus tracker device driver; see README, "Stand-ins".
package polhemus;

/** The tracker could not be read. */
public class TrackerException extends RuntimeException {
    public TrackerException(String message) {
        super(message);
    }
}
