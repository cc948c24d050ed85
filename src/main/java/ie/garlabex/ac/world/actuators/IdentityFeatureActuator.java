/*
 * Builds an IdentityFeature from an image URI, a body form element and pairs of animation names.
 * It hands the feature to the avatar module once a bound WorldService has been found and cached
 * and is active.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.bfl.InvalidBodyFormException;
import ie.garlabex.ac.world.idf.IdentityFeature;
import ie.garlabex.ac.world.modules.AvatarModule;
import ie.garlabex.ac.world.services.WorldService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

/**
 * This class will attempt to set the identity feature specified, given by a URI, a body form element and
 * pairs of animation links.
 *
 */
public class IdentityFeatureActuator extends Actuator {

	private WorldService _worldService;

	public IdentityFeatureActuator() {
		super("identityFeature");
		_worldService = null;
	}

	public boolean act(FOS fact) {
		int i;
		if (_worldService == null) {
			Enumeration pss = agent.getBoundServices();
			while (pss.hasMoreElements()) {
				PlatformService ps = (PlatformService) pss.nextElement();
				if (ps instanceof WorldService) {
					_worldService = (WorldService) ps;
				}
			}
		}
		if ((_worldService != null) && (_worldService.isActive())) {

			AvatarModule ava = (AvatarModule) agent.getModuleByName("avatar");
			
			// Strip surrounding quotes from the URI
			String name = fact.argAt(0).toString();
			// Each surrounding double quote is removed separately, so "face.png" becomes face.png,
			// and a quote on only one end is still removed.
			if (name.charAt(0) == '\"') {
				name = name.substring(1);
				
			}
			if (name.charAt(name.length()-1) == '\"') {
				name = name.substring(0, name.length()-1);
			}
			try {
				URI imageURI = new URI(name);
				IdentityFeature idf = new IdentityFeature(imageURI);
				idf.setBodyFormElement(fact.argAt(1).toString());
				// Arguments after the first two are read in pairs, and the first of each pair goes
				// as the second parameter of setAnimationLink. Five arguments give (5-2)/2 = 1
				// pair, and the fifth is ignored.
				int i_max = ((fact.numArguments()-2)/2);
				String str;
				for (i=0; i<i_max; i++) {
					str = fact.argAt((2*i)+2).toString();
					idf.setAnimationLink(fact.argAt((2*i)+2+1).toString(), str);
				}
				ava.setIdentityFeature(idf);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return false;
			} catch (InvalidBodyFormException e) {
				e.printStackTrace();
				return false;
			} 
			return true;
		}
		// Reached only when no WorldService was found or it is inactive.
		System.out.println("Something else wrong");
		return false;
	}

}
