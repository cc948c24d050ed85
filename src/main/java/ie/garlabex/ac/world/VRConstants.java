package ie.garlabex.ac.world;

/**
 * Movement codes run 0 to 6, so NUM_AXES (7) covers all of them; the colour codes are a separate
 * set that reuses 0 and 1.
 */
public class VRConstants {
	
	/** Constant for specifying moving on the x axis. */
	public final static int X_AXIS = 0;
	
	/** Constant for specifying moving on the y axis. */
	public final static int Y_AXIS = 1;
	
	/** Constant for specifying moving on the z axis. */
	public final static int Z_AXIS = 2;
	
	/** Constant for specifying forward movement. */
	public final static int FORWARD = 3;
	
	/** Constant for specifying pitch (rotating on the x axis). */
	public final static int PITCH = 4;
	
	/** Constant for specifying yaw (rotating on the y axis). */
	public final static int YAW = 5;
	
	/** Constant for specifying roll (rotating on the z axis). */
	public final static int ROLL = 6;
	
	/** Enumerates the number of axes supported. */
	public final static int NUM_AXES = 7;
	
	/** Constant for colour 1. */
	public final static int COLOUR_1 = 0;
	
	/** Constant for colour 2. */
	public final static int COLOUR_2 = 1;
	
}
