/*
 * Changes the agent's avatar to a named body form, or removes it from the world when the option is
 * "none". The act method first finds a bound WorldService and caches it, and refuses to act unless
 * that service is active. It then searches the forms from BodyLoader for a case-insensitive name
 * match. A second argument makes the change a priority swap through swapBodyForm; without it,
 * changeBodyForm is used.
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

/**
 * Mutates an avatar to a specific body form. The option "none" makes the
 * avatar leave the world.
 *
 */
public class MutationActuator extends Actuator
{
    /**
     * Cached after the first successful lookup; while it stays null, each call searches the bound
     * services again.
     */
    private WorldService _worldService = null;

    /**
     * Creates the Actuator, Usage: mutateAvatar(Option, ?priority).
     */
    public MutationActuator()
    {
        super("mutateAvatar");
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // Ensure active
        if (_worldService == null)
        {
            // There is no break, so if several WorldService instances are bound, the last one in
            // the enumeration is kept.
            Enumeration e = this.agent.getBoundServices();
            while (e.hasMoreElements())
            {
                PlatformService ps = (PlatformService) e.nextElement();
                if (ps instanceof WorldService)
                {
                    this._worldService = (WorldService) ps;
                }
            }
        }
        // The service must be both found and active before the avatar module is touched.
        if (this._worldService == null || !this._worldService.isActive())
        {
            return false;
        }

        // Get the motion options
        String option = task.argAt(0).toString();
        // The module is fetched after the service check, so an inactive world fails the request
        // without reaching it.
        AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");

        // Deactivation -- sanity check
        if (option.compareToIgnoreCase("none") == 0)
        {
            try
            {
                // "none" is tested before the body forms are searched, so a form with that name
                // can never be selected, and any second argument is ignored.
                module.leaveWorld();
                return true;
            }
            catch (AvatarException e)
            {
                return false;
            }
        }

        // Load the appropriate body form
        BodyForm[] forms = BodyLoader.getBodyForms();
        BodyForm form = null;

        boolean found = false;
        // The search stops at the first case-insensitive match, so with duplicate names the
        // earliest form in the array wins.
        for (int i = 0; i < forms.length && !found; i++)
        {
            if (option.compareToIgnoreCase(forms[i].getName()) == 0)
            {
                form = forms[i];
                found = true;
            }
        }

        // Continue to execution
        if (found)
        {
            try
            {
                // Are we swapping or changing -- do it...
                boolean swapping = false;
                // Exactly two arguments means a swap; for example, mutateAvatar(robot, high) calls
                // swapBodyForm("high", robot form), while mutateAvatar(robot) calls
                // changeBodyForm.
                if (task.numArguments() == 2)
                {
                    swapping = true;
                }
                if (swapping)
                {
                    String priority = task.argAt(1).toString();
                    module.swapBodyForm(priority, form);
                }
                else
                {
                    module.changeBodyForm(form);
                }

                // Report success.
                return true;
            }
            catch (AvatarException e)
            {
                // Didn't work !
                e.printStackTrace();
                // A failed change or swap is printed and reported as failure; an unknown form name
                // also fails, without printing anything.
                return false;
            }
        }
        else
        {
            // Whatever they are asking, we don't know how.
            return false;
        }
    }
}
