package ie.garlabex.ac.world.bfdlparser.data;

/** A key frame as written: its number and the URI of its geometry. */
public class KeyFrame {
    private final int _frameNo;
    private final String _geometryUri;

    public KeyFrame(int frameNo, String geometryUri) {
        // Frame numbers may be negative or repeated, and nothing sorts or checks them.
        _frameNo = frameNo;
        _geometryUri = geometryUri;
    }

    public int getFrameNo() {
        return _frameNo;
    }

    public String getGeometryUri() {
        return _geometryUri;
    }
}
