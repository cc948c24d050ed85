package ie.garlabex.ac.world.bfdlparser.data;

/** An actuator that a capability calls: its class and its argument list, as "(a,$0)". */
public class Actuator {
    private final String _className;
    private final String _args;

    public Actuator(String className, String args) {
        _className = className;
        // The argument text is stored as parsed, with no spaces and with strings keeping their
        // quotes.
        _args = args;
    }

    public String getClassName() {
        return _className;
    }

    public String getArgs() {
        return _args;
    }
}
