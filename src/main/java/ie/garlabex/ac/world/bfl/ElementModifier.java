/*
 * Empty marker type implemented by the colour and invisibility modifiers.
 */
package ie.garlabex.ac.world.bfl;

public interface ElementModifier {

}
