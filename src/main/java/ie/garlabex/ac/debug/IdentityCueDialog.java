/*
 * A Swing window for editing an avatar's two identity colours and its linked list of identity
 * features, writing the results back to the avatar on Ok. The constructor builds the layout and
 * loads the avatar's colours into sliders and read-only fields. It also copies each feature's URI
 * and body-form element into two parallel list models, whose rows share an index with the nodes of
 * the feature chain. Slider, checkbox, list and button events all come back to this object, which
 * records edits in _changed. Ok pushes colours and features to the avatar, re-applies its body
 * form and asks the parent display to refresh its combo, but only when _changed is set.
 */
package ie.garlabex.ac.debug;

import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.IdentityFeatureLinkedList;
import ie.garlabex.ac.world.VRConstants;
import ie.garlabex.ac.world.bfl.BodyForm;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color3f;

/**
 * One object serves as change, list-selection and action listener for every control it creates, so
 * each handler tells controls apart by comparing the event source against these fields.
 */
public class IdentityCueDialog extends JFrame implements ChangeListener, ListSelectionListener, ActionListener
{
	/**
	 * Set by any edit that should be saved; Ok skips every write to the avatar while it is false,
	 * so closing after no edits leaves the avatar as it was.
	 */
	private boolean _changed;

	private JPanel _colourPanel0;
	private JTextField _redField0, _greenField0, _blueField0;
	private JSlider _redSlider0, _greenSlider0, _blueSlider0;
	private JCheckBox _check0;

	private JPanel _colourPanel1;
	private JTextField _redField1, _greenField1, _blueField1;
	private JSlider _redSlider1, _greenSlider1, _blueSlider1;
	private JCheckBox _check1;

	/**
	 * Parallel lists: row i of each model describes the same node, the i-th in the chain from
	 * _firstIdentityFeature, and loading, adding and removing always update both models together
	 * to keep that alignment.
	 */
	private JList _idFeatsList, _bfeList;
	private DefaultListModel _idfDlm, _bfeDlm;

	private JButton _add, _viewEdit, _remove;
	private JButton _ok, _cancel;

	/**
	 * Head of the working feature chain; it starts as the avatar's own chain and is edited in
	 * place by the add and remove paths.
	 */
	private IdentityFeatureLinkedList _firstIdentityFeature;


	private Avatar _avatar;
	private BodyFormDisplay parent;


	public IdentityCueDialog(Avatar avatar, BodyFormDisplay display)
	{
		super("Identity Cues");

		_avatar = avatar;
		parent = display;
		_changed = false;

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());


		//
		// The top of the dialogue is for the two identity colour
		// Each sub-panel contains a checkbox, followed by a colour panel
		// and three sliders/text components.

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		_check0 = new JCheckBox();
		_check0.addActionListener(this);
		panel.add(_check0, BorderLayout.WEST);
		panel.add(new JLabel("Colour 0"), BorderLayout.CENTER);

		_colourPanel0 = new JPanel();
		_colourPanel0.setPreferredSize(new Dimension(50, 4));
		_colourPanel0.setBorder(new LineBorder(new Color(0f, 0f, 0f)));
		_colourPanel0.setBackground(new Color(1f, 1f, 1f));
		panel.add(_colourPanel0, BorderLayout.EAST);

		JPanel panel1 = new JPanel();
		panel1.setLayout(new GridLayout(3, 1));
		panel1.add(new JLabel("Red"));
		panel1.add(new JLabel("Green"));
		panel1.add(new JLabel("Blue"));

		JPanel panel2 = new JPanel();
		panel2.setLayout(new GridLayout(3, 1));

		// Sliders hold a colour component times 100, so 0 to 100 maps to 0.0 to 1.0; the starting
		// value of 100 matches the white preview panel.
		_redSlider0 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_redSlider0.addChangeListener(this);
		panel2.add(_redSlider0);

		_greenSlider0 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_greenSlider0.addChangeListener(this);
		panel2.add(_greenSlider0);

		_blueSlider0 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_blueSlider0.addChangeListener(this);
		panel2.add(_blueSlider0);

		JPanel panel3 = new JPanel();
		panel3.setLayout(new GridLayout(3, 1));
		// Read-only mirrors of the sliders, showing each component as a float from 0.0 to 1.0.
		_redField0 = new JTextField("1.0");
		_redField0.setEditable(false);
		_redField0.setPreferredSize(new Dimension(50, 2));
		panel3.add(_redField0);
		_greenField0 = new JTextField("1.0");
		_greenField0.setEditable(false);
		panel3.add(_greenField0);
		_blueField0 = new JTextField("1.0");
		_blueField0.setEditable(false);
		panel3.add(_blueField0);

		JPanel panel4 = new JPanel();
		panel4.setLayout(new BorderLayout());
		panel4.add(panel, BorderLayout.NORTH);
		panel4.add(panel1, BorderLayout.WEST);
		panel4.add(panel2, BorderLayout.CENTER);
		panel4.add(panel3, BorderLayout.EAST);
		panel4.setBorder(new LineBorder(new Color(0f, 0f, 0f)));


		//
		// Exactly the same to get the second identity cue colour

		panel = new JPanel();
		panel.setLayout(new BorderLayout());

		_check1 = new JCheckBox();
		_check1.addActionListener(this);
		panel.add(_check1, BorderLayout.WEST);
		panel.add(new JLabel("Colour 1"), BorderLayout.CENTER);

		_colourPanel1 = new JPanel();
		_colourPanel1.setPreferredSize(new Dimension(50, 4));
		_colourPanel1.setBorder(new LineBorder(new Color(0f, 0f, 0f)));
		_colourPanel1.setBackground(new Color(1f, 1f, 1f));
		panel.add(_colourPanel1, BorderLayout.EAST);

		JPanel panel5 = new JPanel();
		panel5.setLayout(new GridLayout(3, 1));
		panel5.add(new JLabel("Red"));
		panel5.add(new JLabel("Green"));
		panel5.add(new JLabel("Blue"));

		JPanel panel6 = new JPanel();
		panel6.setLayout(new GridLayout(3, 1));

		_redSlider1 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_redSlider1.addChangeListener(this);
		panel6.add(_redSlider1);

		_greenSlider1 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_greenSlider1.addChangeListener(this);
		panel6.add(_greenSlider1);

		_blueSlider1 = new JSlider(JSlider.HORIZONTAL, 0, 100, 100);
		_blueSlider1.addChangeListener(this);
		panel6.add(_blueSlider1);

		JPanel panel7 = new JPanel();
		panel7.setLayout(new GridLayout(3, 1));
		_redField1 = new JTextField("1.0");
		_redField1.setEditable(false);
		_redField1.setPreferredSize(new Dimension(50, 2));
		panel7.add(_redField1);
		_greenField1 = new JTextField("1.0");
		_greenField1.setEditable(false);
		panel7.add(_greenField1);
		_blueField1 = new JTextField("1.0");
		_blueField1.setEditable(false);
		panel7.add(_blueField1);

		JPanel panel8 = new JPanel();
		panel8.setLayout(new BorderLayout());
		panel8.add(panel, BorderLayout.NORTH);
		panel8.add(panel5, BorderLayout.WEST);
		panel8.add(panel6, BorderLayout.CENTER);
		panel8.add(panel7, BorderLayout.EAST);
		panel8.setBorder(new LineBorder(new Color(0f, 0f, 0f)));


		//
		// Put the two sub-panels together

		JPanel sliders = new JPanel();
		sliders.setLayout(new GridLayout(2, 1));
		sliders.add(panel4);
		sliders.add(panel8);

		contentPane.add(sliders, BorderLayout.NORTH);


		//
		// Now set up the set of identity cues

		_idfDlm = new DefaultListModel();
		_bfeDlm = new DefaultListModel();

		_idFeatsList = new JList(_idfDlm);
		_idFeatsList.setBackground(new Color(1f, 1f, 1f));
		_idFeatsList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		_idFeatsList.addListSelectionListener(this);
		_idFeatsList.setFixedCellWidth(150);
		JPanel panelA = new JPanel();
		panelA.setLayout(new BorderLayout());
		panelA.add(_idFeatsList, BorderLayout.CENTER);

		JScrollPane scroll = new JScrollPane();
		scroll.setPreferredSize(new Dimension(340, 200));
		scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.getViewport().setView(panelA);

		JPanel panel10 = new JPanel();
		panel10.setLayout(new BorderLayout());
		JPanel panelE = new JPanel();
		panelE.setBackground(new Color(0f, 0f, 0f));	// spacer - should be colour of border
		panel10.add(panelE, BorderLayout.EAST);
		_bfeList = new JList(_bfeDlm);
		_bfeList.setBackground(new Color(1f, 1f, 1f));
		_bfeList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
		_bfeList.addListSelectionListener(this);
		panel10.add(_bfeList, BorderLayout.CENTER);
		panel10.setPreferredSize(new Dimension(170, 0));

		// The body-form element list sits in the scroll pane's row header, so it scrolls
		// vertically with the identity feature list and matching rows stay side by side.
		scroll.setRowHeaderView(panel10);

		scroll.setColumnHeaderView(new JLabel("Identity Features"));
		scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, new JLabel("Body-form Elements"));

		JPanel features = new JPanel();
		features.setLayout(new GridLayout(1, 1));
		features.add(scroll);


		_add = new JButton("Add");
		_add.addActionListener(this);
		_viewEdit = new JButton("View");
		_viewEdit.addActionListener(this);
		// View and Remove start disabled; valueChanged enables them once a row is selected.
		_viewEdit.setEnabled(false);
		_remove = new JButton("Remove");
		_remove.addActionListener(this);
		_remove.setEnabled(false);

		//
		// This horizontalBox has the three buttons

		JPanel horizontalBox = new JPanel();
		horizontalBox.setLayout(new BoxLayout(horizontalBox, BoxLayout.LINE_AXIS));
		horizontalBox.add(_add);
		horizontalBox.add(Box.createRigidArea(new Dimension(10, 0)));
		horizontalBox.add(_viewEdit);
		horizontalBox.add(Box.createRigidArea(new Dimension(10, 0)));
		horizontalBox.add(_remove);
		horizontalBox.add(Box.createHorizontalGlue());

		JPanel panelB = new JPanel();
		panelB.setLayout(new BorderLayout());
		panelB.add(new JLabel("Features:"), BorderLayout.NORTH);
		panelB.add(features, BorderLayout.CENTER);
		panelB.add(new JPanel(), BorderLayout.EAST);	// just for border
		panelB.add(new JPanel(), BorderLayout.WEST);	// spacer
		panelB.add(horizontalBox, BorderLayout.SOUTH);
		panelB.setBorder(new LineBorder(new Color(0f, 0f, 0f)));

		contentPane.add(panelB, BorderLayout.CENTER);

		//
		// OK, Cancel buttons at bottom

		JPanel panelC = new JPanel();
		panelC.setLayout(new BoxLayout(panelC, BoxLayout.LINE_AXIS));
		panelC.add(Box.createHorizontalGlue());
		_ok = new JButton("Ok");
		_ok.addActionListener(this);
		panelC.add(_ok);

		panelC.add(Box.createRigidArea(new Dimension(10, 0)));
		_cancel = new JButton("Cancel");
		_cancel.addActionListener(this);
		panelC.add(_cancel);

		contentPane.add(panelC, BorderLayout.SOUTH);

		// Packing happens before the avatar's values are loaded. Setting slider values below fires
		// stateChanged, which marks the dialog as edited; that mark is cleared once they are set.
		pack();

		Color3f col0 = avatar.getIdentityColour(VRConstants.COLOUR_1);
		Color3f col1 = avatar.getIdentityColour(VRConstants.COLOUR_2);
	
		
		// A missing colour leaves its checkbox unticked
		
		if (col0 == null)
			_check0.setSelected(false);
		else
		{
			_check0.setSelected(true);
    		// The slider takes the component truncated to an int while the field gets the exact
    		// float: x = 0.456 puts the slider at 45, and setText then overwrites the "0.45"
    		// written by stateChanged with "0.456".
    		_redSlider0.setValue((int) (col0.x*100));
    		_redField0.setText("" + col0.x);
    		_greenSlider0.setValue((int) (col0.y*100));
    		_greenField0.setText("" + col0.y);
    		_blueSlider0.setValue((int) (col0.z*100));
    		_blueField0.setText("" + col0.z);
    		_colourPanel0.setBackground(new Color(col0.x, col0.y, col0.z));
		}
		
		if (col1 == null)
			_check1.setSelected(false);
		else
		{
			_check1.setSelected(true);
    		_redSlider1.setValue((int) (col1.x*100));
    		_redField1.setText("" + col1.x);
    		_greenSlider1.setValue((int) (col1.y*100));
    		_greenField1.setText("" + col1.y);
    		_blueSlider1.setValue((int) (col1.z*100));
    		_blueField1.setText("" + col1.z);
    		_colourPanel1.setBackground(new Color(col1.x, col1.y, col1.z));
		}	
		_changed = false;
		
		// Features are loaded after the edit mark is cleared; filling the list models does not
		// touch _changed.
		_firstIdentityFeature = avatar.getIdentityFeatures();
		IdentityFeatureLinkedList idf = _firstIdentityFeature;
		while (idf != null)
		{
			_idfDlm.addElement(idf.getIdentityFeature().getURI());
			_bfeDlm.addElement(idf.getIdentityFeature().getBodyFormElement());
			idf = idf.getNext();
		}

		// Closing through the window frame only disposes it, so unsaved edits are dropped just as
		// with Cancel.
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setVisible(true);
	}
	
	
	/**
	 * Appends a chain of one or more nodes to the working list, or makes it the head when the list
	 * is empty, then adds a row to both models for idf and every node after it, marking the dialog
	 * edited.
	 */
	public void addIdentityFeature(IdentityFeatureLinkedList idf)
	{
		_changed = true;
		if (_firstIdentityFeature == null)
			_firstIdentityFeature = idf;
		else
			_firstIdentityFeature.add(idf);
			
		while (idf != null)
		{
			_idfDlm.addElement(idf.getIdentityFeature().getURI());
			_bfeDlm.addElement(idf.getIdentityFeature().getBodyFormElement());
			idf = idf.getNext();
		}
	}
	

	/**
	 * All six sliders are read on every event, but only the field of the slider that fired is
	 * updated; the preview panel of the affected colour is repainted from all three of its
	 * sliders. Example: red slider 0 moved to 25 with green and blue at 100 shows "0.25" and a
	 * preview of Color(0.25, 1.0, 1.0).
	 */
	public void stateChanged(ChangeEvent e)
	{
		boolean changed0 = false;
		float r0 = _redSlider0.getValue()/100f;
		float g0 = _greenSlider0.getValue()/100f;
		float b0 = _blueSlider0.getValue()/100f;
		boolean changed1 = false;
		float r1 = _redSlider1.getValue()/100f;
		float g1 = _greenSlider1.getValue()/100f;
		float b1 = _blueSlider1.getValue()/100f;


		if (e.getSource() == _redSlider0)
		{
			_redField0.setText("" + r0);
			changed0 = true;
		}
		else if (e.getSource() == _greenSlider0)
		{
			_greenField0.setText("" + g0);
			changed0 = true;
		}
		else if (e.getSource() == _blueSlider0)
		{
			_blueField0.setText("" + b0);
			changed0 = true;
		}
		else if (e.getSource() == _redSlider1)
		{
			_redField1.setText("" + r1);
			changed1 = true;
		}
		else if (e.getSource() == _greenSlider1)
		{
			_greenField1.setText("" + g1);
			changed1 = true;
		}
		else if (e.getSource() == _blueSlider1)
		{
			_blueField1.setText("" + b1);
			changed1 = true;
		}

		if (changed0)
		{
			_colourPanel0.setBackground(new Color(r0, g0, b0));
			
			// For colour 0 a slider move counts as an edit only while its checkbox is ticked,
			// since an unticked colour is saved as null.
			if (_check0.isSelected())
				_changed = true;
		}
		if (changed1)
		{
			_colourPanel1.setBackground(new Color(r1, g1, b1));
			_changed = true;
			
			if (_check1.isSelected())
				_changed = true;
		}
	}
	
	/**
	 * ListSelectionListener for the lists of Identity Features and Body-form Elements.
	 */
	public void valueChanged(ListSelectionEvent e)
	{
		// Selecting a row in either list selects the same index in the other, so both columns
		// highlight one feature. Under single selection addSelectionInterval replaces the previous
		// selection, and the mirrored change calls this method again for the other list, which
		// reselects an already-selected row.
		if (e.getSource() == _idFeatsList)
		{
			int index = _idFeatsList.getAnchorSelectionIndex();
			_bfeList.addSelectionInterval(index, index);
			_viewEdit.setEnabled(true);
			_remove.setEnabled(true);
		}
		else if (e.getSource() == _bfeList)
		{
			int index = _bfeList.getAnchorSelectionIndex();
			_idFeatsList.addSelectionInterval(index, index);
			_viewEdit.setEnabled(true);
			_remove.setEnabled(true);
		}
	}
	

	public void actionPerformed(ActionEvent e)
	{
		// Ticking or unticking either colour counts as an edit, so Ok will then write that colour
		// or null.
		if (e.getSource() == _check0 || e.getSource() == _check1)
		{
			_changed = true;
		}
		
		else if (e.getSource() == _viewEdit)
		{
			// The index is read from the body-form list; both lists hold the same row, and
			// getIndex walks the chain to the matching node.
			int index = _bfeList.getSelectedIndex();
			if (index != -1)
			{
				if (_firstIdentityFeature != null)
				{
					IdentityFeatureLinkedList idl = _firstIdentityFeature.getIndex(index);
					IdentityFeatureDialog ifd = new IdentityFeatureDialog(this, _avatar, idl);
				}
			}
		}

		else if (e.getSource() == _add)
		{
			// The add dialog is given this window and then runs on its own.
			IdentityFeatureDialog ifd = new IdentityFeatureDialog(this, _avatar);
		}
		
		
		else if (e.getSource() == _remove)
		{
			int index = _bfeList.getSelectedIndex();
			if (index != -1)
			{
				if (_firstIdentityFeature != null)
				{
					// Removing row 0 just moves the head reference to the second node, since the
					// head has no predecessor in the chain; other rows are unlinked by
					// removeIndex.
					if (index == 0)
						_firstIdentityFeature = _firstIdentityFeature.getNext();
					else
						_firstIdentityFeature.removeIndex(index);
						
					// Both models drop the same index so their rows stay aligned with the chain.
					_bfeDlm.removeElementAt(index);
					_idfDlm.removeElementAt(index);
					
					_changed = true;
				}
			}
		}
		
		
		else if (e.getSource() == _ok)
		{
			if (_changed)
			{
        		Color3f col0 = null;
        		// An unticked colour is passed as null instead of its slider values; ticked with
        		// sliders 50, 0 and 100 gives Color3f(0.5, 0.0, 1.0).
        		if (_check0.isSelected())
        		{
            		float r0 = _redSlider0.getValue()/100f;
            		float g0 = _greenSlider0.getValue()/100f;
            		float b0 = _blueSlider0.getValue()/100f;
            		
            		col0 = new Color3f(r0, g0, b0);
        		}
        		_avatar.setIdentityColour(VRConstants.COLOUR_1, col0);
        		
        		
        		Color3f col1 = null;
        		if (_check1.isSelected())
        		{
            		float r1 = _redSlider1.getValue()/100f;
            		float g1 = _greenSlider1.getValue()/100f;
            		float b1 = _blueSlider1.getValue()/100f;

            		col1 = new Color3f(r1, g1, b1);
        		}
        		_avatar.setIdentityColour(VRConstants.COLOUR_2, col1);
        		
        		
        		// Each node of the working chain is handed to the avatar in chain order.
        		IdentityFeatureLinkedList idf = _firstIdentityFeature;
        		while (idf != null)
        		{
        			ie.garlabex.ac.world.idf.IdentityFeature _identityFeat = idf.getIdentityFeature();			
        			_avatar.setIdentityFeature(_identityFeat);
        			idf = idf.getNext();
        		}
        		
				// now to change entire avatar if necessary
				BodyForm oldBodyForm = _avatar.getBodyForm();
				_avatar.changeBodyForm(oldBodyForm);
				
        		parent.updateCombo();
			}
			// The window is disposed whether or not anything was written.
			this.dispose();
		}
		
		
		else if (e.getSource() == _cancel)
		{
			this.dispose();
		}
	}
	
}
