/*
 * Records hiding either everything or one named part.
 */
package ie.garlabex.ac.world.bfl;

public class InvisibilityModifier implements ElementModifier {
   /**
    * True only from the no-argument constructor, which leaves the part name null.
    */
   private boolean _everything;

   private String _part;

   public boolean isEverything() {
      return _everything;
   }

   public String getPartName() {
      return _part;
   }

   public InvisibilityModifier() {
      _everything = true;
      _part = null;
   }

   public InvisibilityModifier(String partName) {
      _everything = false;
      _part = partName;
   }
}
