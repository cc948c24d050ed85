package ie.garlabex.ac.world.bfdlparser;

/**
 * A body-form description file breaks the grammar: the message says what was found, where, and
 * what was expected.
 */
public class ParseException extends Exception {
    /**
     * Holds only a message, and positions are written into its text when known.
     */
    public ParseException(String message) {
        super(message);
    }
}
