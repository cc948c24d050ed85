package ie.garlabex.ac.world.bfdlparser.data;

/** A child of a body form: its name, the URI of its file and whether it is an element or a body form. */
public class BodyFormChild {
    public static final int BODYFORM = 78;
    public static final int ELEMENT = 79;

    private final String _name;
    private final String _uri;
    private final int _type;

    public BodyFormChild(String name, String uri, int type) {
        _name = name;
        _uri = uri;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getUri() {
        return _uri;
    }

    /**
     * ELEMENT or BODYFORM as the parser sets it. The URI is the quoted file name without its
     * quotes.
     */
    public int getType() {
        return _type;
    }
}
