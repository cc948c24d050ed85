/*
 * Renders geometry from directly above into an off-screen white image and uses its pixels to
 * decide whether ground points are free. The constructor builds a private universe with a
 * parallel-projection camera. Calls must come in order: addGeometry for each piece, then
 * generateCollisionMap to place the camera, render, and record the image's ground edges and width.
 * After that, checkPoint and displayMap read the stored image; before it, _collisionMap is null.
 */
package ie.garlabex.ac.world;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;

import javax.media.j3d.AmbientLight;
import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.Locale;
import javax.media.j3d.Material;
import javax.media.j3d.PhysicalBody;
import javax.media.j3d.PhysicalEnvironment;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.media.j3d.ViewPlatform;
import javax.media.j3d.VirtualUniverse;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

public class CollisionMap {

  /**
   * The map is square: this size is used for the screen, the off-screen buffer and the pixel
   * bounds in checkPoint.
   */
  private static final int MAP_WIDTH = 700;
  private static final boolean DEBUG = false;

  private Point3d _centre = new Point3d();
  /**
   * Ground distance in world units from pixel 0 to pixel MAP_WIDTH-1 along x. Because the map is
   * square, it also serves as the z scale.
   */
  private double _width;
  private BranchGroup _root;
  private Matrix3d _orientation;
  private TransformGroup _tg;
  private Canvas3D _canvas;

  private BufferedImage _collisionMap;
  /**
   * World x and z of the ground point under pixel (0,0), set by generateCollisionMap.
   */
  private double _xZeroEdge;
  private double _yZeroEdge;

  // This Transform3D object is shared by various local methods
  private Transform3D _t3d;

  // This Vector3d object is shared by various local methods
  private Vector3d _location;

  public CollisionMap() {
    _root = new BranchGroup();
    // Capabilities must be set before the branch is compiled and made live. Without
    // ALLOW_CHILDREN_EXTEND, addGeometry could not add children later.
    _root.setBoundsAutoCompute(true);
    _root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    _root.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
    _root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
    _root.setCapability(BranchGroup.ALLOW_BOUNDS_READ);

    _t3d = new Transform3D();
    _tg = new TransformGroup();
    // Lets generateCollisionMap move the camera after the view branch is live.
    _tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    _location = new Vector3d();

    _orientation = new Matrix3d();
    // Rotating the default view, which looks along -z, by -90 degrees about x makes it look along
    // -y, straight down onto the x-z ground plane.
    _orientation.rotX(-Math.PI/2);

    BoundingSphere bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0),
                                               Double.MAX_VALUE);

    Material material = new Material();
    material.setAmbientColor(1.0f, 0.5f, 0.2f);
    new Appearance().setMaterial(material);

    // Set up the ambient light
    Color3f ambientColour = new Color3f(1.0f, 1.0f, 1.0f);
    AmbientLight ambientLightNode = new AmbientLight();
    ambientLightNode.setColor(ambientColour);
    ambientLightNode.setInfluencingBounds(bounds);
    _root.addChild(ambientLightNode);

    // The white background is what checkPoint treats as free; any lit geometry drawn over it
    // counts as blocked.
    Background background = new Background();
    background.setApplicationBounds(bounds);
    background.setColor(1.0f,1.0f,1.0f);
    _root.addChild(background);

    // Obtain the current graphics configuration
    GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice device = env.getDefaultScreenDevice();
    GraphicsConfiguration config = device.getBestConfiguration(template);

    // An off-screen canvas renders only into the buffer set below and never to a window.
    _canvas = new Canvas3D(config, true);
    _canvas.getScreen3D().setSize(MAP_WIDTH, MAP_WIDTH);
    _canvas.getScreen3D().setPhysicalScreenHeight(0.2);
    _canvas.getScreen3D().setPhysicalScreenWidth(0.2);

    ImageComponent2D backBuffer;
    backBuffer = new ImageComponent2D(ImageComponent2D.FORMAT_RGB, MAP_WIDTH, MAP_WIDTH);
    _canvas.setOffScreenBuffer(backBuffer);

    // Build the view branch
    VirtualUniverse u = new VirtualUniverse();

    Locale locale = new Locale(u);

    BranchGroup vpTrans = new BranchGroup();
    BranchGroup vpAttach = new BranchGroup();

    vpTrans.addChild(_tg);
    vpAttach.addChild(_root);

    ViewPlatform vp = new ViewPlatform();

    View view = new View();
    // With parallel projection, the pixel-to-ground scale does not depend on camera height, so
    // pixels map linearly onto the ground.
    view.setProjectionPolicy(View.PARALLEL_PROJECTION);
    view.setFrontClipPolicy(View.PHYSICAL_EYE);
    view.setBackClipPolicy(View.PHYSICAL_EYE);
    view.setFrontClipDistance(0.0);
    view.setBackClipDistance(5000.0);
    view.setPhysicalBody(new PhysicalBody());
    view.setPhysicalEnvironment(new PhysicalEnvironment());

    view.addCanvas3D(_canvas);
    view.attachViewPlatform(vp);

    _tg.addChild(vp);

    vpTrans.compile();
    locale.addBranchGraph(vpTrans);

    vpAttach.compile();
    locale.addBranchGraph(vpAttach);
  }

  public void addGeometry(BranchGroup input) {
    // A Java 3D node can have only one parent, so a copy is added and the caller keeps the
    // original.
    _root.addChild(input.cloneTree());
  }

  public void generateCollisionMap() {
    BoundingSphere bounds = (BoundingSphere)_root.getBounds();
    // Diameter of the scene bounds. For example, a radius of 10 gives size 20 and a camera height
    // of 70+2.5*20=120.
    double size = 2.0*bounds.getRadius();
    bounds.getCenter(_centre);

    // Set the camera to be directly up by the centre of the collision space,
    // far enough away to ensure that there are no clipping problems
    _location.set(_centre.x, 70.0+2.5*size, _centre.z);
    // The scale factor size enlarges the view platform so the visible area grows with the scene.
    _t3d.set(_orientation, _location, size);
    _tg.setTransform(_t3d);

    // Waiting ensures the buffer holds the finished frame before it is read below.
    _canvas.renderOffScreenBuffer();
    _canvas.waitForOffScreenRendering();

    // Find where the corners of the image lie on the ground
    Transform3D imagePlateToGround = new Transform3D();
    _canvas.getImagePlateToVworld(imagePlateToGround);

    Point3d zero = new Point3d();
    _canvas.getPixelLocationInImagePlate(0, 0, zero);
    Point3d zeroOnGround = new Point3d();
    imagePlateToGround.transform(zero,zeroOnGround);

    Point3d width = new Point3d();
    _canvas.getPixelLocationInImagePlate(MAP_WIDTH-1, MAP_WIDTH-1, width);
    Point3d widthOnGround = new Point3d();
    imagePlateToGround.transform(width,widthOnGround);

    // The ground is x-z, so the image's vertical axis is world z; checkPoint's y argument means
    // world z.
    _xZeroEdge = zeroOnGround.x;
    _yZeroEdge = zeroOnGround.z;
    _width = widthOnGround.x-zeroOnGround.x;

    // Fetch the image from off-screen
    _collisionMap = _canvas.getOffScreenBuffer().getImage();
  }

  public void displayMap() {
    JFrame display = new JFrame();
    display.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    // DISPOSE_ON_CLOSE closes only this window without ending the program.
    display.getContentPane().add(new JLabel(new ImageIcon(_collisionMap)));
    display.pack();
    display.setVisible(true);
  }

  public boolean checkPoint(double x, double y) {
    // Convert x & y coordinates to screen coordinates
    int screenX = (int) (MAP_WIDTH*((x-_xZeroEdge)/_width));
    // Off-map points return true, the same as white pixels.
    if ((screenX<0) || (screenX>=MAP_WIDTH)) return true;
    int screenY = (int) (MAP_WIDTH*((y-_yZeroEdge)/_width));
    if ((screenY<0) || (screenY>=MAP_WIDTH)) return true;

    if (DEBUG) System.out.println(_collisionMap.getRGB(screenX,screenY));
    // Only pure white (the background) counts as free space
    return _collisionMap.getRGB(screenX,screenY)==-1;
  }
}
