/*
 * Shows the world in an ordinary desktop window: a FrameRateCanvas3D is added to the View
 * inherited from WorldViewer and handed to the world service for avatar canvases, with a combo box
 * and Go button below it for picking a camera location and a read-only field for the frame rate.
 * The Go button calls switchTo with the selected name, while camera register updates routed
 * through WorldViewer.update rebuild or trim the combo box. customiseViewer sets screen-relative
 * clipping and attaches the view platform at the nominal screen.
 */
package ie.garlabex.ac.world.viewers;

import com.sun.j3d.utils.universe.SimpleUniverse;

import ie.garlabex.ac.world.FrameRateCanvas3D;
import ie.garlabex.ac.world.FrameRateReceiver;
import ie.garlabex.ac.world.services.WorldService;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.View;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class WindowViewer extends WorldViewer implements ActionListener, FrameRateReceiver
{
	private JComboBox _cb;
	private JButton _but;
	/**
	 * Built by the field initializer, which runs after super() returns, so it is still null while
	 * customiseViewer runs from the WorldViewer constructor.
	 */
	private Canvas3D _canvas = new FrameRateCanvas3D(SimpleUniverse.getPreferredConfiguration(),this);
	private JFrame _jf;
	private JTextField _frameRate;

	public WindowViewer(WorldService world)
	{
		super(world);	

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
		// pack sizes the frame from this preferred size, giving an 800x600 canvas area plus the
		// south panel.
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

		mainFrame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		mainFrame.pack();
		mainFrame.setVisible(true);
	}

	/**
	 * Clip distances are measured from the virtual screen, from 0.0 out to 200.0, and
	 * NOMINAL_SCREEN places the view platform relative to the screen rather than the head.
	 */
	protected void customiseViewer()
	{
		_vw.setFrontClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setFrontClipDistance(0.0);
		_vw.setBackClipPolicy(View.VIRTUAL_SCREEN);
		_vw.setBackClipDistance(200.0);

		_vwp.setViewAttachPolicy(View.NOMINAL_SCREEN);
	}

	public void actionPerformed(ActionEvent ae)
	{
		// switchTo does nothing when the selection is already the current location or is unknown
		// to the register.
		switchTo((String)_cb.getSelectedItem());
	}

	protected void cameraAdded()
	{
		String[] locations = _cameras.getLocationNames();

		// Rebuilt from the full register list so newly added names appear in register order.
		_cb.removeAllItems();

		for (int i=0;i<locations.length;i++)
			_cb.addItem(locations[i]);
	}

	protected void cameraRemoved(String name)
	{
		String[] locations = _cameras.getLocationNames();

		_cb.removeItem(name);

		// Switches away when the removed camera was the current one; locations was fetched before
		// removal, so switching to the removed name is skipped.
		for (int i = 0; i < locations.length && name.compareTo(_currentLocation) == 0; i++)
			switchTo(locations[i]);
	}

	public void setFrameRate(double fr)
	{
		// Called by the canvas with each new rate; concatenation turns 24.0 into "24.0".
		_frameRate.setText(""+fr);
	}
}
