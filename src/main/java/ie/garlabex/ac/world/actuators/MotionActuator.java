/*
 * Moves the agent's avatar along one named axis by a given distance, optionally playing an
 * animation while it moves. The act method gets the "avatar" module, reads the axis and distance
 * arguments, and starts the animation without blocking when exactly four arguments are given. It
 * then calls move on the module and stops the animation's looping afterwards. It returns true only
 * when the module is active, the axis is recognised and no AvatarException is raised.
 */
package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.VRConstants;
import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

/**
 * Tells an avatar to move in the virtual world.
 *
 */
public class MotionActuator extends Actuator
{
    /**
     * Creates the Actuator, Usage: move(?axis, ?distance) or
     * move(?axis, distance, ?Animation, ?priority).
     */
    public MotionActuator()
    {
        super("move");
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        // The module is looked up on every call, so the check below reflects its state at the
        // moment of the request.
        AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");
        if (module.active())
        {
            // Get the axis and distance
            String axis = task.argAt(0).toString();
            // The distance must parse as a float; a value such as "far" throws
            // NumberFormatException out of act before anything moves, because the catch below only
            // handles AvatarException.
            String movement = task.argAt(1).toString();

            // Is there an animation associated with this movement
            boolean animate = false;
            // Only exactly four arguments turn on animation; with three arguments the third is
            // ignored and the avatar moves without animating.
            if (task.numArguments() == 4)
            {
                animate = true;
            }

            // Animation settings
            String animation = null;
            String priority = null;
            if (animate)
            {
                animation = task.argAt(2).toString();
                priority = task.argAt(3).toString();
            }

            // Parse the distances.
            float distance = Float.parseFloat(movement);

            // Execute
            try
            {
                if (animate)
                {
                    // The animation starts first and does not block, so it plays while the move
                    // runs, e.g. move(forward, 2.5, walk, high) walks during the 2.5 step.
                    module.nonBlockingTriggerAnimation(animation, priority);
                }

                // Axis names match case-insensitively, so "X" and "Forward" are accepted; forward
                // is a separate direction from the x, y and z axes.
                if (axis.compareToIgnoreCase("x") == 0)
                {
                    module.move(VRConstants.X_AXIS, distance);
                }
                else if (axis.compareToIgnoreCase("y") == 0)
                {
                    module.move(VRConstants.Y_AXIS, distance);
                }
                else if (axis.compareToIgnoreCase("z") == 0)
                {
                    module.move(VRConstants.Z_AXIS, distance);
                }
                else if (axis.compareToIgnoreCase("forward") == 0)
                {
                    module.move(VRConstants.FORWARD, distance);
                }
                else
                {
                    // An unknown axis stops the animation already started, and fails.
                    if (animate)
                    {
                        module.stopAnimationLooping(animation, priority);
                    }
                    // The animation is stopped before this false return, so an unrecognised axis
                    // never leaves it looping.
                    return false;
                }

                // Looping is stopped once move returns, using the same animation and priority that
                // started it.
                if (animate)
                {
                    module.stopAnimationLooping(animation, priority);
                }
            }
            catch (AvatarException e)
            {
                // Any AvatarException raised by the animation calls or the move is printed and
                // reported as failure.
                System.out.println("Motion did not work because:");
                e.printStackTrace();
                return false;
            }

            return true;
        }
        else
        {
            // An inactive module fails the request without reading any arguments.
            return false;
        }
    }
}
