package ie.garlabex.ac.world.bfdlparser.data;

/** An animation through the key frames from a start frame to a stop frame. */
public class SingleAnimation {
    private final String _name;
    private final int _startFrame;
    private final int _stopFrame;
    private final boolean _loop;

    public SingleAnimation(String name, int startFrame, int stopFrame, boolean loop) {
        _name = name;
        _startFrame = startFrame;
        _stopFrame = stopFrame;
        _loop = loop;
    }

    public String getName() {
        return _name;
    }

    public int getStartFrame() {
        return _startFrame;
    }

    public int getStopFrame() {
        return _stopFrame;
    }

    public boolean getLoop() {
        return _loop;
    }
}
