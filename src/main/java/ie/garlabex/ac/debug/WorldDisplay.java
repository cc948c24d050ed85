/*
 * Shows a world definition in its own window so it can be explored and inspected. The constructor
 * builds the scene in a fixed order: first the world graph, its start pose, cameras and collision
 * map; then a movable avatar group with a key navigator; then the view, canvas and Swing controls;
 * and last the compile and attach to a new universe. After that, switchTo moves the view platform
 * branch between registered camera locations. The key navigator reads and writes the avatar
 * transform through get and setPosition, and each move is filtered by the collision map when there
 * is one. Buttons route through actionPerformed to camera switches, entry-point jumps, the
 * collision map view, the world's property list and free-text world actions.
 */
package ie.garlabex.ac.debug;

import com.sun.j3d.utils.universe.SimpleUniverse;

import ie.garlabex.ac.world.CameraRegister;
import ie.garlabex.ac.world.CollisionMap;
import ie.garlabex.ac.world.FrameRateCanvas3D;
import ie.garlabex.ac.world.FrameRateReceiver;
import ie.garlabex.ac.world.WorldDefinition;
import ie.garlabex.ac.world.exception.WorldException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Locale;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.freehep.j3d.plot.KeyNavObserver;
import org.freehep.j3d.plot.KeyNavigatorBehavior;

/**
 * Debug display for a WorldDefinition.
 *
 * Creation of the World Geometry
 * <ol>
 *       <li> Instantiation of the World Geometry into a BranchGroup from a 
 *            specified WorldDefinition </li>
 *       <li> Generation of a collision map from the world's collidables </li>
 * </ol>
 *
 * Creation of the Avatar
 * <ol>
 *       <li> A movable TransformGroup is placed at the default entry point </li>
 *       <li> It is registered as a camera location and driven by a key navigator </li>
 * </ol>
 *
 * Creation of the Viewer:
 * <ol>
 *       <li> Creation of the view, view platform and interactive display </li>
 *       <li> Creation of a Locale attached to a Virtual Universe </li>
 *       <li> Attach the compiled world graph to the Locale </li>
 *</ol>
 */
public class WorldDisplay extends JFrame 
                          implements ActionListener,
                                     FrameRateReceiver,
                                     KeyNavObserver
{
    /**
     * Name under which the avatar's geometry group is registered with the camera register;
     * switchTo compares against it to decide when key navigation and the jump button are turned on
     * or off.
     */
    private static final String USER_LOCATION = "User Location";

    /**
     * Top of the whole scene graph; every node must be added to it before compile, which makes it
     * live under _locale.
     */
    private BranchGroup         _root;
    private WorldDefinition     _worldDefinition;
    private VirtualUniverse     _vUniverse;
    private Locale              _locale;
    private Vector3d            _defaultEntryLocation;
    private Matrix3d            _defaultEntryOrientation;
    /**
     * Supplied by the world definition; maps camera location names to the groups the view platform
     * can hang under.
     */
    private CameraRegister      _cameras;
    /**
     * Stays null when the world has no collidables, and then every avatar move is accepted.
     */
    private CollisionMap        _collisionMap;
    /**
     * Name of the camera location whose group currently holds _vpRoot.
     */
    private String              _currentLocation;

    /**
     * Branch holding the ViewPlatform; it is detached and re-added under another camera group to
     * change the viewpoint.
     */
    private BranchGroup _vpRoot;

    private Canvas3D   _canvas;

    private JComboBox  _cameraCB;
    private JButton    _cameraGo;
    private JComboBox  _jumpCB;
    private JButton    _jumpGo;

    private JTextField _frameRate;
    private JButton    _showCollisionMap;
    private JButton    _showWorldProperties;
    private JButton    _triggerWorldAction;

    private JFrame     _worldActionFrame;
    private JTextField _worldAction;
    private JButton    _worldAGo;

    private JFrame     _worldPropertiesFrame;
    private JTextArea  _worldPropertiesTA;
    private JButton    _updateWorldProperties;

    /**
     * Reports moves to this frame as its KeyNavObserver; switchTo and jumpTo turn it on and off.
     */
    private KeyNavigatorBehavior _keynav;
    private TransformGroup       _userLoc;
    /**
     * Scratch transforms reused on every navigator callback: gT3d is only written by get and sT3d
     * only by setPosition, so neither call disturbs the other's value.
     */
    private Transform3D          gT3d = new Transform3D();
    private Transform3D          sT3d = new Transform3D();

    /**
     * The init calls depend on each other. initAvatar needs the root, start pose and camera
     * register from initWorld. initViewer reads the camera names, including the user location that
     * initAvatar registers. compile must come last because nodes and capabilities can't be freely
     * added to a compiled, live graph. A WorldException raised during setup replaces the display
     * with an error window that ends the program when closed.
     */
    public WorldDisplay ( WorldDefinition w )
    {
        super("World Definition "+w.getClass().getName());
        try
        {
            initWorld(w);
            initAvatar();
            initViewer();
            compile();
	        setVisible(true);
        } catch (WorldException ex)
        {
            JTextArea ta = new JTextArea();
            ta.append("Problem with world definition "+w.getClass().getName()+"\n\n");
            ta.append(ex.getMessage());
            displayError(ta,true);
        }
    }

    /**
     * Builds the avatar: a writable TransformGroup under the root, holding an extendable child
     * group registered as USER_LOCATION, so switchTo can hang the view platform inside it and the
     * view then moves with the avatar. The start transform uses the default entry orientation and
     * the entry location lifted by 3.0 on y; an entry at (10, 0, -5) puts the avatar at (10, 3,
     * -5).
     */
    private void initAvatar ()
    {
        _userLoc = new TransformGroup();
        // Read and write access are needed because the navigator, jumpTo and setPosition change
        // this transform after the graph is live.
        _userLoc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ );
        _userLoc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        BranchGroup avatarGeometry = new BranchGroup(); 
        // The view platform branch is added to and removed from this group at run time, which a
        // live group only allows with these capabilities.
        avatarGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
        avatarGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
        avatarGeometry.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
        _root.addChild(_userLoc);
        _userLoc.addChild(avatarGeometry);
        Vector3d loc      = _defaultEntryLocation;
        Matrix3d dir      = _defaultEntryOrientation;
        
        Vector3d floatLoc = new Vector3d(loc.x,
                                         loc.y + 3.0,
                                         loc.z);

        Transform3D t3d = new Transform3D();
        t3d.set(dir,floatLoc,1.0);
        _userLoc.setTransform(t3d);
        _cameras.registerLocation(avatarGeometry,USER_LOCATION);
        _keynav = new KeyNavigatorBehavior(this,true,5.0f);
        // A sphere of radius Float.MAX_VALUE around the origin keeps the navigator scheduled
        // wherever the view is.
        _keynav.setSchedulingBounds(new BoundingSphere (new Point3d(0.0d,0.0d,0.0d),Float.MAX_VALUE));
        _root.addChild(_keynav);
    }


    /**
     * Creates the View and its ViewPlatform inside _vpRoot and binds the view to a frame-rate
     * canvas. It then lays out the main window and builds the properties and world-action frames,
     * which stay hidden until their buttons are used. It must run before compile, since the
     * ALLOW_DETACH capability cannot be set once _vpRoot is live.
     */
    private void initViewer ()
    {
        View view                         = new View();
        ViewPlatform vp                   = new ViewPlatform();
        view.attachViewPlatform(vp);
        PhysicalBody body                 = new PhysicalBody();
        PhysicalEnvironment environment   = new PhysicalEnvironment();
        view.setPhysicalBody(body);
        view.setPhysicalEnvironment(environment);
        // Clip distances are measured from the physical eye: nothing nearer than 0.1 or farther
        // than 200.0 is drawn; a front distance of 0 leaves the depth buffer no range.
        view.setFrontClipPolicy(View.PHYSICAL_EYE);
        view.setFrontClipDistance(0.1);
        view.setBackClipPolicy(View.PHYSICAL_EYE);
        view.setBackClipDistance(200.0);
        vp.setViewAttachPolicy(View.NOMINAL_SCREEN);
        _vpRoot.addChild(vp);
        _vpRoot.setCapability(BranchGroup.ALLOW_DETACH);
        _canvas = new FrameRateCanvas3D(
                    SimpleUniverse.getPreferredConfiguration(),this);
        view.addCanvas3D(_canvas);
        Container cp = getContentPane();
        cp.setLayout(new java.awt.BorderLayout());
        JPanel canvasPanel = new JPanel();
        canvasPanel.setLayout(new java.awt.BorderLayout());
        canvasPanel.add(_canvas,"Center");
        canvasPanel.setPreferredSize ( new Dimension ( 800 , 600 ) );
        JPanel camerasPanel = new JPanel();
        // The names are read once here, so a camera location registered later would not appear in
        // the box.
        _cameraCB   = new JComboBox(_cameras.getLocationNames());
        JLabel viewCl = new JLabel("  View Location: ");
        _cameraGo   = new JButton("Go");
        // Two rows of three cells: label, box and Go for cameras, then the same for entry points.
        camerasPanel.setLayout(new GridLayout(2,3));
        _cameraGo.addActionListener(this);
        // If the world has no entry points this list is null and the box stays empty; initWorld
        // handles that case for the start position.
        _jumpCB     = _worldDefinition.getEntryPoints() == null ? new JComboBox()
                    : new JComboBox(_worldDefinition.getEntryPoints());
        JLabel jumpCl = new JLabel("  Locations: ");
        _jumpGo     = new JButton("Go");
        // Stays disabled until switchTo moves the view to the user location, the only place a jump
        // of the avatar is offered.
        _jumpGo.setEnabled(false);
        _jumpGo.addActionListener(this);
        camerasPanel.add(viewCl);
        camerasPanel.add(_cameraCB);
        camerasPanel.add(_cameraGo);
        camerasPanel.add(jumpCl);
        camerasPanel.add(_jumpCB);
        camerasPanel.add(_jumpGo);
        JPanel fraPanel = new JPanel();
        _frameRate = new JTextField(10);
        _frameRate.setEditable(false);
        _frameRate.setText("0.0");
        JLabel fraCl = new JLabel("Frame Rate");
        fraPanel.setLayout(new GridLayout(2,3));
        fraPanel.add(fraCl);
        fraPanel.add(_frameRate);
        fraPanel.add(new JLabel(""));
        _showCollisionMap = new JButton("Show Collision Map");
        _showCollisionMap.addActionListener(this);
        fraPanel.add ( _showCollisionMap );
        _showWorldProperties = new JButton("Show World Properties");
        _showWorldProperties.addActionListener(this);
        fraPanel.add ( _showWorldProperties );
        _triggerWorldAction = new JButton("Trigger World Action");
        _triggerWorldAction.addActionListener(this);
        fraPanel.add ( _triggerWorldAction );
        JPanel bControlPanel = new JPanel();
        bControlPanel.setLayout(new GridLayout(1,2));
        bControlPanel.add(fraPanel);
        bControlPanel.add(camerasPanel);        
        cp.add(canvasPanel,"Center");
        cp.add(bControlPanel,"South");
        // Closing the main window ends the program; the properties frame only hides, and the
        // action frame ignores its close button.
        setDefaultCloseOperation ( EXIT_ON_CLOSE );
        pack();
        _worldPropertiesFrame = new JFrame("World Properties");
        _worldPropertiesFrame.setLayout(new java.awt.BorderLayout());
        _worldPropertiesFrame.setDefaultCloseOperation(HIDE_ON_CLOSE);
        Container c = _worldPropertiesFrame.getContentPane();
        // The empty panels on the four sides act as margins around the text area.
        c.add(new JPanel(),BorderLayout.NORTH);
        c.add(new JPanel(),BorderLayout.SOUTH);
        c.add(new JPanel(),BorderLayout.EAST);
        c.add(new JPanel(),BorderLayout.WEST);
        _worldPropertiesTA     = new JTextArea();
        _worldPropertiesTA.setBorder(new BevelBorder(BevelBorder.LOWERED));
        _worldPropertiesTA.setEditable(false);
        JPanel cWPPanel = new JPanel();
        cWPPanel.setLayout(new BorderLayout());
        cWPPanel.add(_worldPropertiesTA,BorderLayout.CENTER);
        JPanel pButtonsPanel = new JPanel();
        pButtonsPanel.setLayout(new GridLayout(1,3));
        pButtonsPanel.add(new JLabel());
        _updateWorldProperties = new JButton("Update");
        _updateWorldProperties.addActionListener(this);
        pButtonsPanel.add(_updateWorldProperties);
        pButtonsPanel.add(new JLabel());
        cWPPanel.add(pButtonsPanel,BorderLayout.SOUTH);
        c.add(cWPPanel,BorderLayout.CENTER);

        _worldActionFrame = new JFrame("Enter World Action");
        // The close button is ignored, so the frame is left only through Ok, which also sends the
        // text.
        _worldActionFrame.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Container wAFrameContentPane = _worldActionFrame.getContentPane();
        wAFrameContentPane.setLayout(new java.awt.BorderLayout());
        JPanel bPanel = new JPanel();
        bPanel.setLayout(new BorderLayout());
        bPanel.add(new JLabel("Enter World Action"), BorderLayout.NORTH);
        // These labels wrap the text field so it reads as the argument passed to
        // requestWorldAction.
        bPanel.add(new JLabel("requestWorldAction("), BorderLayout.WEST);
        bPanel.add(new JLabel(")"), BorderLayout.EAST);
        _worldAction = new JTextField();
        _worldAction.setColumns(30);
        bPanel.add(_worldAction, BorderLayout.CENTER);
        JPanel aButtonsPanel = new JPanel();
        aButtonsPanel.setLayout(new GridLayout(1,5));
        aButtonsPanel.add(new JLabel());
        aButtonsPanel.add(new JLabel());
        _worldAGo    = new JButton("Ok");
        _worldAGo.addActionListener(this);
        aButtonsPanel.add(_worldAGo);
        aButtonsPanel.add(new JLabel());
        aButtonsPanel.add(new JLabel());
        bPanel.add(aButtonsPanel, BorderLayout.SOUTH);
        wAFrameContentPane.add(new JLabel(" "), BorderLayout.NORTH);
        wAFrameContentPane.add(new JLabel(" "), BorderLayout.SOUTH);
        wAFrameContentPane.add(new JLabel("    "), BorderLayout.EAST);
        wAFrameContentPane.add(new JLabel("    "), BorderLayout.WEST);
        wAFrameContentPane.add(bPanel, BorderLayout.CENTER);
        _worldActionFrame.pack();
        _worldActionFrame.setResizable(false);
    }

    /**
     * Adds the world's own branch under the root and picks the avatar's start pose: the default
     * entry point when the world lists entry points, otherwise the origin with identity
     * orientation. It hangs the empty _vpRoot under the world's initial camera group, so that
     * camera gives the starting view, and it builds a collision map only when the world supplies
     * collidables.
     */
    private void initWorld ( WorldDefinition w ) 
    {
        _root = new BranchGroup();
        _worldDefinition = w;
        _root.addChild(_worldDefinition.getBranchGroup());
        if ( _worldDefinition.getEntryPoints() == null )
        {
            _defaultEntryLocation = new Vector3d ( 0.0d , 0.0d , 0.0d );
            _defaultEntryOrientation = new Matrix3d ();
            _defaultEntryOrientation.setIdentity();
        } else
        {
            _defaultEntryLocation = 
                _worldDefinition.getEntryPointLocation(
                _worldDefinition.getDefaultEntryPoint());
            _defaultEntryOrientation = 
                _worldDefinition.getEntryPointOrientation(
                _worldDefinition.getDefaultEntryPoint());
        }
        _vpRoot = new BranchGroup ();
        _cameras = _worldDefinition.getCameras();
        // The group returned for the initial camera is used without a null check, so that name
        // must be known to the register.
        _cameras.getLocation(w.getInitialCamera()).addChild(_vpRoot);
        _currentLocation = w.getInitialCamera();
        BranchGroup collidables = _worldDefinition.getCollidables();
        if ( collidables != null )
        {
            _collisionMap = new CollisionMap ();
            _collisionMap.addGeometry(collidables);
            _collisionMap.generateCollisionMap();
        }
    }

   /**
    * Compiles the world graph and attaches it to a new
    * Locale in a new VirtualUniverse.
    */
    public void compile ( )
    {
        // Compiling lets Java 3D optimise the graph before attaching it to the Locale, which makes
        // it live and starts rendering.
        _root.compile();
        _vUniverse = new VirtualUniverse();
        _locale    = new Locale(_vUniverse);
        _locale.addBranchGraph(_root);
    }
     
    /**
    * Moves the viewer to the named camera location,
    * enabling key navigation only at the user location.
    */
    public void switchTo ( String location )
    {
        // Asking for the current location does nothing. Leaving the user location turns off
        // navigation and jumping; entering it turns them on and gives the canvas focus so key
        // presses reach the navigator. A name with no group in the register leaves the view where
        // it was.
        if ( _currentLocation.compareTo(location) != 0 )
        {
            if ( _currentLocation.compareTo(USER_LOCATION) == 0 )
            {
                _keynav.setEnable(false);
                _jumpGo.setEnabled(false);
            } else if ( location.compareTo(USER_LOCATION) == 0 )
            {
                _keynav.setEnable(true);
                _jumpGo.setEnabled(true);
                _canvas.requestFocus();
            }
            BranchGroup bg = _cameras.getLocation(location);
            if ( bg != null )
            {   
                // A scene graph node can have only one parent, so _vpRoot must leave its old
                // camera group before it joins the new one.
                _vpRoot.detach();
                bg.addChild(_vpRoot);
                _currentLocation = location;
            }
        }
    }

    /**
     * Moves the avatar to a named entry point with the same 3.0 lift on y as the start pose. The
     * navigator is turned off while the transform is replaced and turned on again afterwards.
     */
    private void jumpTo ( String location )
    {
        _keynav.setEnable(false);
        Vector3d loc = _worldDefinition.getEntryPointLocation(location);
        Matrix3d direc = _worldDefinition.getEntryPointOrientation(location);
        loc.y += 3.0;
        Transform3D t3d = new Transform3D();
        t3d.set(direc,loc,1.0);
        _userLoc.setTransform(t3d);
        _keynav.setEnable(true);
    }

    /**
     * Rebuilds the text on each call, so the Update button shows the world's current properties;
     * an empty list shows a single placeholder line. The frame is re-packed and centred: on a 1920
     * by 1080 screen a 400 by 300 frame is placed at (760, 390).
     */
    private void updateWorldProperties ()
    {
        _worldPropertiesTA.setText("");
        String[] wps = _worldDefinition.getProperties();
        if ( wps.length == 0 )
        {
            _worldPropertiesTA.append("No World Properties\n");
        } else
        {
            for ( int j = 0 ; j < wps.length ; j++ )
            {
                _worldPropertiesTA.append(wps[j]+"\n");
            }
        }
        _worldPropertiesFrame.pack();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        _worldPropertiesFrame.setLocation((screenSize.width  - _worldPropertiesFrame.getWidth()) / 2,
            (screenSize.height - _worldPropertiesFrame.getHeight()) / 2);
        _worldPropertiesFrame.setVisible(true);
    }
   
    /**
     * Navigator read: copies the avatar's transform into gT3d and splits it into rotation and
     * translation, returning the scale that Transform3D.get reports.
     */
    public double get ( Quat4d rotation , Vector3d location )
    {
        _userLoc.getTransform(gT3d);
        return gT3d.get(rotation, location);
    }
    /**
     * Key presses and the end of a motion need no action here.
     */
    public void keyPressed ( int key )
    {
    }
    public void motionFinished ()
    {
    }
    /**
     * Navigator write; only x and z are tested, so height is never checked, and a rejected move
     * leaves the avatar where it was.
     */
    public void setPosition ( Quat4d rotation , Vector3d location )
    {
         // Only accept moves onto points the collision map allows
         if ( _collisionMap == null || _collisionMap.checkPoint(location.x, location.z) )
         {
             sT3d.set(rotation,location,1.0);
             _userLoc.setTransform(sT3d);
         }
    }
    /**
     * Callback from the frame-rate canvas; the value is shown as Java prints a double.
     */
    public void setFrameRate ( double frameRate )
    {
        _frameRate.setText(""+frameRate);
    }
    /**
     * Dispatches on the source of the event. A jump press with nothing selected matches no branch
     * and does nothing.
     */
    public void actionPerformed ( ActionEvent e )
    {
        if ( e.getSource() == _cameraGo )
        {
            switchTo((String)_cameraCB.getSelectedItem());
        } else if ( e.getSource() == _jumpGo && _jumpCB.getSelectedItem() != null )
        {
            // A world without entry points leaves nothing to jump to.
            jumpTo((String)_jumpCB.getSelectedItem());
        } else if ( e.getSource() ==  _showCollisionMap )
        {
            // _collisionMap is null when the world has no collidables: there is no map to show.
            if ( _collisionMap != null )
            {
                _collisionMap.displayMap();
            }
        } else if ( e.getSource() == _showWorldProperties ||
                    e.getSource() == _updateWorldProperties )
        {
            updateWorldProperties();
        } else if ( e.getSource() == _triggerWorldAction )
        {
            // The field is cleared each time so the frame always opens empty.
            _worldAction.setText("");
            _worldActionFrame.setVisible(true);
        } else if ( e.getSource() == _worldAGo )
        {
            _worldActionFrame.setVisible(false);
            // The text goes to the world exactly as typed, even when it is empty.
            String action = _worldAction.getText();
            _worldDefinition.requestWorldAction(action);
        }
    }
    /**
     * Takes the fully qualified name of a WorldDefinition class as the first argument and builds
     * it through its no-argument constructor. Each failure handled here, including a class that is
     * not a WorldDefinition and so fails the cast, opens an error window that ends the program
     * when closed.
     */
    public static void main ( String[] args )
    {
        System.out.println("Creating world display for "+args[0]);
        try
        {
           WorldDefinition w = (WorldDefinition)Class.forName(args[0]).newInstance();  
           new WorldDisplay(w);
        } catch (java.lang.ClassNotFoundException ex )
        {
            JTextArea ta = new JTextArea();
            ta.append("Problem loading class "+args[0]+"\n\n");
            ta.append("Class not found "+args[0]+"\n");
            displayError(ta,true);
        } catch (java.lang.InstantiationException ex )
        {
            JTextArea ta = new JTextArea();
            ta.append("Problem loading class "+args[0]+"\n\n");
            ta.append("Cannot instantiate "+args[0]+"\n");
            displayError(ta,true);
        } catch (java.lang.IllegalAccessException ex )
        {
            JTextArea ta = new JTextArea();
            ta.append("Problem loading class "+args[0]+"\n\n");
            ta.append("No access to "+args[0]+"\n");
            displayError(ta,true);
        } catch (java.lang.ClassCastException ex )
        {
            JTextArea ta = new JTextArea();
            ta.append("Problem loading class "+args[0]+"\n\n");
            ta.append(args[0]+" is not a world definition\n");
            displayError(ta,true);
        }
    }
    /**
     * Shows the given text area in a small window centred on the screen, framed by empty panels.
     * exitOnClose chooses between ending the program and only disposing of the window when it is
     * closed; every call in this class passes true.
     */
    private static void displayError(JTextArea ta, boolean exitOnClose)
    {
        JFrame messageFrame    = new JFrame("Error");
        messageFrame.setLayout(new java.awt.BorderLayout());
        Container c = messageFrame.getContentPane();
        c.add(new JPanel(),BorderLayout.NORTH);
        c.add(new JPanel(),BorderLayout.SOUTH);
        c.add(new JPanel(),BorderLayout.EAST);
        c.add(new JPanel(),BorderLayout.WEST);
        ta.setBorder(new BevelBorder(BevelBorder.LOWERED));
        ta.setEditable(false);
        c.add(ta,BorderLayout.CENTER);
        if ( exitOnClose )
            messageFrame.setDefaultCloseOperation(EXIT_ON_CLOSE);
        else 
            messageFrame.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        messageFrame.pack();
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        messageFrame.setLocation((screenSize.width  - messageFrame.getWidth()) / 2, 
            (screenSize.height - messageFrame.getHeight()) / 2);
        messageFrame.setVisible(true);
    }
}
