package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.exception.WorldException;
import ie.garlabex.ac.world.services.WorldService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

/**
 * WorldActuator -- An actuator for the initialisation of a new world
 * accessed via URI and supplied X3D files.
 *
 */
public class WorldActuator extends Actuator
{
	//The world to be initialised
    private WorldService worldService;

    // Flag all active
    private boolean underway;

    /**
     * Creates the Actuator, Usage: createWorld(ShortTitle, LongTitles,
     * X3DloadPoint, BlockingOption, ?OtherOptions). LongTitles is a flat list,
     * separated by commas.
     */
    public WorldActuator()
    {
        super("createWorld");

        // No active service
        this.worldService = null;

        // Are we active
        this.underway = false;
    }

    /**
     * Parses the world settings and asks the bound World Service to create
     * the world. Only the first call is handled.
     *
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // Ignore all calls during activity -- hand back
        if (this.underway)
        {
            // Only the first call is ever handled: the flag is never cleared, even when a later
            // step fails, so after any failure createWorld cannot be retried on this instance.
            return false;
        }

        // Flip to indicate activity
        this.underway = true;

        // Deal with the 4 mandatory options and 1 optional
        int arguments = task.numArguments();

        // 0 - Agent's local name for world
        String registryName = task.argAt(0).toString();

        // 1 - Multi names for world
        FOS title = task.argAt(1);
        String[] worldNames = null;
        int len = title.numArguments();
        // A title with no arguments, a plain term, becomes one name; a compound term gives one
        // name for each of its arguments.
        if (len == 0)
        {
            worldNames = new String[1];
            worldNames[0] = title.toString();
        }
        else
        {
            worldNames = new String[len];
            for (int i = 0; i < len; ++i)
            {
                worldNames[i] = title.argAt(i).toString();
            }
        }

        // 2 - X3D Load point
        String x3dPoint = task.argAt(2).toString();
        URI x3dName = null;
        try
        {
            x3dName = new URI(x3dPoint);
        }
        catch (URISyntaxException e1)
        {
            System.out.println("URI syntax incorrect");
            e1.printStackTrace();
            return false;
        }

        // 3 - Blocking option
        String offBlockingString = task.argAt(3).toString();
        boolean offBlocking = false;
        // Only "true", in any case, turns blocking off; any other value keeps blocking on.
        if (offBlockingString.compareToIgnoreCase("true") == 0)
        {
            offBlocking = true;
        }

        // Final deal with non mandatory elements
        String[] options = null;
        // With fewer than five arguments the options are an empty array, never null, so the
        // service can always iterate them.
        if (arguments == 5)
        {
            FOS options_fos = task.argAt(4);
            int extra_len = options_fos.numArguments();
            options = new String[extra_len];
            for (int i = 0; i < extra_len; i++)
            {
                options[i] = options_fos.argAt(i).toString();
            }
        }
        else
        {
            options = new String[0];
        }

        // Grab the World Service
        Enumeration e = this.agent.getBoundServices();
        while (e.hasMoreElements())
        {
            PlatformService ps = (PlatformService) e.nextElement();
            if (ps instanceof WorldService)
            {
                this.worldService = (WorldService) ps;
            }
        }
        if (this.worldService == null)
        {
            // No service to use !
            return false;
        }

        // The world is ready to be initialised.
        try
        {
            this.worldService.createWorld(registryName, worldNames, x3dName, offBlocking, options);
            return true;
        }
        catch (WorldException e2)
        {
            e2.printStackTrace();
            return false;
        }
    }
}
