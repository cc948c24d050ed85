package ie.garlabex.ac.world;

import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.BodyElement;
import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.bfl.BodyNode;
import ie.garlabex.ac.world.bfl.BodyType;
import ie.garlabex.ac.world.bfl.Capab;
import ie.garlabex.ac.world.bfl.ChildAnimation;
import ie.garlabex.ac.world.bfl.HighAnimation;
import ie.garlabex.ac.world.bfl.HighAnimationElement;
import ie.garlabex.ac.world.bfl.TypeAnimation;
import ie.garlabex.ac.world.exception.AvatarTreeException;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Bounds;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Color3f;

/**
 * A tree node for a BodyForm. Child nodes are kept in _children under their own names, and high
 * animations are kept in _highAnimations under their animation names. Hashtable enumeration order
 * is unspecified, so every array built from these maps comes out in no fixed order.
 */
public class AvatarTree extends AvatarNode
{

	private Hashtable _children;
	private Hashtable _highAnimations;

	private Bounds _worldBound;
	private Color3f[] _colours;
	private String _name;
	private DefaultMutableTreeNode _displayTree;


	/**
	 * An __AvatarTree__ is the realisation of a BodyForm. Each __AvatarTree__
	 * is also an __AvatarNode__, and accordingly refers to a BodyForm in the
	 * virtual world. It is comprised of a tree of AvatarNodes
	 */
	public AvatarTree(BodyForm bodyForm, MentalAgent agent, Bounds worldBound, Color3f[] colours) {
		// The name is read once from the super class into _name. Every path check below compares
		// against this cached value.
		super(bodyForm, agent);
		_worldBound = worldBound;
		_colours = colours;

		_name = this.getName();
		setPosition(bodyForm.getInitialPosition(),
	    				bodyForm.getInitialRotation(),
	    				bodyForm.getInitialScale());

		_displayTree = new DefaultMutableTreeNode(bodyForm, true);

		// numChildren is only read here; the number of children actually added depends on the
		// enumeration below.
		int numChildren = bodyForm.getNumChildren();
		_children = new Hashtable();

		// add the children nodes. These will either be AvatarTrees or AvatarLeaves
		Enumeration e = bodyForm.getChildren();
		while (e.hasMoreElements()) {
			BodyNode bn = (BodyNode)e.nextElement();

			if (bn instanceof BodyForm) {
				BodyForm bf = (BodyForm)bn;

				// create a new tree for the form
				AvatarTree at = new AvatarTree(bf, agent,
							_worldBound, _colours);
				// Children are keyed by name. If two children share a name, the later one replaces
				// the earlier one in the map, but both branch groups are still attached to the
				// root.
				_children.put(bn.getName(), at);
				addToRoot(at.getBranchGroup());

				_displayTree.add(at.getDisplayTree());
			}
			// a bodyElement becomes a leaf
			else if (bn instanceof BodyElement) {
				AvatarLeaf al = new AvatarLeaf((BodyElement)bn, this.getAgent(), worldBound, _colours);
				_children.put(bn.getName(), al);
				addToRoot(al.getBranchGroup());

				_displayTree.add(al.getDisplayTree());
			}
		}

		_highAnimations = new Hashtable();

		// When the form has no animations, _highAnimations stays empty but is never null.
		if (bodyForm.hasAnimations()) {
			// for each high animation, create a new HighAni

			Enumeration animations = bodyForm.getAnimations();

			while (animations.hasMoreElements()) {
				HighAnimation highAnimation = (HighAnimation)animations.nextElement();

				_highAnimations.put(highAnimation.getName(),
					new HighAni(highAnimation, this));

			}

		}

		// add the capabilities to the AvatarNode
		Enumeration caps = bodyForm.getCapabilities();

		while (caps.hasMoreElements()) {

			Capab c = (Capab)caps.nextElement();

			addCapability(new Capability(this, c, this.getAgent()));

		}
	}

	/**
	 * Return the descendent AvatarNode or subtree with the given name.
	 * @param decendentName The hierarchical name of the node with each level separated
	 * by a '@'
	 * @return the child node or subtree
	 */
	public AvatarNode getDecendent(String decendentName) {
		// verify that the decendent is a child of this node
		if (!decendentName.startsWith(_name)) {
			throw new AvatarTreeException("This is not a valid decendent");
		}

		int pos = decendentName.indexOf('@');
		if (pos == -1) {
			// this is the node
			return this;
		}

		// discard the top node name
		String name = decendentName.substring(0, pos);
		decendentName = decendentName.substring(pos + 1);

		// get the name of the first child node
		pos = decendentName.indexOf('@');
		if (pos == -1)
			// this node is the child
			return (AvatarNode)_children.get(decendentName);

		//otherwise, the child is a tree
		String first = decendentName.substring(0, pos);
		// The full remaining path is passed on, so the child tree sees its own name as the first
		// segment.
		return ((AvatarTree)_children.get(first)).getDecendent(decendentName);

	}

	/**
	 * Return the names of the children of this AvatarNode.
	 * @return array of names of children
	 */
	public String[] getChildStrings() {
		return this.getChildStrings(true);
	}

	/**
	 * Return the names of the children of this AvatarNode.
	 * The format of the names will differ based on the showType parameter.
	 * If <i>showType</i> is set to <i>true</i>, then the names returned
	 * will include the body node name and body element type in the
	 * format <i>nodeName,bodyType</i>.
	 * If <i>showType</i> is set to <i>false</i>, then only the body node name
	 * will be returned, f.e. <i>nodeName</i>.
	 * @param showType determines inclusion of body node type in child names
	 * @return array of child names
	 */
	public String[] getChildStrings(boolean showType) {

		// get the number of branch children of the node
		int numBranchNodes = 0;
		for (AvatarNode node : (Collection<AvatarNode>)_children.values()) {
			if (node instanceof AvatarTree) {
				numBranchNodes++;
			}
		}

		// for each branch child, we will generate an array of their childStrings at the same
		// time as generating an array for the direct children
		// so create an 'array of arrays of strings'
		// add 1 to the number of branch nodes to accomodate the array of strings describing the
		// direct children as well.
		String[][] strings = new String[numBranchNodes + 1][];

		// Row 0 holds the direct children. Rows 1..numBranchNodes hold the subtree arrays, which
		// are filled in the second key pass.
		strings[0] = new String[_children.size()];

		// for each child node, create a string
		// the string will comprise of the name of the node and, if requested, its body type
		Enumeration e = _children.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			strings[0][i] = key;

			if (showType) {
				AvatarNode node = (AvatarNode)_children.get(key);
				if (node.hasType()) {
					strings[0][i] = strings[0][i] + "," + node.getType().getName();
				}
			}
			i++;
		}

		// for each child tree node, ask it generate its array of child strings
		e = _children.keys();
		i = 1;
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			AvatarNode node = (AvatarNode)_children.get(key);
			if (node instanceof AvatarTree) {
				// The subtree row index advances only for tree children, so rows stay dense and
				// match the count taken above.
				strings[i] = ((AvatarTree)node).getChildStrings(showType);
				i++;
			}
		}

		// generate the correct length of the aggregate string array
		int total = 0;
		for (i = 0; i < strings.length; i++) {
			total += strings[i].length;
		}

		String[] ret = new String[total];
		int j = 0;
		// j is the running start of each row in the flat result. For row lengths 2 and 1, the rows
		// fill positions 0-1 and 2.
		for (i = 0; i < strings.length; i++) {

			for (int m = 0; m < strings[i].length; m++) {
				ret[j + m] = getName() + '@' + strings[i][m];
			}

			j += strings[i].length;
		}

		return ret;
	}

	/**
	 * Returns the first direct child whose type is the same object as type, or null if none
	 * matches. Only one level is searched, and with several matches the winner depends on the
	 * Hashtable order.
	 */
	public AvatarNode getChildOfType(BodyType type) {
		Enumeration e = _children.keys();

		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			AvatarNode node = (AvatarNode)_children.get(key);
			if (node.hasType()) {
				if (node.getType() == type) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * The name must be this tree's name immediately followed by '@'. If it is exactly _name,
	 * charAt(length) runs past the end and throws StringIndexOutOfBoundsException. The last
	 * segment names the direct child that is replaced by a new subtree built from bodyForm.
	 */
	public void swapBodyForm(String generalAnimationName, BodyForm bodyForm) {
		// determines if this is the correct tree
		int length = _name.length();

		if ((generalAnimationName.startsWith(_name)) &&
				(generalAnimationName.charAt(length) == '@')) {
			generalAnimationName = generalAnimationName.substring(length + 1);
			// get the next node name
			int pos = generalAnimationName.indexOf('@');

			if (pos == -1) {
				// this child must be a leaf
				AvatarNode leaf = (AvatarNode)_children.get(generalAnimationName);
				if (leaf == null) {
					throw new AvatarTreeException("This is not a valid child " + leaf);
				}

				AvatarTree tree = new AvatarTree(bodyForm, this.getAgent(), _worldBound, _colours);

				// The map entry moves from the old leaf name to the new tree name. These names
				// need not be equal, so later path lookups use the new tree's name.
				_children.remove(leaf.getName());
				_children.put(tree.getName(), tree);

				// remove the old leaf
				leaf.getBranchGroup().detach();

				// add the new tree
				addToRoot(tree.getBranchGroup());

				// update the capability-object connections
				updateCapabilitySubNodes(leaf, tree);

				// The display tree is updated last, after the scene graph and the capability links
				// already point at the new tree.
				_displayTree.remove(leaf.getDisplayTree());
				_displayTree.add(tree.getDisplayTree());

			}
			else {
				// call this method on the child node
				String child = generalAnimationName.substring(0, pos);

				AvatarNode node = (AvatarNode)_children.get(child);
				// Intermediate segments must name subtrees; a leaf there cannot hold further
				// descendants.
				if (node == null || !(node instanceof AvatarTree)) {
					throw new AvatarTreeException("This is not a valid child " + node);
				}

				((AvatarTree)node).swapBodyForm(generalAnimationName, bodyForm);
			}


		}
		else {
			throw new AvatarTreeException("This is the incorrect AvatarTree " + generalAnimationName + ":" + _name);
		}
	}


	/**
	 * Determine if the given animation is currently possible, based on the animations
	 * of the current node and its children.
	 * If the given path is longer than the AvatarTree's name, pass on the animation name
	 * to the child node. When one of the paths works its way down it length to match that
	 * of the current node, then determine if the preconditions are all satisfied.
	 * @param path the tree path to identify the node to test the animation preconditions.
	 * (i.e. the <i>path</i> should be found as a descendent of this AvatarTree)
	 * @param animName the name of the high animation whose preconditions will be tested.
	 * @return true if the animation is currently possible based on the preconditions
	 * of the current AvatarTrees animations
	 */
	public boolean animationPossible(String path, String animName) {
		// Path resolution works as follows. If the path equals this name, the named high animation
		// of this tree is checked. Otherwise the next segment selects a child: a leaf answers
		// through canAnimate, ignoring animName, and a subtree receives the remaining path without
		// this tree's name. An unknown animName at the target tree makes the lookup return null
		// and throws NullPointerException.
		if (!path.startsWith(_name)) {
			throw new AvatarTreeException("This is the incorrect AvatarTree " + animName + " : " + _name);
		}

		int len = _name.length();
		if (path.length() != len) {

			// child node
			String child;
			String branch = path.substring(len + 1);
			int pos = branch.indexOf('@');
			if (pos != -1) {
				// the child is a branch node
				child = branch.substring(0, pos);
			}
			else {
				// the child is a leaf node
				child = branch;
			}

			AvatarNode node = (AvatarNode)_children.get(child);
			if (node == null) {
				throw new AvatarTreeException(child + " is not a valid child");
			}

			if (node instanceof AvatarLeaf) {
				return ((AvatarLeaf)node).canAnimate();
			}

			return node.animationPossible(branch, animName);
		}

		// if we get here, this is the node of interest!
		return ((HighAni)_highAnimations.get(animName)).preconditionsSatisfied();

	}

	/**
	 * Gets the names of the animations that are currently possible based on the
	 * preconditions of the AvatarTree. The format of the name of the animation
	 * indicates where the animation is contained in the tree.
	 * @return array of the names of the possible animations
	 */
	public String[] getPossibleAnimations() {

		// check which high animations are possible
		int size = _highAnimations.size();
		Enumeration keys = _highAnimations.keys();
		// highNames keeps a null slot for every animation whose preconditions fail. The final loop
		// skips these slots, so ret holds no nulls.
		String[] highNames = new String[size];


		int numHigh = 0;
		for (int i = 0; i < size; i++) {
			String name = (String)keys.nextElement();

			if (((HighAni)_highAnimations.get(name)).preconditionsSatisfied()) {
				highNames[i] = getName() + "." + name;
				numHigh++;
			}
		}

		// get the animations of the branch and leaf nodes
		int size2 = _children.size();

		String[][] childStrings = new String[size2][];

		// for each child node, ask it generate its array of possible animations
		int total = 0;
		Enumeration e = _children.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			AvatarNode node = (AvatarNode)_children.get(key);
			// Both branches do the same work; leaves and subtrees both report through
			// getPossibleAnimations.
			if (node instanceof AvatarLeaf) {
				childStrings[i] = node.getPossibleAnimations();
				total += childStrings[i].length;
			}
			else {
				childStrings[i] = node.getPossibleAnimations();
				total += childStrings[i].length;
			}
			i++;
		}

		// generate the correct length of the aggregate string array
		total += numHigh;
		String[] ret = new String[total];
		int j = 0;
		for (int k = 0; k < size2; k++) {

			String[] string = childStrings[k];

			if (string != null) {

				for (int m = 0; m < string.length; m++) {

					ret[j] = getName() + "@" + string[m];
					j++;
				}
			}
		}

		// fill the rest with the possible high animations, skipping the impossible ones
		int index = 0;
		// The loop runs exactly numHigh times, and numHigh is the count of non-null slots, so
		// index never passes size before a name is found. For example, with highNames [null,
		// "t.a", null, "t.b"] and numHigh 2, the loop fills "t.a" and then "t.b".
		for (; j < total; j++) {
			while (index < size && highNames[index] == null) {
				index++;
			}

			ret[j] = highNames[index];
			index++;

		}

		return ret;
	}

	/**
	 * This is a scratch list shared by all calls on this tree. It is emptied before returning, so
	 * calls on the same instance from different threads would mix their results.
	 */
	private Vector glaChildLoopers = new Vector();
	public String[] getLoopingAnimations() {

		int total = 0;
		Enumeration e = _children.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			// query the object for its looping friends
			String[] children = ((AvatarNode)_children.get(key)).getLoopingAnimations();
			glaChildLoopers.addElement(children);
			total += children.length;
		}

		String[] ret = new String[total];

		Enumeration ea = glaChildLoopers.elements();

		if (ea.hasMoreElements()) {
			int index = 0;
			String[] children = (String[])ea.nextElement();

			for (int i = 0; i < total; i++) {

				// This loop skips exhausted or empty child arrays. Because total counts every
				// element, a non-empty array always remains whenever a slot is still unfilled.
				while (index >= children.length && ea.hasMoreElements()) {
					children = (String[])ea.nextElement();
					index = 0;
				}

				ret[i] = getName() + "@" + children[index];
				index++;
			}
		}

		glaChildLoopers.removeAllElements();
		return ret;
	}

	private Vector gcChildCaps = new Vector();
	public String[] getCapabilityNames() {

		// Each pass puts the prefixed names of one child in front of everything gathered so far.
		// The result therefore ends with this node's own capability names, preceded by the
		// children's names in reverse enumeration order.
		String[] caps = super.getCapabilityNames();

		Enumeration e = _children.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			String[] children = ((AvatarNode)_children.get(key)).getCapabilityNames();

			String[] newCaps = new String[children.length + caps.length];

			for (int i = 0; i < children.length; i++) {

				newCaps[i] = getName() + '@' + children[i];

			}

			for (int i = 0; i < caps.length; i++) {
				newCaps[i + children.length] = caps[i];
			}

			caps = newCaps;
		}

		return caps;
	}

	/**
	 * This node's own capabilities are perceived before those of its children.
	 */
	public void percieveCapabilities() {
		super.percieveCapabilities();

		Enumeration e = _children.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			((AvatarNode)_children.get(key)).percieveCapabilities();
		}

	}

	/**
	 * Activate the given Capability. The capability may belong to this
	 * AvatarTree, or it may need to be passed on the appropriate child.
	 * @param decendent the name of the node owning the capability
	 * @param capability the name of the capability
	 * @param fos the arguments of the capability
	 * @return the result of the capability, or false if the node doesn't match
	 */
	public boolean actCapability(String decendent, String capability, FOS fos) {

		// Names without '@' are handled by this node's own capabilities. Names with '@' are
		// resolved to a descendant, which then acts with its own name and so, if it is a tree,
		// takes the no-'@' branch itself.
		if (decendent.indexOf('@') != -1) {

			if (!decendent.startsWith(this.getName())) {
				System.out.println(decendent + " does not match " + this.getName());
				return false;
			}

			// get the string list
			AvatarNode child = getDecendent(decendent);

			return child.actCapability(child.getName(), capability, fos);
		}

		return super.actCapability(decendent, capability, fos);

	}

	/**
	 * Children are cleared before this node.
	 */
	public void removeAllCapabilities() {

		for (AvatarNode child : (Collection<AvatarNode>)_children.values()) {
			child.removeAllCapabilities();
		}

		super.removeAllCapabilities();
	}



	/**
	 * Trigger the animation on the appropriate node. The triggered path may
	 * be from a high animation from this AvatarTree, or it may from a child
	 * AvatarLeaf or child AvatarTree
	 * @param path identifies the name of the high animation to trigger or the
	 * AvatarTree to pass on the animation name
	 */
	public void triggerAnimation(String path, String animationName) throws AvatarTreeException {
		// An exact match selects one of this tree's high animations. Otherwise the descendant is
		// found through getDecendent and receives only the last '@' segment of the path as its
		// path.
		if (!path.startsWith(_name)) {
			throw new AvatarTreeException("This is the incorrect AvatarTree");
		}

		if (_name.compareTo(path) == 0) {
			// this is the correct node to look on for the animation
			HighAni hani = (HighAni)_highAnimations.get(animationName);

			if (hani == null) {
				throw new AvatarTreeException(animationName + " is not a valid animation of " + path);
			}

			hani.triggerAnimation();
		}
		else {
			// otherwise, get the appropriate child and send on the animation name
			AvatarNode child = this.getDecendent(path);

			if (child == null) {
				throw new AvatarTreeException(path + " is not a valid child");
			}

			if (child instanceof AvatarTree) {
				String newPath = path.substring(path.lastIndexOf('@') + 1);
				((AvatarTree)child).triggerAnimation(newPath, animationName);
			}
			else {
				AvatarLeaf child2 = (AvatarLeaf)child;
				String newPath = path.substring(path.lastIndexOf('@') + 1);

				// A looping leaf is stopped before the new animation is triggered on it.
				if (child2.isLooping()) {
					child2.stopLooping();
				}

				child2.triggerAnimation(newPath, animationName);
			}
		}
	}

	public void stopAnimationLooping(String animationName) {
		// look for the animation in one of this Highanimations
		if (!animationName.startsWith((_name))) {
			throw new AvatarTreeException( _name + " is the incorrect AvatarTree " + animationName);
		}

		String path = animationName.substring(_name.length() + 1);

		int pos = animationName.indexOf('.');

		if (pos == -1) {
			throw new AvatarTreeException("Problem with format of animation string");
		}
		String treeName = animationName.substring(0, pos);

		if (treeName.compareToIgnoreCase(_name) == 0) {
			// this is the correct tree
			animationName = animationName.substring(pos + 1);
			HighAni ani = (HighAni)_highAnimations.get(animationName);
			if (ani == null) {
				throw new AvatarTreeException(animationName + " is not a valid animation of " +
					_name);
			}

			ani.stopLooping();
		}
		else {
			// get the next child Tree
			AvatarNode child = getDecendent(treeName);

			if (child == null) {
				throw new AvatarTreeException(treeName + " is not a valid child");
			}

			if (child instanceof AvatarLeaf) {
				((AvatarLeaf)child).stopLooping();
			}
			else {
				((AvatarTree)child).stopAnimationLooping(path.substring(path.lastIndexOf('@', path.indexOf('.')) + 1));
			}
		}
	}

	/**
	 * Get the structure of the tree and elements in form of Default Mutable
	 * Tree Nodes as default Objects. So that the display tree paths can be
	 * returned to with Object[] representation, without concerning specifics
	 * of the data objects of the nodes.
	 * @return the root display node of this tree
	 */
	public DefaultMutableTreeNode getDisplayTree() {
		return _displayTree;
	}

	/**
	 * Returns null when no child has features. Otherwise the first non-null child list becomes the
	 * accumulator, and the other lists are added to that same object. This tree adds no features
	 * of its own.
	 */
	public IdentityFeatureLinkedList getIdentityFeatures() {
		IdentityFeatureLinkedList features = null;

		Enumeration e = _children.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();

			AvatarNode node = (AvatarNode)_children.get(key);
			IdentityFeatureLinkedList addTo = node.getIdentityFeatures();
			if (addTo != null) {
				if (features == null) {
					features = addTo;
				}
				else {
					features.add(addTo);
				}
			}
		}

		return features;
	}


	/**
	 * Binds one HighAnimation to the tree that owns it. ChildAnimation and TypeAnimation elements
	 * are resolved against that tree.
	 */
	private class HighAni
	{
		private HighAnimation _highAnimation;
		private AvatarTree _avatarTree;

		/**
		 * @param highAnimation the high animation to perform
		 * @param avatarTree the tree owning the animation
		 */
		public HighAni(HighAnimation highAnimation,
						AvatarTree avatarTree)
		{
			_highAnimation = highAnimation;
			_avatarTree = avatarTree;
		}

		/**
		 * Determine if the preconditions for this HighAnimation has been satisfied.
		 * @return true if it has been satisfied
		 */
		public boolean preconditionsSatisfied() {
			return preconditionsSatisfied(_highAnimation);
		}

		/**
		 * The parallel or series mode comes from the HighAnimation being checked, as it does when
		 * it is triggered. In parallel mode every element must hold, and
		 * checking stops at the first failure. In series mode only the first element is checked;
		 * an animation with no elements then throws NoSuchElementException.
		 */
		private boolean preconditionsSatisfied(HighAnimation highAnimation) {
			boolean satisfied = true;

			Enumeration e = highAnimation.getAnimations();

			// Determine whether to test the animations in parallel or series.
			if (highAnimation.isParallel()) {
				while (satisfied && e.hasMoreElements()) {
					satisfied &= preconditionSatisfied((HighAnimationElement)e.nextElement());
				}
			}
			else {
				// test only the first precondition
				HighAnimationElement p = (HighAnimationElement)e.nextElement();
				satisfied &= preconditionSatisfied(p);
			}

			return satisfied;
		}

		private boolean preconditionSatisfied(HighAnimationElement p) {
			if (p instanceof ChildAnimation) {
				ChildAnimation childAnim = (ChildAnimation)p;

				// getChildNode selects the descendant, and getChildNodeName is the path that
				// descendant checks against.
				return _avatarTree.getDecendent(childAnim.getChildNode()).animationPossible(childAnim.getChildNodeName(),
					childAnim.getAnimationName());
			}
			else if (p instanceof TypeAnimation) {
				TypeAnimation typeAnim = (TypeAnimation)p;
				String animName = typeAnim.getAnimationName();
				BodyType bt = typeAnim.getBodyType();
				AvatarNode node = _avatarTree.getChildOfType(bt);

				// A body type with no matching child makes node null and throws
				// NullPointerException.
				return node.animationPossible(node.getName(), animName);
			}
			else {
				return preconditionsSatisfied((HighAnimation)p);
			}
		}

		public void triggerAnimation() {
			triggerHighAnimation(_highAnimation);
		}

		/**
		 * In parallel mode each element starts on its own thread and all threads are joined before
		 * returning. In series mode the elements run one after another on the calling thread. The
		 * threads array is sized from getNumAnimationElements, and i advances for every element,
		 * so the two counts must match. If an element is of an unhandled kind, its slot stays null
		 * and fails during the join.
		 */
		private void triggerHighAnimation(HighAnimation highAnimation) {
			AvatarNode child;
			String name;

			// Test if high animation elements should be performed in parallel or series
			boolean parallel = highAnimation.isParallel();
			int total = highAnimation.getNumAnimationElements();
			int i = 0;

			ThreadTriggerAnimation[] threads;
			if (parallel) {
				threads = new ThreadTriggerAnimation[total];
			}
			else {
				threads = null;
			}

			Enumeration elements = highAnimation.getAnimations();
			while (elements.hasMoreElements()){
				HighAnimationElement e = (HighAnimationElement)elements.nextElement();

				if (e instanceof ChildAnimation) {
					ChildAnimation ca =  (ChildAnimation)e;
					child = _avatarTree.getDecendent(ca.getChildNode());

					name = ca.getChildNodeName();
					String animationName = ca.getAnimationName();

					if (parallel) {
						ThreadTriggerAnimation tta =
							new ThreadTriggerAnimation(child, name, animationName);

						tta.start();

						threads[i] = tta;
					}
					else {
						child.triggerAnimation(name, animationName);
					}
				}
				else if (e instanceof TypeAnimation) {
					TypeAnimation ta = (TypeAnimation)e;
					String animName = ta.getAnimationName();
					BodyType bt = ta.getBodyType();
					child = _avatarTree.getChildOfType(bt);
					name = child.getName();

					if (parallel) {
						ThreadTriggerAnimation tta =
							new ThreadTriggerAnimation(child, name, animName);

						tta.start();

						threads[i] = tta;
					}
					else {
						child.triggerAnimation(name, animName);
					}
				}
				else if (e instanceof HighAnimation) {
					HighAnimation ha = (HighAnimation)e;

					if (parallel) {
						ThreadTriggerAnimation tta =
							new ThreadTriggerAnimation(this, ha);

						tta.start();

						threads[i] = tta;
					}
					else {
						triggerHighAnimation(ha);
					}
				}

				i++;
			}

			// Threads are joined in element order. The first stored failure is rethrown, and any
			// threads after it are then left unjoined.
			if (parallel) {
				for(int k = 0; k < threads.length; k++) {
					threads[k].joinThread();
				}
			}

		}

		public void stopLooping() {
			stopLooping(_highAnimation);
		}

		/**
		 * Mirrors how triggering runs. In parallel mode every element may be looping, so all of
		 * them are checked. In series mode only the last element is checked. Leaves are stopped
		 * directly only if they are looping; subtrees receive their own name and the animation name.
		 */
		private void stopLooping(HighAnimation highAnimation) {

			AvatarLeaf al = null;

			if (highAnimation.isParallel()) {

				// check all animation elements for a looping animation
				Enumeration elements = highAnimation.getAnimations();
				while (elements.hasMoreElements()) {
					HighAnimationElement hae = (HighAnimationElement)elements.nextElement();

					if (hae instanceof HighAnimation) {
						stopLooping((HighAnimation)hae);
					}
					else {
						// get the animation
						String animName;
						AvatarNode child;

						if (hae instanceof ChildAnimation) {
							ChildAnimation ca =  (ChildAnimation)hae;
							animName = ca.getAnimationName();
							child = _avatarTree.getDecendent(ca.getChildNode());
						}
						else {
							TypeAnimation ta = (TypeAnimation)hae;
							animName = ta.getAnimationName();
							BodyType b = ta.getBodyType();
							child = _avatarTree.getChildOfType(b);
						}


						if (child instanceof AvatarLeaf) {
							al = (AvatarLeaf)child;
							if (al.isLooping()) {
								al.stopLooping();
							}
						}
						else {
							((AvatarTree)child).stopAnimationLooping(child.getName() + "." + animName);
						}
					}
				}
			}
			else

				// check last element for looping animation
				{
					HighAnimationElement hae = highAnimation.getLastElement();

					if (hae instanceof HighAnimation) {
						stopLooping((HighAnimation)hae);
					}
					else {
						// get the animation
						String animName;
						AvatarNode child;

						if (hae instanceof ChildAnimation) {
							ChildAnimation ca =  (ChildAnimation)hae;
							animName = ca.getAnimationName();
							child = _avatarTree.getDecendent(ca.getChildNode());
						}
						else {
							TypeAnimation ta = (TypeAnimation)hae;
							animName = ta.getAnimationName();
							BodyType b = ta.getBodyType();
							child = _avatarTree.getChildOfType(b);
						}

						if (child instanceof AvatarLeaf) {
							al = (AvatarLeaf)child;
							if (al.isLooping()) {
								al.stopLooping();
							}
						}
						else {
							((AvatarTree)child).stopAnimationLooping(child.getName() + "." + animName);
						}
					}
				}
		}
	}

	/**
	 * Triggers an animation on its own thread, so that the elements of a
	 * parallel high animation run concurrently. An AvatarTreeException thrown
	 * by the animation is kept and rethrown by {@link #joinThread()}.
	 */
	private class ThreadTriggerAnimation extends Thread
	{
		private boolean _childsAnimation;

		private AvatarNode _node;
		private String _animName;
		private String _nodeName;

		private HighAnimation _highAnimation;
		private HighAni _highAni;

		/**
		 * Written by the worker thread and read by the joining thread only after join(). join()
		 * provides the memory ordering that makes the value visible.
		 */
		private AvatarTreeException _atex;

		/**
		 * Prepare to trigger an Animation on an AvatarNode
		 * @param node the AvatarNode with the animation to trigger
		 * @param nodeName the name of the AvatarNode in the form XXX@YYY@etc
		 * @param animationName the name of the animation to execute
		 */
		public ThreadTriggerAnimation(AvatarNode node, String nodeName, String animationName) {
			_node = node;
			_nodeName = nodeName;
			_animName = animationName;
			_childsAnimation = true;
			_atex = null;
		}

		/**
		 * Prepare to trigger a HighAnimation on a HighAni
		 * @param ani the HighAni on which the HighAnimation will be triggered
		 * @param hanim the highAnimation to perform
		 */
		public ThreadTriggerAnimation(HighAni ani, HighAnimation hanim) {
			// _atex is left at its default of null here.
			_highAnimation = hanim;
			_highAni = ani;

			_childsAnimation = false;
		}

		public void run() {
			try {
				if (_childsAnimation) {
					// then this class was setup for child Animation
					_node.triggerAnimation(_nodeName, _animName);
				}
				else {
					// this class was setup for a high animation
					_highAni.triggerHighAnimation(_highAnimation);
				}
			}
			catch (AvatarTreeException atex) {
				_atex = atex;
			}
		}

		/**
		 * Wait for this thread to finish.
		 * @throws AvatarTreeException if the animation failed in this thread
		 */
		public void joinThread() throws AvatarTreeException {
			try {
				join();

				// If there was a Tree Exception thrown in the other thread, throw it now!
				if (_atex != null) {
					throw _atex;
				}
			}
			catch (InterruptedException iex) {
				System.out.println("Animation interruputed");
				iex.printStackTrace();
			}
		}
	}
}
