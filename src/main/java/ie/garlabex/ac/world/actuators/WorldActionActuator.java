package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.services.WorldService;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An agent should use this to request an action from User Avatars in the world.
 * 
 */
public class WorldActionActuator extends Actuator
{
    /**
     * Creates the actuator.
     */
    public WorldActionActuator()
    {
        super("requestWorldAction");
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // Find the World Service
        Enumeration e = this.agent.getBoundServices();
        WorldService ws = null;
        // As elsewhere, the last bound WorldService found wins. The service is not checked for
        // being active.
        while (e.hasMoreElements())
        {
            PlatformService ps = (PlatformService) e.nextElement();
            if (ps instanceof WorldService)
            {
                ws = (WorldService) ps;
            }
        }

        // No service -- give up
        if (ws == null)
        {
            return false;
        }

        // FORMAT: requestWorldAction(actions...)
        // So we are only interested in arguments and not the predicate name
        Iterator args = task.getArguments().iterator();
        String out = "";
        while (args.hasNext())
        {
            FOS action = (FOS) args.next();
            out += action.toString();
            if (args.hasNext())
            {
                out += ",";
            }
        }
    
        ws.requestWorldAction(out);
        return true;
    }
}
