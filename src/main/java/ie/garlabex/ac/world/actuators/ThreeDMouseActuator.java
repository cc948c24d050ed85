/*
 * Attaches a position-tracking input device from the world to the agent's avatar as its 3D mouse.
 * The act method finds the bound WorldService, and if it is active, scans the service's input
 * devices. It hands the first PositionTracker to the avatar module through set3DMouse. It then
 * adopts a permanent 3DMouseOK belief and succeeds, even when no tracker was found.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.inputs.PositionTracker;
import ie.garlabex.ac.world.modules.AvatarModule;
import ie.garlabex.ac.world.services.WorldService;

import java.util.Enumeration;

import javax.media.j3d.InputDevice;

/**
 * Requests that the avatar grabs the 3DMouse in World.
 *
 */
public class ThreeDMouseActuator extends Actuator
{
    /**
     * Creates the Actuator, Usage: createThreeDMouse().
     */
    public ThreeDMouseActuator()
    {
        super("createThreeDMouse");
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // Find the World Service
        Enumeration e  = this.agent.getBoundServices();
        // The search has no break, so if several WorldService instances are bound, the last one
        // found is used.
        WorldService ws = null;
        while (e.hasMoreElements())
        {
            PlatformService ps = (PlatformService)e.nextElement();
            if (ps instanceof WorldService)
            {
                ws = (WorldService)ps;
            }
        }

        // Check for activity -- no sense using an dead link
        if (ws != null && ws.isActive())
        {
            // The loop ends at the first PositionTracker that the module accepts; any later
            // trackers are left unused.
            InputDevice[] id = ws.getInputDevices();
            boolean found = false;
            for (int i=0; i<id.length && !found; i++)
            {
                InputDevice ad = id[i];
                if (ad instanceof PositionTracker)
                {
                    AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");
                    try
                    {
                        module.set3DMouse((PositionTracker) ad);
                        found = true;
                    }
                    catch (AvatarException ex)
                    {
                        // A rejected tracker fails at once, before the 3DMouseOK belief is
                        // adopted.
                        return false;
                    }
                }
            }

            // No sense complaining
            if (!found)
            {
                // A missing tracker is only printed and still counts as success.
                System.out.println("No 3D Mouse Found");
            }
            
            // This belief is adopted on every success path, so it signals that the request was
            // handled, not that a mouse is attached.
            this.adoptBelief("ALWAYS(BELIEF(3DMouseOK))");
            return true;
        }
        else
        {
            System.out.println("No Active World Service for some reason");
            // A missing or inactive world service fails without checking any devices or the avatar
            // module.
            return false;
        }
    }
}
