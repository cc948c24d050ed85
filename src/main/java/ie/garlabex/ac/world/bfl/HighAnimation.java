package ie.garlabex.ac.world.bfl;

import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 *This high level animation governs others below it. The animations beneath
 * this one, run in sequence or in parallel, are called when this one is called
 */
public class HighAnimation extends Animation implements
      HighAnimationElement {
   private boolean _parallel;

   /**
    * Elements are either HighAnimation instances, nested recursively, or other elements printed
    * through toString.
    */
   private Vector _subAnimations = new Vector();

   private BodyForm _bodyForm;

   public HighAnimation(String name, boolean looping, boolean parallel,
         BodyForm bodyForm) {
      super(name, looping);
      _parallel = parallel;
      _bodyForm = bodyForm;
   }

   public void addAnimation(HighAnimationElement subAnim) {
      _subAnimations.addElement(subAnim);
   }

   public Enumeration getAnimations() {
      return _subAnimations.elements();
   }

   /**
    * Returns the number of sub-elements of the animation 
    */
   public int getNumAnimationElements() {
      return _subAnimations.size();
   }

   public HighAnimationElement getLastElement() {
      // Throws NoSuchElementException when no element has been added.
      return (HighAnimationElement) _subAnimations.lastElement();
   }

   public boolean isParallel() {
      return _parallel;
   }

   public void print(PrintStream stream) {
      stream.println("Animation " + getName()
            + (getLooping() ? " loops" : "") + "{");
      printit("  ", stream);//printit is the recursive function
      stream.println("}");

   }

   private void printit(String indent, PrintStream stream) {
      stream.println(indent + (_parallel ? "Par {" : "Seq {"));
      HighAnimationElement element;
      for (Enumeration j = _subAnimations.elements(); j.hasMoreElements();) {
         element = (HighAnimationElement) j.nextElement();
         // Nested high animations print as indented blocks; each level adds two spaces.
         if (element instanceof HighAnimation) {
            ((HighAnimation) element).printit(indent + "  ", stream);
         } else {
            stream.println(indent + "  " + element.toString());
         }
      }
      stream.println(indent + "}");
   }
}
