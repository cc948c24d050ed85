/*
 * Flies the agent's avatar, choosing the form by argument count. One argument names a jump point.
 * Three arguments are either x, y, z or a jump point plus an animation node and name. Five
 * arguments are x, y, z plus a node and animation. Failures print a trace and return false.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

import javax.vecmath.Vector3d;

/**
 * This class will fly the avatar to the given jump point or location
 *
 */
public class FlyActuator extends Actuator {

	/** Vector to store the fly vector. */
	private Vector3d _flyVector;
	
	public FlyActuator () {
		super("fly(?jumpPoint)");
		_flyVector = new Vector3d(0,0,0);
	}
	
	public boolean act (FOS fact) {
		AvatarModule ava = (AvatarModule) agent.getModuleByName ("avatar");
		if (!ava.active()) {
			return false;
		}
		try {
			if (fact.numArguments() == 1) {
				ava.fly(fact.argAt(0).toString());
				return true;
			} else if (fact.numArguments() == 3) {
				// Either a vector, or a jump point followed by a node and animation
				String sX = fact.argAt(0).toString();
				String sY = fact.argAt(1).toString();
				String sZ = fact.argAt(2).toString();
				// Parsing decides the meaning: fly(1, 2.5, 0) flies with the vector (1, 2.5, 0),
				// while fly(door, legs, walk) fails on "door" and falls through to the jump point
				// form.
				try {
					double x = Double.parseDouble(sX);
					double y = Double.parseDouble(sY);
					double z = Double.parseDouble(sZ);
					_flyVector.set(x, y, z);
					ava.fly(_flyVector);
					return true;
				} catch (NumberFormatException e) {
					// The animation is started without blocking, and its looping is stopped after
					// fly returns.
					ava.nonBlockingTriggerAnimation(sY, sZ);
					ava.fly(sX);
					ava.stopAnimationLooping(sY, sZ);
					return true;
				}
			} else if (fact.numArguments() == 5) {
				// A vector followed by a node and animation
				String sX = fact.argAt(0).toString();
				String sY = fact.argAt(1).toString();
				String sZ = fact.argAt(2).toString();
				String animationScript = fact.argAt(3).toString();
				String chosenAnimation = fact.argAt(4).toString();
				// Unlike the three-argument case, a bad number here is not retried as a jump
				// point; it reaches the outer NumberFormatException handler.
				double x = Double.parseDouble(sX);
				double y = Double.parseDouble(sY);
				double z = Double.parseDouble(sZ);
				_flyVector.set(x, y, z);
				ava.nonBlockingTriggerAnimation(animationScript, chosenAnimation);
				ava.fly(_flyVector);
				ava.stopAnimationLooping(animationScript, chosenAnimation);
				return true;
			} else {
				System.out.println("Arguments of FlyActuator invalid");
				return false;
			}
			
		} catch (AvatarException ave) {
			ave.printStackTrace();
			return false;
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
			return false;
		}
	}
	
}
