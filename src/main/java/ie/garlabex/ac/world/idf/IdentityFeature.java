package ie.garlabex.ac.world.idf;

import ie.garlabex.ac.world.bfdlparser.IdentityFeatureParser;
import ie.garlabex.ac.world.bfdlparser.ParseException;
import ie.garlabex.ac.world.bfdlparser.TokenMgrError;
import ie.garlabex.ac.world.bfdlparser.data.KeyFrame;
import ie.garlabex.ac.world.bfl.Animation;
import ie.garlabex.ac.world.bfl.InvalidBodyFormException;
import ie.garlabex.ac.world.bfl.SingleAnimation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IdentityFeature is the virtual class corresponding to an Identity
 * Feature file containing the set of geometry key frames and zero or
 * more animations. Each animation is represented by a name, its start
 * and stop frame and a boolean indicating whether it loops between
 * these frames on playing. It is initially stopped at the first
 * frame.
 *
 *
 */
public class IdentityFeature
{
    /**
     * uri of Identity Feaure file
     */
    private URI _bfdlUri;

    /**
     * Vector of key frame loaded from BFDL file
     */
    private Vector _keyFrames;

    /**
     * Initial Frame
     */
    private int _initialFrame;

    /**
     * Hash of key/value pairs representing animations
     */
    private Hashtable _animations;

    /**
     * Hash of key/values pairs show that associations between cue names
     * and animations
     */
    private Hashtable _animationLinks;

    /**
     * The Body Form element name of this identity Feature if a FLACS input
     * device is used, otherwise null
     */
    private String _bodyFormElement;


    /**
     * Create and initialise an Identity Feature whose BFDL file is uri
     * @param uri of the BFDL file
     * @exception InvalidBodyFormException if the BFDL cannot be read
     */
    public IdentityFeature(URI uri)
    throws InvalidBodyFormException
    {
        // The tables are created before loadBFDL runs, because addAnimation writes into them
        // during the load.
        _bfdlUri = uri;
        _animations = new Hashtable();
        _animationLinks = new Hashtable();
        _keyFrames = new Vector();
        loadBFDL(uri);
    }

    protected void addAnimation(SingleAnimation animation)
    throws InvalidBodyFormException
    {
        // Animation names must be unique within one file; a second animation with the same name
        // rejects the whole file rather than replacing the first.
        if (_animations.containsKey(animation.getName()))
        {
            throw new InvalidBodyFormException(
            _bfdlUri, "Semantic Error: " +
            "Duplicate animation " + animation.getName());
        }
        else
        {
            _animations.put(animation.getName(), animation);
        }
    }

    public void setBodyFormElement(String element)
    {
        _bodyFormElement = element;
    }


    public void setAnimationLink(String animationCueName,
    String animationName)
    {
        // A later link for the same cue name replaces the earlier one.
        _animationLinks.put(animationCueName, animationName);
    }

    /**
     * return an Enumeration of the key frames in the Identity Feature file as KeyFrame objects
     */
    public Enumeration getKeyFrames()
    {
        return _keyFrames.elements();
    }

    /**
     * return the initial frame for the Identity Feature file
     */
    public int getInitialFrame()
    {
        return _initialFrame;
    }

    /**
     * return the animation called name in the Identity Feature file
     */
    public SingleAnimation getAnimation(String name)
    {
        // Returns null when no animation has this name.
        return (SingleAnimation) _animations.get(name);
    }


    public Enumeration getAnimations()
    {
        return _animations.elements();
    }


    /**
     * return true if the Identity Feature has any animations
     */
    public boolean hasAnimations()
    {
        return ! _animations.isEmpty();
    }


    /**
     * return the Body Form element name of this Identity Feature
     */
    public String getBodyFormElement()
    {
        return _bodyFormElement;
    }


    /**
     * return the animation name linked to the given animation cue name
     */
    public String getAnimationLink(String animationCueName)
    {
        return (String)_animationLinks.get(animationCueName);
    }


    public URI getURI()
    {
        return _bfdlUri;
    }


    private void loadBFDL(URI uri)
    throws InvalidBodyFormException
    {
        // Every failure while loading is reported as InvalidBodyFormException carrying the source
        // URI.
        IdentityFeatureParser parser; // Body form parser
        InputStream fileIn = null;

        // Reset first, so the initial frame reads 0 until the parser supplies a value.
        _initialFrame = 0;

        // URI for BFDL relative URI resolution
        String bfdlUriString = uri.toString();
        String baseUriString =
            bfdlUriString.substring(0, bfdlUriString.lastIndexOf('/') + 1);
        URI bodyUri;

        try
        {
            bodyUri = new URI(baseUriString);
        }
        catch (URISyntaxException e)
        {
            throw new InvalidBodyFormException(uri,
            "Strange problem with automatically generated URI");
        }

        // Only the http and file schemes are read, and the comparison is case sensitive, so "HTTP"
        // falls through to the rejection.
        String scheme = uri.getScheme();
        if (scheme != null &&
            scheme.compareTo("http") == 0)
        {
            try
            {
                URL bfdlUrl = uri.toURL();

                // The extension is checked on the whole URL text, so a query string after ".idf"
                // makes it fail.
                if (!bfdlUrl.toString().endsWith(".idf"))
                    throw new InvalidBodyFormException(uri,
                    uri.toString() +
                    " is not a .idf file");

                fileIn = bfdlUrl.openStream();
            }
            catch (MalformedURLException e)
            {
                throw new
                InvalidBodyFormException(uri,
                uri.toString() + " is not a valid web address");
            }
            catch (IOException e)
            {
                throw new
                InvalidBodyFormException(uri,
                uri.toString() + " could not be read");
            }
        }
        else if (scheme != null &&
            scheme.compareTo("file") == 0)
        {
            try
            {

                File f = new File(uri);
                // The file must exist, be a regular readable file and end in ".idf"; any of these
                // failing gives the same "cannot be read" message.
                if (!f.isFile() || !f.canRead() || !f.getName().endsWith(".idf"))
                {
                throw new InvalidBodyFormException(
                uri,
                f.getName() +
                " cannot be read");
                }

                fileIn = new FileInputStream(f);

            }
            catch (FileNotFoundException e)
            {
                throw new
                InvalidBodyFormException(uri,
                uri.toString() + " is not a valid file");
            }
        }
        else
        {
            throw new
            InvalidBodyFormException(uri,
            "URI does not represent local file or http document.");
        }


        // Parsing and imposing Semantic Constraints ...
        try
        {
            parser = new IdentityFeatureParser(fileIn);

            // Parse errors and token errors are both turned into InvalidBodyFormException with the
            // parser's message.
            parser.parse();
        }
        catch (ParseException e)
        {
            throw new InvalidBodyFormException(uri, e.getMessage());
        }
        catch (TokenMgrError e)
        {
            throw new InvalidBodyFormException(uri, e.getMessage());
        }
        finally
        {
            try { fileIn.close(); } catch (IOException e) { }
        }

        // Store geometry frames
        Enumeration keyFrames =  parser.getKeyFrames();
        while (keyFrames.hasMoreElements())
        {
        KeyFrame frame = (KeyFrame)keyFrames.nextElement();
        int frameNo = frame.getFrameNo();
        String geometryUriString = frame.getGeometryUri();
        URI geometryUri;
        try
        {
            geometryUri = new URI(geometryUriString);
        }
        catch (URISyntaxException e)
        {
        	throw new InvalidBodyFormException(uri,
            "Syntax of URI invalid " + e.getMessage());
        }

        if (!geometryUri.isAbsolute())
        {
            geometryUri = bodyUri.resolve(geometryUri);
        }

        // Converts the parser's key frame into the bfl KeyFrame, which holds the resolved URI
        // rather than the raw text.
        ie.garlabex.ac.world.bfl.KeyFrame newFrame =
        new ie.garlabex.ac.world.bfl.KeyFrame(frameNo, geometryUri);

        _keyFrames.addElement(newFrame);
        }

        // Taken from the parser after the key frames are stored; it is not checked against the
        // frame numbers that were loaded.
        _initialFrame = parser.getInitialFrame();

        Enumeration animations = parser.getAnimations();

        while (animations.hasMoreElements())
        {
        ie.garlabex.ac.world.bfdlparser.data.SingleAnimation bfdlAnimation =
        (ie.garlabex.ac.world.bfdlparser.data.SingleAnimation) animations.nextElement();
        String name = bfdlAnimation.getName();
        int start = bfdlAnimation.getStartFrame();
        int end = bfdlAnimation.getStopFrame();
        boolean loop = bfdlAnimation .getLoop();

        SingleAnimation animation =
        new SingleAnimation(name, loop, start, end);

        // Throws on a duplicate name, which stops the load partway through, leaving the earlier
        // key frames and animations already stored.
        addAnimation(animation);
        }
    }


    /**
     * Print a representation of this Identity Feature on an output stream.
     * @param output the stream on which a representation of the Identity
     *   Feature is to be printed.
     */
    public void print(PrintStream output)
    {
        output.println("Identity Feature\n");

        output.println("Key Frames:\n");

        Enumeration enumKeyFrames = _keyFrames.elements();

        while (enumKeyFrames.hasMoreElements())
        {
        ie.garlabex.ac.world.bfl.KeyFrame keyFrame =
        (ie.garlabex.ac.world.bfl.KeyFrame)enumKeyFrames.nextElement();
        output.println(keyFrame.getFrameNumber() + " " +
        keyFrame.getURI().toString());
        }

        output.println("\nInitial Frame " + _initialFrame);
        output.println("\nAnimations\n");

        // Hashtable order is unspecified, so animations print in no fixed order.
        Enumeration animations = _animations.keys();
        while (animations.hasMoreElements())
        {
        String name = (String)animations.nextElement();
        Animation animation = (Animation)_animations.get(name);

        output.println(animation.toString());
        }
    }


    public String toString()
    {
        return "Identity Cue: Feature " + getURI().toString();
    }


    public String getAnimationLinkString()
    {
        String result = "";

        Enumeration cues = _animationLinks.keys();

        while (cues.hasMoreElements())
        {
            String cue = (String) cues.nextElement();
            String anim = (String) _animationLinks.get(cue);

            // Each link goes on its own line as "cue ---> animation"; with no links the result is
            // the empty string.
            result = result + cue + " ---> " +  anim + "\n";
        }

        return result;
    }
}
