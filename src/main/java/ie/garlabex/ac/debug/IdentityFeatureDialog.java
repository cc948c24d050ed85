/*
 * Runs a Swing window that defines or shows one identity feature for an avatar, pairing
 * identity-feature animation names with the avatar's body-form element animation names. The
 * new-feature constructor starts with only the element combo box, URI field and Ok usable; a first
 * Ok builds the feature and its list wrapper, locks those fields and fills both animation combo
 * boxes. Add then moves one name from each combo box into the two side-by-side lists and records
 * the link on the feature, and the second Ok passes the wrapper to the parent dialog and closes
 * the window. The other constructor shows an existing feature's links with the controls locked.
 */
package ie.garlabex.ac.debug;

import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.IdentityFeatureLinkedList;
import ie.garlabex.ac.world.bfl.BodyElement;
import ie.garlabex.ac.world.bfl.BodyNode;
import ie.garlabex.ac.world.bfl.InvalidBodyFormException;
import ie.garlabex.ac.world.bfl.SingleAnimation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class IdentityFeatureDialog extends JFrame implements ListSelectionListener,ActionListener {
	
	/**
	 * Holds every body element found under the avatar's body form, as "@"-joined paths built by
	 * addComboElements.
	 */
	private JComboBox _bfeNames;
	private JTextField _idfURI;
	/**
	 * Rows here and in _bfeList are added in pairs, so row i of one list names the animation
	 * linked to row i of the other; valueChanged relies on this.
	 */
	private JList _idFeatsList;
	private JList _bfeList;
	private DefaultListModel _idfDlm;
	private DefaultListModel _bfeDlm;
	/**
	 * Combo box of identity-feature animation names not yet linked; Add removes each name it
	 * links.
	 */
	private JComboBox _idfAnims;
	private JComboBox _bfeAnims;
	private JButton _add;
	private JButton _ok;
	private JButton _cancel;
	private IdentityCueDialog _parent;
	private Avatar _avatar;
	/**
	 * Decides what Ok does: false means the next Ok builds the feature from the top fields, true
	 * means Ok hands _idfll to the parent and closes.
	 */
	private boolean _firstOk;
	private ie.garlabex.ac.world.idf.IdentityFeature _idFeature;
	
	private IdentityFeatureLinkedList _idfll;

	/**
	 * Shows an existing feature, with the element, URI, Add and Ok controls disabled so only the
	 * lists can be browsed.
	 */
	public IdentityFeatureDialog(IdentityCueDialog parent, Avatar avatar, IdentityFeatureLinkedList idfll)
	{
		super("Identity Cue: Feature");
		
		_parent = parent;
		_avatar = avatar;
		setup();
		_firstOk = true;
		
		_bfeNames.setSelectedItem(idfll.getIdentityFeature().getBodyFormElement());
		_bfeNames.setEnabled(false);
		_idfURI.setText(idfll.getIdentityFeature().getURI().toString());
		_idfURI.setEnabled(false);
		_add.setEnabled(false);
		_ok.setEnabled(false);
		
		if (idfll != null)
		{
			// For each animation of the feature's element that has a link, the pair is added to
			// the two lists in the same order so their rows stay aligned.
			String[] anims = _avatar.getSingleAnimations(idfll.getIdentityFeature().getBodyFormElement());
			for (int i = 0; i < anims.length; i++)
			{
				String idfAnim = idfll.getIdentityFeature().getAnimationLink(anims[i]);
				if (idfAnim != null)
				{
					_idfDlm.addElement(idfAnim);
					_bfeDlm.addElement(anims[i]);
					_idfAnims.removeItem(idfAnim);
					_bfeAnims.removeItem(anims[i]);
				}
			}
		}
		
		pack();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setVisible(true);
	}

	/**
	 * Opens the window for a new feature; the lists and Add stay disabled until a first Ok has
	 * created the feature.
	 */
	public IdentityFeatureDialog(IdentityCueDialog parent, Avatar avatar)
	{
		super("Identity Cue: Feature");
		
		_parent = parent;
		_avatar = avatar;
		_idfll = null;
		setup();
		_firstOk = false;
		
		_idFeatsList.setEnabled(false);
		_add.setEnabled(false);
		_bfeList.setEnabled(false);
		
		pack();
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setVisible(true);
	}
	/**
	 * Builds the dialog's components and fills the body-form element combobox
	 */
	private void setup()
	{
		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(2, 1));
		labelPanel.add(new JLabel("Body-Form Element"));
		labelPanel.add(new JLabel("URI"));
		
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new GridLayout(2, 1));
		_bfeNames = new JComboBox();
		fieldPanel.add(_bfeNames);
		_idfURI = new JTextField();
		fieldPanel.add(_idfURI);
		
		JPanel top = new JPanel();
		top.setLayout(new BorderLayout());
		top.add(labelPanel, BorderLayout.WEST);
		top.add(fieldPanel, BorderLayout.CENTER);
		top.setBorder(new LineBorder(new Color(0.0f, 0.0f, 0.0f)));
		container.add(top, BorderLayout.NORTH);
		
		_idfDlm = new DefaultListModel();
		_bfeDlm = new DefaultListModel();
		
		_idFeatsList = new JList(_idfDlm);
		_idFeatsList.setBackground(new Color(1.0f, 1.0f, 1.0f));
		_idFeatsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_idFeatsList.addListSelectionListener(this);
		_idFeatsList.setFixedCellWidth(150);
		JPanel idFeatPanel = new JPanel();
		idFeatPanel.setLayout(new BorderLayout());
		idFeatPanel.add(_idFeatsList, BorderLayout.CENTER);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setPreferredSize(new Dimension(340, 200));
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.getViewport().setView(idFeatPanel);
		
		JPanel bfePanel = new JPanel();
		bfePanel.setLayout(new BorderLayout());
		
		JPanel spacer = new JPanel();
		spacer.setBackground(new Color(0.0f, 0.0f, 0.0f));
		bfePanel.add(spacer, BorderLayout.EAST);
		
		_bfeList = new JList(_bfeDlm);
		_bfeList.setBackground(new Color(1.0f, 1.0f, 1.0f));
		_bfeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_bfeList.addListSelectionListener(this);
		bfePanel.add(_bfeList, BorderLayout.CENTER);
		bfePanel.setPreferredSize(new Dimension(170, 0));
		
		scrollPane.setRowHeaderView(bfePanel);
		scrollPane.setColumnHeaderView(new JLabel("Identity Feature"));
		JLabel label = new JLabel("Body-form Element");
		scrollPane.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, label);
		
		JPanel animationsCenter = new JPanel();
		animationsCenter.setLayout(new GridLayout(1, 1));
		animationsCenter.add(scrollPane);
		animationsCenter.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel labelsPanel = new JPanel();
		labelsPanel.setLayout(new GridLayout(2, 1));
		labelsPanel.add(new JLabel("Identity Feature Animation"));
		labelsPanel.add(new JLabel("Body-Form Element Animation"));
		
		JPanel addPanel2 = new JPanel();
		addPanel2.setLayout(new GridLayout(2, 1));
		_idfAnims = new JComboBox();
		addPanel2.add(_idfAnims);
		_bfeAnims = new JComboBox();
		addPanel2.add(_bfeAnims);
		
		JPanel addPanel = new JPanel();
		addPanel.setLayout(new BorderLayout());
		addPanel.add(labelsPanel, BorderLayout.WEST);
		addPanel.add(addPanel2, BorderLayout.CENTER);
		
		JPanel addPanel3 = new JPanel();
		addPanel3.setLayout(new BoxLayout(addPanel3, BoxLayout.LINE_AXIS));
		addPanel3.add(Box.createHorizontalGlue());
		_add = new JButton("Add");
		_add.addActionListener(this);
		addPanel3.add(_add);
		
		JPanel addPanelS = new JPanel();
		addPanelS.setLayout(new BorderLayout());
		addPanelS.add(addPanel, BorderLayout.CENTER);
		addPanelS.add(addPanel3, BorderLayout.SOUTH);
		
		JPanel animationsPanel = new JPanel();
		animationsPanel.setLayout(new BorderLayout());
		animationsPanel.add(new JLabel("Animations"), BorderLayout.NORTH);
		animationsPanel.add(animationsCenter, BorderLayout.CENTER);
		animationsPanel.add(addPanelS, BorderLayout.SOUTH);
		animationsPanel.setBorder(new LineBorder(new Color(0.0f, 0.0f, 0.0f)));
		container.add(animationsPanel, BorderLayout.CENTER);
		
		JPanel ok = new JPanel();
		ok.setLayout(new BoxLayout(ok, BoxLayout.LINE_AXIS));
		ok.add(Box.createHorizontalGlue());
		_ok = new JButton("Ok");
		_ok.addActionListener(this);
		ok.add(_ok);
		ok.add(Box.createRigidArea(new Dimension(10, 0)));
		_cancel = new JButton("Cancel");
		_cancel.addActionListener(this);
		ok.add(_cancel);
		
		container.add(ok, BorderLayout.SOUTH);
		
		// Filling starts at the avatar's root body form with no prefix, so each entry begins with
		// the root form's name.
		addComboElements(null, _avatar.getBodyForm());
	}
	/**
	 * Adds elements for the combobox
	 * @param prefix path of the enclosing body forms, or null at the root
	 * @param bodyForm body form whose elements are added
	 */
	private void addComboElements(String prefix, ie.garlabex.ac.world.bfl.BodyForm bodyForm)
	{
		// Builds this form's path, for example prefix "body" and form "head" give "body@head"; at
		// the root the path is just the form's name.
		String name = null;
		if (prefix == null)
		{
			name = bodyForm.getName();
		}
		else
		{
			name = prefix + "@" + bodyForm.getName();
		}
		Enumeration children = bodyForm.getChildren();
		while (children.hasMoreElements())
		{
			// Nested forms recurse with the extended path, so an element "eye" inside "head"
			// inside "body" is listed as "body@head@eye".
			BodyNode node = (BodyNode) children.nextElement();
			if (node instanceof ie.garlabex.ac.world.bfl.BodyForm)
			{
				addComboElements(name, (ie.garlabex.ac.world.bfl.BodyForm) node);
			}
			else
			{
				BodyElement element = (BodyElement) node;
				_bfeNames.addItem(name + "@" + element.getName());
			}
		}
	}
	/**
	 * Updates the list controls as their values change
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getSource() == _idFeatsList)
		{
			// Selecting a row in either list selects the same row in the other; under single
			// selection this replaces the previous selection, keeping one linked pair highlighted.
			int index = _idFeatsList.getAnchorSelectionIndex();
			_bfeList.addSelectionInterval(index, index);
		}
		else if (e.getSource() == _bfeList)
		{
			int index = _bfeList.getAnchorSelectionIndex();
			_idFeatsList.addSelectionInterval(index, index);
		}
	}
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == _add)
		{
			// Records the selected pair on the feature, then moves both names from the combo boxes
			// into the lists, so each name can be linked once per window.
			String idfAnim = (String) _idfAnims.getSelectedItem();
			String bfeAnim = (String) _bfeAnims.getSelectedItem();
			_idfll.getIdentityFeature().setAnimationLink(bfeAnim, idfAnim);
			_idfDlm.addElement(idfAnim);
			_bfeDlm.addElement(bfeAnim);
			_idfAnims.removeItem(idfAnim);
			_bfeAnims.removeItem(bfeAnim);

			// Add is turned off as soon as either side runs out of names, since a link needs one
			// from each.
			if ((_bfeAnims.getItemCount() == 0) ||
				(_idfAnims.getItemCount() == 0))
			{
				_add.setEnabled(false);
			}
		}
		else if (e.getSource() == _ok)
		{
			// The first Ok does all its setup inside one try; if any step throws, _firstOk stays
			// false and the user can correct the fields and press Ok again.
			if (!_firstOk)
			{
				try
				{
					String idfURI = _idfURI.getText();
					// A URI that fails to parse ends up in the URISyntaxException handler below,
					// before any feature is created.
					URI uri = new URI(idfURI);
					_idFeature = new ie.garlabex.ac.world.idf.IdentityFeature(uri);
					String bfe = (String) _bfeNames.getSelectedItem();
					_idFeature.setBodyFormElement(bfe);

					// Fills the element-animation combo box from the avatar's single animations of
					// the chosen element.
					String[] anims = _avatar.getSingleAnimations(bfe);
					for (int i = 0; i < anims.length; i++)
					{
						_bfeAnims.addItem(anims[i]);
					}

					// Fills the identity-feature combo box with the names of the animations the
					// new feature exposes.
					Enumeration idfAnims = _idFeature.getAnimations();
					while (idfAnims.hasMoreElements())
					{
						SingleAnimation animation = (SingleAnimation) idfAnims.nextElement();
						_idfAnims.addItem(animation.getName());
					}

					// The wrapper is what Add updates and what the second Ok passes to the parent.
					_idfll = new IdentityFeatureLinkedList(_idFeature);
					
					_bfeNames.setEnabled(false);
					_idfURI.setEnabled(false);
					_idFeatsList.setEnabled(true);
					_bfeList.setEnabled(true);
					_idfAnims.setEnabled(true);
					_bfeAnims.setEnabled(true);
					// Add is enabled only when both combo boxes have at least one name to pair.
					if ((_bfeAnims.getItemCount() > 0) && (_idfAnims.getItemCount() > 0))
					{
						_add.setEnabled(true);
					}
					_firstOk = true;
				}
				catch (URISyntaxException urie)
				{
					JTextArea error = new JTextArea();
					error.append("Problem with argument:\n\n");
					error.append(urie.getMessage());
					BodyFormDisplay.displayError(error, false);
				}
				catch (InvalidBodyFormException ibfe)
				{
					JTextArea error = new JTextArea();
					error.append("Error in body form description:\n\n");
					if (ibfe.getUri() != null)
					{
						error.append("File: " + ibfe.getUri().toString() + "\n\n");
					}
					error.append(ibfe.getProblem());
					BodyFormDisplay.displayError(error, false);
				}
				catch (Exception exc)
				{
					// Shows the message, exception class, thread name and full stack trace of any
					// other failure in an error window.
					JTextArea error = new JTextArea();
					error.append("Unexpected Error:\n\n");
					error.append(exc.getMessage() + "\n\n");
					error.append(exc.getClass().getName() + " in thread " + Thread.currentThread().getName() + "\n");
					StackTraceElement[] elements = exc.getStackTrace();
					for (int i = 0; i < elements.length; i++)
					{
						error.append("  at " + elements[i].toString() + "\n");
					}
					BodyFormDisplay.displayError(error, false);
				}
			}
			else
			{
				// Second Ok: the parent receives the wrapper with every link made through Add, and
				// this window is closed.
				_parent.addIdentityFeature(_idfll);
				dispose();
			}
		}
		else if (e.getSource() == _cancel)
		{
			dispose();
		}
	}
}
