package ie.garlabex.ac.world.exception;

/**
 *
 * AvatarTreeException is the class used to signal problems reading
 * properties in a world or avatar definition file.
 */
public class AvatarTreeException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    public AvatarTreeException(String error) {
        super(error);
    }
}
