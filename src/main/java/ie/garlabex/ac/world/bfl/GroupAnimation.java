package ie.garlabex.ac.world.bfl;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An animation made up of a sequence of animation steps
 */
public class GroupAnimation extends Animation {
   /** vector of AnimationSteps */
   private Vector _steps = new Vector();

   /**
    * Not used by any method in this class.
    */
   private Enumeration _enum;

   public GroupAnimation(String name, boolean looping) {
      super(name, looping);
   }

   public void addStep(AnimationStep step) {
      _steps.add(step);
   }

   public int getNumSteps() {
      return _steps.size();
   }

   public AnimationStep getStep(int j) {
      // Throws ArrayIndexOutOfBoundsException when j is outside 0 to getNumSteps() - 1.
      return (AnimationStep) _steps.get(j);
   }

}
