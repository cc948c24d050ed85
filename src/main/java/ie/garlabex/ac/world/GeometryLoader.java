package ie.garlabex.ac.world;

import com.mnstarfire.loaders3d.Loader3DS;
import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.Loader;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.objectfile.ObjectFile;

import ie.garlabex.ac.world.exception.GeometryFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Material;
import javax.media.j3d.Shape3D;

/**
 * Loads scenes of geometry and stores the parsed scenes in a cache
 */
public class GeometryLoader {
    /*
     * this is the static reference to the only instance of this class that is ever created.
     * It is created on the first call to the static getGeometryLoader() function
     */
    private static GeometryLoader singletonInstance = null;

    private Hashtable _cache;

    private Vector pfShapes = new Vector();

    /**
     * returns the single instance of this class, creating it on first use
     */
    public static GeometryLoader getGeometryLoader() {

        // There is no synchronisation here, so two threads making the first call at the same time
        // could each create an instance and each get a separate cache.
        if ( singletonInstance == null ) {
            singletonInstance = new GeometryLoader();
        }

        return singletonInstance;
    }

    /**
     * private constructor prevents creation of this class from outside
     */
    private GeometryLoader() {

        _cache = new Hashtable();
    }


    /**
     * parses the geometry file and stores the geometry in the cache
     */
    public void precache( URI uri ) throws GeometryFileException, FileNotFoundException {

        // parse the file
        Scene scene = loadGeometry( uri );

        BranchGroup bg = scene.getSceneGroup();

        // locate the part of the scene graph which stores the geometry
        pfShapes.clear();
        pfShapes = LeafBehaviour.getShape3Ds( pfShapes, bg );

        int numShapes = pfShapes.size();

        // tell Java3D that it might need to access the geometry and
        // appearance at run time
        for ( int i = 0; i < numShapes; i++ ) {
            Shape3D shape = (Shape3D) pfShapes.elementAt( i );
            GeometryArray geom = (GeometryArray) shape.getGeometry();

            geom.setCapability( GeometryArray.ALLOW_COUNT_READ );
            geom.setCapability( GeometryArray.ALLOW_FORMAT_READ );
            geom.setCapability( GeometryArray.ALLOW_REF_DATA_READ );

            Appearance app = shape.getAppearance();
            app.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE );
            app.setCapability( Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_READ );
            // identity colours are written into the shared material once it is live
            if ( app.getMaterial() != null ) {
                app.getMaterial().setCapability( Material.ALLOW_COMPONENT_WRITE );
            }
        }

        // The cache is keyed by URI, so precaching the same URI again replaces the earlier scene.
        _cache.put( uri, scene );
    }


    /**
     * finds a pre-cached version of the geometry in the cache or forces a parsing of the file
     */
    public Scene getScene( URI uri ) throws GeometryFileException, FileNotFoundException {

        // An uncached URI is parsed again on every call, and the result is never stored, so only
        // precache fills the cache.
        if ( _cache.containsKey( uri ) ) {
            // return a pre-cached geometry
            return (Scene) _cache.get( uri );

        } else {
            // uri not in cache - force a parse
            return loadGeometry( uri );
        }
    }

    /**
     * loads the file whose type is determined by it's extension
     */
    private synchronized static Scene loadGeometry( URI uri ) throws GeometryFileException, FileNotFoundException {

        Loader loader;
        // This flag records that the file is .3ds, so an http load can swap in the loader that
        // reads from URLs.
        boolean reallyTryMax = false;

        // decide what type of geometry file is used
        String uriString = uri.toString();
        // The type is picked by the case-sensitive suffix of the full URI string, so ".OBJ" or a
        // URI with a query after the extension is rejected.
        if ( uriString.endsWith( ".obj" ) ) {
            // j3d object format
            loader = new ObjectFile();

        } else if ( uriString.endsWith( ".3ds" ) ) {
            // 3ds max file format
            loader = new Loader3DS();
            reallyTryMax = true;

        } else {
            throw new GeometryFileException( uri.getPath() + " is not in a recogonised geometry format" );
        }

        // A URI with no scheme gives null here, and the comparison below then throws
        // NullPointerException rather than GeometryFileException.
        String protocol = uri.getScheme();

        if ( protocol.compareTo( "file" ) == 0 ) {

            File file = new File( uri );

            if ( !file.exists() ) {
                throw new FileNotFoundException( file + " could not be found" );
            }

            try {

                // Textures and material files are resolved relative to the directory of the
                // geometry file.
                loader.setBasePath( file.getParent() );
                return loader.load( file.getAbsolutePath() );


            } catch ( ParsingErrorException e ) {
                e.printStackTrace();
                throw new GeometryFileException( e.getMessage() );

            } catch ( IncorrectFormatException e ) {
                e.printStackTrace();
                throw new GeometryFileException( e.getMessage() );
            }


        } else if ( protocol.compareTo( "http" ) == 0 ) {

            try {

                // try to use the 3ds max loader
                if ( reallyTryMax ) {

                    // this particular loader can handle files found at urls
                    loader = new com.microcrowd.loader.java3d.max3ds.Loader3DS();
                }

                // assume all the textures files are in the same directory as the geometry file
                String baseUrlString = uriString.substring( 0, uriString.lastIndexOf( '/' ) + 1 );
                URL url = uri.toURL();

                loader.setBaseUrl( new URL( baseUrlString ) );
                return loader.load( url );

            } catch ( MalformedURLException e ) {
                // Only this failure is not printed before it is rethrown.
                throw new GeometryFileException( e.getMessage() );

            } catch ( ParsingErrorException e ) {
                e.printStackTrace();
                throw new GeometryFileException( e.getMessage() );

            } catch ( IncorrectFormatException e ) {
                e.printStackTrace();
                throw new GeometryFileException( e.getMessage() );
            }

        } else {
            throw new GeometryFileException( "URI is neither http nor file" );
        }
    }
}
