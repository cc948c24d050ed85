package ie.garlabex.ac.world.bfl;

/**
 * This is used to represent a structure of animations in 
 * a high-level animation
 */
public class ChildAnimation implements HighAnimationElement {
   private String _childNode;

   private String _childNodeName;

   private Animation _animation;

   public ChildAnimation(String node, Animation animation) {
      _animation = animation;
      _childNode = node;
      //remove the avatar part of the node's reference if it is a nested
      // reference
      int atIndex = _childNode.lastIndexOf('@');
      if (atIndex == -1) {
         _childNodeName = _childNode;
      } else {
         _childNodeName = _childNode.substring(atIndex + 1);
      }
   }

   public String getChildNode() {
      return _childNode;
   }

   public Animation getAnimation() {
      return _animation;
   }

   public String getAnimationName() {
      return _animation.getName();
   }

   public String getChildNodeName() {
      return _childNodeName;
   }

   public String toString() {
      return "Child animation of  " + _childNode + " with "
            + _animation.getName();
   }
}
