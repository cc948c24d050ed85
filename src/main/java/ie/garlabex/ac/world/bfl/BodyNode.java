package ie.garlabex.ac.world.bfl;

import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**The superclass for parts of a body-form. This is used by the BodyForm class 
 * for its root and sub-components. This node only manages its capabilities, 
 * animations, and name.
 * 
 * a BFDL file can describe either a part of a body-form or an entire body-form.
 * Whichever it is, a set of animations is described and the capabilities for
 * this part and all its sub-parts.
 */
public abstract class BodyNode {
   private String _name; //used for identifiers in the MAS
   private URI _bfdlUri; //URI used to load the file that initiated this node

   private Hashtable _animations; //animations of this node keyed by name

   private Vector _capabilities; //vector of capabilities

   private BodyType _type;

   private boolean _precaching;//used in animations to determine whether they 
                               // are precached or not

   /**
    * Creates a new body node and its set of capabilities and table of
    * animations
    */
   protected BodyNode(boolean precaching, URI uri) throws InvalidBodyFormException {
      // The constructors set _name before setup, because loadBFDL may call setName, which only
      // takes effect while _name is still null.
      super();

      _name = null;
      setup(precaching, uri);
   }

   /**
    * Creates a new node with the given name.
    * 
    * @param precaching
    * @param uri
    * @param name
    * @throws InvalidBodyFormException
    */
   protected BodyNode(boolean precaching, URI uri, String name)
         throws InvalidBodyFormException {
      super();
      _name = name;
      setup(precaching, uri);
   }

   /**
    * Initialises all the fields in the body-node and calls loadBFDL to create
    * the node
    * 
    * @param precaching
    * @param uri
    * @throws InvalidBodyFormException
    */
   private void setup(boolean precaching, URI uri) throws InvalidBodyFormException {
      _precaching = precaching;
      _capabilities = new Vector();
      _bfdlUri = uri;

      _animations = new Hashtable();

      _type = null;
      // Subclasses fill animations and capabilities here, so the fields above have to exist before
      // this call.
      loadBFDL(_bfdlUri); //create list of animations/capabilities etc.
      //check that this class has been given a name
      if (_name == null || _name.compareToIgnoreCase("") == 0) {
         throw new InvalidBodyFormException(_bfdlUri,
               "No name has been set in a body node");
      }
   }

   /**
    * Adds an animation to the list of animations for this BodyNode.  It 
    * checks to make sure that the name of this animation isn't a duplicate of
    * any other animation already added.
    * 
    * @param anim
    * @throws InvalidBodyFormException
    */
   protected void addAnimation(Animation anim) throws InvalidBodyFormException {
      // Names are matched case-sensitively here, while hasCapability ignores case.
      if (_animations.containsKey(anim.getName())) {
         throw new InvalidBodyFormException(_bfdlUri,
               "Semantic Error: Duplicate animation " + anim.getName());
      }
      _animations.put(anim.getName(), anim);
   }

   protected void addCapability(Capab capab) {
      _capabilities.addElement(capab);
   }

   /**
    * Loads the animations and capabilities of this node from the BFDL file at
    * the given URI.
    * 
    * @throws InvalidBodyFormException
    */
   protected abstract void loadBFDL(URI uri) throws InvalidBodyFormException;

   //PROPERTY FUNCTIONS

   public void setName(String name) {
      // The first name set wins; later calls are ignored.
      if (_name == null) {
         _name = name;
      }
   }

   public void setType(BodyType type) {
      _type = type;
   }

   protected boolean getPrecaching() {
      return _precaching;
   }

   //ACCESSOR FUNCTIONS

   public boolean hasType() {
      return _type != null;
   }

   public BodyType getType() {
      return _type;
   }

   public Animation getAnimation(String s) {
      return (Animation) _animations.get(s);
   }

   public Enumeration getAnimations() {
      return _animations.elements();
   }

   public boolean hasAnimations() {
      return !_animations.isEmpty();
   }

   public Enumeration getCapabilities() {
      return _capabilities.elements();
   }

   /**
    * Linear scan, matching case-insensitively.
    */
   protected boolean hasCapability(String cap) {
      Enumeration enumeration = _capabilities.elements();
      while (enumeration.hasMoreElements()) {
         if (((Capab) enumeration.nextElement()).getName().compareToIgnoreCase(
               cap) == 0) {
            return true;
         }
      }
      return false;
   }

   public String getName() {
      return _name;
   }

   /**
    * Equality goes by name only; hashCode is not overridden to match.
    */
   public boolean equals(Object obj) {
      if (obj instanceof BodyNode) {
         if (((BodyNode) obj)._name.compareTo(_name) == 0) {
            return true;
         }
      }
      return false;
   }
}
