package ie.garlabex.ac.world.bfl;

public class FreeColourModifier implements ElementModifier {
   private boolean _isAll;

   private String _subobject;

   private int _colourNumber;

   /**
    * When created for the body part, 'subobject' is left as null
    * 
    * @param colourNumber
    */
   public FreeColourModifier(int colourNumber) {
      // _subobject stays null here, and entire() returns true.
      _colourNumber = colourNumber;
      _isAll = true;
   }

   /**
    * When created for an object in a body part, 'subobject' is set to the
    * identifying name of the object
    * 
    * @param colourNumber
    * @param subobject
    */
   public FreeColourModifier(int colourNumber, String subobject) {
      _colourNumber = colourNumber;
      _isAll = false;
      _subobject = subobject;
   }

   public boolean entire() {
      return _isAll;
   }

   public String getSubobject() {
      return _subobject;
   }

   public int getColourNumber() {
      return _colourNumber;
   }
}
