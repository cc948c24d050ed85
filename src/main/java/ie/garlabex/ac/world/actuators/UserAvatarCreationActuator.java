package ie.garlabex.ac.world.actuators;

/**
 * Establishes a user controlled avatar in the world.
 * 
 */
public class UserAvatarCreationActuator extends AvatarCreationActuator
{
    /**
     * User Avatar
     * @see ie.garlabex.ac.world.actuators.AvatarCreationActuator#isUserAvatar()
     */
    @Override
    protected boolean isUserAvatar()
    {
        // Always true, so the shared creation logic treats this avatar as controlled by the user.
        return true;
    }
}
