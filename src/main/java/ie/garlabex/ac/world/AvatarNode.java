/*
 * Base for nodes in an avatar tree. Each node owns a small Java 3D subtree in which a root group
 * holds a TransformGroup that holds a moved root, so content added through addToRoot follows
 * whatever setPosition writes. It also keeps the node's capabilities in a table keyed by
 * capability name and provides listing, triggering, perceiving and removal over them. Subclasses
 * supply the animation and identity-feature behaviour.
 */
package ie.garlabex.ac.world;

import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.BodyNode;
import ie.garlabex.ac.world.bfl.BodyType;
import ie.garlabex.ac.world.exception.AvatarTreeException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Node;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

public abstract class AvatarNode {
	private BodyNode _bodyNode;
	private BranchGroup _root;
	private TransformGroup _position;
	private BranchGroup _movedRoot;
	private Hashtable _capabilities;
	private MentalAgent _agent;
	
	/**
	 * Reused on every setPosition call instead of allocating a new transform; gcnPossibles
	 * likewise serves as a scratch list for getCapabilityNames.
	 */
	private Transform3D sPNewTransform = new Transform3D();
	private Vector gcnPossibles = new Vector();
	
	protected AvatarNode(BodyNode node, MentalAgent agent) {
		_bodyNode = node;
		_agent = agent;
		_capabilities = new Hashtable();
		_root = new BranchGroup();
		// Extend, write and detach rights let children be added or removed, and the subtree be
		// detached, after it is live.
		_root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		_root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		_root.setCapability(BranchGroup.ALLOW_DETACH);
		_position = new TransformGroup();
		_root.addChild(_position);
		_movedRoot = new BranchGroup();
		_position.addChild(_movedRoot);
		_movedRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		_movedRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		_movedRoot.setCapability(BranchGroup.ALLOW_DETACH);
		_root.setCapability(Node.ALLOW_BOUNDS_READ);
	}
	
	protected void setPosition(Vector3d location, Quat4d orientation,double scale) {
		sPNewTransform.setTranslation(location);
		sPNewTransform.setRotation(orientation);
		sPNewTransform.setScale(scale);
		_position.setTransform(sPNewTransform);
	}
	
	protected BodyNode getBodyNode() {
		return _bodyNode;
	}
	
	/**
	 * @see BodyNode
	 */
	public boolean hasType() {
		return _bodyNode.hasType();
	}

	/**
	 * @see BodyNode
	 */
	public BodyType getType() {
		return _bodyNode.getType();
	}

	/**
	 * @see BodyNode
	 */
	public String getName() {
		return _bodyNode.getName();
	}

	public BranchGroup getBranchGroup() {
		return _root;
	}

	protected MentalAgent getAgent() {
		return _agent;
	}

	/**
	 * On a single node the only valid descendant is the node itself, matched ignoring case; any
	 * other id throws.
	 */
	public AvatarNode getDecendent(String id) {
		if (id.compareToIgnoreCase(this.getName())!=0) {
			throw new AvatarTreeException("This is not a valid decendent");
		}
		return this;
	}

	protected void addToRoot(Node node) {
		_movedRoot.addChild(node);
	}

	protected void addCapability(Capability capability) {
		// A capability with the same name replaces the earlier entry in the table.
		_capabilities.put(capability.getCapabilityName(),capability);
	}
	
	public void removeAllCapabilities() {
		Collection caps = _capabilities.values();
		Iterator things = caps.iterator();
		while (things.hasNext()) {
			((Capability) things.next()).destroy();
		}
		_capabilities.clear();
	}
	
	protected void removeCapability(String id) {
		Capability cap = (Capability) _capabilities.get(id);
		// Destroyed before it is removed from the table.
		cap.destroy();
		_capabilities.remove(id);
	}

	public String[] getCapabilityNames() {
		Enumeration ids = _capabilities.keys();
		while (ids.hasMoreElements()) {
			String id = (String) ids.nextElement();
			Capability cap = (Capability) _capabilities.get(id);
			if (cap.canTrigger()) {
				// Entries are bodyName,capabilityId joined by a comma, and only capabilities whose
				// canTrigger is true are listed.
				gcnPossibles.addElement(_bodyNode.getName()+ ","+id);
			}
		}
		String[] result = new String[gcnPossibles.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) gcnPossibles.elementAt(i);
		}
		// Cleared after copying so the next call starts from an empty list.
		gcnPossibles.clear();
		return result;
	}
	
	public boolean canTriggerCapability(String name) {
		return ((Capability)_capabilities.get(name)).canTrigger();
	}

	/**
	 * Passes the new root and the previous location to each capability in the table.
	 */
	protected void updateCapabilitySubNodes(AvatarNode root, AvatarNode oldLoc) {
		Collection caps = _capabilities.values();
		Iterator things = caps.iterator();
		while (things.hasNext()) {
			((Capability) things.next()).updateSubNodes(root,oldLoc);
		}
	}

	
	

	public boolean actCapability(String avatar, String capability, FOS fos) {
		// A name mismatch is reported on standard output and returns false rather than throwing.
		if (avatar.compareToIgnoreCase(_bodyNode.getName())!=0) {
			System.out.println(avatar + " and "+ _bodyNode.getName()+" do not match");
			return false;
		}
		Capability cap = (Capability) _capabilities.get(capability); 
		return cap.act(fos);
	}
	
	public void percieveCapabilities() {
		Enumeration caps = _capabilities.elements();
		while (caps.hasMoreElements()) {
			((Capability) caps.nextElement()).perceive();
		}
	}

	public abstract IdentityFeatureLinkedList getIdentityFeatures();
	public abstract String[] getPossibleAnimations();
	public abstract String[] getLoopingAnimations();
	public abstract boolean animationPossible(String name, String animation);
	public abstract void triggerAnimation(String name, String animation);
	public abstract DefaultMutableTreeNode getDisplayTree();
	
}
