package ie.garlabex.ac.world.modules;

import com.agentfactory.platform.interfaces.Module;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;

import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.VRConstants;
import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.idf.IdentityFeature;
import ie.garlabex.ac.world.inputs.PositionTracker;
import ie.garlabex.ac.world.services.WorldService;

import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTree;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Connects an agent to the WorldService: entering and leaving the world, body forms, movement and
 * animations. _changeBodyForm is raised during each body form transition and read by the viewer.
 */
public class AvatarModule extends Module{

	// Private members

	private BodyForm				_bodyForm; //! < The body form currently used in the world
	private Avatar					_avatar; //! < The representation of this agent in the world
	private WorldService			_world; // ! < The world service used to represent the entire world
	private boolean					_changeBodyForm; // ! < Whether or not the body form is changing
	private String					_entryPoint; // ! < The entry point to be used for the next body form
	private Color3f[]				_identityColours; // ! < The agent's clothing colour
	private Vector					_identityFeatures; // ! < The agent's identity features
	private Matrix3d				_jMatrix; // ! < Holds the current orientation when jumping

	public AvatarModule(){
		_changeBodyForm		= false;
		_bodyForm 			= null;
		_avatar 			= null;
		_entryPoint 		= null;
		_jMatrix			= new Matrix3d();

		// Contains the head colour and body colour.
		_identityColours	= new Color3f[2];
		_identityColours[0] = null;
		_identityColours[1] = null;

		// Holds the same identity features as the avatar's
		_identityFeatures 	= new Vector();
	}

	/*------------------------------------------------------------*/

	/**
	* <P>Determines whether or not the current world is valid and safe</P>
	* <B>NB</B>: Every other method checks agains validWorld()
	* to ensure world continuity. This is not mininpulatable by
	* outside classes. If invalid then the module will not
	* are proceeded with.
	*
	*/
	private boolean validWorld(){
		// If the world variable is null then search for a world service
		if(_world == null){
			// The search stops only when the enumeration ends, so if several world services are
			// bound, the last one wins. Once found, it is cached and never searched again.
			Enumeration enumeration = agent.getBoundServices();
			while (enumeration.hasMoreElements()) {
				PlatformService service = (PlatformService) enumeration.nextElement();
				if (service instanceof WorldService) {
					_world = (WorldService) service;
				}
			}
		}

		// Now if the world variable has been auto-set then return
		// true if the world says its active
		return (_world != null && _world.isActive());
	}

	/**
	* <P>Sets the entry point, as named in the WorldService, to be used
	* the next time the agent enters the world</P>
	* <B>NB</B>: The default entry point is used if no entry point
	* is given through setEntryPoint(). The entry point is reset
	* to this default value after calling enterWorld()
	*
	* @param ep The new entry point name
	*/
	public void setEntryPoint(String ep){
		_entryPoint = ep;
	}

	/**
	* <P>Sets the colours of the agent's chosen clothing.</P>
	* <B>NB</B>: The identity colours must be set prior to
	* the enterWorld() call. Therefore they can not be changed
	* whilst the agent is actually in the world.
	*
	* @param index The index into the identity colour array. Value is either 0 or 1
	* @param c The new colour to be applied to the agent's body image
	*/
	public synchronized void setColour(int index, Color3f c) throws AvatarException{
		// Only indices 0 and 1 are valid; enterWorld applies both entries.
		if(index > 1 || index < 0)
			throw new AvatarException("Identity colour index must be either 0 or 1");

		_identityColours[index] = c;
	}


	/**
	* <P>Sets an identity feature for the agent</P>
	* <B>NB</B>: The identity feature must be set prior to
	* the changeBodyForm() call. Therefore they can not be
	* changed while the agent is actually in the world.
	*
	* @param idf The identity feature to be applied to this agent
	*/
	public void setIdentityFeature(IdentityFeature idf){
		// Features accumulate until the next changeBodyForm or swapBodyForm, which applies them
		// all and then clears the list.
		_identityFeatures.addElement(idf);
	}


	/**
	* <P>Requests the world service to put this agent in the world
	* using a given entry point (or default point if none has been given)</P>
	*
	* @param userControl Should the agent be given the focus after entering the world
	* @param bf Avatar details
	* @throws AvatarException
	*/
	public void enterWorld(boolean userControl, BodyForm bf) throws AvatarException{
		// The state is checked before the lock is raised, so a failure here leaves _changeBodyForm
		// untouched.
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar != null) // The agent is already in the world
			throw new AvatarException("Already in the world");

		// Set the lock
		_changeBodyForm = true;

		// Add the agent to the world and set the clothing colours
		if(_entryPoint != null)
			_avatar 			= _world.addAvatar(agent, _entryPoint);
		else
			_avatar 			= _world.addAvatar(agent);

		// Colours left unset are passed on as null.
		_avatar.setIdentityColour(VRConstants.COLOUR_1, _identityColours[VRConstants.COLOUR_1]);
		_avatar.setIdentityColour(VRConstants.COLOUR_2, _identityColours[VRConstants.COLOUR_2]);

		// Focus if requested
		_avatar.setUserAvatar(userControl);

		// changeBodyForm needs _avatar to be set already, and it clears the lock at the end.
		changeBodyForm(bf);

		// Revert back to the default entry point
		_entryPoint = null;

		// The colours are used once: the next entry starts with none set.
		_identityColours = new Color3f[2];
	}


	/**
	* <P>Requests that the world service remove the agent's avatar</P>
	*
	* @throws AvatarException
	*/
	public void leaveWorld() throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar == null)
			throw new AvatarException("Not in the world");

		// Set the body form lock
		_changeBodyForm = true;

		// Cleared first, so active() reports false for the rest of the removal.
		_bodyForm 			= null;

		// Clear the avatar appearance (including animations, clothing, etc)
		_avatar.clearBodyForm();
		// Once removed, _avatar is reset to null so that enterWorld can be called again.
		_world.removeAvatar(_avatar, agent.getName());
		_avatar = null;

		_changeBodyForm = false;

		// Update the viewer
		AgentViewerModule vf = (AgentViewerModule)agent.getModuleByName("viewer");
		if(vf != null){
			if(vf.isVisible()){
				vf.updateBodyForm();
			}
		}
	}


	/**
	* <P>Requests the world service to attach a new body form. The body
	* form is created with the current avatar position, size and animations</P>
	*
	* @param bf The body form to attach
	* @throws AvatarException
	*/
	public void changeBodyForm(BodyForm bf) throws AvatarException{
		// There is no null check on _avatar here, so calling this before enterWorld throws
		// NullPointerException.
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		// Set the body form lock
		_changeBodyForm = true;

		// Initilialise the avatar with the current identity features
		Enumeration features = _identityFeatures.elements();
		while(features.hasMoreElements()){
			IdentityFeature idf = (IdentityFeature)features.nextElement();
			_avatar.setIdentityFeature(idf);
		}
		_identityFeatures.removeAllElements();

		// Queued identity features are applied before the body form is attached.
		_avatar.changeBodyForm(bf);
		_bodyForm = bf;

		// Update the viewer
		AgentViewerModule vf = (AgentViewerModule)agent.getModuleByName("viewer");

		// The lock is cleared before the viewer refresh, otherwise updateBodyForm would show
		// "None".
		_changeBodyForm = false;
		if(vf != null){
			if(vf.isVisible()){
				vf.updateBodyForm();
			}
		}
	}


	/**
	* <P>Requests the avatar to keep its current body form image
	* but gives it new animations and capabilities.
	*/
	public void swapBodyForm(String image, BodyForm newBf) throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		// Set the body form lock
		_changeBodyForm = true;

		// Initilialise the avatar with the new identity features
		Enumeration features = _identityFeatures.elements();
		while(features.hasMoreElements()){
			IdentityFeature idf = (IdentityFeature)features.nextElement();
			_avatar.setIdentityFeature(idf);
		}
		_identityFeatures.removeAllElements();

		// _bodyForm is not updated here, so getBodyForm keeps returning the previous form.
		_avatar.swapBodyForm(image, newBf);

		// Update the viewer
		AgentViewerModule vf = (AgentViewerModule)agent.getModuleByName("viewer");

		// The lock is cleared before the viewer refresh so the new image is shown.
		_changeBodyForm = false;
		if(vf != null){
			if(vf.isVisible()){
				vf.updateBodyForm();
			}
		}
	}


	/**
	* <P>Accepts a tracker providing a 3D mouse functionality: the avatar's pointer follows its
	* hand sensor.</P>
	*
	* @param tracker The position tracker
	* @throws AvatarException
	*/
	public void set3DMouse(PositionTracker tracker) throws AvatarException{
		if(_avatar == null)
			throw new AvatarException("Not in the world");

		_avatar.set3DMouse(tracker);
	}


	/*------------------------------------------------------------*/


	/**
	* <P>Adds a capability belief for each of the avatar's capabilities, then
	* calls the set of Avatars percieveCapabilities so that they can interact</P>
	*/
	public void percieveCapabilities(){
		// Each capability becomes a belief such as BELIEF(capability(x)), using the name as given.
		String[] percievedCapabilities = _avatar.getCapabilities();
		for(int i=0; i<percievedCapabilities.length;i++)
		{
			// Added before the avatar's own perception call.
			agent.addBelief("BELIEF(capability("+percievedCapabilities[i]+"))");
		}

		_avatar.percieveCapabilities();
	}

	/**
	* <P>Calls the set of Avatars actCapability for a given capability</P>
	*
	* @param capability The capability name
	* @param providerName the name of whovever provides this capability
	* @return The result of actCapability
	*/
	public boolean actCapability(String capability, String providerName, FOS fos) {
		return _avatar.actCapability(capability, providerName, fos);
	}

	/*------------------------------------------------------------*/

	/**
	* <P>Sets the agent's current position to a point as named in the WorldService.</P>
	*
	* @param entryPoint The name of the entry point position to warp to
	* @throws AvatarException
	**/
	public void jump(String entryPoint) throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar == null)
			throw new AvatarException("Not in the world");

		// Get a possible entry point from the world
		Vector3d newPos = _world.getEntryPointLocation(entryPoint);
		Matrix3d newMat = _world.getEntryPointOrientation(entryPoint);

		if(newPos == null || newMat == null)
			throw new AvatarException (entryPoint + " refers to an invalid entry point");

		_avatar.jump(newPos, newMat);
	}

	/**
	* <P>Changes the agent's current position based on a location passed in.</P>
	*
	* @param offset An offset of the current avatar location to jump to
	* @throws AvatarException
	**/
	public void jump(Vector3d offset) throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar == null)
			throw new AvatarException("Not in the world");

		// The current orientation is read into the shared _jMatrix, so the jump keeps the facing
		// direction; concurrent jumps would share this matrix.
		_avatar.get(_jMatrix);
		_avatar.jump(offset, _jMatrix);
	}


	/**
	* <P>Animates the agent's movement to a location as named in the WorldService.</P>
	*
	* @param entryPoint The name of the entry point position to fly to
	* @throws AvatarException
	**/
	public void fly(String entryPoint) throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar == null)
			throw new AvatarException("Not in the world");

		// Get a possible entry point from the world
		Vector3d newPos = _world.getEntryPointLocation(entryPoint);
		Matrix3d newMat = _world.getEntryPointOrientation(entryPoint);

		if(newPos == null || newMat == null)
			throw new AvatarException (entryPoint + " refers to an invalid entry point");

		// Position and orientation are sent as two separate fly calls.
		_avatar.fly(newPos);
		_avatar.fly(newMat);
	}

	/**
	* <P>Move the agent to an offset in it's current location.</P>
	*
	* @param offset An offset of the current avatar location to fly to
	* @throws AvatarException
	**/
	public void fly(Vector3d offset) throws AvatarException{
		if(!validWorld())
			throw new AvatarException("World has not been initialised");

		if(_avatar == null)
			throw new AvatarException("Not in the world");

		_avatar.fly(offset);
	}


	/*------------------------------------------------------------*/

	/**
	* <P>Requests the agent to animate a certain body form animation.</P>
	* <B>NB</B>: It is impossible to state how long this animation will last. However
	* when this method returns, the agent will be capable of moving around again. If the
	* animation requested will effect the agent's location then the client should listen
	* for a ANIM_COMPLETE_EVENT.
	*
	* @param animation The name of the animation to trigger
	* @param reason The reason for the animation
	* @throws AvatarException
	**/
	public void triggerAnimation(String animation, String reason) throws AvatarException{
		// The animation, movement and query methods below require active(): a valid world and a
		// body form that has been set.
		if(!active())
			throw new AvatarException("There is no avatar to animate");

		_avatar.triggerAnimation(animation, reason);
	}


	/**
	* <P>Requests the agent to animate a certain body form animation without
	* blocking the returne of this method.</P>
	* <B>NB</B>: The animation may be any kind and it is not possible to tell how long
	* this animation will last. If the animation requested will effect the agent's
	* location then the client should listen for a ANIM_COMPLETE_EVENT.
	*
	* @param animation The name of the animation to trigger
	* @param reason The reason for the animation
	* @throws AvatarException
	**/
	public void nonBlockingTriggerAnimation(String animation, String reason) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to animate");

		_avatar.nonBlockingTriggerAnimation(animation, reason);
	}

	/**
	* <P>Requests the agent to stop a a certain looping body form animation</P>
	*
	* @param animation The name of the animation to trigger
	* @param reason The reason for the animation
	* @throws AvatarException
	**/
	public void stopAnimationLooping(String animation, String reason) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to animate");

		_avatar.stopAnimationLooping(animation, reason);
	}


	/*------------------------------------------------------------*/

	/**
	* <P>Requests the avatar to move forward or backward a certain distance.</P>
	*
	* @param direction Direction to move in, forward or backward
	* @param amount How far to go
	* @throws AvatarException
	**/
	public void move(int direction, double amount) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to move");

		_avatar.move(direction, amount);
	}

	/**
	* <P>Requests the avatar to rotate by a certain angle.</P>
	*
	* @param axis Direction to rotate, left or right
	* @param amount The angle to turn
	* @throws AvatarException
	**/
	public void rotate(int axis, double amount) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to rotate");

		_avatar.rotate(axis, amount);
	}


	/**
	* <P>Requests the avatar to rotate to a certain orientation</P>
	*
	* @param m The new orientation of the agent
	* @throws AvatarException
	**/
	public void rotate(Matrix3d m) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to rotate");

		// Rotating to an absolute orientation is done with the orientation overload of fly.
		_avatar.fly(m);
	}
	/**
	* <P>Indicates whether or not user input is allowed to control the avatar
	*
	* @param val Should the user input be allowed
	* @throws AvatarException AvatarException::If there is no avatar to apply the user control value to
	**/
	public void setUserControl(boolean val) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		_avatar.setUserControl(val);
	}


	/**
	* <P>Requests the WorldService to focus the viewing device on the current agent</P>
	*
	* @throws AvatarException
	**/
	public void requestViewerFocus() throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		// The world is addressed by the agent's name, not by the avatar.
		_world.requestViewerFocus(agent.getName());
	}


	public JTree getJTree(){
		// No active() check, so this throws NullPointerException when the agent is not in the
		// world.
		return _avatar.getJTree();
	}

	public String[] getChildStrings(){
		return _avatar.getChildStrings();
	}

	/**
	* <P>Determines if the agent has successfully entered the world. This is
	* acheived by checking the reference to the WorldService and also the
	* bodyForm
	*/
	public boolean active(){
		// _bodyForm is null before entry, after leaveWorld, and never set by swapBodyForm alone.
		return (validWorld() && _bodyForm != null);
	}



	/*------------------------------------------------------------*/
	// Accessors

	public BodyForm getBodyForm(){
		return _bodyForm;
	}

	public BufferedImage getImage(){
		// Fails the same way as getJTree when there is no avatar.
		return _avatar.getImage();
	}

	// Get back the last event that occured on the avatar, or -1 if there is no active avatar
	public int eventOccured(){
		// -1 indicates that there is no active avatar.
		if(!active()){
			return -1;
		}

		return _avatar.eventOccured();
	}

	public void get(Vector3d pos) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to find a position of");

		_avatar.get(pos);
	}

	public void get(Quat4d quat) throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar to find a rotation of");

		_avatar.get(quat);
	}

	/**
	* <P>Determines if the avatar has just collided with something in the world</P>
	*
	* @throws AvatarException
	**/
	public boolean justCollided() throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		return _avatar.justCollided();
	}


	/**
	* <P>Determines if the avatar is able to move</P>
	*
	* @throws AvatarException
	**/
	public boolean canMove()throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		return _avatar.canMove();
	}


	/**
	* <P>Determines if the user has overridden the agent movement
	*
	* @throws AvatarException
	**/
	public boolean isUserInControl() throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		return _avatar.getUserControl();
	}


	/**
	* <P>Gets the names of available animations for the current body form
	*
	* @throws AvatarException
	**/
	public String[] getPossibleAnimations() throws AvatarException{
		if(!active())
			throw new AvatarException("There is no avatar");

		return _avatar.getPossibleAnimations();
	}

	/** Gets the names of the looping animations */
	
	public String[] getLoopingAnimations() throws AvatarException{
	    if(!active())
			throw new AvatarException("There is no avatar");

		return _avatar.getLoopingAnimations();
	}

	public boolean getBodyFormChanging(){
		return _changeBodyForm;
	}

	public String[] getPossibleJumpPoints(){
		// Calling this before validWorld has found a world throws NullPointerException.
		return _world.getEntryPoints();
	}


}
