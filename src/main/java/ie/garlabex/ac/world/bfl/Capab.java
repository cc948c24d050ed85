package ie.garlabex.ac.world.bfl;

import java.io.PrintStream;

/**
 * Stores the data representing a capability. Capabilities are stored at
 * BodyNode objects.
 */
public class Capab {
   //actuator info
   private Class[] _actuators;

   private CapabArg[] _arguments;

   private Animation _animation;

   //perceptor info
   private Class[] _perceptors;

   //specific capability references
   private String[] _specificCapabilities;

   private String[] _specificNodes;

   private CapabArg[] _specificArguments;

   //general capability references
   private String[] _generalCapabilities;

   private String[] _generalTypes;

   private CapabArg[] _generalArguments;

   private int _numArguments;

   private String _name; //name of capability used by the MAS

   /**
    * Create a capability object.
    * 
    * @param name
    *           : name of the capability
    * @param numArguments
    *           : number of arguments of the capability
    * @param actuators
    *           : actuator classes
    * @param arguments
    *           : Arguments for actuator methods
    * @param animation
    *           : the animation used by this capability
    * @param perceptors
    *           : perceptors referenced
    * @param specCapabilities
    *           : capabilities referenced on specific nodes
    * @param specNodes
    *           : nodes of each of the specific capabilities
    * @param specArguments
    *           : arguments for each of the specific capabilities
    * @param generalCapabilities
    *           : capabilities referenced on types
    * @param generalTypes
    *           : types of each of the general capabilities
    * @param generalArguments
    *           : arguments for each of the general capabilities
    */
   public Capab(String name, int numArguments, Class[] actuators,
         CapabArg[] arguments, Animation animation, Class[] perceptors,
         String[] specCapabilities, String[] specNodes,
         CapabArg[] specArguments, String[] generalCapabilities,
         String[] generalTypes, CapabArg[] generalArguments) {

      //copy all arguments into internal structures
      _name = name;

      // The arrays are stored as given, not copied, and the getters hand out those same arrays.
      _numArguments = numArguments;

      _actuators = actuators;

      _arguments = arguments;

      _animation = animation;

      _perceptors = perceptors;

      _specificCapabilities = specCapabilities;

      _specificNodes = specNodes;

      _specificArguments = specArguments;

      _generalCapabilities = generalCapabilities;

      _generalTypes = generalTypes;

      _generalArguments = generalArguments;
   }

   /**
    * Return the name of this capability
    */
   public String getName() {
      return _name;
   }

   /**
    * Returns the number of arguments for this capability
    */
   public int getNumArguments() {
      return _numArguments;
   }

   /**
    * Returns the ordered array of actuators used by this capability
    */
   public Class[] getActuators() {
      return _actuators;
   }

   /**
    * Returns the arguments used by the actuators of this capability
    */
   public CapabArg[] getActuatorArguments() {
      return _arguments;
   }

   /**
    * Returns the animation used by this capability
    */
   public Animation getAnimation() {
      return _animation;
   }

   /**
    * Returns a collection of the perceptor classes used by this capability
    */
   public Class[] getPerceptors() {
      return _perceptors;
   }

   public String[] getSpecificCapabilities() {
      return _specificCapabilities;
   }

   public String[] getSpecificCapabilityNodes() {
      return _specificNodes;
   }

   public CapabArg[] getSpecificCapabilityArgs() {
      return _specificArguments;
   }

   public String[] getGeneralCapabilities() {
      return _generalCapabilities;
   }

   public String[] getGeneralCapabilityTypes() {
      return _generalTypes;
   }

   public CapabArg[] getGeneralCapabilityArgs() {
      return _generalArguments;
   }

   /**
    * Prints out the required reflection information to perform this capability.
    * 
    * @param target
    *           The target for printing out (such as System.out)
    */
   public void print(PrintStream target) {
      target.println("Capability " + _name + " args: " + _numArguments
            + " {");
      if (_animation != null) {
         target.println("  Animation: " + _animation.getName());
      }
      // print expects _arguments to run parallel to _actuators and to be at least as long; an
      // entry may be null when an actuator has no arguments.
      for (int i = 0; i < _actuators.length; i++) {
         target.print("  Actuator: " + _actuators[i].getName());
         if (_arguments[i] != null) {
            target.println(" arguments: " + _arguments[i].toString());
         } else {
            target.println();
         }
      }
      for (int i = 0; i < _perceptors.length; i++) {
         target.println("  Perceptor " + _perceptors[i].getName());
      }

      // The specific node and argument arrays are indexed alongside the capability names, and the
      // general ones likewise.
      for (int j = 0; j < _specificCapabilities.length; j++) {
         target.println("  Capability " + _specificCapabilities[j]
               + " on child " + _specificNodes[j]);
         if (_specificArguments[j] != null) {
            target.println("    Arguments: "
                  + _specificArguments[j].toString());
         }
      }
      for (int j = 0; j < _generalCapabilities.length; j++) {
         target.println("  Capability " + _generalCapabilities[j]
               + " on type " + _generalTypes[j]);
         if (_generalArguments[j] != null) {
            target.println("    Arguments: "
                  + _generalArguments[j].toString());
         }
      }
      target.println("}");
   }
}
