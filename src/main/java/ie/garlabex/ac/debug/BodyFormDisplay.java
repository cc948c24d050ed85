/*
 * Shows an Avatar in a Java 3D window and lets the user trigger and stop its animations. main
 * reads a body form from the URI argument, initialises body types from that URI's folder, loads
 * the form onto a fresh Avatar and builds the frame. The constructor assembles the scene graph and
 * the controls; updateCombo lists playable animations first and "Stop" entries after them, and
 * actionPerformed depends on that order to map a selected index back to part and animation names.
 * Failures are shown through displayError, and failures during startup end the program when their
 * window is closed.
 */
package ie.garlabex.ac.debug;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.bfl.InvalidBodyFormException;
import ie.garlabex.ac.world.exception.AvatarException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

/**
* Frame containing an Avatar scene graph.
*/
public class BodyFormDisplay extends Frame implements WindowListener, ActionListener {
    /**
     * The avatar being shown; updateCombo and every button handler read its animation state.
     */
    private Avatar             _avatar;
    /**
     * Parallel to _animations and index-aligned with the first entries of the choice; both are
     * null when the avatar reports no playable animation.
     */
    private String[]           _parts;
    private String[]           _animations;
    /**
     * Parallel to _loopingAnimations and aligned with the choice entries that follow the playable
     * ones.
     */
    private String[]           _loopingParts;
    private String[]           _loopingAnimations;
    /**
     * The group that the mouse behaviours move and the Reset Rotation button restores; it holds
     * the avatar and the axis lines.
     */
    private TransformGroup     _objRot;
    private Button             _triggerAnimation;
    private Button             _showTree;
    private Button             _resetMouseRotations;
    private Button             _showIDCues;
    private Choice             _comboBox;
    
    /**
     * A new Transform3D is the identity, so setting it undoes every mouse rotation and zoom at
     * once.
     */
    private static Transform3D IDENTITY_TRANSFORM = new Transform3D();
    
    /**
    * Creates a new BodyFormDisplay showing the given avatar.
    */
    public BodyFormDisplay(Avatar avatar, Bounds applicationBounds) {
        super("Body Form");
        
        _avatar = avatar;
        
        // set up configuration
        GraphicsConfiguration config =
                SimpleUniverse.getPreferredConfiguration();
        
        Canvas3D canvas = new Canvas3D(config);
        SimpleUniverse universe = new SimpleUniverse(canvas);
        
        ViewingPlatform vp = universe.getViewingPlatform();
        
        
        // Geometry nearer than 0.1 or farther than 700 from the viewer is clipped.
        universe.getViewer().getView().setBackClipDistance(700.0);
        universe.getViewer().getView().setFrontClipDistance(0.1);
        
        TransformGroup vw_rot = vp.getViewPlatformTransform();
        Transform3D t3d = new Transform3D();
        // The quaternion (0, 1, 0, 0) is a half turn about Y, so the viewer at z = -2.5 looks
        // along +Z back toward the origin instead of along the default -Z.
        t3d.setTranslation(new Vector3f(0.0f,0.0f,-2.5f));
        t3d.setRotation(new Quat4f(0.0f, 1.0f, 0.0f, 0.0f));
        vw_rot.setTransform(t3d);
        
        TransformGroup objRot = new TransformGroup();
        
        objRot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        objRot.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        
        // Create the root of the branch graph
        BranchGroup objRoot = new BranchGroup();
        
        Background background = new Background(new Color3f(1.0f,1.0f,1.0f));
        background.setApplicationBounds(applicationBounds);
        objRoot.addChild(background);
        
        TransformGroup tg = new TransformGroup();
        Transform3D trans = new Transform3D();
        
        // The cast requires the avatar's bounds to be a BoundingSphere; any other Bounds type
        // throws ClassCastException here.
        double avatarSize = ((BoundingSphere) _avatar.getBranchGroup().getBounds()).getRadius();
        
        // Pushes the avatar away from the viewer in proportion to its size; a radius of 0.2 places
        // it at z = 2, which is 4.5 units in front of the viewer at -2.5.
        trans.setTranslation(new Vector3d(0.0,0.0,avatarSize * 10));
        tg.setTransform(trans);
        
        objRoot.addChild(tg);
        
        _objRot = new TransformGroup();
        
        // Both capabilities must be set before the graph is compiled and goes live, or the mouse
        // behaviours and the reset button cannot read or write this transform.
        _objRot.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        _objRot.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        
        MouseRotate myMouseRotate = new MouseRotate(_objRot);
        // The behaviour runs only while this small sphere at the origin intersects the viewer's
        // activation region.
        myMouseRotate.setSchedulingBounds(
                new BoundingSphere(new Point3d(0.0,0.0,0.0), 0.1));
        _objRot.addChild(myMouseRotate);
        
        MouseZoom myMouseZoom = new MouseZoom(_objRot);
        // Scales how far each mouse movement zooms the group.
        myMouseZoom.setFactor(0.1);
        myMouseZoom.setSchedulingBounds(
                new BoundingSphere(new Point3d(0.0,0.0,0.0), 0.1));
        _objRot.addChild(myMouseZoom);
        
        // Putting the avatar under _objRot makes rotation, zoom and reset act on it; a Java 3D
        // node can have only one parent, so this branch must not be attached elsewhere.
        _objRot.addChild(_avatar.getBranchGroup());
        
        tg.addChild(_objRot);
        
        Color3f col = new Color3f(0.0f, 0.0f, 0.0f);
        Appearance app = new Appearance();

        ColoringAttributes colorAtt = new ColoringAttributes(col, 
                ColoringAttributes.SHADE_FLAT);
        app.setColoringAttributes(colorAtt);

        // LineArray pairs consecutive vertices, so six points draw three black segments of length
        // 10 from the origin along +X, +Y and -Z.
        Point3f[] axisVerts = new Point3f[6];
        
        axisVerts[0] = new Point3f(0.0f, 0.0f, 0.0f);        
        axisVerts[1] = new Point3f(10.0f, 0.0f, 0.0f);        
        axisVerts[2] = new Point3f(0.0f, 0.0f, 0.0f);        
        axisVerts[3] = new Point3f(0.0f, 10.0f, 0.0f);        
        axisVerts[4] = new Point3f(0.0f, 0.0f, 0.0f);        
        axisVerts[5] = new Point3f(0.0f, 0.0f, -10.0f);
        
        LineArray ax = new LineArray(6, LineArray.COORDINATES);
        
        ax.setCoordinates(0, axisVerts);
        
        Shape3D as = new Shape3D(ax, app);
        // Attached to _objRot so the axes turn together with the avatar.
        _objRot.addChild(as);
        
        
        Color3f light1Color = new Color3f(0.4f, 0.4f, 0.4f);
        Vector3f light1Direction  = new Vector3f(1.0f, -1.0f, 1.0f);
        // right, down, drop backwards
        Color3f ambientColor = new Color3f(0.4f, 0.4f, 0.4f);
        AmbientLight ambientLightNode = new AmbientLight(ambientColor);
        
        // Both lights use the application bounds, which main makes unbounded, so they reach the
        // avatar wherever it sits.
        ambientLightNode.setInfluencingBounds(applicationBounds);
        DirectionalLight light1
                = new DirectionalLight(light1Color, light1Direction);
        light1.setInfluencingBounds(applicationBounds);
        objRoot.addChild(ambientLightNode);
        objRoot.addChild(light1);
        
        // Compiling before addBranchGraph makes the graph live; after that only capabilities set
        // earlier allow changes.
        objRoot.compile();
        
        universe.addBranchGraph(objRoot);
        
        setLayout(new BorderLayout());
        
        Panel buttonPanel = new Panel();
        buttonPanel.setLayout(new GridLayout(2, 1));
        
        Panel buttonPanel2 = new Panel();
        buttonPanel2.setLayout(new GridLayout(1, 4));
        
        
        Panel comboBoxPanel = new Panel();
        comboBoxPanel.setLayout(new FlowLayout());
                
        comboBoxPanel.add(new Label("Possible Animations:"));
        
        _comboBox = new Choice();
        // Must run after _comboBox and _avatar are assigned, since it fills the one from the
        // other.
        updateCombo();
        comboBoxPanel.add(_comboBox);
        
        _triggerAnimation = new Button("Trigger Animation");
        _triggerAnimation.addActionListener(this);
        buttonPanel2.add(_triggerAnimation);

        _resetMouseRotations = new Button("Reset Rotation");
        _resetMouseRotations.addActionListener(this);
        buttonPanel2.add(_resetMouseRotations);

        _showTree = new Button("Tree");
        _showTree.addActionListener(this);
        buttonPanel2.add(_showTree);
        
        _showIDCues = new Button("ID Cues");
        _showIDCues.addActionListener(this);
        buttonPanel2.add(_showIDCues);
        
        // GridLayout ignores these BorderLayout constraints; the add order alone puts the buttons
        // in the top row and the choice in the bottom row.
        buttonPanel.add(buttonPanel2, BorderLayout.NORTH);
        buttonPanel.add(comboBoxPanel, BorderLayout.SOUTH);
        
        Panel canvasPanel = new Panel();

        canvasPanel.add(canvas);
        // Sizing the canvas before pack lets pack fit the frame around a 500 by 500 view.
        canvas.setSize(500, 500);
        
        add(buttonPanel, BorderLayout.SOUTH);
        add(canvasPanel, BorderLayout.CENTER);

        addWindowListener(this);
        pack();

        // Place the frame in the centre of the Desktop
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        // Centres the frame; on a 1280 by 1024 screen a 520 by 600 frame lands at (380, 212).
        setLocation((size.width  - getWidth() ) / 2,
                (size.height - getHeight()) / 2);
        
        setVisible(true);
    }
    
    /**
     * Rebuilds the choice from the avatar's current lists, with playable entries first, then one
     * "Stop" entry per looping animation.
     */
    public void updateCombo() {
        _comboBox.removeAll();
        
        String[] playable = _avatar.getPossibleAnimations();
        
        int l = playable.length;
        
        // With nothing playable a single placeholder takes index 0, which is why actionPerformed
        // counts it as one entry.
        if (l == 0) {
            _comboBox.add("No Animation Possible");
            _animations = null;
            _parts = null;            
        } else {
            _animations = new String[l];
            _parts = new String[l];
            
            for (int i = 0; i < _animations.length; i++) {
                String fullName = playable[i];
                
                // Splits a name such as "arm.wave" into part "arm" and animation "wave"; tokens
                // after the second are ignored, and a name without a dot makes the second
                // nextToken throw NoSuchElementException.
                StringTokenizer st = new StringTokenizer(fullName, ".");
                
                _parts[i] = st.nextToken();
                _animations[i] = st.nextToken();
                
                _comboBox.add(_parts[i] + ",   " + _animations[i]);
            }
        }
        
        String[] looping = _avatar.getLoopingAnimations();
        
        l = looping.length;
        
        if (l == 0) {
            _loopingParts = null;
            _loopingAnimations = null;
        }
        
        _loopingParts = new String[l];
        _loopingAnimations = new String[l];
        
        for (int i = 0; i < l; i++) {
            StringTokenizer st = new StringTokenizer(looping[i], ".");
            _loopingParts[i] = st.nextToken();
            _loopingAnimations[i] = st.nextToken();
            
            // These entries follow all playable ones, so their choice index is offset by the
            // playable count.
            _comboBox.add("Stop " + _loopingParts[i] + ",  " + _loopingAnimations[i]);
        }
    }
    
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        
        // Indices below the playable count trigger; higher ones stop looping. With 3 playable and
        // 2 looping, index 4 becomes looping index 4 - 3 = 1; with none playable, index 1 becomes
        // looping index 0.
        if (source == _triggerAnimation) {
            try {
                int selectedIndex = _comboBox.getSelectedIndex();
                
                int playableAnimations = (_animations == null) ? 1 : _animations.length;
                
                if (selectedIndex < playableAnimations) {
                    if (_animations == null) {
                        JTextArea textArea = new JTextArea();
                        textArea.append("No animation can be triggered now");
                        
                        displayError(textArea, false);
                    } else {
                        // The button stays disabled while the avatar call runs, and the list is
                        // rebuilt afterwards so later indices match the avatar's lists at that
                        // moment.
                        _triggerAnimation.setEnabled(false);                
                        _avatar.triggerAnimation(_parts[selectedIndex], _animations[selectedIndex]);
                        updateCombo();                
                        _triggerAnimation.setEnabled(true);
                    }
                } else {
                    _triggerAnimation.setEnabled(false);

                    selectedIndex -= playableAnimations;
                    
                    _avatar.stopAnimationLooping(_loopingParts[selectedIndex], _loopingAnimations[selectedIndex]);
                    updateCombo();
                    
                    _triggerAnimation.setEnabled(true);
                }
            } catch (AvatarException exc) {
                JTextArea textArea = new JTextArea();
                textArea.append(exc.getMessage());
                
                displayError(textArea, false);
            } catch (Exception exc) {
                // Report unexpected exceptions together with their stack trace
                JTextArea textArea = new JTextArea();
                
                textArea.append("Unexpected Error:\n\n");
                textArea.append(exc.getMessage() + "\n\n");
                textArea.append(exc.getClass().getName() + " in thread " + 
                        Thread.currentThread().getName() + "\n");
                
                StackTraceElement[] trace = exc.getStackTrace();
                
                for (int i = 0; i < trace.length; i++) {
                    textArea.append(
                            "  at " + trace[i].toString() + "\n");
                }
                
                displayError(textArea, false);
            } finally {
                // The button comes back whether or not the avatar call worked.
                _triggerAnimation.setEnabled(true);
            }
        } else if (source == _resetMouseRotations) {
                    // Undoes both rotation and zoom, since both behaviours write this same
                    // transform.
                    _objRot.setTransform(IDENTITY_TRANSFORM);
        } else if (source == _showTree) {
                    // Opens a separate window with the avatar's tree.
                    new BodyFormTreeDisplay(_avatar.getJTree());
        } else if (source == _showIDCues) {
                    new IdentityCueDialog(_avatar, this);
        }
    }
    
    public void windowActivated(WindowEvent evt) {}
    public void windowClosed(WindowEvent evt) {}
    
    /**
     * Closing the viewer ends the whole JVM, including any error or tree windows still open.
     */
    public void windowClosing(WindowEvent evt) {
            System.exit(0);
    }
    
    public void windowDeactivated(WindowEvent evt) {}
    public void windowDeiconified(WindowEvent evt) {}
    public void windowIconified(WindowEvent evt) {}
    public void windowOpened(WindowEvent evt) {}

    
    /**
     * Expects the body form URI as argv[0]; without it the ArrayIndexOutOfBoundsException handler
     * prints usage.
     */
    public static void main(String argv[]) {
        try {
            URI uri = new URI(argv[0]);

            String stringURI = uri.toString();
            String parentURI = stringURI.substring(0, stringURI.lastIndexOf('/')+1);
            BodyLoader.initBodyTypes(new URI(parentURI));
            
            ie.garlabex.ac.world.bfl.BodyForm bodyForm = new ie.garlabex.ac.world.bfl.BodyForm(false, uri);
            
            Matrix3d orientation = new Matrix3d();
            orientation.setIdentity();
            
            // A radius of Double.MAX_VALUE makes background and lights apply everywhere in the
            // scene.
            BoundingSphere applicationBounds = new BoundingSphere(new Point3d(0, 0, 0), Double.MAX_VALUE);
            
            // The avatar starts at the origin with identity orientation before its body form is
            // applied.
            Avatar avatar = new Avatar(null, applicationBounds, new Vector3d(0.0, 0.0, 0.0), orientation);
            
            avatar.changeBodyForm(bodyForm);
            
            new BodyFormDisplay(avatar, applicationBounds);
        } catch (ArrayIndexOutOfBoundsException exc) {
                JTextArea textArea = new JTextArea();

                textArea.append("Problem with argument:\n\n");
                textArea.append("No argument defining .bfm file present.\n");
                textArea.append("Please supply a URI pointing to a .bfe file to be examined.\n");
                textArea.append("\nFor example:\n");
                textArea.append("java ie.garlabex.ac.debug.BodyFormDisplay file:///C:/folder/file.bfm\n");
                textArea.append("java ie.garlabex.ac.debut.BodyFormDisplay http://www.webserver.com/folder/file.bfm");
                
                displayError(textArea, true);
        } catch (URISyntaxException exc) {
                JTextArea textArea = new JTextArea();

                textArea.append("Problem with argument:\n\n");
                textArea.append(exc.getMessage());

                displayError(textArea, true);
        } catch (InvalidBodyFormException exc) {
                JTextArea textArea = new JTextArea();

                textArea.append("Error in body form description:\n\n");
                
                // The URI is optional on this exception, so the file line is added only when one
                // is present.
                if (exc.getUri() != null) {
                        textArea.append("File: " + exc.getUri().toString() + "\n\n");
                }

                textArea.append(exc.getProblem());

                displayError(textArea, true);
        } catch (Exception exc) {
                // Report unexpected exceptions together with their stack trace
                JTextArea textArea = new JTextArea();

                textArea.append("Unexpected Error:\n\n");
                textArea.append(exc.getMessage() + "\n\n");
                textArea.append(exc.getClass().getName() + " in thread " + 
                                Thread.currentThread().getName() + "\n");

                StackTraceElement[] trace = exc.getStackTrace();

                for (int i = 0; i < trace.length; i++) {
                        textArea.append(
                                        "  at " + trace[i].toString() + "\n");
                }

                displayError(textArea, true);
        }
    }
    
    /**
     * Shows the text in its own centred window; close chooses whether closing it exits the JVM, as
     * for startup failures, or only disposes the window, as for action failures.
     */
    public static void displayError(JTextArea textArea, boolean close) {
         JFrame f = new JFrame("Error");


         Container c = f.getContentPane();

         c.setLayout(new BorderLayout());

         // Empty panels on the four sides form a margin around the text area.
         c.add(new JPanel(), BorderLayout.NORTH);
         c.add(new JPanel(), BorderLayout.SOUTH);
         c.add(new JPanel(), BorderLayout.EAST);
         c.add(new JPanel(), BorderLayout.WEST);

         textArea.setBorder(new BevelBorder(BevelBorder.LOWERED));
         textArea.setEditable(false);
         
         c.add(textArea, BorderLayout.CENTER);

         
         if (close) {
                 f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
         } else {
                 f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
         }
         
         f.pack();
         
         Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
         f.setLocation((size.width  - f.getWidth() ) / 2,
                        (size.height - f.getHeight()) / 2);

         f.setVisible(true);
    }
}
