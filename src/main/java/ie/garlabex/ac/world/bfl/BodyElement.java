/*
 * Builds a body-form element by reading a .bfe description over http or from a local file, parsing
 * it, and turning the parsed data into runtime objects. loadBFDL resets its collections and then
 * fills them in a fixed order: key frames, single animations, group animations, animation states,
 * capabilities and colour modifiers. The order matters because later stages look up earlier
 * results by name through getAnimation and getAnimationState. It ends by checking that the element
 * supplies every animation and capability its body type demands. Every problem is reported as an
 * InvalidBodyFormException that carries the source URI.
 */
package ie.garlabex.ac.world.bfl;

import ie.garlabex.ac.world.GeometryLoader;
import ie.garlabex.ac.world.bfdlparser.BodyFormElementParser;
import ie.garlabex.ac.world.bfdlparser.ParseException;
import ie.garlabex.ac.world.bfdlparser.TokenMgrError;
import ie.garlabex.ac.world.bfdlparser.data.Actuator;
import ie.garlabex.ac.world.bfdlparser.data.BFECapability;
import ie.garlabex.ac.world.bfdlparser.data.CompoundAnimation;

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
import java.util.Vector;

public class BodyElement extends BodyNode {
	
	// Additional fields specific to bodyelements
	private boolean _initiallyHidden;
	/**
	 * FreeColourModifier objects built from the id-colour sections, in the order they are found.
	 */
	private Vector _modifications;
	/**
	 * KeyFrame objects, kept in the order the parser yields them.
	 */
	private Vector _keyFrames;
	/**
	 * States keyed by name; a repeated name replaces the earlier object in the first pass, and the
	 * second pass then adds both declarations' transitions to the one that remains.
	 */
	private Hashtable _states;
	/**
	 * Stays null unless the file declares animation states.
	 */
	private AnimationState _initialState;
	private int _initialFrame;
	/**
	 * Interface classes loaded on first use and cached in static fields shared by all instances.
	 */
	static Class actuatorClass;
	static Class perceptorClass;
	
		
	// BodyElement constructor
	public BodyElement(boolean prefetch, URI uri, String name) throws InvalidBodyFormException {
		super(prefetch, uri, name);
	}
	
	public Enumeration getKeyFrames() {
		return _keyFrames.elements();
	}
	
	public AnimationState getInitialState () {
		return _initialState;
	}
	
	public Enumeration getAnimationStates () {
		return _states.elements ();
	}
	
	public AnimationState getAnimationState (String name) {
		return (AnimationState)_states.get (name);
	}
	
	
	public boolean getInitiallyHidden() {
		return _initiallyHidden;
	}
	
	public Enumeration getModifications() {
		return _modifications.elements();
	}
	
	public int getInitialFrame () {
		return _initialFrame;
	}
	
	public boolean hasAnimations () {
		// An element counts as animated only when the inherited check passes and an initial state
		// was set.
		return super.hasAnimations () && (_initialState != null);
	}
	
	public String toString() {
		return "Body-Form Element: "+getName();
	}
	
	// Load the contents of the bfdl file into this bodyelement.
	protected void loadBFDL(URI uri) throws InvalidBodyFormException {
		
		// Fresh collections each time, so a reload never keeps data from an earlier file.
		_modifications = new Vector();
		_keyFrames = new Vector();
		_states = new Hashtable ();
		_initialState = null;
		_initialFrame = 0;
		
		
		URI keyURI;
		KeyFrame keyFrame;
		
		URI baseURI;
		// Calculate the base URI from the original
		String base = uri.toString ();
		// Keeps everything up to and including the last slash, so a URI ending in dir/arm.bfe
		// gives a base ending in dir/; with no slash the base is empty.
		base = base.substring (0, base.lastIndexOf ('/')+1);
		
		try {
			baseURI = new URI(base);
		} catch (URISyntaxException e) {
			throw new InvalidBodyFormException (uri, "Strange problem with automatically generated URI");
		}
		
		InputStream is;
		
		String scheme = uri.getScheme();
		// Only the exact lower-case schemes http and file are accepted; any other scheme, or none,
		// is rejected.
		if (scheme != null && scheme.compareTo ("http") == 0) {
			
			try {
				URL urlObj = uri.toURL();
				// The suffix is checked before any connection is opened.
				if (urlObj.toString().endsWith(".bfe") == false) throw new InvalidBodyFormException (uri, uri.toString() + " is not a .bfe file");
				is = urlObj.openStream(); // throws an IOException
			}
			catch (MalformedURLException m) {
				throw new InvalidBodyFormException (uri, uri.toString() + " is not a valid web address");
			}
			catch (IOException e) {
				throw new InvalidBodyFormException (uri, uri.toString() + " could not be read");
			}
			
			
		} else if (scheme != null && scheme.compareTo("file") == 0) {
			try {
				File file = new File (uri);
				// Must be an existing, readable regular file whose name ends in .bfe.
				if (file.isFile() && file.canRead() && file.getName().endsWith(".bfe")) {
					is = new FileInputStream(file);
				} else {
					throw new InvalidBodyFormException (uri, file.getName() + " cannot be read");
				}
			}
			catch (FileNotFoundException e) {
				throw new InvalidBodyFormException (uri, uri.toString() + " is not a valid file");
			}
		} else {
			throw new InvalidBodyFormException (uri, "URI does not represent local file or http document.");
		}
		
		
		BodyFormElementParser p;
		
		// Both parser error kinds become InvalidBodyFormException, and the finally block closes
		// the stream on success and on failure alike.
		try {
			p = new BodyFormElementParser(is);
			p.parse(); // throws ParseException
		} catch (ParseException e) {
			throw new InvalidBodyFormException (uri, e.getMessage());
		} catch (TokenMgrError e2) {
			throw new InvalidBodyFormException (uri, e2.getMessage());
		} finally {
			try { is.close(); } catch (IOException e3) { }
		}
		
		// Whether or not it is initially hidden.
		_initiallyHidden = p.getHidden();
		
		
		// Set the body-type if there is one
		if (p.hasType()) {
			String type = p.getType();
			// The type name is matched without regard to case, and the first match wins.
			BodyType[] bTypes = BodyLoader.getBodyTypes();
			boolean found = false;
			for (int i=0; i<bTypes.length && !found; i++) {
				
				if (type.compareToIgnoreCase (bTypes[i].getName()) == 0) {
					found = true;
					setType(bTypes[i]);
				}
			}
			
			if (!found) throw new InvalidBodyFormException(uri, "Semantic Error: " + type + " is not a valid body type");
		}
		
		// Create the Key-Frames
		Enumeration kf = p.getKeyFrames();
		while (kf.hasMoreElements()) {
			ie.garlabex.ac.world.bfdlparser.data.KeyFrame thisKeyFrame = (ie.garlabex.ac.world.bfdlparser.data.KeyFrame)kf.nextElement();
			int frameNo = thisKeyFrame.getFrameNo();
			String geometryURI = thisKeyFrame.getGeometryUri();
			
			// Convert URI into java object
			try {
				keyURI = new URI(geometryURI);
			} catch (URISyntaxException e) {
				throw new InvalidBodyFormException (uri, "Syntax of URI invalid "+e.getMessage());
			}
			
			// Test if URI is relative - generate a full URI if so
			if (keyURI.isAbsolute() == false) {
				// A relative geometry reference such as legs.obj is resolved against the directory
				// computed above.
				keyURI = baseURI.resolve(keyURI);
			}
			
			// A precaching failure is only printed; loading continues and the key frame is still
			// created.
			if (getPrecaching()) {
				// Pre-cache the geometry
				try {
					GeometryLoader.getGeometryLoader().precache (keyURI);
					
				} catch (Exception e) {
					System.out.println ("Problem precaching geometry file");
					e.printStackTrace();
				}
				
			}
			
			// Create the Key-Frame object
			keyFrame = new KeyFrame (frameNo, keyURI);
			_keyFrames.addElement (keyFrame);
			
		}
		
		// Take the initial frame from the parser.
		_initialFrame = p.getInitialFrame();
		
		
		
		
		// Now create the animations.
		Enumeration animations = p.getSingleAnimations ();
		while (animations.hasMoreElements()) {
			ie.garlabex.ac.world.bfdlparser.data.SingleAnimation a = (ie.garlabex.ac.world.bfdlparser.data.SingleAnimation)animations.nextElement();
			String name = a.getName();
			int startFrame = a.getStartFrame();
			int endFrame = a.getStopFrame();
			boolean loop = a.getLoop();
			// Single animations are registered before group animations because each group step
			// looks its animation up by name.
			addAnimation (new SingleAnimation(name, loop, startFrame, endFrame));
		}
		
		// Now for the group animations
		Enumeration gAnims = p.getCompoundAnimations();
		while (gAnims.hasMoreElements()) {
			CompoundAnimation ca = (CompoundAnimation)gAnims.nextElement();
			boolean loop = ca.getLoop();
			String name = ca.getName();
			GroupAnimation ga = new GroupAnimation (name, loop);
			// Now add the steps to the groupAnimation object.
			Enumeration steps = ca.getAnimationSteps();
			while (steps.hasMoreElements()) {
				ie.garlabex.ac.world.bfdlparser.data.AnimationStep as =(ie.garlabex.ac.world.bfdlparser.data.AnimationStep) steps.nextElement();
				if (as.getType() == ie.garlabex.ac.world.bfdlparser.data.AnimationStep.ANIMATION) {
					String animName = as.getName();
					Animation a1 = getAnimation (animName);
					// A step must name an animation already registered as a SingleAnimation, so a
					// group cannot contain another group.
					if (a1 == null || (a1 instanceof SingleAnimation) == false){
						throw new InvalidBodyFormException (uri, "Sematic Error: " + animName + " in groupAnimation is not a valid Single Animation");
					}
					ga.addStep ((SingleAnimation)a1);
				} else if (as.getType () == ie.garlabex.ac.world.bfdlparser.data.AnimationStep.HIDE) {
					ga.addStep (new HideStep());
				} else {
					// Unhide
					ga.addStep (new UnhideStep());
				}
			}
			addAnimation (ga);
			
		}
		
		/** Animation states */
		
		Enumeration ss = p.getAnimationStates();
		// Create a new animation state for each animation state in the list
		while (ss.hasMoreElements()) {
			// First pass: create every state so that transitions may point to states declared
			// later in the file.
			String name = ((ie.garlabex.ac.world.bfdlparser.data.AnimationState)ss.nextElement()).getName();
			AnimationState s = new AnimationState (name);
			_states.put (name, s);
		}
		
		// Now we must go through the list again and fully construct the states.
		ss = p.getAnimationStates();
		// Second pass: wire the transitions now that every state name resolves.
		while (ss.hasMoreElements()) {
			ie.garlabex.ac.world.bfdlparser.data.AnimationState thisState = (ie.garlabex.ac.world.bfdlparser.data.AnimationState)ss.nextElement();
			String name = thisState.getName();
			
			AnimationState thisS = getAnimationState (name);
			int numTransitions = thisState.getNumTransitions();
			// Go through all the transitions
			for (int i=0; i<numTransitions; i++) {
				// The destination name and the animation name at the same index i describe one
				// transition.
				String destAnimation = thisState.getDestination (i);
				AnimationState destState = getAnimationState (destAnimation);
				
				if (destState == null) {
					throw new InvalidBodyFormException (uri, "Semantic Error: " + destAnimation + " in " + name +
																				" does not refer to a valid state");					
				}
				
				String animation = thisState.getAnimation (i);
				
				Animation animObj = getAnimation (animation);
				if (animObj == null) {
					throw new InvalidBodyFormException (uri, "Semantic Error: " + animation + " in " + name +
																" does not refer to a valid animation");					
				}
				
				// Now add the transition onto dest state.
				thisS.addAnimation(animObj, destState);
				
			}
		}
		
		// Without declared states the initial state stays null, and hasAnimations then returns
		// false.
		if (p.hasAnimationStates()) {
			// Set state to in used animation state.
			String initialState = p.getInitialState ();
			AnimationState init = getAnimationState (initialState);
			if (init == null) {
				throw new InvalidBodyFormException(uri, "Semantic Error: Initial state " + initialState + " is not a valid animation state");
			}
			_initialState = init;
			
		}
		
		// Now the capabilities
		Enumeration caps = p.getCapabilities();
		while (caps.hasMoreElements()) {
			BFECapability cap = (BFECapability)caps.nextElement();
			String name = cap.getName();
			Animation anim = null;
			// A capability without an animation is passed on with a null animation.
			if (cap.hasAnimation()) {
				String aStr = cap.getAnimation();
				
				anim = getAnimation (aStr);
				if (anim == null) {
					throw new InvalidBodyFormException (uri, "Semantic Error: " + aStr + " is not a valid animation.");
				}
				
			} 
			
			// The declared argument count is passed to Capab unchanged.
			int numArgs = cap.getNumArgs();
			int numActuators = cap.getNumActuators();
			Enumeration ets = cap.getActuators();
			
			
			// Both arrays are sized from the reported actuator count, and the enumeration is read
			// exactly that many times.
			Class[] actualActuatorClasses = new Class[numActuators];
			CapabArg[] args = new CapabArg[numActuators];
			
			for (int i=0;i<numActuators;i++) {
				Actuator thisAct = (Actuator)ets.nextElement();
				String className = thisAct.getClassName();
				String actArgs = thisAct.getArgs();
				
				Class actClass;
				try {
					actClass = Class.forName(className);
					
					// The class must implement the actuator interface without being that interface
					// itself; the ternary loads the interface once and caches it in the static
					// field.
					if (actClass == (actuatorClass != null?actuatorClass:(actuatorClass = loadClass("com.agentfactory.platform.interfaces.Actuator"))) ||
							(actuatorClass != null?actuatorClass:(actuatorClass = loadClass("com.agentfactory.platform.interfaces.Actuator"))).isAssignableFrom(actClass) == false) {
						throw new InvalidBodyFormException (uri, "Semantic Error: " + className + " is not a valid actuator class");
					}
				} catch (ClassNotFoundException e1) {
					throw new InvalidBodyFormException (uri, "Semantic error: Class " + className + " was not found");
				}
				// Add class onto list
				// All sematic checks have been made
				actualActuatorClasses[i] = actClass;
				
				// Now process the args
				CapabArg firstArg = null;
				// Drops the first and last characters, the delimiters around the list, so
				// something like [$1,red] becomes $1,red before being split on commas.
				actArgs = actArgs.substring(1, actArgs.length()-1);
				StringTokenizer st = new StringTokenizer (actArgs, ",");
				while (st.hasMoreTokens()) {
					// StringTokenizer never returns empty tokens, so charAt(0) below is always in
					// range.
					String thisToken = st.nextToken();
					// Test if it is an arg
					if (thisToken.charAt (0) == '$') {
						String number = thisToken.substring(1);
							int n;
							try {
								n = Integer.parseInt (number);
								// Add this to the capab list of args.
								firstArg = new CapabArg (firstArg, n);
								
							} catch (NumberFormatException e) {
								throw new InvalidBodyFormException (uri, "Semantic error: "+number+" in argument list is not a valid number");
							}
							
					} else {
						// Constant
						firstArg = new CapabArg (firstArg, thisToken);
					}
					
					
				}
				// Add the argument list to list of lists for this class
				// Repeat for next class.
				args[i] = firstArg;
			}
			
			
			
			/** Semantic check that classes are consistent. */
			
			// Repeat process for perceptors
			int numPerceptors = cap.getNumPerceptors ();
			// Perceptors come from the parser as plain class-name strings, not as objects with
			// arguments.
			Enumeration percTemp = cap.getPerceptors ();
			
			Class[] actualPerceptorClasses = new Class[numPerceptors];
			
			for (int i=0;i<numPerceptors;i++) {
				String className = (String)percTemp.nextElement();
				Class percClass;
				try {
					percClass = Class.forName(className);
					// The same rule as for actuators: it must implement the perceptor interface
					// and cannot be the interface itself.
					if (percClass == (perceptorClass != null?perceptorClass:(perceptorClass = loadClass("com.agentfactory.platform.interfaces.Perceptor"))) ||
							(perceptorClass != null?perceptorClass:(perceptorClass = loadClass("com.agentfactory.platform.interfaces.Perceptor"))).isAssignableFrom(percClass) == false)
														throw new InvalidBodyFormException (uri, "Semantic error: " + className + " is not a valid perceptor");
					
				} catch (ClassNotFoundException e1) {
					throw new InvalidBodyFormException (uri, "Semantic Error: Class " + className + " was not found");
				}
				// Add class onto list
				// All semantic checks have been made
				actualPerceptorClasses[i] = percClass;
				
				
			}
			
			// Add this capability onto bodyElement.
			addCapability(new Capab(name, numArgs, actualActuatorClasses, args,
					anim, actualPerceptorClasses, new String[0], new String[0], new CapabArg[0], new String[0], new String[0], new CapabArg[0]));
			
			
		}
		
		
		
		// Rest of the fields.
		
		for (int i=0; i<2; i++) {
			// Up to two id colours, indexes 0 and 1; named geometry gives one modifier per named
			// object, otherwise a single modifier covers the whole element.
			if (p.hasIdColour (i)){
				
				if (p.idColourHasNamedGeometry (i)) {
					
					// Named geometry!!!
					Enumeration temp = p.getIdColourObjects (i);
					while (temp.hasMoreElements()) {
						String objName = (String)temp.nextElement();
						_modifications.addElement ( new FreeColourModifier (i, objName));
					}
				} else {
					_modifications.addElement ( new FreeColourModifier (i));
				}
			}
		}
		
		// Now check if this element and the type it implements (if there is one) are consistent.
		BodyType type = getType ();
		// Runs last, so every animation and capability defined in the file is already registered
		// when the body type's requirements are checked.
		if (type != null) {
			// Check animations are all present
			String[] typeAnims = type.getAnimations ();
			for (int i=0; i<typeAnims.length;i++) {
				if (getAnimation(typeAnims[i]) == null) throw new InvalidBodyFormException (uri, "Animation " +
						typeAnims[i] + " from " + type.getName() + " not implemented");
			}
			// Check capabilities are all present
			String[] typeCaps = type.getCapabilities ();
			for (int i=0; i< typeCaps.length; i++) {
				if (!hasCapability (typeCaps[i])) throw new InvalidBodyFormException (uri, "Capability " +
						typeCaps[i] + " from " + type.getName() + " not implemented");
			}
			
		}
		
		
		
		
		
		
	}
	
	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that keeps
	 * the original as its cause, so it can be used inside expressions.
	 */
	static Class loadClass (String className) {
		try {
			return Class.forName(className);
		} catch (java.lang.ClassNotFoundException x) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(x);
														
		}
	}
	
	
}
