package ie.garlabex.ac.world.bfl;

import com.agentfactory.platform.logic.FOS;

import java.util.ArrayList;

/**
 * Singly linked list of arguments; each link is either a literal string or a numbered reference of
 * the form $n.
 */
public class CapabArg {
   private CapabArg _next; //null if last

   private String _argument;

   /**
    * A value of -1 marks a literal, so -1 cannot be used as a reference number.
    */
   private int _argNumber; //-1 if an actual constant

   public CapabArg(String argument) {
      _next = null;
      _argument = argument;
      _argNumber = -1;
   }

   public CapabArg(int argNumber) {
      _next = null;
      _argument = null;
      _argNumber = argNumber;
   }

   public CapabArg(CapabArg next, String argument) {
      _next = next;
      _argument = argument;
      _argNumber = -1;
   }

   public CapabArg(CapabArg next, int argNumber) {
      _next = next;
      _argument = null;
      _argNumber = argNumber;
   }

   private boolean isLast() {
      return _next == null;
   }

   private CapabArg getNextArg() {
      return _next;
   }

   public boolean isDefined() {
      return _argNumber == -1;
   }

   private String getArgString() {
      return _argument;
   }

   private int getArgNumber() {
      return _argNumber;
   }

   @Override
   public String toString() {
      if (isLast()) {
         if (isDefined()) {
            return _argument;
         } else {
            // A reference to argument 2 prints as "$2"; a whole chain prints comma-separated from
            // its end back to this link, the order of the file, as in "a, $2".
            return "$" + _argNumber;
         }
      } else {
         if (isDefined()) {
            return _next.toString() + ", " + _argument;
         } else {
            return _next.toString() + ", $" + _argNumber;
         }
      }
   }

   /**
    * Creates an FOS object containing an arguments term whose arguments are the
    * arguments specified in this CapabArg object.
    * 
    * The FOS which an argument references is taken from the argument at the
    * given index in the 'allFOSs' argument.
    * 
    * @param allFOSs
    *           : FOS containing the referenced arguments
    * @return the "args" FOS
    */
   public FOS toFOS(FOS allFOSs) {
      // The chain is built from the last argument back, so the list runs from its end to this link.
      ArrayList argList = new ArrayList();
      this.addToFOSArray(allFOSs, argList);
      FOS result = new FOS();
      result.putFunctor("args");
      result.putArguments(argList);
      return result;
   }

   /**
    * Recursively adds the arguments of this chain to the list.
    * 
    * @param allFOSs
    *           : FOS containing the referenced arguments
    * @param array
    *           : list being added to
    */
   private void addToFOSArray(FOS allFOSs, ArrayList array) {
      if (!isLast()) {
         //call recursively to get the arguments before this one
         this.getNextArg().addToFOSArray(allFOSs, array);
      }
      //add this element to the array
      if (isDefined()) {
         array.add(new FOS(getArgString()));
      } else {
         // Reference n takes argument n of allFOSs; the indexing base is whatever argAt uses.
         array.add(allFOSs.argAt(this.getArgNumber()));
      }
   }
}
