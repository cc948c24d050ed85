package ie.garlabex.ac.world.exception;

/**
 *
 * GeometryFileException is the class used to signal problems with the C3D Constructor
 */
public class GeometryFileException extends RuntimeException {

    /**
     * Unchecked, like WorldException and AvatarTreeException.
     */
    public GeometryFileException(String error) {
        super(error);
    }
}
