/*
 * Forwards a triggerCapability action to the agent's avatar module as a capability name, an action
 * name and an argument term, and returns what actCapability reports.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.modules.AvatarModule;

/**
 * This class will trigger the given capability on the the avatar
 *
 */
public class CapabilityActuator extends Actuator {

	public CapabilityActuator() {
		super("triggerCapability");
	}
	
	public boolean act(FOS fact) {
		
		AvatarModule ava = (AvatarModule) agent.getModuleByName ("avatar");
		
		String capability = fact.argAt(0).toString();
		String action = fact.argAt(1).toString();
		
		FOS args;
		// A third argument is passed on as it is; otherwise an empty args() term is built, so
		// actCapability always receives a term.
		if (fact.numArguments() == 3) {
			args = fact.argAt(2);
		} else {
			args = new FOS("args()");
		}
		
		return ava.actCapability(capability, action, args);
	}
	
}
