// Stand-in for the key navigator of an outside 3D plotting library; see README, "Stand-ins".
package org.freehep.j3d.plot;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;
import javax.media.j3d.WakeupOr;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Moves its observer from the keyboard of the canvas: each press (or auto-repeat) of the up or
 * down arrow moves it a step forward or back along the way it faces (-z turned by its
 * orientation), left and right turn it a step about the vertical axis. Enter reports key 1 and
 * Backspace key 2. The speed argument is the distance moved in a second of held key (a step is a
 * tenth of it); with level set, steps forward stay in the horizontal plane.
 */
public class KeyNavigatorBehavior extends Behavior {
    private static final double TURN_STEP = Math.toRadians(5);

    private final KeyNavObserver observer;
    private final boolean level;
    private final double step;
    private final WakeupCondition keys = new WakeupOr(new WakeupCriterion[] {
        new WakeupOnAWTEvent(KeyEvent.KEY_PRESSED), new WakeupOnAWTEvent(KeyEvent.KEY_RELEASED)});

    public KeyNavigatorBehavior(KeyNavObserver observer, boolean level, float speed) {
        this.observer = observer;
        this.level = level;
        this.step = speed / 10.0;
    }

    public void initialize() {
        wakeupOn(keys);
    }

    public void processStimulus(Enumeration criteria) {
        while (criteria.hasMoreElements()) {
            AWTEvent[] events = ((WakeupOnAWTEvent) criteria.nextElement()).getAWTEvent();
            for (int i = 0; i < events.length; i++) {
                KeyEvent key = (KeyEvent) events[i];
                if (key.getID() == KeyEvent.KEY_PRESSED) {
                    pressed(key.getKeyCode());
                } else if (isMove(key.getKeyCode())) {
                    observer.motionFinished();
                }
            }
        }
        wakeupOn(keys);
    }

    private static boolean isMove(int code) {
        return code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
                || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT;
    }

    /** Works out the pose that the key asks for and hands it to the observer. */
    void pressed(int code) {
        if (code == KeyEvent.VK_ENTER) {
            observer.keyPressed(1);
        } else if (code == KeyEvent.VK_BACK_SPACE) {
            observer.keyPressed(2);
        } else if (isMove(code)) {
            Quat4d orientation = new Quat4d();
            Vector3d position = new Vector3d();
            observer.get(orientation, position);
            if (code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {
                Quat4d turn = new Quat4d();
                turn.set(new AxisAngle4d(0, 1, 0, code == KeyEvent.VK_LEFT ? TURN_STEP : -TURN_STEP));
                orientation.mul(turn, orientation);
            } else {
                Quat4d forward = new Quat4d(0, 0, -1, 0);
                Quat4d inverse = new Quat4d();
                inverse.conjugate(orientation);
                forward.mul(orientation, forward);
                forward.mul(inverse);
                Vector3d way = new Vector3d(forward.x, level ? 0 : forward.y, forward.z);
                if (way.length() > 0) {
                    way.normalize();
                }
                way.scale(code == KeyEvent.VK_UP ? step : -step);
                position.add(way);
            }
            observer.setPosition(orientation, position);
        }
    }
}
