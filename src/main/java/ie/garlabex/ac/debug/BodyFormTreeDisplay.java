/*
 * Shows a tree of body-form nodes above a read-only text area that describes the selected node.
 * The constructor registers the window as the tree's selection listener and describes the root at
 * once. Each later selection passes the node's user object to displayNode, which replaces the
 * text. displayNode branches on the object's runtime type: forms, other body nodes (treated as
 * elements), and everything else (treated as identity features). Output from methods that print to
 * a PrintStream is captured in a byte buffer before it is appended.
 */
package ie.garlabex.ac.debug;

import ie.garlabex.ac.world.bfl.Animation;
import ie.garlabex.ac.world.bfl.AnimationState;
import ie.garlabex.ac.world.bfl.AnimationStep;
import ie.garlabex.ac.world.bfl.BodyElement;
import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.bfl.BodyNode;
import ie.garlabex.ac.world.bfl.Capab;
import ie.garlabex.ac.world.bfl.ElementModifier;
import ie.garlabex.ac.world.bfl.FreeColourModifier;
import ie.garlabex.ac.world.bfl.GroupAnimation;
import ie.garlabex.ac.world.bfl.HighAnimation;
import ie.garlabex.ac.world.bfl.InvisibilityModifier;
import ie.garlabex.ac.world.bfl.KeyFrame;
import ie.garlabex.ac.world.bfl.SingleAnimation;
import ie.garlabex.ac.world.idf.IdentityFeature;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.vecmath.Quat4d;

/**
 * The tree passed in must hold DefaultMutableTreeNode nodes whose user objects are BodyNode or
 * IdentityFeature, or the casts in valueChanged and displayNode throw ClassCastException.
 */
public class BodyFormTreeDisplay extends JFrame implements TreeSelectionListener {
	
	private JTree _jTree;
	private JTextArea _jta;
	
	public BodyFormTreeDisplay(JTree tree) {
		super("Body-Form Tree");
		this._jTree = tree;
		
		Container pane = this.getContentPane();
		// Two rows of equal height: the tree on top and the details underneath.
		pane.setLayout(new GridLayout(2,1));
		
		JScrollPane scroll = new JScrollPane(tree);
		tree.addTreeSelectionListener(this);
		pane.add(scroll);
		
		_jta = new JTextArea("Click on a node for further information.");
		_jta.setEditable(false);
		pane.add(new JScrollPane(_jta));
		
		// The root's user object must be a BodyNode. Because displayNode calls setText, the
		// placeholder message is replaced before the window is shown.
		Object root = ((DefaultMutableTreeNode)_jTree.getModel().getRoot()).getUserObject();
		displayNode(((BodyNode)root));

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setSize(450, 600);
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the window: on a 1920x1080 screen a 450x600 frame is placed at (735, 240).
		this.setLocation((screen.width - this.getWidth()) / 2, (screen.height - this.getHeight()) / 2);
			
		setVisible(true);
	}
	
	public void valueChanged(TreeSelectionEvent e){
		// Only the user object of the last component in the selected path, the newly chosen node,
		// is described.
		Object o = ((DefaultMutableTreeNode)e.getPath().getLastPathComponent()).getUserObject();
		displayNode(o);
	}
	
	public void displayNode(Object o){
		// setText discards the previous node's description, and every later step appends to it.
		_jta.setText(o.toString() + "\n");
		
		if(o instanceof BodyNode){
			BodyNode b = (BodyNode)o;
			if(b.hasType()){
				_jta.append("implements type " + b.getType().getName() + "\n");
			}
			_jta.append("\n");
			
			// Any BodyNode that is not a BodyForm is cast to BodyElement.
			if(b instanceof BodyForm){	
				BodyForm f = (BodyForm)b;
				_jta.append("Position: " + f.getInitialPosition() + "\n");
				Quat4d r = f.getInitialRotation();
				_jta.append("Rotation: (" + r.w + ", <" + r.x + ", " + r.y + ", " + r.z + ">)\n");
				_jta.append("Scale: " + f.getInitialScale() + "\n");
	
				if(f.hasAnimations()){
					Enumeration ani = f.getAnimations();
					while(ani.hasMoreElements()){
						HighAnimation a = (HighAnimation)ani.nextElement();

						// Puts the output of HighAnimation.print(PrintStream ps)
						// into an appendable object for a JTextArea
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						a.print(new PrintStream(baos));
						_jta.append(baos.toString());
						
						_jta.append("\n");
					}
				}
				
				Enumeration ble = f.getCapabilities();
				while(ble.hasMoreElements()){
					Capab c = (Capab)ble.nextElement();

					// Puts the output of Capab.print(PrintStream ps)
					// into an appendable object for a JTextArea
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					c.print(new PrintStream(baos));
					_jta.append(baos.toString());
					
					_jta.append("\n");
				}
				
			} else {
				BodyElement e = (BodyElement)b;
				
				if (e.getInitiallyHidden()){
					_jta.append("Initially hidden.\n\n");
				}
				
				Enumeration kfr = e.getKeyFrames();
				// The flag adds the separating blank line only when at least one keyframe was
				// printed, so an element with no keyframes gets no extra gap.
				boolean kf = false;
				while(kfr.hasMoreElements()){
					kf = true;
					KeyFrame k = (KeyFrame)kfr.nextElement();
					_jta.append(k.toString() + "\n");
				}
				if(kf){_jta.append("\n");}
				
				_jta.append("The initial frame is " + e.getInitialFrame() + "\n\n");
				
				Enumeration mod = e.getModifications();
				while(mod.hasMoreElements()){
					ElementModifier omod = (ElementModifier)mod.nextElement();
					// Only invisibility and free-colour modifiers produce output. Other
					// ElementModifier kinds are passed over.
					if (omod instanceof InvisibilityModifier){
						InvisibilityModifier im = (InvisibilityModifier)omod;
						if (im.isEverything()){ _jta.append("This is invisible\n\n");} 
						else { _jta.append(im.getPartName() + " is invisible\n\n");}
					} else if (omod instanceof FreeColourModifier){
					FreeColourModifier fcm = (FreeColourModifier)omod;
					
					fcm.entire();
					
					fcm.getColourNumber();
					fcm.getSubobject();
					// With entire() true this reads, for example, "Identity colour 2 consists of
					// this". Otherwise it names the subobject.
					String desc = "Identity colour "
						+ fcm.getColourNumber()
						+ " consists of "
						+ (fcm.entire() ? "this" : fcm.getSubobject())
						+ "\n\n";
						
					_jta.append(desc);
					}
				}
				
				Enumeration ani = e.getAnimations();
				while(ani.hasMoreElements()){
                    Animation a = (Animation)ani.nextElement();
					// Anything that is not a SingleAnimation is cast to GroupAnimation, which is
					// printed as a braced list of its steps.
					if (a instanceof SingleAnimation){
						SingleAnimation sa = (SingleAnimation)a;
						_jta.append(sa.toString() + "\n\n");
                    }
					else {
                        GroupAnimation ga = (GroupAnimation)a;
						_jta.append("Compound animation " + ga.getName()
						+ (ga.getLooping() ? " loops" : "")
						+ " {\n");
						for(int j=0; j < ga.getNumSteps(); j++){
							AnimationStep as = ga.getStep(j);
							String desc = "";
							
							// Steps that are single animations are given by name only, so a group
							// lists references rather than full definitions.
							if(as instanceof SingleAnimation){
								desc = "Animation " + ((SingleAnimation)as).getName(); 
							} else{
								desc = as.toString();
							}
							
							_jta.append("  " + desc + "\n");
						}
						_jta.append("}\n\n");
					}
				}
				
				Enumeration ase = e.getAnimationStates();
				while(ase.hasMoreElements()){
					AnimationState a = (AnimationState)ase.nextElement();
					_jta.append("Animation state " + a.getName() + " {\n");
					Animation[] aa = a.getPossibleAnimations();
					for(int j=0; j < aa.length; j++){
						Animation ani2 = aa[j];
						// getDestination must return non-null for every animation the state
						// reports as possible.
						_jta.append("  Animation " + ani2.getName()
							+ " --> " + a.getDestination(ani2).getName() + "\n");
					}
					_jta.append("}\n\n");
				}
					
				AnimationState initial = e.getInitialState();
				// An element may have no initial state, in which case this line is left out.
				if(initial != null){
					_jta.append("The initial state is " + initial.getName() + "\n\n");
				}
				
				Enumeration ble = e.getCapabilities();
				while(ble.hasMoreElements()){
					Capab c = (Capab)ble.nextElement();
					
					// Puts the output of Capab.print(PrintStream ps)
					// into an appendable object for a JTextArea
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					c.print(new PrintStream(baos));
					
					_jta.append(baos.toString());
					
					_jta.append("\n\n");
				}
				
			}
		} else{
			// Any user object that is not a BodyNode is assumed to be an IdentityFeature.
			IdentityFeature f = (IdentityFeature)o;
	
			_jta.append("\n");

			Enumeration kfr = f.getKeyFrames();
			boolean kf = false;
			while(kfr.hasMoreElements()){
				kf = true;
				KeyFrame k = (KeyFrame)kfr.nextElement();
				_jta.append(k.toString() + "\n");
			}
			if (kf){ _jta.append("\n"); }
			
			_jta.append("The initial frame is " + f.getInitialFrame() + "\n\n");
			
			Enumeration ani = f.getAnimations();
			while(ani.hasMoreElements()){
				Animation a = (Animation)ani.nextElement();
				// Only single animations are listed for features. Start and stop frames are
				// separated by a space, e.g. "Animation blink from 3 7".
				if(a instanceof SingleAnimation){
					SingleAnimation sa = (SingleAnimation)a;
					_jta.append("Animation " + sa.getName() + " from " + sa.getStartFrame() 
						+ " " + sa.getStopFrame() + "\n");
                }
			}
			
			_jta.append("\n");

			_jta.append(f.getAnimationLinkString());
			
			_jta.append("\n\n");
			
		}
	}
	
}
