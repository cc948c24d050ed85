package ie.garlabex.ac.world.exception;

/**
 *
 * WorldException is the class used to signal problems with
 * construction of worlds and avateras from body cues
 */
public class WorldException extends RuntimeException {

    /**
     * Unchecked, so it can pass through code that does not declare it.
     */
    public WorldException(String error) {
        super(error);
    }
}
