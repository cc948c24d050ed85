package ie.garlabex.ac.world.bfl;

/**
 * An animation step that hides the element
 */
public class HideStep implements AnimationStep {

   /**
    * Carries no state, so every instance is equivalent.
    */
   public HideStep() {
   }

   public String toString() {
      return "Hide";
   }
}
