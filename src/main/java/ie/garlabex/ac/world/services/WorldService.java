package ie.garlabex.ac.world.services;

import com.agentfactory.platform.AgentID;
import com.agentfactory.platform.interfaces.Agent;
import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.service.PlatformService;
import com.agentfactory.platform.service.PlatformServiceDescriptor;
import com.agentfactory.platform.service.PlatformServiceManager;

import ie.garlabex.ac.world.Avatar;
import ie.garlabex.ac.world.AvatarClickedBehaviour;
import ie.garlabex.ac.world.CameraRegister;
import ie.garlabex.ac.world.CollisionMap;
import ie.garlabex.ac.world.WorldDefinition;
import ie.garlabex.ac.world.bfl.BodyLoader;
import ie.garlabex.ac.world.exception.WorldException;
import ie.garlabex.ac.world.viewers.WorldViewer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.Group;
import javax.media.j3d.InputDevice;
import javax.media.j3d.Locale;
import javax.media.j3d.Node;
import javax.media.j3d.Shape3D;
import javax.media.j3d.VirtualUniverse;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 *
 * This World class maintains both the virtual and javax.vecmath.* model
 * of the world.
 *
 */
public class WorldService extends PlatformService
{

  // This will map Avatars to the AgentIDs of the Agents that they represent
  private Hashtable _agentIDs;

  // This will map Avatars to Agent names
  private Hashtable _agentNames;

  // A List of the Avatarts in this World
  private Vector _avatars;

  // the BranchGroup containing this entire World
  private BranchGroup _root;

  // A BranchGroup containing all the pickable things in this virtual world, so that
  // I can have them picked via a custom picking behaviour.
  private BranchGroup _pickables;

  // The definition of how to build this World
  private WorldDefinition _worldDefinition;

  // The Java3D stuff
  private VirtualUniverse _vUniverse;
  private Locale _locale;

  // This is definition of how to view the World.
  private WorldViewer[] _worldViewers;

  // A list of input devices that control this world
  private InputDevice[] _inputDevices;
  
  private CameraRegister _cameras;

  // These are the default starting location and orientation of an Avatar
  private Vector3d _defaultEntryLocation;
  private Matrix3d _defaultEntryOrientation;
  private CollisionMap _collisionMap;

  // Has this world been started yet?
  private boolean _active = false;

  /**
   * Constructs a World with no World definition, no avatars, and no
   * Agents.
   */
  public WorldService()
  {
  }

  @Override
	public void bind(Agent agent) {
		
	}

	@Override
	public void init(PlatformServiceDescriptor psd, PlatformServiceManager psm) {
	}

	@Override
	public void modifyBinding(String property, String value) {
		
	}

	@Override
	public void start() {
		
	}

	@Override
	public void unbind(Agent agent) {
		
	}


public void createWorld(String worldClassName, String[] viewerClassNames,
      URI modelURI, boolean preload, String[] inputDeviceNames) throws WorldException {
    // Any class-loading or reflection failure is printed and rethrown as a WorldException, so a
    // failed call leaves _active false.
    try {
      // Create the world from its definition
      initWorld((WorldDefinition) Class.forName(worldClassName).newInstance());

      // Set up the viewer
      Class[] constructorArgsClass = {getClass()};
      // Every viewer class must declare a public constructor taking exactly this service class,
      // because the lookup below matches on getClass() and passes this instance.
      Object[] constructorArgs = {this};

      // An empty viewer list is accepted here, but any input device then fails at
      // _worldViewers[0].
      int numViewers = viewerClassNames.length;
      _worldViewers = new WorldViewer[numViewers];
      for (int i = 0; i < numViewers; i++) {
        Constructor constructor = Class.forName(
            viewerClassNames[i]).getConstructor(constructorArgsClass);

        _worldViewers[i] =
            (WorldViewer) constructor.newInstance(constructorArgs);
      }

      // create input devices
      // Note: _inputDevices.length could easily have been 0
      int numDevices = inputDeviceNames.length;
      // Devices are created in the order named, and each goes only to the first viewer.
      _inputDevices = new InputDevice[numDevices];
      for (int i = 0; i < numDevices; i++) {
        InputDevice inputDevice = (InputDevice)
            (Class.forName(inputDeviceNames[i]).newInstance());
        _inputDevices[i] = inputDevice;
        // attach the device to the first viewer
        _worldViewers[0].addInputDevice(inputDevice);
      }

      // Compiling comes after every viewer and device is attached, so they can change the graph
      // before it goes live in a new Locale.
      compile();

      // Initialise the body loader
      BodyLoader.init(modelURI, preload);

      // This is set only after the body loader is initialised, so isActive() reports a fully built
      // world.
      _active = true;

    } catch (ClassNotFoundException e) {
      e.printStackTrace();
      throw new WorldException(e.getMessage());
    } catch (InstantiationException e) {
      e.printStackTrace();
      throw new WorldException(e.getMessage());
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
      throw new WorldException(e.getMessage());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
      throw new WorldException(e.getMessage());
    } catch (InvocationTargetException e) {
      e.printStackTrace();
      throw new WorldException(e.getMessage());
    }
  }

  /**
   * Rebuilds the whole scene model from the definition. Calling it again replaces the avatar list,
   * the name and ID maps and the collision map with new ones.
   */
  private void initWorld(WorldDefinition worldDefinition)
  {
    // Create the virtual world
    _root = new BranchGroup();

    // Avatars and click behaviours are added to and removed from this group at runtime, so it
    // needs the capabilities to extend and write its children.
    _pickables = new BranchGroup();
    _pickables.setCapability(Group.ALLOW_CHILDREN_EXTEND);
    _pickables.setCapability(Group.ALLOW_CHILDREN_WRITE);

    // Store this for later
    _worldDefinition = worldDefinition;

    // Add the body of the world to the root
    _root.addChild(_worldDefinition.getBranchGroup());

    // Add the vector of dynamic things
    _root.addChild(_pickables);

    // Store the default entry location and orientation
    if(_worldDefinition.getEntryPoints() == null) {
      // A definition with no entry points puts avatars at the origin with no rotation.
      _defaultEntryLocation = new Vector3d(0.0, 0.0, 0.0);
      _defaultEntryOrientation = new Matrix3d();
      _defaultEntryOrientation.setIdentity();
    } else {
      // These are fetched once here, so addAvatar(MentalAgent) keeps using this entry point even
      // if the definition changes its default later.
      _defaultEntryLocation = _worldDefinition.getEntryPointLocation(
          _worldDefinition.getDefaultEntryPoint());
      _defaultEntryOrientation = _worldDefinition.getEntryPointOrientation(
          _worldDefinition.getDefaultEntryPoint());
    }

    // Init various things
    _avatars = new Vector();
    _agentIDs = new Hashtable();
    _agentNames = new Hashtable();
    // Cameras come from the definition, so avatar cameras are registered in the register the
    // definition supplies.
    _cameras = _worldDefinition.getCameras();

    // Collision is optional: with no collidables the map stays null and avatars get no collision
    // map.
    BranchGroup collidables = _worldDefinition.getCollidables();
    if(collidables != null) {
      _collisionMap = new CollisionMap();
      _collisionMap.addGeometry(collidables);
      _collisionMap.generateCollisionMap();
    }
  }

  /**
   * Has an empty body and is never called here; viewers get their devices in createWorld.
   */
  private void addInputDevice(String name)
    throws ClassNotFoundException, InstantiationException,
    IllegalAccessException
  {
  }

  /**
   * Get all the InputDevcies added to this world
   */
  public InputDevice[] getInputDevices()
  {
    return _inputDevices;
  }

  /**
   * Has this world been started yet?
   * @return true if the world has been started
   */
  public boolean isActive()
  {
    return _active;
  }

  /**
   * Walks the subtree depth first and marks every node as pickable. Shape3D leaves also get their
   * geometry opened for intersection tests, so picking can hit the real geometry and not only the
   * bounds.
   */
  private static void makePickable(Node node)
  {
    node.setPickable(true);

    if (node instanceof Group)
    {
      Enumeration children = ((Group) node).getAllChildren();
      while (children.hasMoreElements())
      {
        makePickable((Node) children.nextElement());
      }

    }

    else if (node instanceof Shape3D)
    {
      Shape3D shape = (Shape3D) node;
      // allow the geometry to be read
      shape.setCapability(Shape3D.ALLOW_GEOMETRY_READ);

      Enumeration geometries = shape.getAllGeometries();
      while (geometries.hasMoreElements())
      {
        Geometry geometry = (Geometry) geometries.nextElement();
        // allow intersection testing
        geometry.setCapability(Geometry.ALLOW_INTERSECT);
      }
    }
  }

  /**
   * Get the list of properties for the WorldDefinition being used
   * @return a String[] of human readable property descriptions
   */
  public String[] getProperties()
  {
    return _worldDefinition.getProperties();
  }

  /**
   * Send a request to perform an action in the World
   * @param request The action to be performed
   */
  public void requestWorldAction(String request)
  {
    _worldDefinition.requestWorldAction(request);
  }

  /**
   * Return the set of Agents which an Avatar, located as specified, can
   * see in this World, as decided by the WorldDefinition. If the
   * WorldDefinition does not override visibility, the set is empty.
   *
   * @param location The location of the Avatar to obtain the visibility
   * set for
   * @param orientation The orientation of the Avatar to obtain the
   * visibility set for
   * @return The visibility set of the Avatar specified
   */
  public VisibleAvatarsResultsSet getVisibleAvatars(Vector3d location,
      Quat4d orientation)
  {

    // With visibility not overridden, or with no avatars visible, the result is an empty set and
    // never null.
    int numAvatars;
    boolean[] visible;

    if (_worldDefinition.getVisibleOverridden())
    {
      numAvatars = _avatars.size();

      // Each avatar's pose is copied into new objects, so the definition cannot move an avatar by
      // changing these arrays.
      Quat4d[] orientations = new Quat4d[numAvatars];
      Vector3d[] locations = new Vector3d[numAvatars];
      Avatar[] avatars = new Avatar[numAvatars];

      for (int i = 0; i < numAvatars; i++)
      {
        avatars[i] = (Avatar) _avatars.elementAt(i);

        Quat4d lOrientation = new Quat4d();
        Vector3d lLocation = new Vector3d();

        avatars[i].get(lOrientation, lLocation);
        orientations[i] = lOrientation;
        locations[i] = lLocation;
      }

      // The returned flags are matched to avatars by index. The array may be null, and a longer
      // array than the avatar list would overrun the local arrays.
      visible = _worldDefinition.getVisible(location,
          orientation, locations, orientations);

      if (visible != null)
      {
        // Counting first lets the result set be made at its exact size, so addEntry never has to
        // grow it.
        int numVisible = 0;
        int i;

        // count them
        for (i = 0; i < visible.length; i++)
        {
          if (visible[i])
          {
            numVisible++;
          }
        }
        if (numVisible > 0)
        {

          // Create the results set
          VisibleAvatarsResultsSet results = new VisibleAvatarsResultsSet(
              numVisible);

          for (i = 0; i < visible.length; i++)
          {
            if (visible[i])
            {
              // Name and ID are looked up by avatar, so an avatar not added through addAvatar
              // gives null for both.
              results.addEntry((String) _agentNames.get(avatars[i]),
                  (AgentID) _agentIDs.get(avatars[i]), locations[i],
                  orientations[i], avatars[i].isUserAvatar());
            }
          }
          return results;
        }
      }
    }

    return new VisibleAvatarsResultsSet(0);
  }

  // Return the bounds of this world
  public Bounds getBounds()
  {
    return _worldDefinition.getBounds();
  }

  /**
   * Return all the Entry Points for this World
   * @return An array of all the Entry Points for this World
   */
  public String[] getEntryPoints()
  {
    // Callers get an empty array and never null, for example when the definition declares no entry
    // points.
    String[] result = _worldDefinition.getEntryPoints();
    // avoids null problems
    if (result == null)
    {
      result = new String[0];
    }
    return result;
  }

  /**
   * Add a new Avatar for a MentalAgent at the specified Entry Point.
   * @param newAgent The MentalAgent that needs an Avatar
   * @param entryPoint The name of the entry point to enter
   * @return The new Avatar that will represent the MentalAgent
   */
  public Avatar addAvatar(MentalAgent newAgent, String entryPoint)
  {
    return addAvatar(newAgent,
        _worldDefinition.getEntryPointLocation(entryPoint),
        _worldDefinition.getEntryPointOrientation(entryPoint));
  }

  /**
   * Add a new Avatar for a MentalAgent at the default entry point for
   * this world as defined by the WorldDefinition.
   * @param newAgent The MentalAgent that needs an Avatar
   * @return The new Avatar that will represent the MentalAgent
   */
  public Avatar addAvatar(MentalAgent newAgent)
  {
    return addAvatar(newAgent, _defaultEntryLocation,
        _defaultEntryOrientation);
  }

  /**
   * Builds the avatar, attaches it to the live pickable group, registers its camera under the
   * agent name, and records it in the list and both maps.
   */
  private Avatar addAvatar(MentalAgent newAgent, Vector3d location,
      Matrix3d orientation)
  {

    // Create the new avatar and add it to the world
    Avatar newAvatar = new Avatar(
        newAgent, _worldDefinition.getBounds(),
        location, orientation);

    // set up collision capability
    if(_collisionMap != null) {
      newAvatar.setCollisionMap(_collisionMap);
    }

    // The avatar branch joins the pickable group after the collision map is set, so it is in the
    // live graph from the moment it is added.
    _pickables.addChild(newAvatar.getBranchGroup());

    // Add a camera for this avatar
    _cameras.registerLocation(newAvatar.getCameraNode(),
        newAgent.getName());

    _agentNames.put(newAvatar, newAgent.getName());

    // Add the avatar to the world
    _avatars.addElement(newAvatar);

    _agentIDs.put(newAvatar, newAgent.getAgentID());

    return newAvatar;
  }

  /**
   * Return the class name of this world.
   * @return The name of this world's class as a String
   */
  public String getWorldDefinitionName()
  {
    return _worldDefinition.getClass().getName();
  }

  /**
   * Get the location of an entry point
   * @param entryPoint the name of the entry point
   * @return the Vector3d describing the location
   */
  public Vector3d getEntryPointLocation(String entryPoint)
  {
    return _worldDefinition.getEntryPointLocation(entryPoint);
  }

  /**
   * Get the orientation of an entry point
   * @param entryPoint the name of the entry point
   * @return the Matrix3d describing the orientation
   */
  public Matrix3d getEntryPointOrientation(String entryPoint)
  {
    return _worldDefinition.getEntryPointOrientation(entryPoint);
  }

  /**
   * Return the register of this World's cameras
   * @return The CameraRegister of this World
   */
  public CameraRegister getCameras()
  {
    return _cameras;
  }

  /**
   * Return the name of the initial camera
   * @return The name of the initial camera
   */
  public String getInitialCamera()
  {
    return _worldDefinition.getInitialCamera();
  }

  /**
   * Remove an Avatar from the world.
   * @param avatar The Avatar to remove
   * @param agentName the name of the agent whose avatar is being removed (just
   *  used for deregistering its camera)
   */
  public void removeAvatar(Avatar avatar, String agentName)
  {
    // Only the list, the ID and name maps, the camera and the scene node are cleared. A second
    // call for the same avatar only prints a message.
    if (_avatars.remove(avatar))
    {
      _agentIDs.remove(avatar);
      _agentNames.remove(avatar);
      _cameras.deregisterLocation(agentName);
      _pickables.removeChild(avatar.getBranchGroup());
    }
    else
    {
      System.out.println(avatar + " is not in this World");
    }
  }

  /**
   * Adds an AvatarClickedBehaviour for the given Canvas to the pickable
   * part of the world, so that Avatars can be clicked on that Canvas.
   *
   * @param canvas The Canvas which you want to have a mouse behaviour
   */
  public void addAvatarCanvas(Canvas3D canvas)
  {

    // The behaviour shares the live avatar list, so avatars added later can be clicked too.
    AvatarClickedBehaviour behaviour = new AvatarClickedBehaviour(_pickables,
        canvas,
        _worldDefinition.getBounds(), _avatars);

    _pickables.addChild(behaviour);
  }

  /**
   * Request that the movement of the view is switched to someone else.
   * @param agentID the agent to activate the viewer focus on.
   */
  public void requestViewerFocus(String agentID)
  {
    _cameras.requestSwitch(agentID);
  }

  /**
   * Compile the node graphs so as to speed up the system and attach
   * them to a new universe.
   **/
  public void compile ()
  {
    // Must be called once, after the graph is fully built. It creates a fresh universe and locale
    // each time it runs.
    _root.compile();

    // Add the root branch to the scene graph wrapped in a a locale
    _vUniverse = new VirtualUniverse();
    _locale = new Locale(_vUniverse);
    _locale.addBranchGraph(_root);
  }



  /**
   * The set of visible avatars.
   * Each entry consists of an agent name and id, associated location and
   * orientation, and whether it is a user avatar
   */
  public class VisibleAvatarsResultsSet
  {
    /**
     * Parallel arrays: the entries at one index describe one visible avatar.
     */
    private String[] _names;
    private AgentID[] _ids;
    private Vector3d[] _locations;
    private Quat4d[] _orientations;
    private boolean[] _userAvatars;

    /**
     * _index counts the filled entries. _size is the capacity and is never smaller than _index.
     */
    private int _index;
    private int _size;

    // This is not meant to be used by the outside world
    private VisibleAvatarsResultsSet(int size)
    {
      // Set up the internal arrays
      _size = size;
      _index = 0;
      _names = new String[size];
      _ids = new AgentID[size];
      _locations = new Vector3d[size];
      _orientations = new Quat4d[size];
      _userAvatars = new boolean[size];
    }

    // This is not meant to be used by the outside world
    private void addEntry(String name, AgentID id,
        Vector3d location, Quat4d orientation,
        boolean userAvatar)
    {
      // When full, every array grows by 5. For example, a set made with size 0 grows to 5 on its
      // first entry and to 10 on its sixth.
      if (_index >= _size)
      {

        _size += 5;

        String[] namesTemp = new String[_size];
        AgentID[] idsTemp = new AgentID[_size];
        Vector3d[] locationsTemp = new Vector3d[_size];
        Quat4d[] orientationsTemp = new Quat4d[_size];
        boolean[] userAvatarsTemp = new boolean[_size];

        for (int i = 0; i < _names.length; i++)
        {
          namesTemp[i] = _names[i];
          idsTemp[i] = _ids[i];
          locationsTemp[i] = _locations[i];
          orientationsTemp[i] = _orientations[i];
          userAvatarsTemp[i] = _userAvatars[i];
        }

        _names = namesTemp;
        _ids = idsTemp;
        _locations = locationsTemp;
        _orientations = orientationsTemp;
        _userAvatars = userAvatarsTemp;
      }

      _names[_index] = name;
      _ids[_index] = id;
      _locations[_index] = location;
      _orientations[_index] = orientation;
      _userAvatars[_index] = userAvatar;
      _index++;
    }

    /**
     * @return number of entries in the visible avatars set
     */
    public int getNumEntries()
    {
      // This is the number of filled entries, not the capacity. Indexes from this count up to the
      // capacity read back null or false.
      return _index;
    }

    /**
     * Returns the agent name for a specific entry in the visible avatars set
     * @param index the index of the entry
     * @return the agent name for this entry
     */
    public String getName(int index)
    {
      return _names[index];
    }

    /**
     * Returns the agent id for a specific entry in the visible avatars set
     * @param index the index of the entry
     * @return the agent id for this entry
     */
    public AgentID getAgentID(int index)
    {
      return _ids[index];
    }

    /**
     * Returns the location for a specific entry in the visible avatars set
     * @param index the index of the entry
     * @return the location for this entry
     */
    public Vector3d getLocation(int index)
    {
      return _locations[index];
    }

    /**
     * Returns the orientation for a specific entry in the visible avatars set
     * @param index the index of the entry
     * @return the orientation for this entry
     */
    public Quat4d getOrientation(int index)
    {
      return _orientations[index];
    }

    /**
     * Returns the boolean denoting if the agent is a user avatar for a
     * specific entry in the visible avatars set
     * @param index the index of the entry
     * @return the boolean denoting if the agent is a user avatar for this entry
     */
    public boolean isUserAvatar(int index)
    {
      return _userAvatars[index];
    }
  }
}
