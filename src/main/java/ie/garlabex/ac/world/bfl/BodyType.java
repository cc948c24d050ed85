package ie.garlabex.ac.world.bfl;

import ie.garlabex.ac.world.bfdlparser.BodyTypeParser;
import ie.garlabex.ac.world.bfdlparser.ParseException;
import ie.garlabex.ac.world.bfdlparser.TokenMgrError;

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

/**
 * Stores a type of entity
 */
public class BodyType {
   private String[] _animations;

   private String[] _capabilities;

   private String _name;

   /**
    * Reads in the file at the given uri to determine the contents of this type.
    * 
    * @param uri
    * @throws InvalidBodyFormException
    */
   public BodyType(URI uri) throws InvalidBodyFormException {
      loadBFDL(uri);
   }

   /**
    * Returns the name of this type
    * 
    * @return name
    */
   public String getName() {
      return _name;
   }

   /**
    * Returns an array of the names of the animations of this type. The array
    * shouldn't be changed and the Strings shouldn't be modified.
    */
   public String[] getAnimations() {
      return _animations;
   }

   /**
    * Returns an array of the names of the capabilities of this type. The array
    * shouldn't be changed and the Strings shouldn't be modified.
    */
   public String[] getCapabilities() {
      return _capabilities;
   }

   /**
    * Print out the information about this body-type to the standard output
    */
   public void print() {
      print(System.out);
   }

   /**
    * Prints out the information about this body-type to the specified target
    * 
    * @param target
    *           where the information is printed to
    */
   public void print(PrintStream target) {
      target.println("Body-type " + _name + "\n");
      target.println("Animations:");
      for (int j = 0; j < _animations.length; j++) {
         target.println(_animations[j]);
      }
      target.println("\nCapabilities:");
      for (int j = 0; j < _capabilities.length; j++) {
         target.println(_capabilities[j]);
      }

   }

   /**
    * Load the contents of this body-type file.
    * 
    * @param uri
    * @throws InvalidBodyFormException
    */
   private void loadBFDL(URI uri) throws InvalidBodyFormException {
      //first check that the URI of the directory of the btp file that this
      // URI represents is valid

      InputStream source = null;
      BodyTypeParser parser = null;
      String string = uri.toString();
      // Cuts the URI back to its directory, keeping the trailing slash, so that the directory can
      // be checked as a URI.
      string = string.substring(0, string.lastIndexOf('/') + 1);
      try {
         new URI(string);
      } catch (URISyntaxException ex) {
         //the string for the directory should never end up in an invalid
         // state
         throw new InvalidBodyFormException(uri,
               "Strange problem with automatically generated URI");
      }

      //work out the how to open the URI
      String scheme = uri.getScheme();
      if (scheme.compareTo("file") == 0) {
         //get the relevant file from the file system
         try {

            File file = new File(uri);
            // A local file is read only if it is a readable regular file ending in .btp.
            if (file.isFile() && file.canRead()
                  && file.getName().endsWith(".btp")) {
               source = new FileInputStream(new File(uri));
            } else {
               throw new InvalidBodyFormException(uri, file.getName()
                     + " cannot be read");
            }
         } catch (FileNotFoundException ex2) {
            throw new InvalidBodyFormException(uri, uri.toString()
                  + " could not be read");
         }
      } else if (scheme.compareTo("http") == 0) {
         //make a connection to the URL
         try {
            URL url = uri.toURL();
            //make sure that the URL points to a .btp file
            if (!url.toString().endsWith(".btp")) {
               throw new InvalidBodyFormException(uri, uri.toString()
                     + " is not a .btp file");
            }
            source = url.openStream();
         } catch (MalformedURLException ex) {
            throw new InvalidBodyFormException(uri, uri.toString()
                  + " is not a valid web address");
         } catch (IOException ex) {
            throw new InvalidBodyFormException(uri, uri.toString()
                  + " could not be read");
         }
      } else {
         throw new InvalidBodyFormException(uri,
               "URI does not represent local file or http document.");
      }

      //parse the document from wherever it is located
      try {
         parser = new BodyTypeParser(source);
         parser.parse();
      } catch (ParseException ex) {
         throw new InvalidBodyFormException(uri, ex.getMessage());
      } catch (TokenMgrError ex1) {
         throw new InvalidBodyFormException(uri, ex1.getMessage());
      } finally {
         try { source.close(); } catch (IOException ex2) { }
      }

      // The name comes from the parser alone and is not checked for null or empty here.
      _name = parser.getName();
      //check out the semantics
      //---------------CHECK UNIQUENESS OF ANIMATIONS---------------------
      _animations = new String[parser.getNumAnimations()];
      Enumeration animations = parser.getAnimations();
      int i = 0;
      while (animations.hasMoreElements()) {
         _animations[i++] = (String) animations.nextElement();
         //check for duplicates
         for (int j = 0; j < i - 1; j++) {
            if (_animations[j].compareTo(_animations[i - 1]) == 0) {
               throw (new InvalidBodyFormException(uri,
                     "Semantic Error: " + _animations[j]
                           + " is " + "not a unique animation name."));
            }
         }
      }

      //---------------CHECK UNIQUENESS OF CAPABILITIES---------------------
      _capabilities = new String[parser.getNumCapabilities()];
      Enumeration capabilities = parser.getCapabilities();
      i = 0;
      while (capabilities.hasMoreElements()) {
         _capabilities[i++] = (String) capabilities.nextElement();
         //check for duplicates
         for (int j = 0; j < i - 1; j++) {
            // This duplicate check is case-sensitive, while BodyNode.hasCapability compares
            // capabilities ignoring case.
            if (_capabilities[j].compareTo(_capabilities[i - 1]) == 0) {
               throw (new InvalidBodyFormException(uri,
                     "Semantic Error: " + _capabilities[j]
                           + " is " + "not a unique animation name."));
            }
         }
      }
   }
}
