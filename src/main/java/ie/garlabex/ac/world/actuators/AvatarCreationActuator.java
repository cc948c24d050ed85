/*
 * Handles createAvatar. It finds and caches a bound WorldService. If that service is active and
 * the agent's avatar is not yet active, it looks up a body form by name and enters the avatar into
 * the world, optionally at a named entry point.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;
import ie.garlabex.ac.world.services.WorldService;

import java.util.Enumeration;

public class AvatarCreationActuator extends Actuator {
	
	private WorldService _worldService;
	
	public AvatarCreationActuator () {
		super("createAvatar");
		_worldService = null;
	}
	
	/**
	 * Passed to enterWorld as its first argument; subclasses can override it to return true.
	 */
	protected boolean isUserAvatar () {
		return false;
	}
	
	public boolean act (FOS fact) {
		int i;
		if (_worldService == null) {
			Enumeration pss = agent.getBoundServices();
			while (pss.hasMoreElements()) {
				PlatformService ps = (PlatformService)pss.nextElement();
				if (ps instanceof WorldService) {
					_worldService = (WorldService)ps;
				}
			}
		}
		if ((_worldService == null) || (!_worldService.isActive())) {
			return false;
		} else {
			
			String bf = fact.argAt(0).toString();
			AvatarModule ava = (AvatarModule)agent.getModuleByName ("avatar");
			// An avatar that is already active makes the action fail, so creation cannot repeat
			// while it stays active.
			if (ava.active()) {
				return false;
			}
			BodyForm[] forms = BodyLoader.getBodyForms();
			BodyForm bodyform = null;
			boolean found = false;
			// Body form names are compared ignoring case and the first match wins, so the argument
			// "robot" selects a form named "Robot".
			for (i=0; i<forms.length && !found; i++) {
				if (bf.compareToIgnoreCase(forms[i].getName()) == 0) {
					bodyform = forms[i];
					found = true;
				}
			}
			if (!found) {
				return false;
			} 
			try {
				// With exactly two arguments, the second names the entry point, and it is set
				// before entering.
				if (fact.numArguments() == 2) {
					ava.setEntryPoint(fact.argAt(1).toString());
				} 
				ava.enterWorld (isUserAvatar(), bodyform);
			} catch (AvatarException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
	}
}
