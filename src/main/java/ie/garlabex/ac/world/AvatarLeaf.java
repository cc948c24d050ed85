/*
 * Represents one leaf body element of an avatar. The constructor loads each key-frame scene
 * through GeometryLoader into a LeafBehaviour, applies the element's modifications and colours,
 * sets the initial frame and visibility, attaches the behaviour's branch group under the node's
 * moved root and wraps each capability. Animation requests are checked against the current
 * AnimationState, which advances along its transitions when triggerAnimation succeeds. Identity
 * features added later get their own IdFeature branch and follow this leaf's animations through
 * the links each feature declares, with frame ranges mapped onto the feature's own range.
 */
package ie.garlabex.ac.world;

import com.agentfactory.platform.interfaces.MentalAgent;
import com.sun.j3d.loaders.Scene;

import ie.garlabex.ac.world.bfl.Animation;
import ie.garlabex.ac.world.bfl.AnimationState;
import ie.garlabex.ac.world.bfl.BodyElement;
import ie.garlabex.ac.world.bfl.Capab;
import ie.garlabex.ac.world.bfl.KeyFrame;
import ie.garlabex.ac.world.bfl.SingleAnimation;
import ie.garlabex.ac.world.exception.AvatarTreeException;
import ie.garlabex.ac.world.idf.IdentityFeature;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Bounds;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Color3f;

public class AvatarLeaf extends AvatarNode {
	/**
	 * Kept so identity features added later get the same scheduling bounds as the leaf behaviour.
	 */
	private Bounds _schedulingBound;
	private AnimationState _currentState;
	private Color3f[] _agentColours;
	private LeafBehaviour _leafBehaviour;
	private DefaultMutableTreeNode _displayTree;
	private Vector _identityFeatures;
	public AvatarLeaf(BodyElement node, MentalAgent agent, Bounds schedulingBound, Color3f[] agentColours) {
		super(node,agent);
		_leafBehaviour = new LeafBehaviour(this);
		_schedulingBound = schedulingBound;
		_leafBehaviour.setSchedulingBounds(_schedulingBound);
		_identityFeatures = new Vector();
		_agentColours = agentColours;
		_displayTree = new DefaultMutableTreeNode(node,true);
		
		Enumeration keys = node.getKeyFrames();
		// This check and the loading failures below surface as AvatarTreeException, carrying the
		// FileNotFoundException message where there is one.
		if (!keys.hasMoreElements()) {
			throw new AvatarTreeException("The element must have at least one key frame");
		}
		KeyFrame first = (KeyFrame) keys.nextElement();
		Scene temp;
		try {
			temp = GeometryLoader.getGeometryLoader().getScene(first.getURI());
		} catch (FileNotFoundException e) {
			throw new AvatarTreeException(e.getMessage());
		}
		// The first key frame goes through its own call, and its scene, temp, is reused below for
		// morph appearances and named objects; the remaining frames are added in enumeration
		// order.
		_leafBehaviour.addFirstKeyFrame(temp.getSceneGroup(),first.getFrameNumber());
		
		while (keys.hasMoreElements()) {
			
			KeyFrame next = (KeyFrame) keys.nextElement();
			try {
				Scene nTemp = GeometryLoader.getGeometryLoader().getScene(next.getURI());
				_leafBehaviour.addKeyFrame(nTemp.getSceneGroup(),next.getFrameNumber());
			} catch (FileNotFoundException e) {
				throw new AvatarTreeException(e.getMessage());
			}
			
		}
		_leafBehaviour.setUpMorphAppearances(temp);
		
		_currentState = node.getInitialState();
		_leafBehaviour.setInitialFrame(node.getInitialFrame());
		// A scene without named objects gets an empty table, so performModifications receives a
		// map in every case.
		Hashtable hashtable = temp.getNamedObjects();
		if (hashtable == null) {
			hashtable = new Hashtable();
		}
		_leafBehaviour.performModifications(node.getModifications(),hashtable, _agentColours);
		
		_leafBehaviour.setVisibility(!node.getInitiallyHidden());
		// Attached under the moved root, so it follows setPosition.
		this.addToRoot(_leafBehaviour.getBranchGroup());
		
		Enumeration capabilities = node.getCapabilities();
		while (capabilities.hasMoreElements()) {
			Capab capab = (Capab) capabilities.nextElement();
			this.addCapability(new Capability(this, capab, this.getAgent()));
		}
	}
	
	public void stopLooping() {
		_leafBehaviour.stopLooping();
	}
	
	@Override
	public void triggerAnimation(String name, String animation) throws AvatarTreeException{
		// Checks run in this order: name match ignoring case, animation present on the body
		// element, then a transition for it from the current state; each failure throws before
		// anything changes.
		if (name.compareToIgnoreCase(getName()) != 0) {
			throw new AvatarTreeException(getName()+" does not match node "+name);
		}
		Animation ani = getBodyNode().getAnimation(animation);
		if (ani==null) {
			throw new AvatarTreeException("No animation "+animation+" that name exists");
		}
		AnimationState next = _currentState.getDestination(ani);
		if (next == null) {
			throw new AvatarTreeException("Animation "+animation+" cannot be triggered now");
		}
		// The state advances only after the behaviour has been handed the animation, and join is
		// called last.
		_leafBehaviour.animation(ani);
		_currentState = next;
		_leafBehaviour.join();
	}
	
	@Override
	public String[] getPossibleAnimations() {
		if (!canAnimate() || _currentState==null) {
			return new String[0];
		}
		Animation[] animations = _currentState.getPossibleAnimations();
		String[] result = new String[animations.length];
		for (int i = 0; i<result.length; i++) {
			Animation animation = animations[i];
			// Entries are qualified as leafName.animationName, for example arm.wave on a leaf
			// named arm.
			result[i] = getName()+"."+animation.getName();
		}
		return result;
	}

	public String[] getLoopingAnimations() {
		if (_leafBehaviour.isLooping()) {
			return new String[] {getName() + "." + _leafBehaviour.getLoopingAnimationName()};
		}
		return new String[0];
	}

	/**
	 * Unlike getPossibleAnimations, these names are unqualified and cover every SingleAnimation on
	 * the body element, whatever the current state.
	 */
	public String[] getSingleAnimations() {
		Vector result = new Vector();
		Enumeration animations = ((BodyElement)getBodyNode()).getAnimations();
		while (animations.hasMoreElements()) {
			Animation ani = (Animation) animations.nextElement();
			if (ani instanceof SingleAnimation) {
				result.addElement(ani);
			}
		}
		String[] array = new String[result.size()];
		for (int i = 0; i<array.length; i++) {
			SingleAnimation ani = (SingleAnimation) result.elementAt(i);
			array[i] = ani.getName();
		}
		return array;
	}
	
	private boolean isInState(AnimationState state) {
		return (state == _currentState);
	}
	
	public boolean isLooping() {
		return _leafBehaviour.isLooping();
	}
	
	public boolean canAnimate() {
		return _leafBehaviour.canAnimate();
	}
	
	@Override
	public boolean animationPossible(String name, String animation) {
		// False is returned before the name is checked, so a wrong name throws only when this leaf
		// can animate and has a state.
		if (!canAnimate() || _currentState==null) {
			return false;
		}
		String id = getName();
		if (name.compareToIgnoreCase(id)!=0) {
			System.out.println(name+" is not "+id);
			throw new AvatarTreeException("This is the incorrect avatar leaf");
		}
		Animation ani = getBodyNode().getAnimation(animation);
		if (ani == null) {
			throw new AvatarTreeException("No animation of that name exists");
		}
		Animation[] animations = _currentState.getPossibleAnimations();
		for (int i = 0; i<animations.length; i++) {
			// Compared by reference against the animations the current state allows.
			if (animations[i] == ani) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public DefaultMutableTreeNode getDisplayTree() {
		return _displayTree;
	}
	
	public void addIdentityFeature(IdentityFeature idFeature) {
		IdFeature feature = new IdFeature(idFeature,_schedulingBound);
		_identityFeatures.addElement(feature);
		// Added as a tree leaf that allows no children; the feature's branch group joins the moved
		// root so it moves with this node.
		_displayTree.add(new DefaultMutableTreeNode(idFeature,false));
		addToRoot(feature.getBranchGroup());
	}
	
	public void setAnimation(String animationID, double speed) {
		Enumeration features = _identityFeatures.elements();
		while (features.hasMoreElements()) {
			IdFeature feature = (IdFeature) features.nextElement();
			IdentityFeature idFeature = feature.getIdentityFeature();
			// Features with no link for this animation ID are left untouched.
			String link = idFeature.getAnimationLink(animationID);
			if (link!=null) {
				SingleAnimation animation = idFeature.getAnimation(link);
				feature.setAnimation(speed, animation.getStartFrame(), animation.getStopFrame());
			}
		}
	}
	
	public void setStoppingAnimation(String animationID, double speed, double start, double stop) {
		Enumeration features = _identityFeatures.elements();
		while (features.hasMoreElements()) {
			IdFeature feature = (IdFeature) features.nextElement();
			IdentityFeature idFeature = feature.getIdentityFeature();
			String link = idFeature.getAnimationLink(animationID);
			if (link!=null) {
				SingleAnimation animation = idFeature.getAnimation(link);
				double idStart = animation.getStartFrame();
				double idStop = animation.getStopFrame();
				// The body element's own animation is fetched to get the range that start and stop
				// are measured in.
				animation = (SingleAnimation)this.getBodyNode().getAnimation(animationID);
				double aniStart = animation.getStartFrame();
				double aniStop = animation.getStopFrame();
				// Example: feature range 0 to 100 and body animation 20 to 60, with start 30 and
				// stop 50, give newStart 0 + (10/40)·100 = 25 and newStop 0 + (30/40)·100 = 75.
				// Equal body start and stop frames make aniLength zero, and the double division
				// then yields infinity or NaN.
				double idLength = idStop - idStart;
				double aniLength = aniStop - aniStart;
				// Map the body animation's frame range onto the identity feature's range
				double newStart = idStart + ((start - aniStart)/aniLength) * idLength; 
				double newStop = idStart + ((stop - aniStart)/aniLength) * idLength; 
				feature.setAnimation(speed, newStart, newStop);
			}
		}
	}
	
	public void initAnimations() {
		Enumeration features = _identityFeatures.elements();
		while (features.hasMoreElements()) {
			IdFeature feature = (IdFeature) features.nextElement();
			double idFrame = feature.getIdentityFeature().getInitialFrame();
			if (feature.hasMultipleKeyFrames()) {
				// Equal start and stop hold multi-frame features at their initial frame;
				// single-frame features are skipped.
				feature.setAnimation(1.0,idFrame,idFrame);
			}
		}
	}
	
	public IdentityFeatureLinkedList getIdentityFeatures() {
		// Returns null rather than an empty list when no feature was added; otherwise the first
		// feature heads the list and the rest are added in insertion order.
		if (_identityFeatures.size()==0) {
			return null;
		}
		Enumeration features = _identityFeatures.elements();
		IdFeature feature = (IdFeature) features.nextElement();
		IdentityFeatureLinkedList result = new IdentityFeatureLinkedList(feature.getIdentityFeature());
		while (features.hasMoreElements()) {
			feature = (IdFeature) features.nextElement();
			result.add(new IdentityFeatureLinkedList(feature.getIdentityFeature()));
		}
		return result;
	}
}
