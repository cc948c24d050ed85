package ie.garlabex.ac.world.bfl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Vector;

/**
 * Static class used for initialising all the body forms specifed by a given
 * directory. If the given URI is a local file URI, the directory is searched
 * for all the body-forms and -types. If the given URI is an http site, then
 * the text document called bodyforms.txt in that directory is read to get the
 * list of body-forms and body-types.
 */
public class BodyLoader {
   /**
    * Stays null if the literal fails to parse; the http branches of init and initBodyTypes resolve
    * against it.
    */
   private static URI BODY_FORMS;
   static {
      try {
         BODY_FORMS = new URI("bodyforms.txt");
      } catch (URISyntaxException ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Replaced wholesale on every load, so arrays handed out earlier keep the previous contents.
    */
   private static BodyForm[] _bodyForms = null;

   private static BodyType[] _bodyTypes = null;

   /**
    * Returns a list of body-forms loaded in the most recent call to init()
    * (including the default body-form at index 0)
    * 
    * @return an array of all body-forms loaded
    */
   public static BodyForm[] getBodyForms() {
      return _bodyForms;
   }

   /**
    * Returns the body-types loaded in the most recent call to init() or
    * initBodyTypes()
    * 
    * @return an array of all body-types loaded
    */
   public static BodyType[] getBodyTypes() {
      return _bodyTypes;
   }

   /**
    * Search the URI for .bfm or .btp files if the URI is to a local file
    * or looks up a file called bodyforms.txt in the directory specified 
    * by the URI
    * 
    * @param uri
    * @param precaching
    */
   public static void init(URI uri, boolean precaching) {
      // Vectors of URI, filled in discovery order; that order fixes the array indexes in
      // loadFormsAndTypes.
      Vector formUris = new Vector();
      Vector typeUris = new Vector();

      // A URI without a scheme returns null here and the compareTo below throws
      // NullPointerException.
      String scheme = uri.getScheme();

      if (scheme.compareTo("file") == 0) {
         File file = new File(uri);
         // listFiles returns null when the URI is not a directory or cannot be listed, which
         // leaves both lists empty.
         File[] files = file.listFiles();
         if (files != null) {
            for (int i = 0; i < files.length; i++) {
               if (files[i].isFile() && files[i].canRead()) {
                  if (files[i].getName().endsWith(".bfm")) {
                     formUris.addElement(files[i].toURI());
                  } else if (files[i].getName().endsWith(".btp")) {
                     typeUris.addElement(files[i].toURI());
                  }
               }
            }
         }
      } else if (scheme.compareTo("http") == 0) {
         //determine the body-forms that this directory contains by looking
         // up the file called 'bodyforms.txt'
         try {
            // Resolving against the directory URI only lands inside the directory when the URI
            // ends with a slash; otherwise the last path segment is replaced.
            URL bodyFormsFileUrl = uri.resolve(BODY_FORMS).toURL();
            try {
               InputStream formStream = bodyFormsFileUrl.openStream();
               BufferedReader lineReader = new BufferedReader(new InputStreamReader(
                     formStream));
               String currLine = lineReader.readLine();
               while (currLine != null) {
                  // Lines are matched by suffix only, so trailing whitespace makes a line be
                  // ignored silently.
                  if (currLine.endsWith(".bfm")) {
                     formUris.addElement(uri.resolve(currLine));
                  } else if (currLine.endsWith(".btp")) {
                     typeUris.addElement(uri.resolve(currLine));
                  }
                  currLine = lineReader.readLine();
               }
               // Not reached when readLine throws, so the stream stays open on that path.
               lineReader.close();
            } catch (IOException ex) {
               System.out.println("Problem reading from "
                     + bodyFormsFileUrl.toString());
            }
         } catch (java.net.MalformedURLException ex) {
            System.out.println("URI syntax problem, shouldn't happen");
         }
      } else {
         System.out.println("Incorrect body-form directory URI");
      }
      // Runs even after an unknown scheme or read failure, so the arrays become empty apart from
      // the default form.
      loadFormsAndTypes(typeUris, formUris, precaching);
   }

   /**
    * Loads only the body-types for a URI and not the body-form definitions.
    * 
    * @param uri URI of the directory holding the body-type files
    */
   public static void initBodyTypes(URI uri) {
      Vector formUris = new Vector();
      Vector typeUris = new Vector();
      String scheme = uri.getScheme();

      if (scheme.compareTo("file") == 0) {
         File file = new File(uri);
         File[] files = file.listFiles();
         if (files != null) {
            for (int i = 0; i < files.length; i++) {
               if (files[i].isFile() && files[i].canRead()) {
                  if (files[i].getName().endsWith(".btp")) {
                     typeUris.addElement(files[i].toURI());
                  }
               }
            }
         }
      } else if (scheme.compareTo("http") == 0) {
         //determine the body-types that this directory contains by looking up
         //the file called 'bodyforms.txt'
         try {
            URL file = uri.resolve(BODY_FORMS).toURL();
            try {
               InputStream stream = file.openStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(
                     stream));
               String str = reader.readLine();
               while (str != null) {
                  if (str.endsWith(".btp")) {
                     typeUris.addElement(uri.resolve(str));
                  }
                  str = reader.readLine();
               }
               reader.close();
            } catch (IOException ex) {
               System.out.println("Problem reading from " + file.toString());
            }
         } catch (java.net.MalformedURLException ex) {
            System.out.println("URI syntax problem, shouldn't happen");
         }
      } else {
         System.out.println("Incorrect body-form directory URI");
      }
      // Passing an empty form list still rebuilds _bodyForms, leaving just the default form at
      // index 0.
      loadFormsAndTypes(typeUris, formUris, false);
   }

   /**
    * Creates the body-types and body-forms from the given lists of URIs
    * 
    * @param typeUris
    * @param formUris
    * @param precaching
    */
   private static void loadFormsAndTypes(Vector typeUris, Vector formUris,
         boolean precaching) {
      int toLoad = typeUris.size();
      // A type that fails to load leaves a null slot at its index instead of being dropped, so
      // callers must skip nulls.
      _bodyTypes = new BodyType[toLoad];
      for (int j = 0; j < toLoad; j++) {
         URI uri = (URI) typeUris.elementAt(j);
         try {
            _bodyTypes[j] = new BodyType(uri);
         } catch (InvalidBodyFormException ex1) {
            System.out.println(uri.toString() + " failed because: "
                  + ex1.getMessage());
         }
      }
      //create get body-forms
      toLoad = formUris.size() + 1;
      _bodyForms = new BodyForm[toLoad];
      //create default body-form
      try {
         _bodyForms[0] = new BodyForm();
      } catch (InvalidBodyFormException ex) {
         System.out.println("This should never happen");
      }
      //create body-forms
      for (int j = 1; j < toLoad; j++) {
         // Offset by one since form slot j comes from list entry j - 1.
         URI url = (URI) formUris.elementAt(j - 1);
         try {
            // Failed forms leave null slots, just as failed types do.
            _bodyForms[j] = new BodyForm(precaching, url);
         } catch (InvalidBodyFormException ex1) {
            System.out.println(url.toString() + " failed because: "
                  + ex1.getMessage());
         }
      }
   }
}
