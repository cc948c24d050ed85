package ie.garlabex.ac.world.viewers;

import com.sun.j3d.utils.universe.SimpleUniverse;

import ie.garlabex.ac.world.FrameRateCanvas3D;
import ie.garlabex.ac.world.FrameRateReceiver;
import ie.garlabex.ac.world.inputs.HeadTrackerBehaviour;
import ie.garlabex.ac.world.inputs.PositionTracker;
import ie.garlabex.ac.world.services.WorldService;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.InputDevice;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.View;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Extends {@link WorldViewer} in order to provide a 3D world to a
 * side screen. It also provides the capability to set the perspective
 * based on a tracker. The intention behind the implementation of this
 * viewer is that it can be used with a head tracked HMD.
 */
public class HMDViewer extends WorldViewer implements ActionListener,
												FrameRateReceiver
{
	/*
	* The viewer has a number of fixed parameters
	* some of which are fudge factors to align the screens etc
	*/

	/** width of the screen */
	private final static double SCREEN_WIDTH = 0.89408;

	/** height of the screen */
	private final static double SCREEN_HEIGHT = 0.67056;

	/**
	 * This places the tracker relative to the left image plate of the stereo screen, with no
	 * rotation and a shift in metres.
	 */
	private final static Transform3D TRACKER_SCREEN =
	new Transform3D(new Matrix3f(1.0f, 0.0f, 0.0f,
		0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 1.0f),
		new Vector3f(-0.33528f, -0.44704f, 2.0f), 1.0f);

	// Transform from head mount to head
	private final static Transform3D TRACKER_HEAD =
	new Transform3D(new Matrix4f(1.0f, 0.0f, 0.0f, 0.0f,
	// Below this is place holder no rotation
		0.0f, 1.0f, 0.0f, 0.0f,
		0.0f, 0.0f, 1.0f, 0.0f,
		0.0f, 0.0f, 0.0f, 1.0f));

	// Very poor alignmnet of head tracker with coexistence
	// this does not align with Virtual world coords
	private final static Transform3D VWORLD_TRACKER_BASE =
		new Transform3D(new Matrix3f(1.0f, 0.0f, 0.0f,
			0.0f, 1.0f, 0.0f,
			0.0f, 0.0f, 1.0f),
			new Vector3f(0.0f, 0.0f, 0.0f), 1.0f);

	/**
	 * The eyes sit 0.024 apart, each 0.012 either side of the head origin along x, in head
	 * coordinates.
	 */
	private final static Point3d HEAD_LEFT_EYE = new Point3d(-0.012, 0.0, 0.000);
	private final static Point3d HEAD_RIGHT_EYE = new Point3d(0.012, 0.0, 0.000);

	/**
	 * This canvas always exists. _canvas and the GUI fields are set only when a second screen is
	 * present.
	 */
	private Canvas3D _stereoCanvas;
	private Behavior _behavior;
	private JComboBox _cb;
	private JButton _but;
	private Canvas3D _canvas;
	private JFrame _jf;
	private JTextField _frameRate;

	/**
	 * Creates and initialises the full 2D screen 3D viewer
	 */
	public HMDViewer(WorldService world)
	{
		super(world);

		// Get the graphics environment
		GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment()
												.getScreenDevices();

		// Set the screen to use. If there is an environment set
		// up it shouldn't select the first screen.
		int screen = 0;
		GraphicsDevice gd;
		// More than one device means the HMD gets the second screen and the 2D menu window appears
		// on the primary one.
		if (gs.length > 1)
		{
			System.out.println("Using the second screen");
			screen = 1;
			gd = gs[1];
		}

		else
		{
			gd = gs[0];
		}

		GraphicsConfigTemplate3D gc3D = new GraphicsConfigTemplate3D();
			// Set up the stereo configuration
			// Note we use StereoPreferred so that this
			// will work without stereo support
		gc3D.setStereo(GraphicsConfigTemplate3D.PREFERRED);

		// Stereo is only preferred, so a configuration is still returned when the device cannot do
		// stereo.
		GraphicsConfiguration stereoConfig =
			gd.getBestConfiguration(gc3D);

		// Create the stereo canvas
		_stereoCanvas = new Canvas3D(stereoConfig);

		// Without stereo support the canvas still renders, only in mono.
		if (!_stereoCanvas.getStereoAvailable())
		{
			System.out.println("ERROR: Stereo not available");
		}

		else
		{
			_stereoCanvas.setStereoEnable(true);
		}

		// Put the stereo canvas up and make it full screen
		Frame stereoFrame = new Frame(stereoConfig);
		stereoFrame.setLayout(new BorderLayout());
		stereoFrame.add(_stereoCanvas, BorderLayout.CENTER);

		stereoFrame.setUndecorated(true);
		// The frame size must match the 800 by 600 display mode set below.
		stereoFrame.setSize(800, 600);
		stereoFrame.setResizable(false);

		// Full-screen mode is entered before the display mode is changed, because many devices
		// only allow a mode change while in full-screen mode.
		gd.setFullScreenWindow(stereoFrame);
		gd.setDisplayMode(new DisplayMode(800, 600, 32, 60));

		_vw.addCanvas3D(_stereoCanvas);

		// The physical size and tracker offset are set on the screen the stereo canvas uses, so
		// the head-tracked view is computed in metres.
		Screen3D sScreen = _stereoCanvas.getScreen3D();
		sScreen.setPhysicalScreenWidth(SCREEN_WIDTH);
		sScreen.setPhysicalScreenHeight(SCREEN_HEIGHT);
		sScreen.setHeadTrackerToLeftImagePlate(TRACKER_SCREEN);

		stereoFrame.setVisible(true);

		// Get the second pair of 3D graphics configurations (i.e. screen and 3D setting)
		// This is needed if we are running on a dual screen so that people can see
		// what is going on on the 2D menu system.
		if (screen != 0)
		{
			// Now we add GUI to this top level
			_canvas = new FrameRateCanvas3D(
				SimpleUniverse.getPreferredConfiguration(),
				this);

			// Connect the 3D canvas to the world
			_vw.addCanvas3D(_canvas);

			// Connect the world to the 3D Canvas
			// If there are multiple screens this means that clicking on avatars
			// will work on both screens.
			world.addAvatarCanvas(_canvas);

			// Create the GUI frame;
			JFrame jf = new JFrame("Agent Chameleons 3D World");
			Container con = jf.getContentPane();
			con.setLayout(new BorderLayout());

			// Make a panel
			JPanel winPanel = new JPanel();
			winPanel.setLayout(new BorderLayout());
			winPanel.add(_canvas, BorderLayout.CENTER);
			winPanel.setPreferredSize(new Dimension(800, 600));

			// Make a panel for the combo box
			JPanel comboPanel = new JPanel();
			// The list is filled from the cameras registered so far. cameraAdded and cameraRemoved
			// keep it current.
			_cb = new JComboBox(_cameras.getLocationNames());

			// Add some GUI bits
			JLabel lab1 = new JLabel("Select View:");
			_but = new JButton("Go");
			comboPanel.setLayout(new BorderLayout());
			comboPanel.add(lab1, BorderLayout.WEST);
			comboPanel.add(_cb, BorderLayout.CENTER);
			comboPanel.add(_but, BorderLayout.EAST);
			_but.addActionListener(this);

			JPanel frameRatePanel = new JPanel();
			_frameRate = new JTextField(10);
			_frameRate.setEditable(false);
			_frameRate.setText("0.0");
			JLabel lab2 = new JLabel("Frame Rate");
			frameRatePanel.setLayout(new BorderLayout());
			frameRatePanel.add(lab2, BorderLayout.WEST);
			frameRatePanel.add(_frameRate, BorderLayout.EAST);

			JPanel bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			bottomPanel.add(frameRatePanel, BorderLayout.WEST);
			bottomPanel.add(comboPanel, BorderLayout.EAST);

			con.add(winPanel, BorderLayout.CENTER);
			con.add(bottomPanel, BorderLayout.SOUTH);
		
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			jf.pack();
			jf.setVisible(true);
		}
	}

	@Override
	protected void customiseViewer() {
		// the front clipping policy and distance
		_vw.setFrontClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setFrontClipDistance(1.0);

		// the back screen clipping distance
		_vw.setBackClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setBackClipDistance(400.0);

		// Dont change size or anything like that
		_vw.setWindowMovementPolicy(View.PHYSICAL_WORLD);
		_vw.setWindowResizePolicy(View.PHYSICAL_WORLD);
		_vw.setWindowEyepointPolicy(View.RELATIVE_TO_FIELD_OF_VIEW);

		// attach the view to the nominal head
		_vwp.setViewAttachPolicy(View.NOMINAL_HEAD);

		// Everything is set up in the room coordinate system
		_pb.setHeadToHeadTracker(TRACKER_HEAD);
		_pb.setLeftEyePosition(HEAD_LEFT_EYE);
		_pb.setRightEyePosition(HEAD_RIGHT_EYE);
		
		_pe.setCoexistenceToTrackerBase(VWORLD_TRACKER_BASE);
		_vw.setTrackingEnable(true);
	
	}

	/**
	 * Only a PositionTracker drives the view. Its sensor 0 moves the view transform through a
	 * behaviour whose bounds cover the whole world.
	 */
	public void addInputDevice(InputDevice dev)
	{
		super.addInputDevice(dev);
		// a position tracker drives the head tracking
		if (dev instanceof PositionTracker)
		{
			_behavior = new HeadTrackerBehaviour(
				new BoundingSphere(new Point3d(),
					Float.MAX_VALUE), dev.getSensor(0), _tg);

			_root.addChild(_behavior);
		}
	}

	/**
	 * Set the value in the frame rate window
	 * @param frameRate the frame rate
	 */
	public void setFrameRate(double frameRate)
	{
		// The field exists only in the two-screen layout, so frame rate updates are dropped when
		// there is one screen.
		if (_frameRate != null)
		{
			_frameRate.setText("" + frameRate);
		}
	}

	/**
	 * Process the action events
	 * @param e the action event
	 */
	public void actionPerformed(ActionEvent e)
	{
		// The combo box exists only when a second screen is present.
		if (_cb != null)
		{
			String location = (String) _cb.getSelectedItem();
			switchTo(location);
		}
	}

	/**
	 * Refresh the camera list after a camera was added
	 */
	protected void cameraAdded()
	{
		if (_cb != null)
		{
			// Rebuilding from the register keeps the box in the register's order.
			String[] locations = _cameras.getLocationNames();

			// Delete everything and re-insert
			_cb.removeAllItems();
			for (int i = 0; i < locations.length; i++)
			{
				_cb.addItem(locations[i]);
			}
		}
	}

	/**
	 * Remove a camera
	 * @param item the Camera removed
	 */
	protected void cameraRemoved(String item)
	{
		if (_cb != null)
		{
			String[] locations = _cameras.getLocationNames();
			_cb.removeItem(item);
			// If the removed camera was the current view, the view switches to the first remaining
			// location.
			if (item.compareTo(_currentLocation) == 0)
			{
				switchTo(locations[0]);
			}
		}
	}
}
