/*
 * Turns left-button double-clicks on the 3D canvas into click events on avatars. initialize arms a
 * wakeup on mouse-click events and processStimulus filters them. updateScene then picks the
 * closest object under the pointer and sends Avatar.EVENT_CLICK to each avatar in the shared
 * vector whose branch group is the picked one.
 */
package ie.garlabex.ac.world;

import com.sun.j3d.utils.picking.PickCanvas;
import com.sun.j3d.utils.picking.PickResult;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Behavior;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupCriterion;
import javax.media.j3d.WakeupOnAWTEvent;

public class AvatarClickedBehaviour extends Behavior {

	private Vector _avatars;
	private PickCanvas _pickCanvas;
	private WakeupCondition _mouseClick;

	public AvatarClickedBehaviour(BranchGroup branchGroup, Canvas3D canvas, Bounds schedulingBound, Vector avatars) {
		this.setSchedulingBounds(schedulingBound);
		_pickCanvas = new PickCanvas(canvas, branchGroup);
		// BOUNDS mode picks against node bounds rather than exact geometry.
		_pickCanvas.setMode(PickCanvas.BOUNDS);
		_avatars = avatars;
	}

	@Override
	public void initialize() {
		_mouseClick = new WakeupOnAWTEvent(MouseEvent.MOUSE_CLICKED);
		wakeupOn(_mouseClick);
	}
	
	@Override
	public void processStimulus(Enumeration criteria) {
		while (criteria.hasMoreElements()) {
			WakeupCriterion critier = (WakeupCriterion) criteria.nextElement();
			if (critier instanceof WakeupOnAWTEvent) {
				// Only the first AWT event carried by each criterion is examined.
				AWTEvent event = ((WakeupOnAWTEvent) critier).getAWTEvent()[0];
				if (event instanceof MouseEvent) {
					MouseEvent m = (MouseEvent)event;
					// A click count of two or more means each further click in a rapid series
					// fires again.
					if (m.getButton() == MouseEvent.BUTTON1 && m.getClickCount() >= 2) {
						updateScene(m.getPoint().x, m.getPoint().y);
					}
				}
			}
		}
		// Wakeups fire once, so the condition is re-armed after every stimulus; without this the
		// behaviour would stop after the first click.
		wakeupOn(_mouseClick);
	}

	private void updateScene(int x, int y) {
		// first set up the picking tool
		_pickCanvas.setShapeLocation(x, y);
		PickResult result = _pickCanvas.pickClosest();
		if (result != null) {
			BranchGroup bg = (BranchGroup)result.getNode(PickResult.BRANCH_GROUP);
			if (bg != null) {
				Enumeration avatars = _avatars.elements();
				while (avatars.hasMoreElements()) {
					Avatar temp = (Avatar) avatars.nextElement();
					// Matched by reference, and the loop does not stop at the first match.
					if (bg == temp.getBranchGroup()) {
						// User has attempted to click this object
						temp.userEvent(Avatar.EVENT_CLICK);
					}
				}
			}
		}
	}
}
