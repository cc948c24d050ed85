/*
 * Renders a small square snapshot of a 3D scene off screen, for use as an avatar picture. The
 * constructor builds a camera: a view platform under a transform group, turned half a turn about
 * Y, with a parallel-projection view drawing into an 80 by 80 RGB off-screen buffer.
 * getBranchGroup returns the root holding that camera. Callers flag changes with updatedAvatar;
 * getImage then moves the camera, renders and caches the image, and otherwise returns the cached
 * one.
 */
package ie.garlabex.ac.world;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class AvatarPic {
	private static final int IMAGE_WIDTH = 80;
	private BranchGroup 		_root = new BranchGroup();
	/**
	 * Starts false, so getImage returns null until updatedAvatar has been called once.
	 */
	private boolean				_geometryUpdated;
	private Matrix3d			_orientation;
	private TransformGroup   	_tg;
	private Canvas3D 			_canvas;
	private BufferedImage		_image;
	private Transform3D 		_t3d = new Transform3D();
	private Vector3d			_location;

	public AvatarPic() {
		_tg = new TransformGroup();
		_tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_location = new Vector3d();
		_orientation = new Matrix3d();
		// A half turn about Y makes the camera, which looks along negative z by default, face
		// positive z instead.
		_orientation.rotY(Math.PI);
		_t3d.set(_orientation);
		_tg.setTransform(_t3d);
		_root.addChild(_tg);

		GraphicsConfigTemplate3D config = new GraphicsConfigTemplate3D();
		GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(config);
		// The second argument makes this an off-screen canvas, so it renders into the buffer set
		// below.
		_canvas = new Canvas3D(gc,true);
		_canvas.getScreen3D().setSize(IMAGE_WIDTH,IMAGE_WIDTH);
		// Gives a physical screen 0.2 units on each side (80/400).
		_canvas.getScreen3D().setPhysicalScreenHeight(IMAGE_WIDTH/400.0);
		_canvas.getScreen3D().setPhysicalScreenWidth(IMAGE_WIDTH/400.0);
		ImageComponent2D buffer = new ImageComponent2D(ImageComponent.FORMAT_RGB, IMAGE_WIDTH, IMAGE_WIDTH);
		_canvas.setOffScreenBuffer(buffer);

		ViewPlatform vp = new ViewPlatform();
		View view = new View();
		view.setProjectionPolicy(View.PARALLEL_PROJECTION);
		view.setFrontClipPolicy(View.VIRTUAL_SCREEN);
		view.setBackClipPolicy(View.VIRTUAL_SCREEN);
		view.setFrontClipDistance(0);
		view.setBackClipDistance(5000);
		view.setPhysicalBody(new PhysicalBody());
		view.setPhysicalEnvironment(new PhysicalEnvironment());
		view.addCanvas3D(_canvas);
		view.attachViewPlatform(vp);
		_tg.addChild(vp);
	}

	public void updatedAvatar() {
		_geometryUpdated = true;
	}

	public BranchGroup getBranchGroup() {
		return _root;
	}

	public BufferedImage getImage(double avatarScale, Point3d eyePos) {
		// Re-render only when the avatar geometry has changed; otherwise reuse the cached image
		if (_geometryUpdated) {
			// Places the camera 4 avatar scales below the eye in z; with eye z=10 and scale 1 it
			// sits at z=6, facing the eye.
			_location.set(eyePos.x, eyePos.y, eyePos.z-4*avatarScale);
			_t3d.set(_orientation, _location, 1.5*avatarScale);
			_tg.setTransform(_t3d);
			_canvas.renderOffScreenBuffer();
			// Blocks until rendering finishes, so the buffer read next holds the completed frame.
			_canvas.waitForOffScreenRendering();
			_image = _canvas.getOffScreenBuffer().getImage();
			_geometryUpdated = false;		
		}
		return _image;
	}
}
