/*
 * Switches user control of the agent's avatar on or off, using the single argument as the new
 * state and reporting whether the avatar module accepted it.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

/**
 * Toggles whether an avatar is under user control.
 */
public class UserControlActuator extends Actuator
{
    /**
     * Creates the actuator. Usage: userControl(boolean).
     */
    public UserControlActuator()
    {
        // The registered name includes the "?state" argument pattern, unlike the plain names used
        // by the other actuators.
        super("userControl(?state)");
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" turn control off.
        boolean on = Boolean.valueOf(task.argAt(0).toString()).booleanValue();

        AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");
        try
        {
            module.setUserControl(on);
            return true;
        }
        catch (AvatarException e)
        {
            e.printStackTrace();
            // No active check is made first; any AvatarException from the module is printed and
            // reported as failure.
            return false;
        }
    }
}
