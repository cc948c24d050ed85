package ie.garlabex.ac.world;

import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.logic.FOS;

import ie.garlabex.ac.world.bfl.BodyForm;
import ie.garlabex.ac.world.exception.AvatarException;
import ie.garlabex.ac.world.exception.AvatarTreeException;
import ie.garlabex.ac.world.idf.IdentityFeature;
import ie.garlabex.ac.world.inputs.HandTrackerBehaviour;
import ie.garlabex.ac.world.inputs.PositionTracker;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOnElapsedTime;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

import org.freehep.j3d.plot.KeyNavObserver;
import org.freehep.j3d.plot.KeyNavigatorBehavior;

/** This class is called from a MentalAgent, and contains 
 *  all the functions that the agent will use. 
 *
 **/  


public class Avatar extends Behavior implements KeyNavObserver{

  private final static URI POINTER_FILE = URI.create(
     Avatar.class.getResource("arrowPointer.obj").toString());

  private final static int TIMEOUT = 10000;

  /** Milliseconds between motion steps */
  private final static int ONE_T = 20;

  /** Distance moved per motion step */
  private final static double MOVE_PER_T = .08;

  /** Angle turned per motion step */
  private final static double TURN_PER_T = 0.06283185307179587;

  /** Motion states */
  private final static int RESTING = 909;

  private final static int MOTION = 68;

  private final static int ROTATION = 98;

  private final static Vector3d INITIAL_FORWARD = new Vector3d(
      0, 0, -1);

  /** All the Avatar events are thus */
  public final static int EVENT_CLICK = 0;
  public final static int EVENT_KEY_ENTER = 1;
  private final static int NUM_EVENTS = 2;


  private AvatarTree _avatarTree;

  private Hashtable _groupAnimation;

  private BranchGroup _root;
  private TransformGroup _position;
  private TransformGroup _cameraTG;
  private Vector3d _nominalPosition; 
  private Matrix3d _nominalOrientation;
  private BranchGroup _movedRoot;
  private Vector3d _desiredLocation;
  private Quat4d _desiredOrientation;
  private double _currentRotationalPercentage;
  private double _currentRotationalIncrement;
  private Quat4d _initialRotation;
  private int _motionUnderway;
  private WakeupCondition _runTrigger;
  private WakeupCondition _waitTrigger;
  private Bounds _schedulingBound;
  private BodyForm _bodyForm;

  private int _events;
  private int _numEvents;

  private BranchGroup _cameraNode;
  private BranchGroup _keyNavigatorParent;
  private KeyNavigatorBehavior _keyNavigator;
  private boolean _userControlled;

  private Color3f[] _identityColours;
  private Vector _upcomingIdentityFeatures;

  private boolean _userAvatar;

  private MentalAgent _agent;

  private DefaultMutableTreeNode _displayTree;
  private DefaultTreeModel _treeModel;
  private JTree _jTree;
  private CollisionMap _collisionMap;

  private AvatarPic _avatarPic;

  private boolean _justCollided;


  // Scratch objects reused between calls
  private Matrix3d conNewRotation = new Matrix3d();
   private Vector3d conNewLocation = new Vector3d();

  private Transform3D getCurrentTransform = new Transform3D();
  private Vector3d uTCurrentTranslation = new Vector3d();
  private Matrix3d uTCurrentRotation = new Matrix3d();
  private Transform3D uTNewTransform = new Transform3D();
  private Matrix3d uTMatrix1 = new Matrix3d();
  private Transform3D cECameraTransform = new Transform3D();

  private Matrix3d pSCurrentRotation = new Matrix3d();
  private Quat4d pSNewRotQuat = new Quat4d();
  private Vector3d pSCurrentTranslation = new Vector3d();
  private Vector3d pSDifferenceLocation = new Vector3d();
  private Matrix3d pSNewRotation = new Matrix3d();
  private Vector3d pSNewLocation = new Vector3d();
  private Vector3d mCurrentTranslation = new Vector3d();
  private Matrix3d mCurrentRotation = new Matrix3d();

  private Matrix3d rMatrix1 = new Matrix3d();
  private Matrix3d rNewRotation = new Matrix3d();
  private Matrix3d rCurrentRotation = new Matrix3d();
  private Vector3d fLCurrentTranslation = new Vector3d();
  private Matrix3d fLCurrentRotation = new Matrix3d();
  private Vector3d fRCurrentTranslation = new Vector3d();
  private Matrix3d fRCurrentRotation = new Matrix3d();
  private Matrix3d jNewRotation = new Matrix3d();
  private Matrix3d jMatrix2 = new Matrix3d();

  private Point3d giCentrePoint = new Point3d();
  private Vector3d pMVector1 = new Vector3d();

  private Vector3d sENewCameraLocation = new Vector3d();
  private Transform3D sECameraTransform = new Transform3D();

  private Vector3d cFAdjustedMove = new Vector3d();
  private Vector3d cFMoved = new Vector3d();
  private BoundingSphere cFBoundSphere = new BoundingSphere();


  /** Constructor for the Avatar object
   *
   *@param agent    The agent that owns this Avatar
   *@param bounds   The scheduling bounds
   *@param position The initial position
   *@param rotate   The initial orientation
   */
  public Avatar(MentalAgent agent, Bounds bounds, Vector3d position,
      Matrix3d rotate) {
    super();

    _groupAnimation = new Hashtable();
    _agent = agent;
    _userAvatar = false;
    _events = 0;
    _numEvents = 0;

    _avatarTree = null;
    _displayTree = null;
    _jTree = null;
    _avatarPic = null;

    // The capabilities are set before the graph goes live, because Java3D rejects setting them
    // afterwards. This behaviour lives under _root, not under the moving _position.
    _root = new BranchGroup();
    _root.setCapability(BranchGroup.ALLOW_DETACH);
    _root.setCapability(BranchGroup.ENABLE_PICK_REPORTING);
    _root.addChild(this);

    // create the transform group
    _position = new TransformGroup();
    _position.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    _position.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

    // behaviour added below it
    _movedRoot = new BranchGroup();
    _movedRoot.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    _movedRoot.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    _movedRoot.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    _movedRoot.setCapability(BranchGroup.ALLOW_BOUNDS_READ);

    _root.addChild(_position);

    _position.addChild(_movedRoot);

    Transform3D tempCamera = new Transform3D();
    tempCamera.set(INITIAL_FORWARD);
    _cameraTG = new TransformGroup(tempCamera);
    _cameraTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    _cameraTG.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

    _cameraNode = new BranchGroup();

    _movedRoot.addChild(_cameraTG);
    _cameraTG.addChild(_cameraNode);

    _cameraNode.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    _cameraNode.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    _cameraNode.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

    updateTransform(position, rotate);

    _nominalPosition = new Vector3d(position);
    _nominalOrientation = new Matrix3d(rotate);

    _motionUnderway = RESTING;
    _desiredLocation = new Vector3d(0, 0, 0);

    _initialRotation = new Quat4d();
    _desiredOrientation = new Quat4d();

    _currentRotationalPercentage = 0;
    _currentRotationalIncrement = 1;

    _schedulingBound = bounds;

    setSchedulingBounds(_schedulingBound);

    _runTrigger = new WakeupOnElapsedTime(ONE_T);
    _waitTrigger = new WakeupOnBehaviorPost(this, 0);

    _userControlled = false;

    // The key navigator stays disabled until setUserControl(true).
    _keyNavigator = new KeyNavigatorBehavior(this, true, 4.0f);
    _keyNavigator.setSchedulingBounds(_schedulingBound);
    _keyNavigatorParent = new BranchGroup();
    _keyNavigatorParent.setCapability(BranchGroup.ALLOW_DETACH);
    _keyNavigatorParent.addChild(_keyNavigator);
    _movedRoot.addChild(_keyNavigatorParent);
    _keyNavigator.setEnable(false);

    _collisionMap = null;
    _justCollided = false;


    _avatarPic = null;

    _identityColours = new Color3f[2];
    _identityColours[0] = null;
    _identityColours[1] = null;

    _upcomingIdentityFeatures = new Vector();

  }

  /** Gets the childStrings attribute of the Avatar object
   *
   *@return The childStrings value
   */
  public String[] getChildStrings() {
    return _avatarTree.getChildStrings();
  }

  /** Gets the userAvatar attribute of the Avatar object
   *
   *@return The userAvatar value
   */
  public boolean isUserAvatar() {
    return _userAvatar;
  }

  /** Gets the userControl attribute of the Avatar object
   *
   *@return The userControl value
   */
  public boolean getUserControl() {
    return _userControlled;
  }

  /** Gets the cameraNode attribute of the Avatar object
   *
   *@return The cameraNode value
   */
  public BranchGroup getCameraNode() {
    return _cameraNode;
  }

  /** Adds a pointer at the avatar's head that follows the tracker's hand sensor
   *
   *@param tracker The position tracker
   *@throws AvatarException if the pointer geometry cannot be found
   */
  public void set3DMouse(PositionTracker tracker) throws AvatarException {
    TransformGroup pointer = new TransformGroup();
    pointer.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    pointer.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    try {
      pointer.addChild(GeometryLoader.getGeometryLoader().getScene(POINTER_FILE).getSceneGroup());
    } catch (FileNotFoundException e) {
      throw new AvatarException(e.getMessage());
    }
    BranchGroup mouse = new BranchGroup();
    mouse.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    mouse.addChild(pointer);
    mouse.addChild(new HandTrackerBehaviour(_schedulingBound, tracker.getSensor(1), pointer));
    _cameraNode.addChild(mouse);
  }

  /** Gets the bodyForm attribute of the Avatar object
   *
   *@return The bodyForm value
   */
  public BodyForm getBodyForm() {
    return _bodyForm;
  }

  //gets current position
  public void get(Vector3d temp) {
    _position.getTransform(getCurrentTransform);

    getCurrentTransform.get(temp);
  }

  public void get(Matrix3d temp) {
    _position.getTransform(getCurrentTransform);

    getCurrentTransform.get(temp);
  }

  public double get(Matrix3d temp, Vector3d temp2) {

    _position.getTransform(getCurrentTransform);

    return getCurrentTransform.get(temp, temp2);
  }

  public double get(Quat4d temp, Vector3d temp2) {
    _position.getTransform(getCurrentTransform);

    return getCurrentTransform.get(temp, temp2);
  }

  public void get(Quat4d temp) {
    _position.getTransform(getCurrentTransform);

    getCurrentTransform.get(temp);
  }

  /** Returns a list of all the possible animations for this Avatar
   *
   *@return The possibleAnimations value
   */
  public String[] getPossibleAnimations() {
    return _avatarTree.getPossibleAnimations();
  }

  /**
   *@param nodeName The name of the AL.
   *@return An array containing the 1 shot animations.
   */
  public String[] getSingleAnimations(String nodeName){
    AvatarNode an = _avatarTree.getDecendent(nodeName);
    if(an instanceof AvatarLeaf){
      return ((AvatarLeaf)an).getSingleAnimations();
    }else{
      return new String[0];
    }

  }


  public String[] getLoopingAnimations(){
    return _avatarTree.getLoopingAnimations();
  }


  // find out if a given animation is possible for Avatar
  public boolean animationPossible(String nodeName, String animationString) {
    return _avatarTree.animationPossible(nodeName, animationString);
  }

  public BranchGroup getBranchGroup(){
    return _root;
  }

  /**
   *@return True if Avatar can be moved, false if not
   */
  public boolean canMove() {
    return _motionUnderway == RESTING && !_userControlled;
  }

  /** Pops the most recently recorded user event
   *
   *@return The event type, or -1 if there is none
   */
  public int eventOccured() {
    if (_numEvents == 0) {
      return -1;
    }
    // Pops the newest event, the highest binary digit written by userEvent. Example: _events = 5
    // and _numEvents = 3 give product = 4, so it returns 5 / 4 = 1 and leaves 5 % 4 = 1 with two
    // events left.
    int product = 1;
    int temp = 1;
    for (int index = 1; index < _numEvents; index++) {
      product = 2 * product;
    }
    temp = _events / product;

    _events = _events % product;
    _numEvents--;
    return temp;
  }

  public boolean justCollided() {

    if (_justCollided) {
      _justCollided = false;
      return true;
    } else {
      return false;
    }
  }

  public String[] getCapabilities() {
    return _avatarTree.getCapabilityNames();
  }

  public void percieveCapabilities(){
    _avatarTree.percieveCapabilities();
  }

  /**
   *@param fos The fos to try to act on
   */
  public boolean actCapability(String node, String capn, FOS fos) {
    return _avatarTree.actCapability(node, capn, fos);
  }

  public void setUserAvatar(boolean temp) {
    _userAvatar = temp;
  }

  public void setIdentityColour(int position, Color3f newColour) {
    // Position is 0 or 1, the size of the colour array.
    _identityColours[position] = newColour;
  }

  public void setIdentityFeature(IdentityFeature newIdentityFeature) {
    _upcomingIdentityFeatures.addElement(newIdentityFeature);
  }

  /** Sets the userControl attribute of the Avatar object
   *
   *@param userControl     The new userControl value
   */
  public void setUserControl(boolean userControl) {
    // Turns the key navigator on or off. While it is on, the agent's motion calls are refused.
    if (_userControlled == userControl) {
      return;
    } else {
      _keyNavigator.setEnable(userControl);
      _userControlled = userControl;
    }
  }

  /** Sets the collisionMap attribute of the Avatar object
   *
   *@param temp The new collisionMap value
   */
  public void setCollisionMap(CollisionMap temp) {
    _collisionMap = temp;
  }

  /**
   * Instantaneously move to new location / change the transform
   *
   *@return False if the move was blocked by a collision
   */
  public boolean updateTransform(Vector3d location, Matrix3d orientation) {

    get(uTCurrentRotation, uTCurrentTranslation);

    // A change of orientation alone skips the collision check, so rotation steps are never
    // blocked. collisionFree also needs a nonzero move length.
    if (location.equals(uTCurrentTranslation)) {
      // no collision check
      uTNewTransform.setTranslation(location);
      uTNewTransform.setRotation(orientation);

      _position.setTransform(uTNewTransform);

      return true;
    }

    if (collisionFree(location, uTCurrentTranslation)) {
      uTNewTransform.setTranslation(location);
      uTNewTransform.setRotation(orientation);

      _position.setTransform(uTNewTransform);

      return true;
    } else {
      // Setting the target to the current point makes a MOTION in progress end on its next step.
      // The flag is read once by justCollided.
      _desiredLocation.set(uTCurrentTranslation);
      _justCollided = true;
      return false;
    }

  }

  /**
   *  Instantaneously change to new transform taking in a quaternion
   */
  public boolean updateTransform(Vector3d position, Quat4d rotation) {
    uTMatrix1.set(rotation);
    return updateTransform(position, uTMatrix1);
  }

  /** Replaces the current BodyForm with a new one
   */
  public void changeBodyForm(BodyForm bodyForm) {

    // The new tree is built before the old one is cleared. setBodyForm refuses to replace a body
    // form that is still set, so the clear must come first.
    AvatarTree newAvatarTree = new AvatarTree(bodyForm, _agent,
       _schedulingBound, _identityColours);

    if (_bodyForm != null) {
      clearBodyForm();
    }

    setBodyForm(bodyForm, newAvatarTree);
  }

  public void swapBodyForm(String leafNodeToSwap, BodyForm newLeaf){

    _avatarTree.swapBodyForm(leafNodeToSwap, newLeaf);
    // Queued identity features are added to the swapped tree, then the display tree and the
    // picture are refreshed.
    Enumeration e =  _upcomingIdentityFeatures.elements();

    while(e.hasMoreElements()){
      IdentityFeature nextIdFtr = ((IdentityFeature)e.nextElement());
      String elementToAddId = nextIdFtr.getBodyFormElement();
      AvatarLeaf nextAL = (AvatarLeaf)_avatarTree.getDecendent(
	 elementToAddId);
      nextAL.addIdentityFeature(nextIdFtr);
    }
    _upcomingIdentityFeatures.removeAllElements();

    _treeModel.nodeStructureChanged(_displayTree);
    if (_jTree != null) {
      expandAll(_jTree, true);
    }

    if (_avatarPic != null) {
      _avatarPic.updatedAvatar();
    }
  }

  public synchronized void clearBodyForm() {
    BodyForm tempPointer = _bodyForm;
    _bodyForm = null;

    // The tree's group is detached and the camera is reset. getter methods that use _avatarTree
    // are unusable until a new body form is set.
    _avatarTree.getBranchGroup().detach();

    cECameraTransform.set(INITIAL_FORWARD);
    _cameraTG.setTransform(cECameraTransform);
    _avatarTree.removeAllCapabilities();


    _avatarTree = null;
    _displayTree = null;
    if (_jTree != null) {
      _jTree.setModel(null);
    }

  }

  public void triggerAnimation(String nodeName, String animationName)
      throws AvatarException {
    try {
      _avatarTree.triggerAnimation(nodeName, animationName);
    } catch (AvatarTreeException ate) {
      ate.printStackTrace();
      throw new AvatarException("Animation Not Triggered: " + ate.getMessage());
    }
  }

  public void nonBlockingTriggerAnimation(String nodeName,
      String animationName) {
    // Runs on its own thread, so the caller does not wait and never sees a failure.
    Thread triggerAnim = new TriggerThread(_avatarTree, nodeName, animationName);
    triggerAnim.start();
  }

  public void stopAnimationLooping(String nodeName, String animationName)
      throws AvatarException {

    try {
      _avatarTree.stopAnimationLooping(nodeName + "." + animationName);
    } catch (AvatarTreeException ate) {
      ate.printStackTrace();
      throw new AvatarException("Animation not stopped: " + ate.getMessage());
    }
  }

  public void initialize() {

    // Starts at rest. Only postId(0) from move or fly starts stepping.
    wakeupOn(_waitTrigger);
  }

  /**
   * Advances the current motion or rotation by one step
   */
  public void processStimulus(Enumeration criteria) {

    boolean move;
    boolean wait;
    move = false;
    wait = false;

    get(pSCurrentRotation, pSCurrentTranslation);
    pSNewLocation.set(pSCurrentTranslation);
    pSNewRotation.set(pSCurrentRotation);

    if (_motionUnderway == MOTION) {
      pSDifferenceLocation.sub(_desiredLocation, pSCurrentTranslation);
      double temp = pSDifferenceLocation.length();
      // Each step of 20 ms moves at most MOVE_PER_T. Example: a 0.2 move goes 0.08, 0.08, then
      // 0.04, and the fourth step finds a length of 0 and ends the motion. A blocked move resets
      // _desiredLocation to the current point, so the next step also ends it here.
      if (temp > 0) {
        if (temp > MOVE_PER_T) {
          pSDifferenceLocation.normalize();
          pSDifferenceLocation.scale(MOVE_PER_T);
        }

        pSNewLocation.add(pSCurrentTranslation, pSDifferenceLocation);

        move = true;
      } else {
        wait = true;
      }
    } else if (_motionUnderway == ROTATION) {
      // The increment comes from fly(Matrix3d). The percentage is clamped to 1 so the last step
      // lands exactly on the target and the equality check below can end the rotation.
      _currentRotationalPercentage += _currentRotationalIncrement;
      if (_currentRotationalPercentage > 1) {
        _currentRotationalPercentage = 1;
      }
      pSNewRotQuat.interpolate(_initialRotation, _desiredOrientation,
          _currentRotationalPercentage);
      pSNewRotation.set(pSNewRotQuat);

      move = true;

      if (_currentRotationalPercentage == 1) {
        wait = true;
      }
    }

    if (move) {
      updateTransform(pSNewLocation, pSNewRotation);
    }

    // Ends the motion and releases the thread blocked in waitThread inside move or fly.
    if (wait) {
      _motionUnderway = RESTING;
      wakeThread();
    }

    // While moving, this runs again every ONE_T ms. At rest it sleeps until postId(0) from move or
    // fly wakes it.
    if (_motionUnderway != RESTING) {
      wakeupOn(_runTrigger);
    } else {
      wakeupOn(_waitTrigger);
    }
  }

  public void motionFinished(){
  }

  /**
   *  This is a dumb version of motion that just moves location by distance on a specified axis
   */
  // accepts X_AXIS, Y_AXIS, Z_AXIS or FORWARD of VRConstants
  public void move(int axis, double distance) throws AvatarException {
    // Motion requests are refused while a motion is underway or the keyboard navigator is in
    // control.
    if (_motionUnderway != RESTING || _userControlled) {
      throw new AvatarException("Motion cannot be triggered now");
    }

    get(mCurrentRotation, mCurrentTranslation);

    _desiredLocation.set(mCurrentTranslation);

    if (axis == VRConstants.X_AXIS) {
      _desiredLocation.x += distance;
    } else if (axis == VRConstants.Y_AXIS) {
      _desiredLocation.y += distance;
    } else if (axis == VRConstants.Z_AXIS) {
      _desiredLocation.z += distance;
    } else if (axis == VRConstants.FORWARD) {

      // Forward direction of the current orientation, as in fly(Matrix3d). FORWARD moves along the
      // way the avatar faces.
      double a = mCurrentRotation.m00;
      double b = mCurrentRotation.m10;
      double c = mCurrentRotation.m20;
      double d = mCurrentRotation.m01;
      double e = mCurrentRotation.m11;
      double f = mCurrentRotation.m21;
      double g = mCurrentRotation.m02;
      double h = mCurrentRotation.m12;
      double i = mCurrentRotation.m22;
      double x = INITIAL_FORWARD.x;
      double y = INITIAL_FORWARD.y;
      double z = INITIAL_FORWARD.z;
      double forwardx = x * a + y * d + z * g;
      double forwardy = x * b + y * e + z * h;
      double forwardz = x * c + y * f + z * i;

      _desiredLocation.x += distance * forwardx;
      _desiredLocation.y += distance * forwardy;
      _desiredLocation.z += distance * forwardz;
    } else {
      throw new AvatarException("Axis is invalid");
    }

    _motionUnderway = MOTION;
    // Wakes the behaviour out of _waitTrigger so that stepping starts.
    postId(0);
    waitThread();

  }

  // accepts PITCH (about the x axis), YAW (the y axis) or ROLL (the z axis) of VRConstants
  // assumes angle is in radians
  public void rotate(int type, double angle) throws AvatarException {
    if (_motionUnderway != RESTING || _userControlled) {
      throw new AvatarException("Motion cannot be triggered now");
    }

    get(rCurrentRotation);

    // PITCH and YAW rotate by -angle and ROLL by +angle. Post-multiplying turns the avatar about
    // its own local axis.
    if (type == VRConstants.PITCH) {
      rMatrix1.setRow(0, 1, 0, 0);
      rMatrix1.setRow(1, 0, Math.cos(-angle), -Math.sin(-angle));
      rMatrix1.setRow(2, 0, Math.sin(-angle), Math.cos(-angle));
      rNewRotation.mul(rCurrentRotation, rMatrix1);
      fly(rNewRotation);
    } else if (type == VRConstants.ROLL) {
      rMatrix1.setRow(0, Math.cos(angle), -Math.sin(angle), 0);
      rMatrix1.setRow(1, Math.sin(angle), Math.cos(angle), 0);
      rMatrix1.setRow(2, 0, 0, 1);
      rNewRotation.mul(rCurrentRotation, rMatrix1);
      fly(rNewRotation);
    } else if (type == VRConstants.YAW) {
      rMatrix1.setRow(0, Math.cos(-angle), 0, Math.sin(-angle));
      rMatrix1.setRow(1, 0, 1, 0);
      rMatrix1.setRow(2, -Math.sin(-angle), 0, Math.cos(-angle));
      rNewRotation.mul(rCurrentRotation, rMatrix1);
      fly(rNewRotation);
    } else {
      throw new AvatarException("Rotation type is invalid");
    }
  }

  /**
   * Moves gradually to the given location and waits until it is reached
   */
  public void fly(Vector3d location) throws AvatarException {
    if (_motionUnderway != RESTING || _userControlled) {
      throw new AvatarException("Motion cannot be triggered now");
    }

    get(fLCurrentRotation, fLCurrentTranslation);

    if (fLCurrentTranslation.equals(location)) {
      // no movement needed
      return;
    }

    _desiredLocation.set(location);

    _motionUnderway = MOTION;
    postId(0);

    // wait for motion to complete
    waitThread();
  }

  /**
   * Turns gradually to the given orientation and waits until it is reached
   */
  public void fly(Matrix3d orientation) throws AvatarException {
    double a, b, c, d, e, f, g, h, i, x, y, z;
    double forwardx, forwardy, forwardz, newx, newy, newz;

    if (_motionUnderway != RESTING || _userControlled) {
      throw new AvatarException("Motion cannot be triggered now");
    }

    get(fRCurrentRotation, fRCurrentTranslation);

    if (fRCurrentRotation.equals(orientation)) {
      // no movement needed
      return;
    }

    _initialRotation.set(fRCurrentRotation);
    _desiredOrientation.set(orientation);
    _currentRotationalPercentage = 0;

    a = fRCurrentRotation.m00;
    b = fRCurrentRotation.m10;
    c = fRCurrentRotation.m20;
    d = fRCurrentRotation.m01;
    e = fRCurrentRotation.m11;
    f = fRCurrentRotation.m21;
    g = fRCurrentRotation.m02;
    h = fRCurrentRotation.m12;
    i = fRCurrentRotation.m22;

    x = INITIAL_FORWARD.x;
    y = INITIAL_FORWARD.y;
    z = INITIAL_FORWARD.z;

    // current forward direction
    forwardx = x * a + y * d + z * g;
    forwardy = x * b + y * e + z * h;
    forwardz = x * c + y * f + z * i;

    a = orientation.m00;
    b = orientation.m10;
    c = orientation.m20;
    d = orientation.m01;
    e = orientation.m11;
    f = orientation.m21;

    // target forward direction
    newx = x * a + y * d + z * orientation.m02;
    newy = x * b + y * e + z * orientation.m12;
    newz = x * c + y * f + z * orientation.m22;

    // step size is the turn per step over the angle between both directions; rounding can put
    // the cosine of equal directions above 1
    _currentRotationalIncrement = TURN_PER_T
        / Math.acos(Math.min(1, forwardx * newx + forwardy * newy + forwardz * newz));
    _motionUnderway = ROTATION;

    postId(0);

    // wait for motion to complete
    waitThread();
  }

  // instantly moves to and stays at target location with the given orientation
  public void jump(Vector3d location, Matrix3d orientation)
       throws AvatarException {
    if (_motionUnderway != RESTING || _userControlled) {
      throw new AvatarException("Motion cannot happen now");
    }
    // The body form's initial rotation is applied after the given orientation. The result becomes
    // the pose that jump() returns to.
    jMatrix2.set(_bodyForm.getInitialRotation());
    jNewRotation.mul(orientation, jMatrix2);
    boolean success = updateTransform(location, jNewRotation);

    if (!success) {
      throw new AvatarException(
          "The move could not be carried out for some strange reason.");
    }
    _nominalPosition.set(location);
    _nominalOrientation.set(jNewRotation);

  }

  /**
   * Returns instantly to the last jump position
   */
  public void jump() throws AvatarException {

     // Unlike the other motions, this does not check user control, so key 2 can reset the pose
     // while the user is steering.
     if (_motionUnderway != RESTING) {
      throw new AvatarException("Motion cannot happen now");
     }
     boolean success = updateTransform(_nominalPosition, _nominalOrientation); 

     if (!success) {
      throw new AvatarException(
	 "The move could not be carried out for some strange reason.");
     }
  }

  // place for a user event to notify it has happened
  public void userEvent(int eventType) {
    // update events and events descriptor
    int product = 1;
    _numEvents++;

    // Computes product = 2^(_numEvents - 1), the place value of the new event's digit.
    for (int index = 1; index < _numEvents; index++) {
      product = 2 * product;
    }
    _events += (eventType * product);

    return;
  }

  public void setPosition(Quat4d orientation, Vector3d position) {
    updateTransform(position, orientation);
  }


  /**
   * Key 1 records an Enter event and key 2 returns to the last jump pose. A blocked return is
   * ignored.
   */
  public void keyPressed(int key) {
    if (key == 1) {
      userEvent(EVENT_KEY_ENTER);
    } else if (key == 2) {
      try {
	jump();
      } catch (AvatarException ae) {
      }
    }

  }

  /** Gets the jTree attribute of the Avatar object
   *
   *@return The jTree value
   */
  public JTree getJTree() {
    if (_jTree == null) {
      _jTree = new JTree(_treeModel);
    }
    return _jTree;
  }

  /** Gets the image attribute of the Avatar object
   *
   *@return The image value
   */
  public BufferedImage getImage() {
    // The picture node is created and attached once, when it is first needed.
    if (_avatarPic == null) {
      _avatarPic = new AvatarPic();
      _avatarPic.updatedAvatar();
      _movedRoot.addChild(_avatarPic.getBranchGroup());
    }

    BoundingSphere fastBounds = (BoundingSphere) 
       _avatarTree.getBranchGroup().getBounds();
    double radie = fastBounds.getRadius();

    fastBounds.getCenter(giCentrePoint);
    return _avatarPic.getImage(radie, giCentrePoint);
  }

  /** Gets the identityFeatures attribute of the Avatar object
   *
   *@return The identityFeatures value
   */
  public IdentityFeatureLinkedList getIdentityFeatures() {
    return _avatarTree.getIdentityFeatures();
  }

  /** Gets the identityColour attribute of the Avatar object
   *
   *@return The identityColour value
   */
  public Color3f getIdentityColour(int position) {
    return _identityColours[position];
  }

  /**
   *  Calculates whether or not an axis of motion is positive or not
   */

  private boolean positiveMotion(Vector3d newVector, 
      Vector3d currentVector, Matrix3d orientation, int axis) {
    if (axis == VRConstants.X_AXIS) {
      if (newVector.x >= uTCurrentTranslation.x) {
        return true;
      }
      return false;
    }

    if (axis == VRConstants.Y_AXIS) {
      if (newVector.y >= uTCurrentTranslation.y) {
        return true;
      }
      return false;
    }

    if (axis == VRConstants.Z_AXIS) {
      if (newVector.z >= uTCurrentTranslation.z) {
        return true;
      }
      return false;
    }

    if (axis == VRConstants.FORWARD) {

      pMVector1.sub(newVector, currentVector);
      pMVector1.normalize();

      double a = orientation.m00;
      double b = orientation.m10;
      double c = orientation.m20;
      double d = orientation.m01;
      double e = orientation.m11;
      double f = orientation.m21;
      double g = orientation.m02;
      double h = orientation.m12;
      double i = orientation.m22;

      double x = INITIAL_FORWARD.x;
      double y = INITIAL_FORWARD.y;
      double z = INITIAL_FORWARD.z;

      double forwardx = x * a + y * d + z * g;
      double forwardy = x * b + y * e + z * h;
      double forwardz = x * c + y * f + z * i;

      // FORWARD counts as positive only if no component of the move opposes the facing direction.
      if (pMVector1.x * forwardx < 0) {
        return false;
      }
      if (pMVector1.y * forwardy < 0) {
        return false;
      }
      // Sums every event as one binary digit, with the oldest event in the lowest digit. Example:
      // events 1, 0, 1 give 1*1 + 0*2 + 1*4 = 5 with _numEvents = 3. Event types must be 0 or 1
      // for the digits to stay apart, matching the two EVENT_ constants.
      if (pMVector1.z * forwardz < 0) {
        return false;
      }

      return true;
    }

    // if axis is invalid
    return false;

  }

  private void setBodyForm(BodyForm bodyForm, 
      AvatarTree newAvatarTree) {
    // Needs _bodyForm to be null first, as clearBodyForm leaves it. Otherwise the call does
    // nothing.
    if (_bodyForm != null) {

      System.out.println("Body Form already in place");
      return;
    }

    _bodyForm = bodyForm;

    // Places the camera one INITIAL_FORWARD unit ahead of the body form's initial position.
    sENewCameraLocation.x = _bodyForm.getInitialPosition().x 
       + INITIAL_FORWARD.x;
    sENewCameraLocation.y = _bodyForm.getInitialPosition().y 
       + INITIAL_FORWARD.y;
    sENewCameraLocation.z = _bodyForm.getInitialPosition().z 
       + INITIAL_FORWARD.z;
    sECameraTransform.set(sENewCameraLocation);

    _cameraTG.setTransform(sECameraTransform);

    // Identity features queued by setIdentityFeature are added now. Each element id must name an
    // AvatarLeaf in the new tree, or the cast fails.
    Enumeration e =  _upcomingIdentityFeatures.elements();

    while(e.hasMoreElements()){
      IdentityFeature nextIdFtr = ((IdentityFeature)e.nextElement());
      String elementToAddId = nextIdFtr.getBodyFormElement();
      AvatarLeaf nextAL = (AvatarLeaf)newAvatarTree.getDecendent(
	 elementToAddId);
      nextAL.addIdentityFeature(nextIdFtr);
    }
    _upcomingIdentityFeatures.removeAllElements();



    _avatarTree = newAvatarTree;
    _movedRoot.addChild(newAvatarTree.getBranchGroup());

    _displayTree = _avatarTree.getDisplayTree();

    _treeModel = new DefaultTreeModel(_displayTree);

    if (_jTree != null) {
      _jTree.setModel(_treeModel);
      expandAll(_jTree, true);
    }

    if (_avatarPic != null) {
      _avatarPic.updatedAvatar();
    }
  }

  /**
   * Checks the point beyond the new location, padded by the bounding radius,
   * against the collision map
   */
  private boolean collisionFree(Vector3d newLocation, 
    Vector3d currentLocation) {
    if (_collisionMap == null) {
      return true;
    } else {
      // Tests one point ahead of the new location, padded by the bounding radius in the direction
      // of travel. Example: from (0,0,0) to (0,0,-0.08) with radius 1.5, the factor is 1 +
      // 1.5/0.08 = 19.75, so the point checked is z = -1.58. Only x and z go to the map.
      cFMoved.sub(newLocation, currentLocation);
      
      cFBoundSphere.set(_movedRoot.getBounds());
      double radie = cFBoundSphere.getRadius();
      // A radius of -1 means the bounds are empty, so a default radius of 1.5 is used instead.
      if (radie == -1) {
        radie = 1.5;
      }
      double translationFactor = 1 + (radie / cFMoved.length());
      cFAdjustedMove.scaleAdd(translationFactor, cFMoved, currentLocation);
      return _collisionMap.checkPoint(cFAdjustedMove.x, cFAdjustedMove.z);
    }
  }

  /** Blocks until the current motion has finished */
  private synchronized void waitThread() {
    // Blocks the caller on this object's monitor until processStimulus has ended the motion and
    // run wakeThread, which may happen before this is reached. Callers of move and fly therefore
    // return only when the motion is done.
    try {
      while (_motionUnderway != RESTING) {
        wait();
      }
    } catch (InterruptedException ex) {
      throw new AvatarTreeException("Animation not completed within the seconds");
    }
  }

  private synchronized void wakeThread() {
    notify();
  }

  private static void expandAll(JTree tree, boolean expand) {
    TreeNode root = (TreeNode) tree.getModel().getRoot();

    expandAll(tree, new TreePath(root), expand);

  }

  private static void expandAll(JTree tree, TreePath parent, boolean expand) {
    // Traverse children
    TreeNode node = (TreeNode) parent.getLastPathComponent();

    if (node.getChildCount() >= 0) {
      for (Enumeration e = node.children(); e.hasMoreElements();) {
        TreeNode n = (TreeNode) e.nextElement();
        TreePath path = parent.pathByAddingChild(n);

        expandAll(tree, path, expand);
      }
    }

    // Expansion or collapse must be done bottom-up
    if (expand) {
      tree.expandPath(parent);
    } else {
      tree.collapsePath(parent);
    }
  }

  /** Triggers an animation on its own thread */
  class TriggerThread extends Thread {
    private String _nodeName;
    private String _animationName;
    private AvatarTree _avatarTree;

    public TriggerThread(AvatarTree avatarTree, 
	String nodeName, String animationName) {
      _avatarTree = avatarTree;
      _nodeName = nodeName;
      _animationName = animationName;
    }

    public void run() {
      _avatarTree.triggerAnimation(_nodeName, _animationName);
    }
  }
}
