package ie.garlabex.ac.world;

import com.sun.j3d.loaders.Scene;

import ie.garlabex.ac.world.bfl.Animation;
import ie.garlabex.ac.world.bfl.AnimationStep;
import ie.garlabex.ac.world.bfl.ElementModifier;
import ie.garlabex.ac.world.bfl.FreeColourModifier;
import ie.garlabex.ac.world.bfl.GroupAnimation;
import ie.garlabex.ac.world.bfl.HideStep;
import ie.garlabex.ac.world.bfl.InvisibilityModifier;
import ie.garlabex.ac.world.bfl.SingleAnimation;
import ie.garlabex.ac.world.bfl.UnhideStep;
import ie.garlabex.ac.world.exception.AvatarTreeException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Alpha;
import javax.media.j3d.Appearance;
import javax.media.j3d.Behavior;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Material;
import javax.media.j3d.Morph;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.WakeupCondition;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Color3f;

/**
 * This class is the main Java3D behaviour that allows the leaf to
 * implement animation.
 */
public class LeafBehaviour extends Behavior {

  private static int FPS = 30;
  private static final int TIMEOUT = 10 * 1000; // ten seconds
  private static final TransparencyAttributes VISIBLE =
          new TransparencyAttributes(TransparencyAttributes.NONE, 0f);
  private static final TransparencyAttributes INVISIBLE =
          new TransparencyAttributes(TransparencyAttributes.NICEST, 1f);
  public static final boolean DEBUG = false;

  private AnimationEnumeration[] _anims; // The two States
  private int _currentAnimation; // Which one is in the middle of running.
  private boolean _canAnimate; // Can start a new animation on the other
  // animation
  private int _nextAnimation; // If this is not -1, then when the current
  // animation is finished, it should yield to this.
  // Number of frames between the first and the last keyframe.
  private int _numFrames;
  private int[] _keyFrameFrames; // Frame numbers of the keyframes, in order.
  private Alpha _alpha; // The alpha for the animation.
  private WakeupCondition _runTrigger;  // Frame-based trigger, used when
  // in the middle of an animation and moving
  // from one frame to the next.
  private WakeupCondition _waitTrigger; // Behaviour based trigger, this is
  // used when the animation component of
  // the leaf is waiting for input (via a
  // behaviourPost for an animamtion).
  private boolean _looping;
  private boolean _loopEndRequested;
  private double[] _weights; // weights for the morph
  private int _numKeyFrames; // how many keyframes there are in the morph.
  private Hashtable _targetMorphs; // for the rotations etc, and turn
  // invisible
  private Vector _alwaysHidden; // a list of appearances that have set
  // invisible by a modifier. Used for when this
  // is purposefully set to be an invisible part
  // of the file.
  private int _numShapes; // how many shapes are in this morph (to
  // make sure they all are the same.
  private BranchGroup _root;
  private Hashtable _geometryArrays; // keep the geometry for when new
  // keyframes are added.
  private double _initialFrame; // If we want to start animating from a
  // frame number other than zero.
  private AvatarLeaf _avatarLeaf; // Link up with the Leaf
  private Vector firstKeyFrameShapes = new Vector();
  private Vector sceneShapes = new Vector();

  class AnimationEnumeration {

    private Animation _animation; // the current animation
    private boolean _singleAnimation;
    private int _numSteps;
    private int _nextStep;
    private double _startFrame; // for this
    private double _stopFrame;
    private int _loopEndFrame;
    private String _loopEndAnimationName; // may be null.

    /** Constructor */
    public AnimationEnumeration() {
    }

    /**
     * Adds a new animation to the enumeration.
     */
    public void newAnimation(Animation animation) {

      _animation = animation;
      if (_animation instanceof SingleAnimation) {
        _singleAnimation = true;
        _numSteps = 1;
      } else if (_animation instanceof GroupAnimation) {
        _singleAnimation = false;
        _numSteps = ((GroupAnimation) _animation).getNumSteps();
      }
      _nextStep = 0;
      _startFrame = 0;
      _stopFrame = 0;
      _loopEndFrame = 0;
      _loopEndAnimationName = null;
    }

    public void loopEnd(String animationName) {

      _loopEndAnimationName = animationName;
      _animation = null;
      _numSteps = 0;
      _nextStep = 0;
      _startFrame = 0;
      _stopFrame = 0;
      _loopEndFrame = 0;
    }

    public boolean isStoppingAnimation() {

      return (_animation == null);
    }

    public boolean isLoopingAnimation() {

      return (_animation.getLooping());
    }

    /** Returns the top animation step. */
    public AnimationStep topStep() {

      if (_nextStep == 0) {
        return null;
      } else {
        if (!_singleAnimation) {
          AnimationStep step = ((GroupAnimation) _animation).getStep(_nextStep - 1);
          return step;
        } else {
          return (SingleAnimation) _animation;
        }
      }
    }

    public boolean isSingleAnimation() {

      return (_animation instanceof SingleAnimation);
    }

    public boolean finished() {

      return (_nextStep == _numSteps);
    }

    public void loopBack() {

      _nextStep = 0;
    }

    /** Returns the next animation step. */
    public AnimationStep popStep() {

      if (!_singleAnimation) {
        AnimationStep step = ((GroupAnimation) _animation).getStep(_nextStep);
        _nextStep++;
        return step;
      } else {
        _nextStep++;
        return (SingleAnimation) _animation;
      }

    }

    public void setFrameNumbers(double startFrame, double stopFrame, int endLoopFrame) {

      this._startFrame = startFrame;
      this._stopFrame = stopFrame;

      _loopEndFrame = endLoopFrame;
    }

    public double getStartFrame() {

      return _startFrame;
    }

    public double getStopFrame() {

      return _stopFrame;
    }

    public int getEndLoopFrame() {

      return _loopEndFrame;
    }

    public String getAnimationName() {

      if (!isStoppingAnimation()) {
        return _animation.getName();
      } else {
        return _loopEndAnimationName;
      }
    }

  }

  /**
   * Constructor.
   */
  public LeafBehaviour(AvatarLeaf leaf) {
    _avatarLeaf = leaf;
    _anims = new AnimationEnumeration[2];
    _anims[0] = new AnimationEnumeration();
    _anims[1] = new AnimationEnumeration();

    _currentAnimation = -1;

    _canAnimate = true;
    _nextAnimation = -1;

    _targetMorphs = new Hashtable();
    _alwaysHidden = new Vector();

    _alpha = new Alpha(1, 0); // loop count, duration

    _geometryArrays = new Hashtable();

    _runTrigger = new WakeupOnElapsedFrames(0);
    _waitTrigger = new WakeupOnBehaviorPost(this, 0); // wake up

    _numKeyFrames = 0;
    _numFrames = 0;
    _looping = false;
    _loopEndRequested = false;
    _initialFrame = 0.0;

    _root = new BranchGroup();
    _root.addChild(this);
  }

  /**
   * This initialize method is called automatically.
   */
  public void initialize() {

    // Set the pose to be the initial frame.
    if (_numKeyFrames != 1) {
      // With one keyframe there is nothing to interpolate, and setAnimation would index weights at
      // -1.
      setAnimation(1.0, _initialFrame, _initialFrame);
    }

    // Start the thread going.
    _avatarLeaf.initAnimations();

    // Sleeps until animation() or stopLooping() posts id 0.
    wakeupOn(_waitTrigger);// Before anything else happens.

  }

  // Sit in a loop going to the next frame, unless there is an animation to
  // process.
  // Either handle an end to an animation, or
  // handle a switch to a new animation.

  /**
   * This is the main loop.
   * It handles the animation.
   */
  public void processStimulus(Enumeration criteria) {

    // Determine which animation we're looking at
    if (_currentAnimation == -1) {
      if (_nextAnimation == -1) {
        wakeupOn(_waitTrigger); // Nothing to do
        return;
      } else {
        _currentAnimation = _nextAnimation;
        _nextAnimation = -1;

        // If what we now want to move on to is to stop, we should go onto
        // the next one.
        if (_anims[_currentAnimation].isStoppingAnimation()) {
          // Stop, sit in endless loop.
          _currentAnimation = -1;
          System.out.println("ps This should never happen (1)");
        }
      }
    }

    // If we are looping, and we are about to finish the current
    // animation step, then smoothly go into the next state (if
    // they are all looping animations.)

    // If the current animation is looping then I must have switched directly
    // to it from the previous looping step fairly recently, and so we can't
    // think of a new place to transition to too quickly.
    if (!_anims[_currentAnimation].isStoppingAnimation()) {
      // Switching early into a stopping animation only happens while looping and once stopLooping
      // has queued a loopEnd in the other slot.
      if (_looping && (_nextAnimation != -1)
              && _anims[_nextAnimation].isStoppingAnimation()) {

        // Look for the top animation if it is a single animation.
        AnimationEnumeration currentAnim = _anims[_currentAnimation];
        if (currentAnim.isSingleAnimation() || !currentAnim.isLoopingAnimation()) {
          // If the current enumeration is a looping group, topStep must be a SingleAnimation here
          // or this cast throws.
          SingleAnimation animation = (SingleAnimation) currentAnim.topStep();

          // We must now prepare the next animation for transition
          AnimationEnumeration nextAnim =
                  _anims[_nextAnimation];

          // Work out where into the animation we are.

          // Check to see if it is the end of the loop (check more than one)
          // Check relative to where I am
          // Find the current frame number
          double alphaValue = _alpha.value();

          int startFrame = animation.getStartFrame();
          int stopFrame = animation.getStopFrame();

          // Current frame is the alpha fraction of the way from start to stop; e.g. alpha 0.5 over
          // frames 10..30 gives frame 20.0.
          double frame = alphaValue * (stopFrame - startFrame) + startFrame;
          int[] loopEnds = animation.getLoopEnds();
          int nearestEnd = loopEnds[0];
          // loopEnds must hold at least one entry, otherwise reading index 0 throws. Ties keep the
          // earlier entry, since only a strictly smaller distance replaces it.
          double minDistance = Math.abs(frame - nearestEnd);

          for (int k = 1; k < loopEnds.length; k++) {
            double distance = Math.abs(frame - loopEnds[k]);
            if (distance < minDistance) {
              nearestEnd = loopEnds[k];
              minDistance = distance;
            }
          }

          // Total duration of the animation is the time it would like to take.
          long duration = (long) (1000.0 * (minDistance / FPS));
          _alpha.setIncreasingAlphaDuration(duration);

          _alpha.setTriggerTime(0);

          _alpha.setStartTime(System.currentTimeMillis());
          // The stopping enumeration plays from the current frame to the nearest loop end, and
          // then settles on the animation's stop frame as its final pose.
          nextAnim.setFrameNumbers(frame,
                  nearestEnd,
                  stopFrame);
          // Prepare to point to the next one.
          _currentAnimation = _nextAnimation;
          _nextAnimation = -1;
        }
      }
    }

    // Manipulate the current animation
    double alphaValue = _alpha.value();

    // If we are going to end this animation, don't look for looping etc.
    if (_anims[_currentAnimation].isStoppingAnimation()) {
      AnimationEnumeration current = _anims[_currentAnimation];
      // The exact comparison with 1.0 relies on Alpha clamping to 1.0 once its duration has
      // elapsed.
      if (alphaValue == 1.0) {
        // Position the guy exactly at the end of the correct look.
        setAnimation(1.0, 0, current.getEndLoopFrame());
        _avatarLeaf.setAnimation(current.getAnimationName(), 1.0);

        // The next animation is to stop. However, this is not necessarily
        // at the end of the current animation, so we want to go to the end.
        _currentAnimation = -1;
        _looping = false;
        _canAnimate = true;
        // Let someone waiting for the end know that the animation has
        // ended.
        wakeThread();
      } else {
        setAnimation(alphaValue, current.getStartFrame(), current.getStopFrame());
        _avatarLeaf.setStoppingAnimation(current.getAnimationName(),
                alphaValue,
                current.getStartFrame(),
                current.getStopFrame());
      }
    } else { // Handle Looping and Switching to a new Animation or stopping

      // Handle when the animation has moved to the next animation segment.
      if (alphaValue == 1.0) {
        // finished means every step has been popped; a SingleAnimation counts as one step.
        if (_anims[_currentAnimation].finished()) {
          if (_nextAnimation == -1) {
            if ((!_anims[_currentAnimation].isSingleAnimation()) &&
                    _anims[_currentAnimation].isLoopingAnimation()) {
              if (!_loopEndRequested) {
                // Rewinding the step index restarts the group from its first step; the next pass
                // pops step 0 because alpha is still 1.0.
                _anims[_currentAnimation].loopBack();
                _looping = true;

                // Set canAnimate to true, as we now have a way to stop
                // a looping animation.

                if (!_canAnimate) {
                  _canAnimate = true;
                  wakeThread();
                }
              } else {
                // Got the loop end request, quit looping animation.
                // There is no way to move to a stopping animation
                // on this animation anymore.
                _currentAnimation = -1;
                _looping = false;
                _loopEndRequested = false;
                wakeThread();
              }
            } else { // Stop at the end of the current animation.
              AnimationStep step = _anims[_currentAnimation].topStep();
              if (step instanceof SingleAnimation) {
                SingleAnimation animation =
                        (SingleAnimation) step;
                if (animation.getLooping() && !_loopEndRequested) {
                  // Restarting the alpha replays the same single animation with the duration
                  // already set.
                  _alpha.setStartTime(System.currentTimeMillis());
                  _looping = true;

                  // Set canAnimate to true, as we now have a way to stop
                  // a looping animation.
                  if (!_canAnimate) {
                    _canAnimate = true;
                    wakeThread();
                  }
                } else {
                  // The final pose is applied before the state is cleared, so the last frame is
                  // shown exactly.
                  setAnimation(alphaValue, animation.getStartFrame(), animation.getStopFrame());
                  _avatarLeaf.setAnimation(animation.getName(), alphaValue);
                  _currentAnimation = -1;
                  _looping = false;
                  _canAnimate = true;
                  wakeThread();
                  // A second notify is sent for a stopLooping caller that may also be waiting.
                  if (_loopEndRequested) {
                    _loopEndRequested = false;
                    wakeThread();
                  }
                }
              } else { // Don't want to loop as we are not at a single animation
                // Stop now.
                _currentAnimation = -1;
                _looping = false;
                _loopEndRequested = false;
                _canAnimate = true;
                wakeThread();
              }
            }
          } else {
            // A queued next animation is present, so this one is dropped; the next pass picks it
            // up through _nextAnimation.
            _currentAnimation = -1;
            _looping = false;
            _loopEndRequested = false;
          }
        } else { // Get to the next step.
          // Before you move to the next step, you must now apply to settings
          // of the top step. Check that this step is an Animation.
          if ((_anims[_currentAnimation].topStep() != null) &&
                  (_anims[_currentAnimation].topStep() instanceof SingleAnimation)) {

            SingleAnimation animation =
                    (SingleAnimation) _anims[_currentAnimation].topStep();
            setAnimation(alphaValue, animation.getStartFrame(), animation.getStopFrame());
            _avatarLeaf.setAnimation(animation.getName(), alphaValue);
          }

          // Process the next step.
          AnimationStep step = _anims[_currentAnimation].popStep();
          // There may be two different types here, an animation step,
          // or an invisible/visible step.
          if (step instanceof SingleAnimation) {
            SingleAnimation animation = (SingleAnimation) step;

            // Total duration of the animation is the time it would like to take.
            long duration = (long) (1000.0 *
                    ((float) Math.abs(animation.getStopFrame() -
                    animation.getStartFrame()) /
                    FPS));

            _alpha.setIncreasingAlphaDuration(duration);
            _alpha.setTriggerTime(0);

            _alpha.setStartTime(System.currentTimeMillis());

          } else if (step instanceof HideStep) {
            // Hide and unhide steps leave the alpha alone, so it stays at 1.0 and the next step is
            // popped on the very next frame.
            setVisibility(false);
          } else if (step instanceof UnhideStep) {
            setVisibility(true);
          }
        }
      } else {
        // Process the current step
        AnimationStep step = _anims[_currentAnimation].topStep();
        if (!(step instanceof SingleAnimation)) {
          System.out.println("ps ERROR: The AnimationStep is not a SingleAnimation");
        } else {
          SingleAnimation animation = (SingleAnimation) step;
          setAnimation(alphaValue, animation.getStartFrame(), animation.getStopFrame());
          _avatarLeaf.setAnimation(animation.getName(), alphaValue);
        }
      }
    }

    // Runs again on the next frame while an animation is active; the idle path above returns after
    // waking on a post instead.
    wakeupOn(_runTrigger); // Go to the next step.
  }

  /**
   * There must always be a first keyframe.
   */
  public void addFirstKeyFrame(BranchGroup newObject, int frameNumber) {
    // Shape order from getShape3Ds defines the part index used for every later keyframe and
    // appearance.
    firstKeyFrameShapes = getShape3Ds(firstKeyFrameShapes, newObject);
    _numShapes = firstKeyFrameShapes.size();

    // Remember, first keyframe is 1.0
    _numKeyFrames = 1;
    _weights = new double[_numKeyFrames];
    _keyFrameFrames = new int[1]; _keyFrameFrames[0] = frameNumber;
    _numFrames = 0;

    // For each shape, save the geometary object to GeometryArray.
    for (int k = 0; k < _numShapes; k++) {
      Integer index = new Integer(k);
      GeometryArray[] array = new GeometryArray[1];
      array[0] = (GeometryArray) ((Shape3D) firstKeyFrameShapes.get(k)).getGeometry();
      _geometryArrays.put(index, array);
    }

    // Now create or recreate the morph geometries.
    // Make all the shapes that I will have in this Morph
    // (as the number of them will not change).
    for (int key = 0; key < _numShapes; key++) {
      Integer index = new Integer(key);
      GeometryArray[] geometryArrays = (GeometryArray[]) _geometryArrays.get(index);
      Morph target = new Morph(geometryArrays);
      // setAnimation and setVisibility later change weights and appearance on live Morphs.
      target.setCapability(Morph.ALLOW_GEOMETRY_ARRAY_READ);
      target.setCapability(Morph.ALLOW_GEOMETRY_ARRAY_WRITE);
      target.setCapability(Morph.ALLOW_WEIGHTS_WRITE);
      target.setCapability(Morph.ALLOW_APPEARANCE_READ);
      _targetMorphs.put(index, target);

      // Have the morphs in their own group.
      BranchGroup group = new BranchGroup();
      group.addChild(target);
      _root.addChild(group);
    }

    // The shared vector is emptied so it does not accumulate shapes if this is called again.
    firstKeyFrameShapes.removeAllElements();
  }

  /**
   * Set up the morph targets from any geometric children found
   * in the branchgroup. These must exactly match those from the first
   * keyframe.
   */
  public void setUpMorphAppearances(Scene scene) {
    // Get the shape objects in the correct order.
    sceneShapes = getShape3Ds(sceneShapes, scene.getSceneGroup());

    // Now, for each object, plug in the appearance, exactly the same as need be.
    for (int k = 0; k < _numShapes; k++) {
      Integer index = new Integer(k);
      Morph target = (Morph) _targetMorphs.get(index);
      Appearance appearance = ((Shape3D) sceneShapes.get(k)).getAppearance();
      // A precached appearance is shared by every avatar and has these bits set by the cache
      // already; once live in another avatar it can take no more.
      if (!appearance.isLive()) {
        appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ);
        appearance.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);
      }
      target.setAppearance(appearance);
    }
  }

  /**
   * If new keyframes are being added, the dimensions of the weights array
   * will need to be changed.
   */
  public void addKeyFrame(BranchGroup newObject, int frameNumber) throws AvatarTreeException {

    // Make a list of the Shape3D objects.
    Vector shapes = getShape3Ds(new Vector(), newObject);
    if (shapes.size() != _numShapes) {
      throw new AvatarTreeException("The geometry does not match previous geometries added");
    }

    _numKeyFrames++;
    _weights = new double[_numKeyFrames];

    // Make a new Geometry array, and figure out where the new frame fits in.
    // This array will have to be indexed.
    int index = 0;
    int[] keyFrames = _keyFrameFrames;
    int[] newKeyFrames = new int[_numKeyFrames];
    // Insertion into the sorted frame list; e.g. frames {0,20} and new frame 10 give {0,10,20}
    // with index 1.
    while (index < keyFrames.length && frameNumber > keyFrames[index]) {
      newKeyFrames[index] = keyFrames[index];
      index++;
    }

    // Duplicate frame numbers are rejected; the key-frame count has already been incremented at
    // this point.
    if (index < keyFrames.length && frameNumber == keyFrames[index]) {
      throw new AvatarTreeException("Frame Number has been used already");
    }

    // Now I am at the right index to put the new one in, and everything
    // into the next index situation after that (so I had to do it this way).
    newKeyFrames[index] = frameNumber;
    for (int k = index; k < keyFrames.length; k++) {
      newKeyFrames[k + 1] = keyFrames[k];
    }
    _keyFrameFrames = newKeyFrames;

    // Minus 1 because it is always 0 based.
    _numFrames = _keyFrameFrames[_numKeyFrames - 1] - _keyFrameFrames[0];
    for (int k = 0; k < _numShapes; k++) {
      Integer partIndex = new Integer(k);
      GeometryArray[] geometryArray = new GeometryArray[_numKeyFrames];
      GeometryArray[] oldArray = (GeometryArray[]) _geometryArrays.get(partIndex);
      // Use existing keyframes until we hit the new one.
      for (int i = 0; i < index; i++) {
        geometryArray[i] = oldArray[i];
      }
      geometryArray[index] = (GeometryArray) (((Shape3D) shapes.get(k)).getGeometry());
      for (int i = index; i < oldArray.length; i++) {
        geometryArray[i+1] = oldArray[i];
      }
      _geometryArrays.remove(partIndex);
      _geometryArrays.put(partIndex, geometryArray);
    }

    // Now recreate the Morph objects from the geometry arrays for each one,
    // replacing the old ones.
    // We assume that a leaf will not have morph children of other leaves.
    for (int k = 0; k < _numShapes; k++) {
      Integer partIndex = new Integer(k);
      GeometryArray[] geometryArray = (GeometryArray[]) _geometryArrays.get(partIndex);
      Morph oldMorph = (Morph) _targetMorphs.get(partIndex);
      _targetMorphs.remove(partIndex);
      // Each Morph sits alone in its own BranchGroup, so removing its parent detaches the old
      // morph from the root.
      _root.removeChild(oldMorph.getParent());

      try {
        Morph target = new Morph(geometryArray);
        target.setCapability(Morph.ALLOW_GEOMETRY_ARRAY_READ);
        target.setCapability(Morph.ALLOW_GEOMETRY_ARRAY_WRITE);
        target.setCapability(Morph.ALLOW_WEIGHTS_WRITE);
        target.setCapability(Morph.ALLOW_APPEARANCE_READ);
        _targetMorphs.put(partIndex, target);
        BranchGroup group = new BranchGroup();
        group.addChild(target);
        _root.addChild(group);
      } catch (IllegalArgumentException iae) {
        // The Morph constructor throws IllegalArgumentException if the geometry arrays differ in
        // format or vertex count.
        throw new AvatarTreeException("Problem with the geometry of frame " +
                frameNumber + ": " + iae.getMessage());
      }
    }
  }

  /**
   * Sets the frame to start animating from.
   *
   * @param frameNumber Should be a valid frame from the current animation.
   */
  public void setInitialFrame(int frameNumber) {
    _initialFrame = frameNumber;
  }

  /**
   * Set the visibilty of each part according to what the user has requested.
   */
  public void performModifications(Enumeration elements, Hashtable namedNodes,
          Color3f[] colours) {

    while (elements.hasMoreElements()) {
      ElementModifier modifier = (ElementModifier) elements.nextElement();
      if (modifier instanceof InvisibilityModifier) {
        InvisibilityModifier visModifier = (InvisibilityModifier) modifier;
        if (visModifier.isEverything()) {
          Enumeration morphEnum = _targetMorphs.elements();
          while (morphEnum.hasMoreElements()) {
            Morph target = (Morph) morphEnum.nextElement();
            // Only appearances are recorded; the transparency is applied later, when
            // setVisibility(true) runs.
            _alwaysHidden.addElement(target.getAppearance());
          }
        } else {
          String partName = visModifier.getPartName();
          Node subobject = (Node) namedNodes.get(partName);
          if (subobject == null) {
            System.out.println("ERROR: " + partName + " is not a valid named geometry");
          } else {
            if (subobject instanceof Shape3D) {
              _alwaysHidden.addElement(((Shape3D) subobject).getAppearance());
            } else if (subobject instanceof Group) {
              // Get the child Shape3D objects. If morph - bad !
              Vector shapes = new Vector();
              shapes = getShape3Ds(shapes, (Group) subobject);
              Enumeration shapeEnum = shapes.elements();
              while (shapeEnum.hasMoreElements()) {
                Shape3D shape = (Shape3D) shapeEnum.nextElement();
                _alwaysHidden.addElement(shape.getAppearance());
              }
            }
          }
        }
      } else if (modifier instanceof FreeColourModifier) {
        FreeColourModifier colourModifier = (FreeColourModifier) modifier;
        // getColourNumber must be a valid index into colours; a null entry skips the modifier.
        Color3f colour = colours[colourModifier.getColourNumber()];
        if (colour != null) {
          if (colourModifier.entire()) {
            Enumeration morphEnum = _targetMorphs.elements();
            while (morphEnum.hasMoreElements()) {
              Morph object = (Morph)morphEnum.nextElement();
              Material material = object.getAppearance().getMaterial();
              material.setAmbientColor(colour);
              material.setDiffuseColor(colour);
            }
          } else {
            String subobject = colourModifier.getSubobject();

            Node node = (Node) namedNodes.get(subobject); // can be group or Shape3D
            if (node == null) {
              System.out.println("ERROR: " + subobject + " is not a valid named geometry");
            } else {
              if (node instanceof Shape3D) {
                Material material = ((Shape3D) node).getAppearance().getMaterial();
                material.setAmbientColor(colour);
                material.setDiffuseColor(colour);
              } else if (node instanceof Group) {
                // Get the child Shape3D objects. If morph - bad !
                Vector shapes = new Vector();
                shapes = getShape3Ds(shapes, (Group) node);
                Enumeration shapeEnum = shapes.elements();
                while (shapeEnum.hasMoreElements()) {
                  Shape3D shape = (Shape3D) shapeEnum.nextElement();
                  Material material = shape.getAppearance().getMaterial();
                  material.setAmbientColor(colour);
                  material.setDiffuseColor(colour);
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * Sets the visibility of the object. Controls the transparency attributes
   * in the appearance of this node.
   */
  public void setVisibility(boolean visible) {
    Enumeration elements = _targetMorphs.elements();
    while (elements.hasMoreElements()) {
      Morph object = (Morph)elements.nextElement();
      // All morphs share the two static attribute objects rather than each getting its own copy.
      object.getAppearance().setTransparencyAttributes(visible?VISIBLE:INVISIBLE);
    }

    // Some objects must always be hidden, so if I reappear, I must do them.
    if (visible) {
      // Reapplying INVISIBLE after the loop keeps deliberately hidden parts hidden when everything
      // is shown again.
      elements = _alwaysHidden.elements();
      while (elements.hasMoreElements()) {
        Appearance appearance = (Appearance) elements.nextElement();
        appearance.setTransparencyAttributes(INVISIBLE);
      }
    }
  }


  /**
   * This takes all the weights involved and creates the new mesh from the
   * values.
   */
  public void setAnimation(double alphaValue, double startFrame, double stopFrame) {
    // Set all the stuff to zero
    for (int index = 0; index < _numKeyFrames; index++) {
      _weights[index] = 0.0;
    }

    boolean found = false;
    int keyFrameIndex = 0;

    // Find which keyFrame I am between, and set it to interpolate between the
    // two frames.
    double startDecimal;
    double stopDecimal;
    // Position is normalised over the whole keyframe span; e.g. keyframes {0,10,20}, start 0, stop
    // 20 and alpha 0.75 give frame 15, position 0.75.
    double position = (startFrame + alphaValue * (stopFrame - startFrame) -
            _keyFrameFrames[0]) / _numFrames;

    startDecimal = 0.0;
    stopDecimal = 1.0;
    for (int k = 0; !found && k < _numKeyFrames - 1; k++) {
      startDecimal = (double)(_keyFrameFrames[k] -_keyFrameFrames[0]) / _numFrames;
      stopDecimal = (double)(_keyFrameFrames[k+1]-_keyFrameFrames[0]) / _numFrames;
      // The upper bound is exclusive, so position 1.0 finds no segment and falls to the last one
      // below.
      if ((startDecimal <= position) && (stopDecimal > position)) {
        found = true;
        keyFrameIndex = k;
      }
    }

    // If I did not find one, then I'm past it. Go to end animation
    if (!found) {
      // Past the last keyframe the last segment is used, so position 1.0 gives weight 1 on the
      // final keyframe. This needs at least two keyframes.
      keyFrameIndex = _numKeyFrames - 2; // Really 1 less than the actual
      // number of keyFrames
    }
    // Linear blend inside the segment; e.g. segment 0.5..1.0 at position 0.75 gives 0.5 and 0.5.
    _weights[keyFrameIndex+1] = (position - startDecimal) /
            (stopDecimal - startDecimal);
    _weights[keyFrameIndex] = 1.0 - _weights[keyFrameIndex+1];

    Enumeration elements = _targetMorphs.elements();
    while (elements.hasMoreElements()) {
      Morph morph = (Morph) elements.nextElement();
      // Now that the weights for all the keyframes are set, set the
      // weights for the object.
      for (int keyFrameIndexLoop = 0; keyFrameIndexLoop < _weights.length;
              keyFrameIndexLoop++) {
      }
      morph.setWeights(_weights);
    }

  }

  /**
   * Stops looping on the end of the current animation that is doing.
   */
  public void stopLooping() {

    if ((_currentAnimation != -1) &&
            (_looping ||
            _anims[_currentAnimation].isLoopingAnimation())) {
      boolean groupSingle = true;
      if (!_anims[_currentAnimation].isSingleAnimation() &&
              _anims[_currentAnimation].isLoopingAnimation()) {
        groupSingle = false;
      }

      // Group loops and single animations that are not yet looping stop at their next boundary
      // through the flag; a looping single hands over to a stopping transition in the other slot.
      if (!groupSingle || !_looping) {
        _loopEndRequested = true; // This will try to get out as early as possible.
      } else { // groupSingle
        if (groupSingle && _looping) { // I could get two loop end requests here
          // The two slots alternate, so the one not running takes the stopping state.
          int otherSet = (_currentAnimation + 1) % 2;
          _anims[otherSet].loopEnd(_anims[_currentAnimation].getAnimationName());
          _nextAnimation = otherSet;
          _canAnimate = false; // cannot animate again until go back into
          // Started the thread.
          postId(0);
        }
      }
      // Blocks the caller for up to TIMEOUT ms until processStimulus calls notify.
      waitThread();
    } else {
      System.out.println("This should never happen (2)");
      System.out.println("_canAnimate "+_canAnimate+" !_looping "+!_looping + " !this.canAnimate "+!canAnimate());
    }
  }

  /**
   * Called when you want to animate the current part that this leaf holds.
   */
  public void animation(Animation animation) throws AvatarTreeException {
    // A SingleAnimation needs at least two keyframes to interpolate.
    if (canAnimate() && (!(animation instanceof SingleAnimation) || _numKeyFrames >= 2)) {
      int nextAnim;
      if (_currentAnimation == -1) {
        nextAnim = 0;
      } else {
        // The new animation goes into the slot that is not running, so the running one stays
        // intact until the switch.
        nextAnim = (_currentAnimation + 1) % 2;
      }

      _anims[nextAnim].newAnimation(animation);
      _nextAnimation = nextAnim;

      _canAnimate = false; // cannot animate again until go back into
      // Started the thread.
      postId(0);

    } else {
      throw new AvatarTreeException("Animation " + animation.getName() + " not possible now, (canAnimate() " + canAnimate() + ")");
    }
  }

  /**
   * Returns true if the current animation is about to continue looping.
   */
  public boolean isLooping() {
    return _looping;
  }

  /**
   * Returns the name of the animation that is looping on this object, or null
   * if there is no looping animation (or it is currently stopping).
   */
  public String getLoopingAnimationName() {
    if (isLooping() && !_anims[_currentAnimation].isStoppingAnimation()) {
      return (_anims[_currentAnimation].getAnimationName());
    } else {
      return null;
    }
  }

  /**
   * Return the BranchGroup this that should be attached to the world.
   * I only use this one BranchGroup for my particular implementation.
   */
  public BranchGroup getBranchGroup() {
    return _root;
  }

  /**
   * Helper method for getting all the Shape3D children of a given node in
   * a Vector.
   */
  public static Vector getShape3Ds(Vector shapes, Group group) {

    Enumeration children = group.getAllChildren();

    while (children.hasMoreElements()) {

      Node node = (Node) children.nextElement();

      if (node instanceof Group) {
        // Depth-first traversal, so the shapes come back in tree order, which the part indices
        // depend on.
        shapes = getShape3Ds(shapes, (Group) node);
      } else if (node instanceof Shape3D) {

        shapes.addElement((Shape3D) node);

      }
    }

    return shapes;
  }

  public boolean canAnimate() {
    // A queued animation blocks any new request until processStimulus picks it up.
    if (_nextAnimation != -1) {
      return false;
    } else if (_looping) {
      return (!_anims[_currentAnimation].isStoppingAnimation());
    } else {
      return _canAnimate;
    }
  }

  /** Wait for a while for this thread to stop.
   * This thread is notified by the animation waking.		*/
  private synchronized void waitThread() {
    try {
      // Returns when notified or after TIMEOUT ms, with no way to tell which.
      wait(TIMEOUT);
    } catch (InterruptedException e) {
      throw new AvatarTreeException("Animation not completed within the seconds");
    }
  }

  private synchronized void wakeThread() {
    notify();
  }

  public synchronized void join() {
    // Only waits while an animation is in progress, bounded by TIMEOUT. Holding the monitor from
    // the check on means the end of the animation cannot slip in before the wait.
    if (!_canAnimate) {
      waitThread();
    }
  }

}
