/*
 * Loads a composite body description from a .bfm resource reached by an http or file URI and
 * builds a tree whose named children are nested BodyForm or BodyElement nodes, each loaded from
 * its own URI resolved against this file's directory. loadBFDL parses the text with
 * BodyFormParser, then sets the name, initial pose, scale and optional body type. It then loads
 * every child, turns each high-level animation into a HighAnimation through the recursive
 * loadHighAnimation, and builds Capab objects after checking their actuator and perceptor classes
 * and their child or type references. The order matters: children must exist before animations
 * resolve child paths, and animations must exist before capabilities name them.
 */
package ie.garlabex.ac.world.bfl;

import ie.garlabex.ac.world.bfdlparser.BodyFormParser;
import ie.garlabex.ac.world.bfdlparser.ParseException;
import ie.garlabex.ac.world.bfdlparser.TokenMgrError;
import ie.garlabex.ac.world.bfdlparser.data.Actuator;
import ie.garlabex.ac.world.bfdlparser.data.AnimationCommand;
import ie.garlabex.ac.world.bfdlparser.data.BFMCapability;
import ie.garlabex.ac.world.bfdlparser.data.BodyFormChild;
import ie.garlabex.ac.world.bfdlparser.data.ChildCapability;
import ie.garlabex.ac.world.bfdlparser.data.NormAnimationCommand;
import ie.garlabex.ac.world.bfdlparser.data.ParCommand;
import ie.garlabex.ac.world.bfdlparser.data.SeqCommand;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * Node of the body tree that owns named children plus the movement flags, initial pose, scale and
 * leaf count read from its description.
 */
public class BodyForm extends BodyNode {

    /**
     * Maps each child's name to its node. Every value is a BodyForm or a BodyElement, and isInTree
     * casts anything that is not a BodyElement to BodyForm.
     */
    private Hashtable _children;
    /**
     * loadBFDL resets all seven movement and rotation flags to false. canMove and canRotate read
     * them back by numeric code.
     */
    private boolean _canMoveX;
    private boolean _canMoveY;
    private boolean _canMoveZ;
    private boolean _canMoveForward;
    private boolean _canRotatePitch;
    private boolean _canRotateYaw;
    private boolean _canRotateRoll;
    private Vector3d _initialPosition;
    private double _initialScale;
    private Quat4d _initialOrientation;
    /**
     * Counts leaf BodyElements in the whole subtree, adding in a nested form's own count. Example:
     * one element child plus a form child holding 3 elements gives 4.
     */
    private int _numBodyElements;

    public BodyForm(boolean precaching, URI bfdl) throws InvalidBodyFormException {
        super(precaching, bfdl);
    }

    /**
     * Passes a null URI; loadBFDL treats a null URI as a blank form named Blank with its initial
     * position at height 2.
     */
    public BodyForm() throws InvalidBodyFormException {
        super(false, null);
    }

    public BodyForm(boolean precaching, URI bfdl, String name) throws InvalidBodyFormException {
        super(precaching, bfdl, name);
    }

    /**
     * Rejects a child that equals this node or any node below it, so no node can appear twice on
     * one branch. Children are keyed by name, so a different node with an existing name replaces
     * the old entry.
     */
    public void addChild(BodyNode child) throws InvalidBodyFormException {
        if (isInTree(child))
            throw new InvalidBodyFormException(null, getName() + " already contains child " + child.getName());
        _children.put(child.getName(), child);
    }

    /**
     * Depth-first search that stops at the first match, comparing with equals and descending into
     * nested forms.
     */
    private boolean isInTree(BodyNode child) {
        if (equals(child))
            return true;
        if (_children.isEmpty())
            return false;
        Enumeration x = _children.elements();
        boolean found = false;
        while (!found && x.hasMoreElements()) {
            BodyNode curChild = (BodyNode) x.nextElement();
            // Leaf elements are compared directly; a nested form is searched recursively, and that
            // search also tests the form itself.
            if (curChild instanceof BodyElement)
                found = curChild.equals(child);
            else found = ((BodyForm) curChild).isInTree(child);
        }
        return found;
    }

    public Vector3d getInitialPosition() { return _initialPosition; }

    public Quat4d getInitialRotation() { return _initialOrientation; }

    public double getInitialScale() { return _initialScale; }

    public Enumeration getChildren() { return _children.elements(); }

    public int getNumChildren() { return _children.size(); }

    /**
     * Walks a path of child names split on '@'. Example: "arm@hand" looks up "arm" here and, if it
     * is a BodyForm, looks up "hand" inside it. The result is null if any name is missing or an
     * inner name is not a BodyForm.
     */
    private BodyNode getDecendent(String path) {
        int index = path.indexOf('@');
        BodyNode retVal;
        if (index == -1) {
            retVal = (BodyNode) _children.get(path); }
        else
        {
            String subPath = path.substring(0, index);;
            Object temp = _children.get(subPath);
            if (temp != null && temp instanceof BodyForm)
                retVal = ((BodyForm) temp).getDecendent(path.substring(index + 1));
            else retVal = null;
        }
        return retVal;
    }

    public int getNumElements() { return _numBodyElements; }

    // 0-2: move along X/Y/Z, 3: move forward
    public boolean canMove(int order) {
        // Any order outside 0 to 3 yields false.
        boolean retVal;
        if (order == 3)
            retVal = _canMoveForward;
        else if (order == 0)
            retVal = _canMoveX;
        else if (order == 1)
            retVal = _canMoveY;
        else if (order == 2)
            retVal = _canMoveZ;
        else retVal = false;
        return retVal;
    }

    // 4: pitch, 5: yaw, 6: roll
    public boolean canRotate(int axis) {
        // Rotation codes continue after the movement codes; 0 to 3 and any other value yield false
        // here.
        boolean retVal;
        if (axis == 4)
            retVal = _canRotatePitch;
        else if (axis == 5)
            retVal = _canRotateYaw;
        else if (axis == 6)
            retVal = _canRotateRoll;
        else retVal = false;
        return retVal;
    }

    public String toString() {
        return "Body-Form: " + getName();
    }

    /**
     * Resets every field first, so a blank form and every described form start from the same
     * defaults: origin position, no rotation, scale 1 and all flags false.
     */
    protected void loadBFDL(URI bfdlURI) throws InvalidBodyFormException {
        _children = new Hashtable();
        _canMoveX = _canMoveY = _canMoveZ = _canMoveForward = false;
        _canRotatePitch = _canRotateYaw = _canRotateRoll = false;
        _initialPosition = new Vector3d(0.0, 0.0, 0.0);
        _initialOrientation = new Quat4d();
        // w = 1 with x, y and z at 0 is the identity quaternion, meaning no initial rotation.
        _initialOrientation.w = 1.0;
        _initialOrientation.x = _initialOrientation.y = _initialOrientation.z = 0.0;
        _initialScale = 1.0;
        // A null URI gives the blank form, with no children, animations or capabilities.
        if (bfdlURI == null) {
            setName("Blank");
            _initialPosition.y = 2.0;
            return;
        }
        String tempBase = bfdlURI.toString();
        // Keeps everything up to and including the last '/', which is used to resolve relative
        // child URIs. Example: "file:/a/b/robot.bfm" gives base "file:/a/b/".
        tempBase = tempBase.substring(0, tempBase.lastIndexOf('/') + 1);
        URI base;
        try { base = new URI(tempBase); }
        catch (URISyntaxException use) {
            throw new InvalidBodyFormException(bfdlURI, "Something strange, dynamically created URI invalid, shouldn't happen"); }
        InputStream in = null;
        String scheme = bfdlURI.getScheme();
        // For http the URL text must end in ".bfm". A malformed URL or a failure to open the
        // stream becomes InvalidBodyFormException.
        if (scheme != null && scheme.compareTo("http") == 0) {
            try {
                URL bfdlURL = bfdlURI.toURL();
                if (!bfdlURL.toString().endsWith(".bfm"))
                    throw new InvalidBodyFormException(bfdlURI, bfdlURL.toString() + " is not a .bfm file");
                in = bfdlURL.openStream(); }
            catch (MalformedURLException me) { throw new InvalidBodyFormException(bfdlURI, bfdlURI.toString() + " is not"
                + "a valid web address"); }
            catch (IOException ie) { throw new InvalidBodyFormException(bfdlURI, bfdlURI.toString() + " cannot be "
                + "read"); }
        }
        else if (scheme != null && scheme.compareTo("file") == 0) {
            try {
                File bfdlFile = new File(bfdlURI);
                // A local source must be an existing, readable, regular file whose name ends in
                // ".bfm".
                if (!bfdlFile.isFile() || !bfdlFile.canRead() || !bfdlFile.getName().endsWith(".bfm"))
                    throw new InvalidBodyFormException(bfdlURI, bfdlFile.getName() + " cannot be read");
                in = new FileInputStream(bfdlFile); }
            catch (FileNotFoundException fe) { throw new InvalidBodyFormException(bfdlURI, bfdlURI.toString() + " is not"
                + "a valid file"); }
        }
        else throw new InvalidBodyFormException(bfdlURI, "URI does not represent local file or http document.");

        BodyFormParser bfp;
        try {
            // Lexer and parser errors are rethrown as InvalidBodyFormException carrying the
            // parser's message, and the finally block closes the stream in either case.
            bfp = new BodyFormParser(in);
            bfp.parse();
        }
        catch (ParseException pe) { throw new InvalidBodyFormException(bfdlURI, pe.getMessage()); }
        catch (TokenMgrError te) { throw new InvalidBodyFormException(bfdlURI, te.getMessage()); }
        finally { try { in.close(); } catch (IOException ce) { } }
        // Set the name
        String name = bfp.getName();
        // This parsed name is used in error messages and as the prefix of ChildAnimation names
        // built in loadHighAnimation.
        setName(name);

        // Set position and orientation:
        if (bfp.hasPositon()) {
            String tempPos = bfp.getPosition();
            // Drops the first and last characters, then splits on commas in x, y, z order.
            // Example: "(1.0,2.5,0)" gives x=1.0, y=2.5, z=0. Bad numbers or missing parts surface
            // as NumberFormatException or NoSuchElementException, not as InvalidBodyFormException.
            tempPos = tempPos.substring(1, tempPos.length() - 1);
            StringTokenizer dims = new StringTokenizer(tempPos, ",");
            _initialPosition.x = Double.parseDouble(dims.nextToken());
            _initialPosition.y = Double.parseDouble(dims.nextToken());
            _initialPosition.z = Double.parseDouble(dims.nextToken()); }
        if (bfp.hasOrientation()) {
            String tempOrient = bfp.getOrientation();
            // Same trimming and splitting as the position, but with four parts read in w, x, y, z
            // order.
            tempOrient = tempOrient.substring(1, tempOrient.length() - 1);
            StringTokenizer quat = new StringTokenizer(tempOrient, ",");
            _initialOrientation.w = Double.parseDouble(quat.nextToken());
            _initialOrientation.x = Double.parseDouble(quat.nextToken());
            _initialOrientation.y = Double.parseDouble(quat.nextToken());
            _initialOrientation.z = Double.parseDouble(quat.nextToken()); }

        // Set the scale:
        _initialScale = bfp.getScale();

        // Check body-type:
        if (bfp.hasType()) {
            // The declared type is matched case-insensitively against the types registered with
            // BodyLoader, skipping null entries and taking the first match. No match, or no
            // registered types, rejects the form.
            String type = bfp.getType();
            BodyType[] btA = BodyLoader.getBodyTypes();
            boolean foundAT = false;
            if (btA != null) {
                for (int x = 0; x < btA.length && !foundAT; x++) {
                    if (btA[x] != null && type.compareToIgnoreCase(btA[x].getName()) == 0) {
                        setType(btA[x]);
                        foundAT = true; }
                }
            }
            if (!foundAT)
                throw new InvalidBodyFormException(bfdlURI, type + " is not a valid body type");
        }
        // Parse the children:
        Enumeration e = bfp.getChildNodes();
        // Each child is built at once through its constructor, so the whole subtree loads
        // recursively and any child's failure aborts this load.
        while (e.hasMoreElements()) {
            BodyFormChild child = (BodyFormChild) e.nextElement();
            String childName = child.getName();
            // Duplicate child names in one description are rejected instead of overwriting the
            // earlier entry.
            if (_children.containsKey(childName))
                throw new InvalidBodyFormException(bfdlURI, "Semantic Error: BodyForm already has a child called " + childName);
            String childURI = child.getUri();
            BodyNode childBody = null;
            URI childURI2;
            try {
                childURI2 = new URI(childURI);
                // Relative child URIs resolve against this file's directory. Example:
                // "parts/arm.bfm" with base "file:/a/b/" gives "file:/a/b/parts/arm.bfm".
                if (!childURI2.isAbsolute())
                    childURI2 = base.resolve(childURI2);
            }
            catch (URISyntaxException e2) { throw new InvalidBodyFormException(bfdlURI, childURI + " is not a "
                + "valid URI"); }
            BodyNode temp;
            if (child.getType() == BodyFormChild.BODYFORM)
                temp = new BodyForm(getPrecaching(), childURI2, childName);
            else temp = new BodyElement(getPrecaching(), childURI2, childName);
            // Stored under the name the child node reports, while the duplicate check above used
            // the name from the parent's description.
            _children.put(temp.getName(), temp);
            // Nested forms add their whole leaf count; a BodyElement counts as one.
            if (temp instanceof BodyForm)
                _numBodyElements += ((BodyForm) temp).getNumElements();
            else _numBodyElements++;
        }

        // Parse all high level animations:
        Enumeration e2 = bfp.getAnimations();
        while (e2.hasMoreElements()) {
            ie.garlabex.ac.world.bfdlparser.data.HighAnimation ha = (ie.garlabex.ac.world.bfdlparser.data.HighAnimation) e2.nextElement();
            String name2 = ha.getName();
            // Animation names must be unique among those already added.
            if (getAnimation(name2) != null)
                throw new InvalidBodyFormException(bfdlURI,
                    "Semantic Error: " + name2 + " is a duplicate animation name");
            // Child paths are resolved now, which is why all children are loaded first.
            addAnimation(loadHighAnimation(name2, ha.getLoop(), ha.getAnimationCommand(), bfdlURI));
        }

        // Parse all capabilities:
        Enumeration e3 = bfp.getCapabilities();
        while (e3.hasMoreElements()) {
            BFMCapability xcap = (BFMCapability) e3.nextElement();
            String xcapName = xcap.getName();
            // Capability names must be unique.
            if (hasCapability(xcapName))
                throw new InvalidBodyFormException(bfdlURI, "Semantic Error: " + xcapName + " is a duplicate capability name");
            Animation anim = null;
            if (xcap.hasAnimation()) {
                String animName = xcap.getAnimation();
                // The named animation must already have been added, such as one of the high-level
                // animations loaded above.
                anim = getAnimation(animName);
                if (anim == null)
                    throw new InvalidBodyFormException(bfdlURI,
                        "Semantic Error: " + animName + " is not a valid animation of " + name);
            }
            int numArgs = xcap.getNumArgs();
            int numActs = xcap.getNumActuators();
            Enumeration e4 = xcap.getActuators();
            // Both arrays are sized by the declared actuator count, and the enumeration is read
            // exactly that many times.
            Class[] acts = new Class[numActs];
            CapabArg[] actArgs = new CapabArg[numActs];
            for (int x = 0; x < numActs; x++) {
                Actuator tempAct = (Actuator) e4.nextElement();
                String actName = tempAct.getClassName();
                String actArgsRaw = tempAct.getArgs();
                Class tempClass;
                try {
                    tempClass = Class.forName(actName);;
                    // The class must implement or extend the platform Actuator interface and must
                    // not be that interface itself.
                    if (tempClass == com.agentfactory.platform.interfaces.Actuator.class
                        || !com.agentfactory.platform.interfaces.Actuator.class.isAssignableFrom(tempClass)) {
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic Error: " + actName + " is not a valid actuator class");
                    }
                }
                catch (ClassNotFoundException cnfe) {
                    throw new InvalidBodyFormException(bfdlURI,
                        "Semantic error: Class " + actName + " was not found");
                }
                acts[x] = tempClass;
                CapabArg tempArgs = null;
                // Trims the outer characters and splits on commas. StringTokenizer skips empty
                // tokens, so charAt(0) always has a character to test.
                actArgsRaw = actArgsRaw.substring(1, actArgsRaw.length() - 1);
                StringTokenizer argTokens = new StringTokenizer(actArgsRaw, ",");
                while (argTokens.hasMoreTokens()) {
                    String tempToken = argTokens.nextToken();
                    // "$n" refers to the n-th argument of the capability
                    if (tempToken.charAt(0) == '$') {
                        tempToken = tempToken.substring(1);
                        int argIndex;
                        try { argIndex = Integer.parseInt(tempToken); }
                        catch (NumberFormatException NFE) {
                            throw new InvalidBodyFormException(bfdlURI, "Semantic error: " + tempToken + " in "
                                + "argument list is not a valid number"); }
                        // Each token is wrapped in a new CapabArg built around the previous one,
                        // so the last token's CapabArg is stored. Example: "($1,fast)" gives
                        // CapabArg(CapabArg(null, 1), "fast"). An empty list leaves null.
                        tempArgs = new CapabArg(tempArgs, argIndex); }
                    else tempArgs = new CapabArg(tempArgs, tempToken); }
                actArgs[x] = tempArgs;
            } // for


            int numPercepts = xcap.getNumPerceptors();
            e4 = xcap.getPerceptors();
            Class[] necessPercepts = new Class[numPercepts];
            for (int x = 0; x < numPercepts; x++) {
                String perceptName = (String) e4.nextElement();
                try {
                    // Perceptor classes follow the same rule as actuators: a proper subtype of the
                    // platform Perceptor interface.
                    Class tempClass = Class.forName(perceptName);
                    if (tempClass == com.agentfactory.platform.interfaces.Perceptor.class
                        || !com.agentfactory.platform.interfaces.Perceptor.class.isAssignableFrom(tempClass))
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic error: " + perceptName + " is not a valid perceptor");
                    necessPercepts[x] = tempClass;
                }
                catch (ClassNotFoundException cnfe) {
                    throw new InvalidBodyFormException(bfdlURI,
                        "Semantic Error: Class " + perceptName + " was not found");
                }
            } // for
            // Referenced capabilities are split into two parallel groups of arrays, one for named
            // direct children and one for body types. The two counters fill each group in the
            // order the references are read.
            e4 = xcap.getCapabilities();
            int numChildCaps = xcap.getNumChildCapabilities();
            String[] refCapNames = new String[numChildCaps];
            String[] refChildNames = new String[numChildCaps];
            CapabArg[] childCapArgs = new CapabArg[numChildCaps];
            int numTypeCaps = xcap.getNumTypeCapabilities();
            String[] typeCapNames = new String[numTypeCaps];
            String[] typeCapBodyTypes = new String[numTypeCaps];
            CapabArg[] typeCapArgs = new CapabArg[numTypeCaps];
            int childCapCount = 0, typeCapCount = 0;
            while (e4.hasMoreElements()) {
                ChildCapability cc = (ChildCapability) e4.nextElement();
                String childName2 = cc.getChild();
                String refCapName = cc.getCapability();
                String rawArgs = cc.getArguments();
                // Arguments are parsed into a CapabArg chain exactly as for actuators.
                rawArgs = rawArgs.substring(1, rawArgs.length() - 1);
                StringTokenizer tempSt = new StringTokenizer(rawArgs, ",");
                CapabArg tempArgs = null;
                while (tempSt.hasMoreTokens()) {
                    String tempToken = tempSt.nextToken();
                    if (tempToken.charAt(0) == '$') {
                        tempToken = tempToken.substring(1);
                        int argIndex;
                        try { argIndex = Integer.parseInt(tempToken); }
                        catch (NumberFormatException NFE) {
                            throw new InvalidBodyFormException(bfdlURI, "Semantic error: " + tempToken + " in"
                               + " argument list is not a valid number"); }
                        tempArgs = new CapabArg(tempArgs, argIndex); }
                    else tempArgs = new CapabArg(tempArgs, tempToken); }
                if (cc.getType() == ChildCapability.CHILD) {
                    // Only direct children are looked up here, so no '@' path is followed. The
                    // referenced capability must already exist on that child, which is the case
                    // because children finish loading before this loop.
                    BodyNode tempBN = (BodyNode) _children.get(childName2);
                    if (tempBN == null) {
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic Error " + childName2 + " is not a valid child node."); }
                    if (!tempBN.hasCapability(refCapName)) {
                        throw new InvalidBodyFormException(bfdlURI, "Semantic Error: " + refCapName
                            + " is not a valid capability of " + childName2); }
                    refCapNames[childCapCount] = refCapName;
                    refChildNames[childCapCount] = childName2;
                    childCapArgs[childCapCount++] = tempArgs; }
                else {

                    // For a type reference, childName2 holds a body type name rather than a child
                    // name.
                    BodyType tempBT = null;
                    BodyType[] allBT = BodyLoader.getBodyTypes();
                    // The lookup also requires that at least one direct child has that exact
                    // BodyType instance.
                    for (int x = 0; x < allBT.length && tempBT == null; x++) {
                        if (allBT[x].getName().compareToIgnoreCase(childName2) == 0)
                            tempBT = allBT[x]; }
                    if (tempBT == null)
                        throw new InvalidBodyFormException(bfdlURI, "Semantic error: " + childName2 + " is not"
                            + " a valid body type");
                    // Scans the direct children only.
                    Enumeration tempEnum = _children.keys();
                    boolean foundBT = false;
                    while (tempEnum.hasMoreElements() && !foundBT) {
                        String tempChildName = (String) tempEnum.nextElement();
                        BodyNode tempNode = (BodyNode) _children.get(tempChildName);
                        if (tempBT == tempNode.getType())
                            foundBT = true; }
                    if (!foundBT)
                        throw new InvalidBodyFormException(bfdlURI, "Semantic error: There is no child of "
                            + getName() + " with type " + childName2);
                    typeCapNames[typeCapCount] = refCapName;
                    typeCapBodyTypes[typeCapCount] = childName2;
                    typeCapArgs[typeCapCount++] = tempArgs; }
            }
            // All arrays are handed over together, and each group's arrays line up index by index.
            Capab tempCap = new Capab(xcapName, numArgs, acts, actArgs, anim, necessPercepts,
                refCapNames, refChildNames, childCapArgs, typeCapNames, typeCapBodyTypes, typeCapArgs);
            addCapability(tempCap); }
        // A declared body type acts as a contract: each animation and capability name it lists
        // must have been defined by this description.
        BodyType tempBodyType = getType();
        if (tempBodyType != null) {
            String[] tempBTAnims = tempBodyType.getAnimations();
            for (int x = 0; x < tempBTAnims.length; x++) {
                if (getAnimation(tempBTAnims[x]) == null)
                    throw new InvalidBodyFormException(bfdlURI, "Animation " + tempBTAnims[x] + " from "
                        + tempBodyType.getName() + " not implemented");
            }
            String[] tempBTCaps = tempBodyType.getCapabilities();
            Enumeration tempCEnum = getCapabilities();
            while (tempCEnum.hasMoreElements()) {
                Capab tempCapab = (Capab) tempCEnum.nextElement();
            }
            for (int x = 0; x < tempBTCaps.length; x++) {
                if (!hasCapability(tempBTCaps[x]))
                    throw new InvalidBodyFormException(bfdlURI, "Capability " + tempBTCaps[x] + " from "
                        + tempBodyType.getName() + " not implemented");
            }
        }
    }

    /**
     * Builds a HighAnimation from a command tree. A SeqCommand plays its steps in order and a
     * ParCommand plays them in parallel; any other top-level command is rejected.
     */
    private HighAnimation loadHighAnimation(String name, boolean loop, AnimationCommand ac, URI bfdlURI)
        throws InvalidBodyFormException {

        boolean parallel;
        if (ac instanceof SeqCommand)
            parallel = false;
        else if (ac instanceof ParCommand)
            parallel = true;
        else throw new InvalidBodyFormException(bfdlURI, "Major Error, this should never happen");
        HighAnimation retVal = new HighAnimation(name, loop, parallel, this);
        Enumeration e = ac.getCommands();
        while (e.hasMoreElements()) {
            AnimationCommand tempAC = (AnimationCommand) e.nextElement();
            // Nested sequence or parallel blocks become unnamed, non-looping sub-animations, built
            // by recursion.
            if (tempAC instanceof SeqCommand || tempAC instanceof ParCommand)
                retVal.addAnimation(loadHighAnimation(null, false, tempAC, bfdlURI));
            else {
                // Any other command is treated as a leaf that targets either a child path or a
                // body type.
                NormAnimationCommand tempNAC = (NormAnimationCommand) tempAC;
                String child = tempNAC.getChild();
                String animationName = tempNAC.getAnimation();
                if (tempNAC.getType() == NormAnimationCommand.CHILD) {
                    // Dotted paths become '@' paths for getDecendent, so "arm.hand" resolves the
                    // node "hand" inside the child form "arm".
                    child = child.replace('.', '@');
                    BodyNode tempNode = getDecendent(child);
                    if (tempNode == null)
                        throw new InvalidBodyFormException(bfdlURI, "Semantic Error: " + tempNAC.getChild() + " is not a vaild child");
                    Animation tempanim = tempNode.getAnimation(animationName);
                    if (tempanim == null)
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic Error: " + animationName + " is not a valid animation in " + tempNAC.getChild());
                    // Example: in form "robot" the path "arm.hand" yields a ChildAnimation named
                    // "robot@arm@hand" wrapping hand's animation.
                    retVal.addAnimation(new ChildAnimation(getName() + "@" + child, tempanim)); }
                else if (tempNAC.getType() == NormAnimationCommand.TYPE) {
                    // A type leaf needs three things, all compared case-insensitively where names
                    // are involved: a registered type with this name, an animation listed by that
                    // type, and at least one direct child of exactly that type instance.
                    BodyType targetType = null;
                    BodyType[] allTypes = BodyLoader.getBodyTypes();
                    boolean foundType = false;
                    for (int x = 0; x < allTypes.length && !foundType; x++) {
                        if (child.compareToIgnoreCase(allTypes[x].getName()) == 0) {
                            foundType = true;
                            targetType = allTypes[x];
                        }
                    }
                    if (!foundType)
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic Error: " + child + " is not a valid body type");
                    String[] typeAnims = targetType.getAnimations();
                    boolean foundAnim = false;
                    for (int x = 0; x < typeAnims.length && !foundAnim; x++) {
                        if (typeAnims[x].compareToIgnoreCase(animationName) == 0)
                            foundAnim = true;
                    }
                    if (!foundAnim)
                        throw new InvalidBodyFormException(bfdlURI,
                            "Semantic Error: " + animationName + " is not a valid animation in body type " + child);
                    Enumeration children = getChildren();
                    boolean foundChild = false;
                    while (children.hasMoreElements() && !foundChild) {
                        BodyNode tempNode = (BodyNode) children.nextElement();
                        if (tempNode.hasType() && tempNode.getType() == targetType)
                            foundChild = true;
                    }
                    if (!foundChild) {
                        throw new InvalidBodyFormException(bfdlURI, "Semantic Error: " + getName()
                            + " does not have a child of type " + targetType.getName());
                    }
                    // A type step stores only the type and the animation name, not any particular
                    // child.
                    retVal.addAnimation(new TypeAnimation(targetType, animationName));
                }
            }
        }
        return retVal;
   }




}
