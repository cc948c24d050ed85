package ie.garlabex.ac.world.bfdlparser;

/**
 * A body-form description file holds a character that starts no token (or a string that is not
 * closed). It is an Error, so readers catch it apart from ParseException.
 */
public class TokenMgrError extends Error {
    /**
     * It is unchecked, so token reads in every rule may raise it without declaring it.
     */
    public TokenMgrError(String message) {
        super(message);
    }
}
