// Stand-in for a Polhemus tracker device driver; see README, "Stand-ins".
package polhemus;

/** A tracker with numbered receivers (from 1), each with a position and an orientation. */
public interface Polhemus {
    int getActiveReceivers();

    /** Azimuth, elevation and roll in degrees. */
    float[] getOrientation(int receiver);

    /** x, y and z. */
    float[] getPosition(int receiver);
}
