/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package ie.garlabex.ac.world.exception;

public class AvatarException extends Exception {
    
    public AvatarException(String message) {
        super(message);
    }
}
