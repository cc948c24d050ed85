package ie.garlabex.ac.world.bfl;

/**
 * A node of a group that is animated in the MAS
 */
public interface GroupNode {
   /**
    * Contract only; implementations supply behaviour.
    */
   public String getAvatarNodeName();

   public String getTriggerString();

   public String treeString(String prefix);

}
