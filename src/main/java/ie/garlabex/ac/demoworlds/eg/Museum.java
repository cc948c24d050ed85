/*
 * Builds a demo world scene. createGeometry assembles two camera mounts, ambient and directional
 * lights, a grey background, walls loaded from a 3DS resource, a floor slab and a textured globe
 * spun by a rotation interpolator, then registers the collidable and non-collidable groups and two
 * named entry points. The interpolator kept in rotator is the only state the other methods share:
 * getProperties reports whether it is enabled and requestWorldAction toggles it, so both need
 * createGeometry to have run first. getVisible judges visibility by distance from the camera
 * alone.
 */
package ie.garlabex.ac.demoworlds.eg;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Sphere;

import ie.garlabex.ac.world.GeometryLoader;
import ie.garlabex.ac.world.WorldDefinition;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;

import javax.imageio.ImageIO;
import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Material;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Texture2D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class Museum extends WorldDefinition {
	private RotationInterpolator rotator;
	
	/**
	 * Distance in world units below which getVisible reports a location as visible; a distance of
	 * exactly 15 counts as not visible.
	 */
	private static final double THRESHOLD = 15.0;
	
	@Override
	protected void createGeometry() {
		rotator = null;
		// Set up the Bounds for Lights to influence
		BoundingSphere bounds = new BoundingSphere(new Point3d(),
				Float.MAX_VALUE);
		// The same unbounded sphere centred on the origin is reused below as influence bounds for
		// both lights, application bounds for the background and scheduling bounds for the
		// interpolator, so they take effect wherever the viewer is.
		setBounds(bounds);

		// Only nodes under collidable are handed to setCollidableGeometry; the walls and globe go
		// there, while cameras, lights, background and the floor go into nonCollidable.
		BranchGroup collidable = new BranchGroup();
		BranchGroup nonCollidable = new BranchGroup();

		// Add a camera
		{
		Vector3f vec = new Vector3f(0f,35f,-55f);
		Transform3D t1 = new Transform3D();
		// The tilt of -3π/20 (about -27°) about X is multiplied on the right of the half-turn
		// about Y, so it acts first; the translation to (0, 35, -55) is composed last, placing the
		// mount above and behind the origin.
		t1.rotX(-3*Math.PI/20);
		Transform3D t2 = new Transform3D();
		t2.rotY(Math.PI);
		t2.mul(t1);
		Transform3D transform = new Transform3D();
		transform.setTranslation(vec);
		transform.mul(t2);
		TransformGroup tg = new TransformGroup(transform);
		BranchGroup visual = new BranchGroup();
		// The visual group handed to addCameraLocation gets rights to read, add and replace
		// children, so its content can be attached or swapped once the scene is live.
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		tg.addChild(visual);
		nonCollidable.addChild(tg);
		addCameraLocation(visual, "On Roof");
		}
		
		// Add a camera
		{
		Vector3f vec = new Vector3f(0f,5f,-30f);
		Transform3D t1 = new Transform3D();
		t1.setTranslation(vec);
		// Here translation and half-turn are split over two nested TransformGroups: the outer one
		// moves to (0, 5, -30) and the inner one turns π about Y, which gives the same order as
		// one combined transform.
		TransformGroup tg1 = new TransformGroup(t1);
		Transform3D r1 = new Transform3D();
		r1.rotY(Math.PI);
		TransformGroup tg2 = new TransformGroup(r1);
		tg1.addChild(tg2);
		BranchGroup visual = new BranchGroup();
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
		visual.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		tg2.addChild(visual);
		nonCollidable.addChild(tg1);
		addCameraLocation(visual, "On Floor");
		}
		
		// Must name one of the labels registered just above.
		setDefaultCameraLocation("On Roof");

		// Set the lighting
		{
		AmbientLight aLight = new AmbientLight();
		aLight.setInfluencingBounds(bounds);
		aLight.setColor(new Color3f(0.3f, 0.3f, 0.3f));
		nonCollidable.addChild(aLight);
		}
		{
		DirectionalLight lightD1 = new DirectionalLight();
		lightD1.setInfluencingBounds(bounds);
		lightD1.setDirection(-1.0f, -1.0f, -1.0f);
		lightD1.setColor(new Color3f(0.2f, 0.2f, 0.2f));
		nonCollidable.addChild(lightD1);
		}
		
		// Add the background
		{
		Background bg = new Background(0.5f,0.5f, 0.5f);
		bg.setApplicationBounds(bounds);
		nonCollidable.addChild(bg);
		}
		
		// Add the walls
		{
		BranchGroup walls = null;
		try {
			// A load failure of any kind is caught and printed, leaving walls null;
			// setPickable(false) keeps the loaded walls out of picking.
			URI wallsUri = Museum.class.getResource("walls.3ds").toURI();
			walls = GeometryLoader.getGeometryLoader().getScene(wallsUri).getSceneGroup();
			walls.setPickable(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		collidable.addChild(walls);
		}
		
		// Add the floor
		{
		Color3f grey = new Color3f(0.8f,0.3f,0.3f);
		Material floorMaterial = new Material();
		floorMaterial.setAmbientColor(grey);
		floorMaterial.setDiffuseColor(grey);
		Appearance floorAp = new Appearance();
		floorAp.setMaterial(floorMaterial);
		// Box takes half-extents, so the slab is 80 by 4 by 60; lowering it by 2 makes it span y
		// from -4 to 0, which puts its top face at y = 0.
		Box floor = new Box(40f, 2f, 30f, floorAp);
		TransformGroup floorTG = new TransformGroup();
		Transform3D transform = new Transform3D();
		transform.set(new Vector3f(0f,-2f,0f));
		floorTG.setTransform(transform);
		floorTG.addChild(floor);
		nonCollidable.addChild(floorTG);
		}

		// Add the globe
		{
		Vector3f vec = new Vector3f(15f, 2f, 5f);
		Transform3D t1 = new Transform3D();
		TransformGroup tg1 = new TransformGroup();
		t1.setTranslation(vec);
		tg1.setTransform(t1);
		
		TransformGroup tg2 = new TransformGroup();
		// Write access on tg2 lets the interpolator replace its transform while live; tg1 holds
		// the fixed offset (15, 2, 5) and tg2 only spins beneath it.
		tg2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		Transform3D tz1 = new Transform3D();
		// A loop count of -1 repeats forever and 10000 ms is one cycle, so with the 0 to 2π range
		// the globe turns once every 10 seconds about the Y axis of tz1, which is left as
		// identity.
		Alpha globeAlpha = new Alpha(-1, 10000);
		rotator = new RotationInterpolator(globeAlpha, tg2, tz1, 0.0f,
				(float) Math.PI * 2.0f);
		rotator.setEnable(true);
		rotator.setSchedulingBounds(bounds);
	    // The interpolator joins the scene before the texture is read, so requestWorldAction can
	    // toggle it even when the globe itself fails to load.
	    nonCollidable.addChild(rotator);
		
		try {
		BufferedImage image = ImageIO.read(Museum.class.getResource("earth.jpg"));

		ImageComponent2D earthImage = new ImageComponent2D(
				ImageComponent2D.FORMAT_RGBA, image);

		// Only the base mipmap level is supplied, sized to match the image.
		Texture2D earthText = new Texture2D(Texture2D.BASE_LEVEL,
				Texture2D.RGBA, image.getWidth(), image.getHeight());
		earthText.setImage(0, earthImage);
		earthText.setMagFilter(Texture2D.NICEST);
		earthText.setEnable(true);

		Appearance a = new Appearance();
		a.setTexture(earthText);
		Sphere s = new Sphere(0.5f, Sphere.GENERATE_TEXTURE_COORDS, a);
		tg2.addChild(s);
		tg1.addChild(tg2);
		// The globe is attached only after the texture loads; on an IOException no part of it
		// joins the collidable group.
		collidable.addChild(tg1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
		
		// Set the geometry
		setCollidableGeometry(collidable);
		setNonCollidableGeometry(nonCollidable);

		// Set the entry points and associated orientations
		{
		Vector3d weaponsLocation = new Vector3d(  5.0,0.0,-15.0);
		Matrix3d weaponsOrientation = new Matrix3d();
		weaponsOrientation.setIdentity();
		// Weapons stands at (5, 0, -15) and faces opposite to Centre, turned π about Y.
		weaponsOrientation.rotY(Math.PI);
		addEntryPoint("Weapons", weaponsLocation, weaponsOrientation);
		
		Vector3d centreLocation = new Vector3d(  0.0,  0.0,0.0);
		Matrix3d centreOrientation = new Matrix3d();
		centreOrientation.setIdentity();
		addEntryPoint("Centre",  centreLocation,  centreOrientation);
		
		// Must name one of the entry points just added.
		setDefaultEntryPoint("Centre");
		}
		

	}

	@Override
	public boolean[] getVisible(Vector3d cameraLocation,
			Quat4d cameraOrientation, Vector3d[] locations,
			Quat4d[] orientations) {
		int numLocations = locations.length;
		boolean[] results = new boolean[numLocations];
		for (int i = 0; i < numLocations; i++) {
			// The subtraction is done in place, so on return the caller's locations hold offsets
			// from the camera rather than positions; orientations are not consulted. Example:
			// camera (0, 0, 0) and location (9, 0, 12) give length 15, which is not below
			// THRESHOLD, so the result is false.
			locations[i].sub(cameraLocation);
			results[i] = locations[i].length() < THRESHOLD;
		}
		return results;
	}
	
	@Override
	public String[] getProperties() {
		boolean globeSpin = rotator.getEnable();
		// Yields one entry such as globeSpinning(true).
		String[] properties = {"globeSpinning("+globeSpin+")"};
		return properties;
	}
	@Override
	public void requestWorldAction(String action) {
		// The action name matches case-insensitively, so ToggleGlobe works as well; any other
		// action is ignored.
		if (action.compareToIgnoreCase("toggleglobe") == 0) {
			boolean globeSpin = rotator.getEnable();
			rotator.setEnable(!globeSpin);
		}
	}


}
