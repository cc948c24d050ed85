package ie.garlabex.ac.world.modules;

import com.agentfactory.platform.interfaces.Module;
import com.agentfactory.plugins.gui.afapl.swing.JAgentGUI;

import ie.garlabex.ac.debug.BodyFormTreeDisplay;
import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.exception.AvatarException;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * Swing window for one agent, showing its name, current body form image and name, and buttons for
 * the mental state, the avatar tree and movement control. It reaches the avatar only through the
 * module registered under the name "avatar".
 */
public class AgentViewerModule extends Module implements ActionListener{

	private JFrame 			_frame; //! < The Window containing the agent icon, name, body form image, and information
	private JButton			_viewMS; //! < Button to view the mental state of the agent
	private JButton			_viewAT; //! < Button to view the avatar tree of the agent's body form
	private JButton			_movement; //! < Button to toggle user control of the agent's movement
	private BufferedImage 	_blankImage; //! < A blank image used when the agent does not have an active body form
	private ImageIcon		_iicon; //! < An icon used to hold the current body form image
	private JTextArea		_bodyFormName; //! < A description of the current body form
	private JLabel			_nameLabel; //! < The agent name
	private String			_name; //! < The name of the agent

	/*------------------------------------------------------------*/

	public AgentViewerModule(){

	}

	/*------------------------------------------------------------*/

	public void init() {
		// ----------- Create the components -----------------

		_frame = new JFrame();

		// Create some buttons
		_viewMS = new JButton("View Mental State");
		// Buttons are compared by reference in actionPerformed, so each must be a distinct
		// instance created here.
		_viewAT = new JButton("View Avatar Tree");
		_movement = new JButton("Control Movement");

		// Attach listeners to them
		_viewMS.addActionListener(this);
		_viewAT.addActionListener(this);
		_movement.addActionListener(this);

		// Create a panel for the top part
		JPanel topPart = new JPanel();
		topPart.setLayout(new BorderLayout());

		// Create the name label and set its initial value
		_nameLabel = new JLabel("<html><h2> </h2></html>");

		// Create a blank image, and set the icon to display it
		_blankImage = new BufferedImage
			(80, 80, BufferedImage.TYPE_BYTE_GRAY);
		// The icon object is kept and only its image is swapped in updateBodyForm, so the label
		// never needs rebuilding.
		_iicon = new ImageIcon(_blankImage);
		JLabel imageLabel = new JLabel(_iicon);

		// Add the name and image label to the top part
		topPart.add(_nameLabel, BorderLayout.WEST);
		topPart.add(imageLabel, BorderLayout.EAST);

		//-----------------

		// Create a panel for holding the body form description
		JPanel description = new JPanel();
		description.setLayout(new BorderLayout());

		// Add a label describing the contents
		description.add(new JLabel("<html>Current<br>Body Form:</html>"), BorderLayout.NORTH);

		// Create a text area for holding the description of the body form
		_bodyFormName = new JTextArea("", 1, 20);
		_bodyFormName.setEditable(false);

		// Add to the description panel
		description.add(_bodyFormName, BorderLayout.CENTER);

		// Add the compound border to the description panel to make it look nice
		description.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(),
			BorderFactory.createEmptyBorder(5,5,5,5)));

		//-----------------

		// Create a new panel for the buttons
		JPanel buttons = new JPanel();
		// Three rows of two cells, filled row by row: each button takes the left cell and an empty
		// filler the right.
		buttons.setLayout(new GridLayout(3, 2));

		// Create some empty JLabels for spacing
		JLabel filler1 = new JLabel();
		JLabel filler2 = new JLabel();
		JLabel filler3 = new JLabel();

		// Add the butons and buffers to a panel
		buttons.add(_viewMS);
		buttons.add(filler1);
		buttons.add(_movement);
		buttons.add(filler2);
		buttons.add(_viewAT);
		buttons.add(filler3);

		// -----------------

		// Create a panel for the entire frame, and add some border space
		JPanel all = new JPanel();
		all.setLayout(new BorderLayout(0, 5));
		all.setBorder(BorderFactory.createEmptyBorder(5,5,5,5));

		// Add the description and buttons to the panel
		all.add(topPart, BorderLayout.NORTH);
		all.add(description, BorderLayout.CENTER);
		all.add(buttons, BorderLayout.SOUTH);

		// Finally we can add the entire panel to the frame
		_frame.getContentPane().add(all);

		// Layout our components
		_frame.pack();
		_frame.setResizable(false);
		// Closing only hides the window, so show() can reuse the same frame and its state.
		_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// Set the name and title of the frame
		setName(agent.getName());
	}

	/**
	 * The name is placed inside HTML markup, so a name containing tags is rendered as markup in
	 * the label.
	 */
	public void setName(String newName){
		_name = newName;
		_frame.setTitle(newName);
		_nameLabel.setText("<html><h2>" + newName + "</h2></html>");
	}

	/**
	 * The display is refreshed before becoming visible, because the avatar module only pushes
	 * updates while the window is visible.
	 */
	public void show(){
		// Update the display before showing
		updateBodyForm();
		_frame.setVisible(true);
		// Restores the window if it was iconified while hidden.
		_frame.setState(Frame.NORMAL);
		_frame.requestFocusInWindow();
	}

	public void hide(){
		_frame.setVisible(false);
	}

	public boolean isVisible(){
		return _frame.isVisible();
	}



	/*------------------------------------------------------------*/

	public void actionPerformed(ActionEvent e) {
		// The cast is unchecked; only the three buttons registered in init() send events here.
		if((JButton)e.getSource() == _viewMS){
			// Create a new gui showing the agent's mental state
			JAgentGUI agg = new JAgentGUI(agent, new Boolean(true));

			// Add it as a gui for the agent
			agent.addObserver(agg);

			// Create a frame to hold it
			JFrame f = new JFrame(_name + ": Mental State");

			// Add the gui to the frame
			f.getContentPane().add(agg);

			f.setSize(400,600);
			f.setVisible(true);
		}else if((JButton)e.getSource() == _viewAT){
			// Assumes the avatar module is registered as "avatar" and the agent has an avatar;
			// otherwise the calls below throw.
			AvatarModule am = (AvatarModule)agent.getModuleByName("avatar");

			// Create a new tree display (no need to keep a reference to it).
			new BodyFormTreeDisplay(am.getJTree());
		}else if((JButton)e.getSource() == _movement){
			AvatarModule am = (AvatarModule)agent.getModuleByName("avatar");

			// isUserInControl and setUserControl throw AvatarException when there is no active
			// body form; the button text then stays unchanged.
			try{
				// Get the opposite of what the control state is at the moment
				boolean uic = !am.isUserInControl();

				// Switch it
				am.setUserControl(uic);

				// Change the button text depending on what the new control state is

				if(uic) // True if the user is now in control of the avatar
					_movement.setText("Return Control");
				else
					_movement.setText("Control Movement");

			}catch(AvatarException ae){
				ae.printStackTrace();
			}
		}
	}

	/*------------------------------------------------------------*/

	/**
	* <P>Updates the display based on the current body form maintained by the agent.</P>
	* <P>If the agent does not have an active body form (i.e changeBodyForm() has not
	* been called) then the display will display a blank image and 'None' description</P>
	*
	*/
	public void updateBodyForm(){
		// Both branches repaint the whole frame, because swapping the image inside an ImageIcon
		// does not repaint the label itself.
		AvatarModule am = (AvatarModule)agent.getModuleByName("avatar");

		// Blank while a change is in progress, so a half-built body form is never shown.
		if(am.getBodyFormChanging() || am.getBodyForm() == null){
			// The body form is changing, hasn't been set or there's no body form
			_bodyFormName.setText("None");

			// Set the icon to a blank image and repaint it on screen
			_iicon.setImage(_blankImage);
			_frame.repaint();
		}else{
			BodyForm bf = am.getBodyForm();
			BufferedImage img = am.getImage();

			// Update the display
			_bodyFormName.setText(bf.getName());

			// Set the new image and repaint on screen
			_iicon.setImage(img);
			_frame.repaint();
		}
	}
}
