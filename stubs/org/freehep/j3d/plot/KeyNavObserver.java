// Stand-in for the key navigator's observer of an outside 3D plotting library; see README, "Stand-ins".
package org.freehep.j3d.plot;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/** What a KeyNavigatorBehavior moves: it reads the pose, and decides whether to take a new one. */
public interface KeyNavObserver {
    /** Fills in the current orientation and position. */
    double get(Quat4d orientation, Vector3d position);

    /** Asks to move to the new pose; the observer may refuse it. */
    void setPosition(Quat4d orientation, Vector3d position);

    /** 1 for Enter, 2 for Backspace. */
    void keyPressed(int key);

    /** A key that moved the observer was let go. */
    void motionFinished();
}
