package ie.garlabex.ac.world.inputs;

import javax.media.j3d.InputDevice;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.vecmath.Matrix3d;
import javax.vecmath.Vector3d;

import polhemus.Isotrak2;
import polhemus.Polhemus;
import polhemus.TrackerException;

/**
 * Singleton class that implements the InputDevice interface to provide position gathered from the Polhemus device.
 *
 */
public class PositionTracker implements InputDevice
{
    /**
     * Singleton
     */
    private static PositionTracker singleton = null;

    private static final boolean DEBUGGING = false;
    private static final int SERIAL_PORT = 0;
    private static final int BAUD_RATE = 9600;
    private static final int[] EMPTY_BUTTONS = new int[0];



    /**
     * Declare Sensor objects
     */
    private Sensor _headSensor;

    /**
     * Declare Object to hold rotations
     */
    private Transform3D _azimuthT;
    private Transform3D _elevationT;
    private Transform3D _rollT;

    /**
     * Flag showing whether there is a hand tracker
     */
    private boolean	_handConnected;

    /**
     * Second sensor, for hand motion
     */
    private Sensor _handSensor;

    /**
     * Position vectors for distance between body and hand
     */
    private Vector3d _headPos;
    private Vector3d _handPos;
    private Vector3d _relHandPos;

    /**
     * Rotation matrix for spirit level
     */
    private Matrix3d _pointerRot;

    /**
     * hand sensor's transform in head coordinates
     */
    private Transform3D	_handResult;

    /**
     * Declare the Polhemus object
     */
    private Polhemus _polhemus = new Isotrak2(SERIAL_PORT, BAUD_RATE);


    /**
     * Slider window and sliders for sensor orientation (not used)
     */
    private JFrame sliderWindow;
    private JSlider azimuthS;
    private JSlider elevationS;
    private JSlider rollS;




    /**
     * Returns an initialised instance of the PositionTracker singleton
     */
    public static synchronized PositionTracker getPositionTracker() {
        // A TrackerException while constructing is printed, and null is returned; a later call
        // tries to construct again.
        try {
            if (singleton == null) {
                singleton = new PositionTracker();
            }
        } catch (TrackerException te) {
            te.printStackTrace();
        }
        return singleton;
    }



    /**
     * PositionTracker constructor. Initialises the Head and Second sensor.
     */
    public PositionTracker() {

        //Query the Polhemus to find out if there is a second sensor
        int numReceivers = _polhemus.getActiveReceivers();

        // The hand sensor counts as present only when exactly two receivers are active.
        if (numReceivers != 2)
        {
             _handConnected = false;
        }
        else
        {
            _handConnected = true;
        }


        // initialize the matrices to hold the rotations
        _azimuthT = new Transform3D();
        _elevationT = new Transform3D();
        _rollT = new Transform3D();


        // initialize the head sensor
        _headSensor = new Sensor(this);
        _handResult = new Transform3D();
        _pointerRot = new Matrix3d();

    // Initialise hand vectors
        if (_handConnected)
        {
            // These vectors exist only when a hand is connected; every use of them is guarded by
            // the same flag.
            _headPos = new Vector3d(0.0, 0.0, 0.0);
            _handPos = new Vector3d(1.0, 0.0, 0.0);
            _relHandPos = new Vector3d(1.0, 0.0, 0.0);
        }

        // Now build second sensor - using ProcessingMode BLOCKING
        _handSensor = new Sensor(this);
    }


    /**
     * Closes the InputDevice. Not required for this implementation.
     */
    public void close(){
        return;
    }


    /**
     * Returns the processing mode of the InputDevice, which is always BLOCKING.
     */
    public int getProcessingMode() {

        return InputDevice.BLOCKING;

    }


    /**
     * Returns the Sensor with the specified index.
     * Sensor index will be 0 for head and 1 for hand
     */
    public Sensor getSensor(int whichsensor) {

        // Any index other than 0, including out-of-range values, returns the hand sensor.
        if (whichsensor == 0)
            return(_headSensor);
        else
            return (_handSensor);

    }


    /**
     * Returns the No. of sensors associated with the device - always 2
     */
    public int getSensorCount() {

        // HARDWIRE FOR 2 SENSORS

        return 2;
    }


    /**
     * Initialises the device by reading the Polhemus once
     */
    public boolean initialize() {

    // Read from the Polhemus to set up the appropriate transforms
    pollAndProcessInput();

    return true;
    }


    /**
     * Read input from the Polhemus device and store the transform in the sensors.
     */
    public void pollAndProcessInput() {

        // Retrieve the current time in milliseconds
        long currentTime = System.currentTimeMillis();

        // Read head orientation from the Polhemus
        float pos[];

        // The value 0.0174532925 is pi/180, so a reading of 90 degrees gives about 1.5708 radians.
        // Azimuth is negated and roll is always zero.
        float ori[] = _polhemus.getOrientation(1);

	// Convert azimuth and elevation to rads to immediately modify head orientation
	double orient_a = -0.0174532925 * ori[0];
	double orient_e = 0.0174532925 * ori[1];
	double orient_r = 0.0;



	if (_handConnected)
	{
	    // Positions are projected onto the horizontal plane with y set to 0, taking z from
	    // component 2.
	    pos = _polhemus.getPosition(1);

	    float handpos[] = _polhemus.getPosition(2);

	    // Build position vectors for body and hand
	    _headPos.x = pos[0];
        _headPos.y = 0.0;
        _headPos.z = pos[2];

	    _handPos.x = handpos[0];
        _handPos.y = 0.0;
        _handPos.z = handpos[2];

    }

	// Create transforms around each of the three axes
	_azimuthT.rotY(orient_a);
        _elevationT.rotX(orient_e);
        _rollT.rotZ(orient_r);

	// Combine the rotations into the new transform matrix
	_azimuthT.mul(_elevationT);
	_azimuthT.mul(_rollT);


        // Set the head transform in the Sensor

        _headSensor.setNextSensorRead(currentTime, _azimuthT, EMPTY_BUTTONS);

	// Set the hand transform in the Sensor

	if (_handConnected)
	{
	    // Find distance from head to hand position vector
	    _relHandPos.sub(_handPos, _headPos);

	    // Declare H for use in determination of where pointer axis points
	    double X, Z, H;

	    X =  _relHandPos.x;
	    Z =  _relHandPos.z;

	    // The yaw H is computed piecewise to avoid dividing by Z = 0. With X = 1 and Z = 1, H =
	    // -pi/4; with X = 1 and Z = -1, H = pi + pi/4.
	    if (Z == 0.0)
	    {
	        if (X < 0.0)  // Horizontal pointing left or right, as the branches below tend to
	            H = Math.PI / 2.0;
	        else
	            H = -Math.PI / 2.0;
	    }
	    else if (Z > 0.0)
	    {
	        H = -Math.atan(X / Z);
	    }
	    else
	    {
	        H = Math.PI-Math.atan(X / Z);
	    }

	    _pointerRot.rotY(H);

	    // Normalise and scale difference of hand and head positions to
	    // get a vector long enough to see

	    _relHandPos.normalize();
        _relHandPos.scale(2.0);
        System.out.println("H: " +  H + " D " + _relHandPos);

	    // Sets the rotation, the translation of length 2 and a scale of 1.0 together.
	    _handResult.set(_pointerRot, _relHandPos, 1.0);

	    _handSensor.setNextSensorRead(currentTime, _handResult, EMPTY_BUTTONS);
	  }
	else
	  {
	    // Time 0 marks this reading as unset, and HandTrackerBehaviour skips readings with a last
	    // time of 0.
	    _handSensor.setNextSensorRead(0, _handResult, EMPTY_BUTTONS);
	  }
    }


    /**
     * Method to process a stream of input from the device - Not supported.
     */
    public void processStreamInput(){
        return;
    }


    /**
     * Method to set the nominal position and orientation of the device - Does Nothing at present.
     */
    public void setNominalPositionAndOrientation(){
        return;
    }



    /**
     * Method to set the processing mode of the device.
     */
    public void setProcessingMode(int mode) {

        // Any mode except BLOCKING is rejected; BLOCKING is accepted and changes nothing.
        if (!(mode == InputDevice.BLOCKING))
            throw new IllegalArgumentException("This device can only operate in BLOCKING mode");

    }

}
