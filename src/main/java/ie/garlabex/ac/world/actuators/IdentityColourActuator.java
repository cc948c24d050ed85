/*
 * Sets one of the avatar's identity colours. After finding and caching a bound WorldService, and
 * only while that service is active and the avatar is not yet active, it passes a colour index and
 * an optional RGB colour to the avatar module.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;
import ie.garlabex.ac.world.services.WorldService;

import java.util.Enumeration;

import javax.vecmath.Color3f;

/**
 * This class will change the colour of one of the given colour id, if tattoos are on
 *
 */
public class IdentityColourActuator extends Actuator {

	private WorldService _worldService;

	public IdentityColourActuator() {
		super("identityColour");
		_worldService = null;
	}

	public boolean act(FOS fact) {
		float r1, g1, b1;
		if (_worldService == null) {
			Enumeration pss = agent.getBoundServices();
			while (pss.hasMoreElements()) {
				PlatformService ps = (PlatformService) pss.nextElement();
				if (ps instanceof WorldService) {
					_worldService = (WorldService) ps;
				}
			}
		}
		if ((_worldService == null) || (!_worldService.isActive())) {
			return false;
		} else {

			AvatarModule ava = (AvatarModule) agent.getModuleByName("avatar");
			if (ava.active()) {
				return false;
			}
			// The first argument is the colour index; a non-numeric value throws
			// NumberFormatException out of act, because nothing here catches it.
			int colourId = Integer.parseInt(fact.argAt(0).toString());
			Color3f colour = null;
			// A colour is built only with exactly four arguments, so (0, 1.0, 0.5, 0) gives index
			// 0 with red 1.0, green 0.5 and blue 0; otherwise null is passed.
			if (fact.numArguments() == 4) {
				r1 = Float.parseFloat(fact.argAt(1).toString());
				g1 = Float.parseFloat(fact.argAt(2).toString());
				b1 = Float.parseFloat(fact.argAt(3).toString());
				colour = new Color3f(r1, g1, b1);
			}
			
			try {
				ava.setColour(colourId, colour);
			} catch (AvatarException e) {
				System.out.println("Problem with index");
				return false;
			}
			return true;
		}

	}

}
