/*
 * Triggers the named animation on a node of the agent's avatar module, taking the node and the
 * animation from the first two arguments of the action.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

/**
 * This class will trigger the specified animation on the given node
 *
 */
public class AnimationActuator extends Actuator {

	public AnimationActuator () {
		super("triggerAnimation(?subAvatarNode,?animation)");
	}
	
	public boolean act (FOS fact) {
		String node      = fact.argAt(0).toString();
		String animation = fact.argAt(1).toString();
		AvatarModule ava = (AvatarModule)agent.getModuleByName ("avatar");
		// An inactive avatar fails the action before anything is triggered; an AvatarException is
		// printed and also gives false.
		if (!ava.active()) {
			return false;
		}
		try {
			ava.triggerAnimation(node, animation);
		} catch (AvatarException ave) {
			System.out.println("This didn't work because");
			ave.printStackTrace();
			return false;
		}
		return true;
	}
	
}
