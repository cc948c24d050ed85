/*
 * Handles the agentViewer action. On first use it finds a WorldService among the agent's bound
 * services and caches it. While that service is active, it shows or hides the agent's "viewer"
 * module according to the first argument.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.modules.AgentViewerModule;
import ie.garlabex.ac.world.services.WorldService;

import java.util.Enumeration;

public class AgentViewerActuator extends Actuator {
	
	private WorldService _worldService;
	
	public AgentViewerActuator () 
	{
		super("agentViewer");
		_worldService = null;
	}
	
	public boolean act (FOS fact) {
		if (_worldService == null) {
			// If several bound services are WorldService instances, the last one enumerated is
			// kept; while none is found, the search repeats on every call.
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
			
			AgentViewerModule mod = (AgentViewerModule)agent.getModuleByName("viewer");
			String str = fact.argAt(0).toString();
		
			// Matching ignores case, so "SHOW" also works; any other word changes nothing but
			// still returns true.
			if (str.compareToIgnoreCase("show") == 0) {
				mod.show();
			} else if (str.compareToIgnoreCase("hide") == 0) {
				mod.hide();
			}
			return true;
		}
		
	}
	
}
