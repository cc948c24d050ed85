package ie.garlabex.ac.world;

import com.sun.j3d.loaders.Scene;

import ie.garlabex.ac.world.bfl.KeyFrame;
import ie.garlabex.ac.world.exception.AvatarTreeException;
import ie.garlabex.ac.world.idf.IdentityFeature;

import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.Bounds;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Morph;
import javax.media.j3d.Shape3D;

/**
 * morphing geometry of an identity feature, built from its key frames
 */
public class IdFeature {

    private IdentityFeature _identityFeature;

    private BranchGroup _root;

    private Bounds _worldBounds;

    private int _numShapes;
    private int _numKeyFrames;
    private double[] _weights;

    private int[] _keyFrameFrames;
    private int _numFrames;

    private Hashtable _geometryArrays;
    private Hashtable _targetMorphs;
    private double _initialFrame;

    /*
     * store of all the shapes in the first keyframe of an idFeature
     */
    private Vector sumaShapes = new Vector();


    /**
     * Every key frame must hold the same number of Shape3Ds, in the same order, as the first.
     * Shape i of each file becomes target i of morph i.
     */
    public IdFeature( IdentityFeature idFeature, Bounds worldBounds ) {

        _identityFeature = idFeature;
        _worldBounds = worldBounds;

        // this is a lookup table that retrieves the array containing all the keyframes for a particular shape in the morph
        // i.e. Integer i -> { arm[0], arm[1], arm[2] }
        _geometryArrays = new Hashtable();

        // this is a lookup table which finds the morph associated with a shape
        // i.e. Integer i -> arm morph
        _targetMorphs = new Hashtable();

        _root = new BranchGroup();

        // parse each of the key frames and create a morph shape containing the geometry
        Enumeration keys = idFeature.getKeyFrames();

        // An empty key frame set is rejected before any geometry is loaded.
        if ( !keys.hasMoreElements() ) {
            throw new AvatarTreeException( "The identity feature must have at least one key frame" );
        }

        // parse the first keyframe
        KeyFrame kf = (KeyFrame) keys.nextElement();
        Scene aScene;

        try {
            // Scenes come from the shared loader's cache when precached. Otherwise each key frame
            // file is parsed afresh.
            aScene = GeometryLoader.getGeometryLoader().getScene( kf.getURI() );
        } catch ( FileNotFoundException e ) {
            throw new AvatarTreeException( e.getMessage() );
        }

        addFirstKeyFrame( aScene.getSceneGroup(), kf.getFrameNumber() );

        // parse all the remaining key frames
        while ( keys.hasMoreElements() ) {

            kf = (KeyFrame) keys.nextElement();

            try {
                addKeyFrame( GeometryLoader.getGeometryLoader()
                        .getScene( kf.getURI() ).getSceneGroup(), kf.getFrameNumber() );
            } catch ( FileNotFoundException e ) {
                throw new AvatarTreeException( e.getMessage() );
            }
        }

        // Appearances are read from the first key frame's scene, whatever its frame number.
        setUpMorphAppearances( aScene );

        // set this avatar to be at this frame
        setInitialFrame( idFeature.getInitialFrame() );
    }

    /**
     * for each shape in the first scene
     * create an array to store the shape in, then
     * create a morph, which is added to a branchgroup, which
     * is then added to the root branchgroup
     */
    private void addFirstKeyFrame( BranchGroup sceneRoot, int frame ) {

        // collect the Shape3Ds in this branch group
        Vector shapes = new Vector();
        shapes = LeafBehaviour.getShape3Ds( shapes, sceneRoot );

        // The first key frame's frame number seeds the sorted frame list. With a single key frame
        // _numFrames stays 0.
        _numShapes = shapes.size();

        _numKeyFrames = 1;
        _weights = new double[_numKeyFrames];

        _keyFrameFrames = new int[1];
        _keyFrameFrames[0] = frame;

        _numFrames = 0;

        // for each shape in the original scene graph, we create a morph shape which
        // contains all the geometry for the frames it uses
        for ( int i = 0; i < _numShapes; i++ ) {

            Integer key = new Integer( i );

            // extract the geometry array from the first shape
            Shape3D shape = (Shape3D) shapes.get( i );
            GeometryArray g = (GeometryArray) shape.getGeometry();

            // set up the lookup between the shape and it's geometry arrays
            GeometryArray[] array = new GeometryArray[1];
            array[0] = g;

            _geometryArrays.put( key, array );
        }


        // create the morphs with the first key frame
        for ( int i = 0; i < _numShapes; i++ ) {

            Integer key = new Integer( i );

            GeometryArray[] g = (GeometryArray[]) _geometryArrays.get( key );

            Morph morph = new Morph( g );
            // The same capabilities are set again on each rebuilt morph in addKeyFrame, so the two
            // lists must be kept in step.
            morph.setCapability( Morph.ALLOW_GEOMETRY_ARRAY_READ );
            morph.setCapability( Morph.ALLOW_GEOMETRY_ARRAY_WRITE );
            morph.setCapability( Morph.ALLOW_WEIGHTS_WRITE );
            morph.setCapability( Morph.ALLOW_APPEARANCE_READ );

            // lookup the morph for this particular shape
            _targetMorphs.put( key, morph );

            // add the new morph to the root morph group
            BranchGroup bg = new BranchGroup();
            bg.addChild( morph );
            _root.addChild( bg );
        }
    }

    /**
     * this method is called to sets the appearence of the Suma
     */
    private void setUpMorphAppearances( Scene aScene ) {

        // Store the Shape3Ds of the keyframe in a Vector
        sumaShapes = LeafBehaviour.getShape3Ds( sumaShapes, aScene.getSceneGroup() );

        // give each morph the appearance of the matching shape in the first keyframe
        for ( int i = 0; i < _numShapes; i++ ) {

            Integer key = new Integer( i );
            Morph morph = (Morph) _targetMorphs.get( key );

            // setup the appearence of the morph to be the appearence of that shape3D
            Appearance app = ( (Shape3D) sumaShapes.get( i ) ).getAppearance();
            // The shared loader's cache can hand the same Appearance object to other features that
            // use the same file; the cache has set these bits, and once live it can take no more.
            if ( !app.isLive() ) {
                app.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
                app.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE );
            }
            morph.setAppearance( app );
        }
    }

    /**
     * for each shape in scene
     * find the lookup table entry and create a new larger array
     * to store the geometry. Then add all the previous geometry
     * and the newly added geometry
     * <p/>
     * Throws an AvatarTreeException if the shape does not match that of the previous shapes
     * or if the frame number has been used already
     */
    private void addKeyFrame( BranchGroup sceneRoot, int frame ) throws AvatarTreeException {

        // collect the Shape3Ds in this branch group
        Vector shapes = new Vector();
        shapes = LeafBehaviour.getShape3Ds( shapes, sceneRoot );

        // Only the count is checked. Files with different structure but equal shape counts pass
        // and are paired by position.
        if ( shapes.size() != _numShapes ) {
            // if this happens, the number of shape3Ds in this file won't match
            // what came before - probably something has gone very badly wrong
            // note that it's still possible for two files with different structures
            // but the same number of shape3Ds to sneak through
            throw new AvatarTreeException( "The geometry does not match previous geometries added" );
        }

        _numKeyFrames++;
        // The weights array is resized to one weight per key frame, and setAnimation fills it.
        _weights = new double[_numKeyFrames];

        int insertAt = 0;

        // recreate the frame number array, inserting the new frame number in the correct position
        int[] temp = _keyFrameFrames;
        int[] newFrames = new int[_numKeyFrames];

        // This keeps _keyFrameFrames sorted ascending, so the first element is the lowest frame
        // and the last is the highest. For frames {10, 30} and a new 20, insertAt becomes 1,
        // giving {10, 20, 30}.
        while ( insertAt < temp.length && frame > temp[insertAt] ) {
            newFrames[insertAt] = temp[insertAt];
            insertAt++;
        }

        if ( insertAt < temp.length && frame == temp[insertAt] ) {
            throw new AvatarTreeException( "Frame Number has been used already" );
        }

        newFrames[insertAt] = frame;

        for ( int i = insertAt; i < temp.length; i++ ) {
            newFrames[i + 1] = temp[i];
        }

        _keyFrameFrames = newFrames;

        // This is the span from lowest to highest frame. For {10, 20, 30} it is 20.
        _numFrames = _keyFrameFrames[_numKeyFrames - 1] - _keyFrameFrames[0];


        for ( int i = 0; i < _numShapes; i++ ) {

            Integer key = new Integer( i );

            // create a new array and copy the old geometry into it
            GeometryArray[] array = new GeometryArray[_numKeyFrames];

            GeometryArray[] oldArray = (GeometryArray[]) _geometryArrays.get( key );

            // The geometry for each shape is placed at the same index as its frame number, so
            // weight i lines up with frame _keyFrameFrames[i].
            for ( int j = 0; j < insertAt; j++ ) {
                array[j] = oldArray[j];
            }

            // copy the new geometry into its position in the array
            Shape3D shape = (Shape3D) shapes.get( i );
            GeometryArray g = (GeometryArray) shape.getGeometry();

            array[insertAt] = g;

            // copy the rest of the old geometry into the remaining
            // slots of the new geometry array
            for ( int j = insertAt; j < oldArray.length; j++ ) {
                array[j + 1] = oldArray[j];
            }

            _geometryArrays.remove( key );
            _geometryArrays.put( key, array );
        }

        // create the morph targets with all the key frames
        for ( int i = 0; i < _numShapes; i++ ) {

            Integer key = new Integer( i );

            GeometryArray[] g = (GeometryArray[]) _geometryArrays.get( key );

            Morph morph = (Morph) _targetMorphs.get( key );
            _targetMorphs.remove( key );

            // remove the old morph from the root morph group
            _root.removeChild( morph.getParent() );

            // create the new morph
            try {
                morph = new Morph( g );
            } catch ( IllegalArgumentException e ) {
                // Morph rejects targets of differing format or vertex count, and that is reported
                // here against the frame being added.
                throw new AvatarTreeException( "Problem with the geometry of frame " + frame + ": " + e.getMessage() );
            }

            morph.setCapability( Morph.ALLOW_GEOMETRY_ARRAY_READ );
            morph.setCapability( Morph.ALLOW_GEOMETRY_ARRAY_WRITE );
            morph.setCapability( Morph.ALLOW_WEIGHTS_WRITE );
            morph.setCapability( Morph.ALLOW_APPEARANCE_READ );

            _targetMorphs.put( key, morph );

            // add the new morph to the root morph group
            BranchGroup bg = new BranchGroup();
            bg.addChild( morph );
            _root.addChild( bg );
        }
    }


    private void setInitialFrame( int initial ) {
        _initialFrame = initial;
    }

    /**
     * sets the animation for part of a file, mapping the time range 0->1
     * onto the frames between startFrame and endFrame
     *
     * startFrame -  frame of the left-most deformation
     * endFrame -   frame of the right-most deformation ( if there is only 1 deformation, s and e should be set the same )
     */
    public void setAnimation( double time, double startFrame, double endFrame ) {
        // A single key frame has nothing to blend; it keeps its full weight.
        if ( !hasMultipleKeyFrames() ) {
            return;
        }
        // reset all the weights
        for ( int i = 0; i < _numKeyFrames; i++ ) {
            _weights[i] = 0.0f;
        }

        // The frame is normalised to 0..1 over the key frame span. With frames {10, 20, 30}, start
        // 10, end 30 and time 0.5, frame = (20 - 10) / 20 = 0.5.
        double frame = ( startFrame + time * ( endFrame - startFrame ) - _keyFrameFrames[0] ) / _numFrames;

        int index = 0;
        double nextFrame = 0;
        double nextNextFrame = 1;
        boolean found = false;

        // look for the keyframe that the current time is after
        for ( int i = 0; ( !found ) && ( i < _numKeyFrames - 1 ); i++ ) {

            nextFrame = ( (double) ( _keyFrameFrames[i] - _keyFrameFrames[0] ) / _numFrames );
            nextNextFrame = ( (double) ( _keyFrameFrames[i + 1] - _keyFrameFrames[0] ) / _numFrames );

            if ( ( nextFrame <= frame ) && ( nextNextFrame > frame ) ) {
                found = true;
                index = i;
            }
        }

        // At or past the last key frame, the final pair is used and the weights extrapolate. Time
        // 1 gives index n-2 with weights 0 and 1.
        if ( !found ) {

            // current time is after the last key frame
            index = _numKeyFrames - 2;
        }

        // blend between the two surrounding key frames
        _weights[index + 1] = ( frame - nextFrame ) / ( nextNextFrame - nextFrame );
        _weights[index] = 1.0 - _weights[index + 1];

        // tell all the Morphs to use the new weights
        Enumeration morphs = _targetMorphs.elements();
        while ( morphs.hasMoreElements() ) {
            Morph morph = (Morph) morphs.nextElement();
            // Every morph shares this one array.
            morph.setWeights( _weights );
        }
    }


    public boolean hasMultipleKeyFrames() {
        return ( _numKeyFrames > 1 );
    }

    public BranchGroup getBranchGroup() {
        return _root;
    }

    public IdentityFeature getIdentityFeature() {
        return _identityFeature;
    }
}
