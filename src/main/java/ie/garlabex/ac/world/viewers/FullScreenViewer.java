package ie.garlabex.ac.world.viewers;

import ie.garlabex.ac.world.services.WorldService;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.View;
import javax.swing.JFrame;

/**
 * Extends {@link WorldViewer} in order to provide a 3D world to a
 * side screen. This automatically provides mouse picking to this screen.
 */
public class FullScreenViewer extends WorldViewer
{
	/**
	 * The canvas lives on the second screen when there is more than one.
	 */
	private Canvas3D _canvas;

	/**
	 * Creates and initialises the full 2D screen 3D viewer
	 */
	public FullScreenViewer(WorldService world)
	{
		super(world);

		// Get the graphics configuration (i.e. screen and 3D setting)
		GraphicsDevice[] gs = GraphicsEnvironment.getLocalGraphicsEnvironment()
							.getScreenDevices();

		// Set the screen to use. If there is an environment set
		// up it shouldn't select the first screen.
		int screen = 0;
		// Index 1 is used whenever a second device exists. Otherwise this falls back to the only
		// screen.
		if (gs.length > 1)
		{
			screen = 1;
		}

		// Get the graphics configuration.
		GraphicsDevice gd = gs[screen];
		// The configuration comes from the chosen device, so the canvas and frame appear on that
		// screen.
		GraphicsConfiguration config =
			gd.getBestConfiguration(new GraphicsConfigTemplate3D());

		// Create the 3D canvas
		_canvas = new Canvas3D(config);

		// Connect the 3D canvas to the world
		_vw.addCanvas3D(_canvas);
		// And connect the world to the 3D Canvas
		world.addAvatarCanvas(_canvas);

		// Now put the 3D screen on the desktop
		JFrame jf = new JFrame(config);
		Container con = jf.getContentPane();
		con.setLayout(new BorderLayout());

		con.add(_canvas, BorderLayout.CENTER);

		jf.setUndecorated(true);
		// The frame takes the device's current display size, so it covers the screen without
		// changing the display mode.
		jf.setSize(gd.getDisplayMode().getWidth(),
					gd.getDisplayMode().getHeight());
		jf.setResizable(false);

		// Closing this window exits the whole JVM.
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		jf.setVisible(true);
	}
	
	@Override
	public void customiseViewer() {
		// the front clipping policy and distance
		_vw.setFrontClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setFrontClipDistance(0.0);

		// the back screen clipping distance
		_vw.setBackClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setBackClipDistance(200.0);

		// attach the view to the nominal screen
		_vwp.setViewAttachPolicy(View.NOMINAL_SCREEN);
	}

}
