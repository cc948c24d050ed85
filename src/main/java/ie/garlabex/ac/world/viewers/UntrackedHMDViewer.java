/*
 * Drives a stereo head-mounted display from a Java 3D view: the constructor picks the second
 * screen device when more than one exists, puts a stereo-preferred canvas full screen on it at
 * 800x600, and gives its Screen3D a physical size and a tracker-to-image-plate transform. Only
 * when that second screen is used does a mono FrameRateCanvas3D window on the desktop get a view
 * chooser and a frame-rate readout, so the combo box and text field stay null otherwise.
 * customiseViewer, run from the WorldViewer constructor before any of this, sets clipping, HMD
 * window policies and eye positions on the shared View and PhysicalBody.
 */
package ie.garlabex.ac.world.viewers;

import com.sun.j3d.utils.universe.SimpleUniverse;

import ie.garlabex.ac.world.FrameRateCanvas3D;
import ie.garlabex.ac.world.FrameRateReceiver;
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
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.InputDevice;
import javax.media.j3d.Screen3D;
import javax.media.j3d.Sensor;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class UntrackedHMDViewer extends WorldViewer implements ActionListener, FrameRateReceiver
{

	/**
	 * Physical screen size in metres, given to the Screen3D so the 800x600 image maps onto real
	 * dimensions.
	 */
	private static final double SCREEN_WIDTH = 0.89408;
	private static final double SCREEN_HEIGHT = 0.67056;
	/**
	 * Identity rotation with a translation of minus half the height on x, minus half the width on
	 * y and 2 on z, i.e. (-0.33528, -0.44704, 2); used as the head tracker to left image plate
	 * transform.
	 */
	private static final Transform3D TRACKER_SCREEN = new
		Transform3D(
				new Matrix3f(1,0,0,0,1,0,0,0,1),
				new Vector3f((float)(-SCREEN_HEIGHT/2),(float)(-SCREEN_WIDTH/2),2),1);
	private static final Transform3D TRACKER_HEAD = new
		Transform3D(new Matrix4f(1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1));
	private static final Transform3D VWORLD_TRACKER_BASE = new
		Transform3D(new Matrix3f(1,0,0,0,1,0,0,0,1),
				new Vector3f(0.0f,0.0f,0.0f), 1);

	/**
	 * The eyes sit 0.025 either side of the head origin on x, a separation of 0.05 between the two
	 * stereo images.
	 */
	private static final Point3d HEAD_LEFT_EYE = new Point3d(-0.025,0,0);
	private static final Point3d HEAD_RIGHT_EYE = new Point3d(0.025,0,0);

	private Canvas3D _stereoCanvas;
	private InputDevice _id;
	private TransformGroup _tg;
	private Behavior _behavior;
	private JComboBox _cb;
	private JButton _but;
	private Canvas3D _canvas;
	private JFrame _jf;
	private JTextField _frameRate;

	public UntrackedHMDViewer (WorldService world)
	{
		super(world);
		GraphicsDevice[] dev = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		GraphicsDevice gd;
		GraphicsConfigTemplate3D template;
		GraphicsConfiguration config;
		Frame frame;
		Screen3D s3d;
		int screenNumber = 0;

		// With a single device the HMD canvas takes the only screen and no control window is
		// built.
		if (dev.length > 1)
		{
			System.out.println("Using the second screen");
			gd = dev[1];
			screenNumber = 1;
		}
		else
		{
			gd = dev[0];
		}

		template = new GraphicsConfigTemplate3D();
		// Stereo is only preferred, so a configuration is still returned when the device cannot do
		// stereo, and the canvas then renders in mono.
		template.setStereo(GraphicsConfigTemplate3D.PREFERRED);
		config = gd.getBestConfiguration(template);

		_stereoCanvas = new Canvas3D(config);

		// getStereoAvailable reflects the configuration actually returned, and stereo rendering is
		// switched on only when it is true.
		if(! _stereoCanvas.getStereoAvailable())
			System.out.println("ERROR: Stereo not available");
		else
			_stereoCanvas.setStereoEnable(true);

		frame = new Frame(config);
		frame.setLayout(new BorderLayout());
		frame.add(_stereoCanvas, BorderLayout.CENTER);
		frame.setUndecorated(true);
		frame.setSize(800,600);
		frame.setResizable(false);
		// Full-screen mode is entered before setDisplayMode because display mode changes are
		// generally only supported for a full-screen window; the 800x600 mode matches the frame
		// size.
		gd.setFullScreenWindow(frame);
		gd.setDisplayMode(new DisplayMode(800, 600, 16, 60));

		_vw.addCanvas3D(_stereoCanvas);

		// Screen3D belongs to the device, so the physical size and tracker transform apply to
		// every canvas on this screen.
		s3d = _stereoCanvas.getScreen3D();
		s3d.setPhysicalScreenWidth(SCREEN_WIDTH);
		s3d.setPhysicalScreenHeight(SCREEN_HEIGHT);
		s3d.setHeadTrackerToLeftImagePlate(TRACKER_SCREEN);

		frame.setVisible(true);

		if (screenNumber != 0)
		{
			// Mono canvas for the desktop window, rendering the same View; it is given this viewer
			// as its FrameRateReceiver so its rates reach setFrameRate.
			_canvas = new FrameRateCanvas3D(SimpleUniverse.getPreferredConfiguration(),this); 
			_vw.addCanvas3D(_canvas);

			//make canvas available to worldservice to setup avatar canvases
			world.addAvatarCanvas(_canvas);

			//main program window
			JFrame mainFrame = new JFrame("Agent Chameleons 3D World");
			Container cont = mainFrame.getContentPane();

			cont.setLayout(new BorderLayout());
			JPanel worldPanel = new JPanel();
			worldPanel.setLayout(new BorderLayout());
			worldPanel.add(_canvas, BorderLayout.CENTER);
			worldPanel.setPreferredSize(new Dimension(800, 600));


			JPanel viewChoices = new JPanel();
			//combo box of camera location choices
			_cb = new JComboBox(_cameras.getLocationNames());
			JLabel lab = new JLabel("Select View:");
			//and its button
			_but = new JButton("Go");

			viewChoices.setLayout(new BorderLayout());
			viewChoices.add(lab,BorderLayout.WEST);
			viewChoices.add(_cb,BorderLayout.CENTER);
			viewChoices.add(_but,BorderLayout.EAST);
			_but.addActionListener(this);

			JPanel frameRatePanel = new JPanel();
			_frameRate = new JTextField(10);
			_frameRate.setEditable(false);
			_frameRate.setText("0.0");
			JLabel frameRateLabel = new JLabel("Frame Rate");
			frameRatePanel.setLayout(new BorderLayout());
			frameRatePanel.add(frameRateLabel,BorderLayout.WEST);
			frameRatePanel.add(_frameRate,BorderLayout.EAST);

			JPanel southPanel = new JPanel();
			southPanel.setLayout(new BorderLayout());
			southPanel.add(frameRatePanel,BorderLayout.WEST);
			southPanel.add(viewChoices,BorderLayout.EAST);

			cont.add(worldPanel,BorderLayout.CENTER);
			cont.add(southPanel,BorderLayout.SOUTH);

			// Closing this window exits the program, so the HMD frame goes with it.
			mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			mainFrame.pack();
			mainFrame.setVisible(true);
		}
	}

	/**
	 * Runs inside the WorldViewer constructor before this class's own fields are set, so it may
	 * only use the inherited _vw, _vwp and _pb; clipping at 1.0 and 400.0 gives a 400:1 depth
	 * range.
	 */
	protected void customiseViewer()
	{
		// the front and back clipping policies and distances
		_vw.setFrontClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setFrontClipDistance(1.0);
		_vw.setBackClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setBackClipDistance(400.0);

		//for hmd setting
		_vw.setWindowMovementPolicy(View.PHYSICAL_WORLD);
		_vw.setWindowResizePolicy(View.PHYSICAL_WORLD);
		// The eyepoint is derived from the field of view, and NOMINAL_HEAD puts the view platform
		// origin at the nominal head position.
		_vw.setWindowEyepointPolicy(View.RELATIVE_TO_FIELD_OF_VIEW);
		_vwp.setViewAttachPolicy(View.NOMINAL_HEAD);
		
		_pb.setLeftEyePosition(HEAD_LEFT_EYE);
		_pb.setRightEyePosition(HEAD_RIGHT_EYE);

		// Turns on head tracking for the view, which then takes head pose from the physical
		// environment's head-tracker sensor.
		_vw.setTrackingEnable(true);
	}

	public Sensor getSensor()
	{
			return _id.getSensor(0);
	}

	/**
	 * The field is null when only one screen exists; otherwise the rate is shown through string
	 * concatenation, so 59.5 becomes "59.5".
	 */
	public void setFrameRate(double fr)
	{
		if (_frameRate != null)
			_frameRate.setText(""+fr);
		
	}

	public void actionPerformed(ActionEvent ae)
	{
		// Null when no control window exists; switchTo ignores a name equal to the current
		// location or unknown to the register.
		if (_cb != null)
			switchTo((String)_cb.getSelectedItem());
	}
	
	protected void cameraAdded()
	{
		if (_cb != null)
		{
			String[] locations = _cameras.getLocationNames();

			// The list is rebuilt wholesale from the register rather than appended to, so its
			// order matches getLocationNames.
			_cb.removeAllItems();

			for (int i=0;i<locations.length;i++)
			_cb.addItem(locations[i]);
		}
	}
	
	protected void cameraRemoved(String name)
	{
		if (_cb != null)
		{
			String[] locations = _cameras.getLocationNames();

			_cb.removeItem(name);

			// Moves to the first remaining location when the current one is removed; locations is
			// read before the register drops the name, so switching to it is skipped.
			for (int i = 0; i < locations.length && name.compareTo(_currentLocation) == 0; i++)
				switchTo(locations[i]);
		}
	}
}
