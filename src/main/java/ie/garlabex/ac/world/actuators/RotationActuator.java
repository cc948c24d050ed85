package ie.garlabex.ac.world.actuators;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.VRConstants;
import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.modules.AvatarModule;

import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;

/**
 * Rotates the avatar -- use quaternion instead of axis to avoid gimbal lock.
 *
 */
public class RotationActuator extends Actuator
{
    /**
     * Used for producing a rotation matrix for non-trivial rotation
     */
    private Quat4d  _rotQuat;

    /**
     * Stores rotation matrix
     */
    private Matrix3d _rotMatrix;

    /**
     * Creates the Actuator, Usage: rotate(?axis, ?orientation),
     * rotate(?axis, orientation, ?Animation, ?priority), rotate(w, x, y, z) or
     * rotate(w, x, y, z, ?Animation, ?priority).
     */
    public RotationActuator()
    {
        super("rotate");

        // Initialise
        this._rotQuat = new Quat4d();
        // Both the quaternion and the matrix are reused on every call rather than built again, so
        // one instance is not safe across concurrent calls.
        this._rotMatrix = new Matrix3d();
    }

    /**
     * @see com.agentfactory.platform.interfaces.Actuator#act(com.agentfactory.platform.logic.FOS)
     */
    public boolean act(FOS task)
    {
        AvatarModule module = (AvatarModule) this.agent.getModuleByName("avatar");
        if (module.active())
        {
            // Get the axis and distance -- to be over-ridden by quaternion
            boolean rotateEuler = false;
            boolean animation = false;
            String a = task.argAt(0).toString();
            String o = task.argAt(1).toString();
            float orientation = 0;

            String animationString = null;
            String priority = null;

            // Decide how we are rotating
            if (task.numArguments() == 2)
            {
                // We are rotating about an axis
                rotateEuler = true;
                animation = false;
                orientation = Float.parseFloat(o);
            }
            else if (task.numArguments() == 4)
            {
                // We are using Quat -- no animation
                try
                {
                    // A four-argument call is first tried as a quaternion; if any part fails to
                    // parse it is read again as an axis rotation with animation. For example
                    // rotate(yaw, 90, Walk, 1) fails on "yaw" and is taken as a rotation with
                    // animation.
                    this._rotQuat.w = Double.parseDouble(a);
                    this._rotQuat.x = Double.parseDouble(o);
                    this._rotQuat.y = Double.parseDouble(task.argAt(2).toString());
                    this._rotQuat.z = Double.parseDouble(task.argAt(3).toString());
                    animation = false;
                    rotateEuler = false;
                }
                catch (NumberFormatException e)
                {
                    // If the first argument was a number but a later one was not, the quaternion
                    // may already be partly overwritten; only the Euler branch is used afterwards,
                    // so that does not matter here.
                    orientation = Float.parseFloat(o);
                    animationString = task.argAt(2).toString();
                    priority = task.argAt(3).toString();
                    rotateEuler = true;
                    animation = true;
                }
            }
            else if (task.numArguments() == 6)
            {
                // In the six-argument form a value that is not a number throws
                // NumberFormatException out of act, since only AvatarException is caught below.
                this._rotQuat.w = Double.parseDouble(a);
                this._rotQuat.x = Double.parseDouble(o);
                this._rotQuat.y = Double.parseDouble(task.argAt(2).toString());
                this._rotQuat.z = Double.parseDouble(task.argAt(3).toString());
                animationString = task.argAt(4).toString();
                priority = task.argAt(5).toString();
                animation = true;
                rotateEuler = false;
            }
            else
            {
                // Any other argument count is no rotation.
                return false;
            }

            try
            {
                // Animate in parallel
                if (animation)
                {
                    module.nonBlockingTriggerAnimation(animationString, priority);
                }

                // Rotate after animation has commenced
                if (rotateEuler)
                {
                    if (a.compareToIgnoreCase("pitch") == 0)
                    {
                        module.rotate(VRConstants.PITCH, orientation);
                    }
                    else if (a.compareToIgnoreCase("yaw") == 0)
                    {
                        module.rotate(VRConstants.YAW, orientation);
                    }
                    else if (a.compareToIgnoreCase("roll") == 0)
                    {
                        module.rotate(VRConstants.ROLL, orientation);
                    }
                    else
                    {
                        // An unknown axis name stops the animation already started, and fails.
                        if (animation)
                        {
                            module.stopAnimationLooping(animationString, priority);
                        }
                        return false;
                    }
                }
                else
                {
                    // Grab the quaternion
                    this._rotMatrix.set(this._rotQuat);

                    // Rotate the matrix
                    module.rotate(this._rotMatrix);
                }

                if (animation)
                {
                    // Stop Looping if needed/exit
                    module.stopAnimationLooping(animationString, priority);
                }
            }
            catch (AvatarException e)
            {
                System.out.println("Rotation did not work because:");
                e.printStackTrace();
                return false;
            }

            return true;
        }
        else
        {
            return false;
        }
    }
}
