package ie.garlabex.ac.world.viewers;

import ie.garlabex.ac.world.CameraRegister;
import ie.garlabex.ac.world.services.WorldService;

import java.util.Observable;
import java.util.Observer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.InputDevice;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.swing.JPanel;

/**
 * Base viewer that owns a view branch and hangs it under one camera location at a time. It follows
 * camera registration changes from the CameraRegister.
 */
public abstract class WorldViewer extends JPanel implements Observer
{
	protected WorldService _world;
	protected BranchGroup _root;
	protected CameraRegister _cameras;
	protected String _currentLocation;

	protected View _vw;
	protected ViewPlatform _vwp;
	protected PhysicalBody _pb;
	protected PhysicalEnvironment _pe;
	protected TransformGroup _tg;

	public WorldViewer (WorldService world)
	{
		super();

		//store world reference
		_world = world;

		//get the cameras and register this viewer for updates from it
		_cameras = world.getCameras();
		_cameras.addObserver(this);

		// Create the root of the branch graph
		_root = new BranchGroup();

		// Create a View for rendering the scene and a 
		// ViewPlatform (virtual eye) to look at it through
		_vw = new View();
		_vwp = new ViewPlatform();
		_vw.attachViewPlatform(_vwp);

		_pb = new PhysicalBody();
		_pe = new PhysicalEnvironment();
		_vw.setPhysicalBody(_pb);
		_vw.setPhysicalEnvironment(_pe);

		//adjust viewplatform location once at outset
		_tg = new TransformGroup();
		// The view platform sits under _tg, which can be rewritten later to move the viewpoint.
		_root.addChild(_tg);
		_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_tg.addChild(_vwp);

		//allow each viewer to customise its own 3d view
		customiseViewer();

		//enable branch detachment from root
		_root.setCapability(BranchGroup.ALLOW_DETACH);

		//attach to initial location, as indicated by worldservice
		_cameras.getLocation(world.getInitialCamera()).addChild(_root);
		_currentLocation = world.getInitialCamera();
	}

	protected void customiseViewer(){};

	public void addInputDevice(InputDevice idevice)
	{
		idevice.initialize();
		_pe.addInputDevice(idevice);
	}

	public String[] getCameraNames()
	{
		return _cameras.getLocationNames();
	}

	public void switchTo(String location)
	{
		BranchGroup bg;
		
		// Switching to the current location does nothing; an unknown location is ignored.
		if (_currentLocation.compareTo(location) != 0)
		{
			bg = _cameras.getLocation(location);
	
			if (bg != null)
			{
				// The branch is detached from its old parent before being added to the new one,
				// since a node can have only one parent.
				_root.detach();
				bg.addChild(_root);
				_currentLocation = location;
			}
		}
	}	
	
	public void update(Observable obs, Object o)
	{
		// Assumes every notification from the camera register is a CameraRegister.Notification.
		CameraRegister.Notification note = (CameraRegister.Notification) o;
		
		if (note.isCameraRegistered())
			cameraAdded();
		else
			if (note.isCameraDeRegistered())
				cameraRemoved(note.getName());
			else
				if (note.isFocusRequested())
					switchTo(note.getName());
	}
	
	protected void cameraAdded()
	{
	}
	
	protected void cameraRemoved(String location)
	{
	}
}
