package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

/**
 * 
 * Requests the user to focus the view on this avatar
 * 
 */
public class ViewerFocusActuator extends Actuator
{
    /**
     * 
     * Creates the Actuator, Usage: requestViewerFocus();
     * 
     */
    public ViewerFocusActuator()
    {
        super("requestViewerFocus");
    }

    /**
     * 
     * Asks the avatar module to request the viewer's focus.
     * 
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     * 
     */
    public boolean act(FOS task)
    {
        // Get Avatar Module
        AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");
        try
        {
            // Unlike the motion and rotation actuators, this does not check first whether the
            // module is active; any refusal comes back as an AvatarException.
            module.requestViewerFocus();
            return true;
        }
        catch (AvatarException e)
        {
            e.printStackTrace();
            return false;
        }
    }

}
