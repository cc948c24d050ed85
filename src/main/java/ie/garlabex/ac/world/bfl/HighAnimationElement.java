package ie.garlabex.ac.world.bfl;

/**
 * Allows distinction between child animations and low level animations at the
 * top level
 */
public interface HighAnimationElement {

}
