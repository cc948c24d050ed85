package ie.garlabex.ac.world.bfl;

import java.io.File;
import java.net.URI;

/**
 * Used to store details of the images that are to be loaded as the different
 * frames for low-level animation
 */
public class KeyFrame {
   private URI _uri;

   private int _frameNumber;

   /**
    * @param number
    * @param uri
    */
   public KeyFrame(int number, URI uri) {
      _uri = uri;
      _frameNumber = number;
   }

   public KeyFrame(int number, String fileName) {
      // Relative names resolve against the process working directory.
      _uri = new File(fileName).toURI();
      _frameNumber = number;
   }

   public URI getURI() {
      return _uri;
   }

   public int getFrameNumber() {
      return _frameNumber;
   }

   public String toString() {
      return "KeyFrame " + _frameNumber + " " + _uri.toString();
   }
}
