/*
 * Makes the agent's avatar jump, either to a named jump point given as one argument or by an x, y,
 * z vector given as three numeric arguments. Any other count, a parse error or an AvatarException
 * returns false.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

import javax.vecmath.Vector3d;

public class JumpActuator extends Actuator {
	
	private Vector3d _jumpVector;
	
	public JumpActuator () {
		super("jump");
		_jumpVector = new Vector3d(0,0,0);
	}
	
	public boolean act (FOS fact) {
		AvatarModule ava = (AvatarModule) agent.getModuleByName ("avatar");
		if (!ava.active()) {
			return false;
		}
		try {
			if (fact.numArguments() == 1) {
				ava.jump(fact.argAt(0).toString());
				return true;
			} else if (fact.numArguments() == 3) {
				// Must be a vector!!!
				double x = Double.parseDouble(fact.argAt(0).toString());
				double y = Double.parseDouble(fact.argAt(1).toString());
				double z = Double.parseDouble(fact.argAt(2).toString());
				// The vector field is reused across calls rather than allocated each time, so
				// ava.jump receives the same object on every vector jump.
				_jumpVector.set(x, y, z);
				ava.jump(_jumpVector);
				return true;
			} else {
				System.out.println("Incorrect arguments for JumpActuator");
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
