package ie.garlabex.ac.world;

import ie.garlabex.ac.world.exception.WorldException;

import java.util.Enumeration;
import java.util.Vector;

import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.vecmath.Matrix3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;

/**
 * The WorldDefinition encapsulates the base (and minimum) information required by a CartagenaVRWorld to function.
 * To create your own Cartagena VR world, simply extend this class.
 *
 */
public abstract class WorldDefinition {
	
	/**
	 * Shared empty array returned by the default getProperties, so no new array is made per call.
	 */
	private static final String[] EMPTY_PROPERTIES = {};
	
	private BranchGroup _root;
	private CameraRegister _cameras;
	private String _defaultCamera;
	private String[] _entryPoints;
	private String _defaultEntryPoint;
	private Vector3d[] _entryPointLocations;
	private Matrix3d[] _entryPointOrientations;
	
	private BranchGroup _collidableGeometry, _nonCollidableGeometry;
	
	/**
	 * True only while the constructor runs createGeometry; every setter checks it, so world data
	 * can only be set during construction.
	 */
	private boolean canCreate = false;
	
	private Bounds _bounds;
	/**
	 * Holds entry points as flat triples (name, location, orientation) until the constructor
	 * splits them into arrays; null afterward.
	 */
	private Vector tempQ;
	private boolean _looks;
	
	/**
	 * The default constructor for WorldDefinition; all extending classes MUST call this as the first part of their constructor
	 * since the geometry and various needed structures are set up in here.
	 */
	protected WorldDefinition () {
		super();

		// These must exist before createGeometry runs, since its setters add to _root, _cameras
		// and tempQ.
		_root = new BranchGroup();
		_cameras = new CameraRegister();
		_collidableGeometry = null;
		_nonCollidableGeometry = null;
		tempQ = new Vector();

		// createGeometry runs from this constructor, before the subclass's own field initializers
		// and constructor body have run.
		canCreate = true;
		createGeometry();
		canCreate = false;
		
		// Probe for an override: the base getVisible clears _looks, so it stays true only if a
		// subclass override does not call it.
		_looks = true;
		String[] cameras = null;
		String ep;
		getVisible(new Vector3d(), new Quat4d(), new Vector3d[0], new Quat4d[0]);
		
		// Checks run in order: bounds set, at least one camera, a registered default camera, then
		// entry points.
		if (_bounds == null) {
			throw new WorldException ("Problem with WorldDefinition: no bounding sphere set");
		} else {
			cameras = _cameras.getLocationNames();
			if (cameras.length == 0) {
				throw new WorldException ("Problem with WorldDefinition: no View Platforms entered");
			} else {
				int i, ep_index;
				boolean found;
				Vector3d dummyVec;
				Matrix3d dummyMat;
				
				found = false;
				// The default camera must equal a registered name exactly, case included; a null
				// default never matches.
				for (i=0; i<cameras.length && !found; i++) {
					if (cameras[i].equals(_defaultCamera)) {
						found = true;
					}
				}
				if (!found) {
					throw new WorldException("Problem with WorldDefinition: default View Platform is not a valid View Platform.");
				} else {
					// Each entry point adds three elements to tempQ, so two entry points give a
					// size of 6 and ep_index 2.
					ep_index = tempQ.size()/3;
					// Entry points are optional; with none, the arrays stay null and the lookup
					// getters return null.
					if (ep_index == 0) {
						_entryPoints = null;
						_entryPointLocations = null;
						_entryPointOrientations = null;
					} else {
						// Once any entry point exists, a default entry point is required.
						if (_defaultEntryPoint == null) {
							throw new WorldException("Problem with WorldDefinition: Default entry point not set.");
						} else {
							_entryPoints = new String[ep_index];
							_entryPointLocations = new Vector3d[ep_index];
							_entryPointOrientations = new Matrix3d[ep_index];
							Enumeration enu = tempQ.elements();
							ep_index = 0;
							found = false;
							// Triples are read back in insertion order; the casts rely on
							// addEntryPoint always adding name, location and orientation together.
							while (enu.hasMoreElements()) {
								ep = (String)enu.nextElement();
								dummyVec = (Vector3d)enu.nextElement();
								dummyMat = (Matrix3d)enu.nextElement();
								_entryPoints[ep_index] = ep;
								_entryPointLocations[ep_index] = dummyVec;
								_entryPointOrientations[ep_index] = dummyMat;
								ep_index++;
								// This match is case-sensitive, unlike the name lookups in the
								// getters.
								if (_defaultEntryPoint.equals(ep)) {
									found = true;
								}
							}
							if (found == false) {
								throw new WorldException("Problem with WorldDefinition: Default entry point is not a valid entry point");
							}
						}
					}
				}
			}
		}
		// The queue is no longer needed; canCreate is false, so addEntryPoint cannot add to it
		// after this.
		tempQ = null;
	}
	
	/**
	 * This method creates the geometry: it MUST call setCollidableGeometry(...) or setNonCollidableGeometry(...)
	 * and setBounds(...) at the least.
	 *
	 */
	protected abstract void createGeometry ();
	
	/**
	 * A method to be called by the createGeometry() method specifying a geometry object that may be collided with,
	 * which is then added to the root of the world
	 *
	 * @param geom The geometry
	 */
	protected final void setCollidableGeometry (final BranchGroup geom) {
		if (!canCreate) {
			throw new WorldException("setCollidableGeometry cannot be called outside of createGeometry");
		} else {
			_collidableGeometry = geom;
			// Each call adds another child to the root, but only the last group is kept for
			// getCollidables.
			_root.addChild(geom);
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method specifying a geometry object that may NOT be collided with,
	 * which is then added to the root of the world
	 *
	 * @param geom The geometry
	 */
	protected final void setNonCollidableGeometry (final BranchGroup geom) {
		if (!canCreate) {
			throw new WorldException("setNonCollidableGeometry cannot be called outside of createGeometry");
		} else {
			_nonCollidableGeometry = geom;
			_root.addChild(geom);
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method specifying the bounds for this world
	 *
	 * @param bounds The bounds of the world
	 */
	protected final void setBounds (final Bounds bounds) throws WorldException {
		if (!canCreate) {
			throw new WorldException("setBounds cannot be called outside of createGeometry");
		} else {
			_bounds = bounds;
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method specifying a location a View Platform can sit.
	 * It is then given a name that is used elsewhere to locate this particular view platform.
	 *
	 * @param location The view platform
	 * @param name The view platform name
	 */
	protected final void addCameraLocation (final BranchGroup location,  final String name) throws WorldException {
		if (!canCreate) {
			throw new WorldException("addCameraLocation cannot be called outside of createGeometry");
		} else {
			_cameras.registerLocation(location, name);
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method setting the default view platform that will be used
	 * when the simulation starts. This view platform must have been added as a camera location, otherwise the create
	 * will fail.
	 *
	 * @param defaultLocationName The name of the view platform to be set
	 */
	protected final void setDefaultCameraLocation (final String defaultLocationName) throws WorldException {
		if (!canCreate) {
			throw new WorldException("setDefaultCameraLocation cannot be called outside of createGeometry");
		} else {
			// Checked against the registered camera names only after createGeometry returns.
			_defaultCamera = defaultLocationName;
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method setting possible entry points of this world, given by
	 * setting the location and the orientation of the entry point. Use this only if you want a specific coordinate
	 * at which agents / avatars will start.
	 */
	protected final void addEntryPoint (final String name, final Vector3d location, final Matrix3d orientation) throws WorldException {
		if (!canCreate) {
			throw new WorldException("addEntryPoint cannot be called outside of createGeometry");
		} else {
			// Kept as three consecutive elements; the constructor reads them back in this order.
			tempQ.addElement(name);
			tempQ.addElement(location);
			tempQ.addElement(orientation);
		}
	}
	
	/**
	 * A method to be called by the createGeometry() method setting the default entry point of this world, given by
	 * the entry point name. The entry point must have been added else the create will fail.
	 *
	 * @param name The name of the default entry point
	 */
	protected final void setDefaultEntryPoint (final String name) throws WorldException {
		if (!canCreate) {
			throw new WorldException("setDefaultEntryPoint cannot be called outside of createGeometry");
		} else {
			// Checked against the added entry points only after createGeometry returns.
			_defaultEntryPoint = name;
		}
	}
	
	/**
	 * Get the branch group whose child is the collidable and non-collidable geometry.
	 */
	public final BranchGroup getBranchGroup () {
		return _root;
	}
	
	/**
	 * Returns the bounds of the world.
	 */
	public final Bounds getBounds () {
		return _bounds;
	}
	
	/**
	 * Gets the camera register (map of cameras to view platforms).
	 */
	public final CameraRegister getCameras () {
		return _cameras;
	}
	
	/**
	 * Returns the default view platform setting.
	 */
	public final String getInitialCamera () {
		return _defaultCamera;
	}
	
	/**
	 * Returns the list of entry point names for this world.
	 */
	public final String[] getEntryPoints () {
		// Null when createGeometry added no entry points.
		return _entryPoints;
	}
	
	/**
	 * Returns the location of an entry point given by EP name.
	 *
	 * @param entryPointName
	 */
	public final Vector3d getEntryPointLocation (final String entryPointName) {
		int i;
		if (_entryPoints == null) {
			return null;
		} else {
			for (i=0; i<_entryPoints.length; i++) {
				// Match ignores case; the first entry whose name matches is returned.
				if (entryPointName.compareToIgnoreCase(_entryPoints[i]) == 0) {
					return _entryPointLocations[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the orientation of an entry point given by EP name.
	 *
	 * @param entryPointName
	 */
	public final Matrix3d getEntryPointOrientation (final String entryPointName) {
		int i;
		if (_entryPoints == null) {
			return null;
		} else {
			for (i=0; i<_entryPoints.length; i++) {
				if (entryPointName.compareToIgnoreCase(_entryPoints[i]) == 0) {
					return _entryPointOrientations[i];
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns the default entry point name.
	 */
	public final String getDefaultEntryPoint () {
		return _defaultEntryPoint;
	}
	
	/**
	 * Returns the collidables
	 */
	public final BranchGroup getCollidables () {
		// Null if createGeometry set only non-collidable geometry.
		return _collidableGeometry;
	}
	
	/**
	 * Subclasses may override to supply properties; the default is the shared empty array.
	 */
	public String[] getProperties () {
		return EMPTY_PROPERTIES;
	}
	
	/**
	 * True only when a subclass overrides getVisible without calling this base version, as probed
	 * in the constructor.
	 */
	public boolean getVisibleOverridden () {
		return _looks;
	}
	
	/**
	 * Default reports nothing visible: one false per object position, in the same order. It also
	 * clears _looks, marking the method as not overridden.
	 */
	public boolean[] getVisible (Vector3d position, Quat4d orientation, Vector3d[] objPosition, Quat4d[] objOrientation) {
		int i;
		boolean[] res;
		_looks = false;
		res = new boolean[objPosition.length];
		for (i=0; i<res.length; i++) {
			res[i] = false;
		}
		return res;
	}
	
	public void requestWorldAction (String requestMessage) {	
		// Do nothing. This should be overriden by subclasses if required
	}
	
}
