package ie.garlabex.ac.world.bfl;

import java.net.URI;

/**
 * Description of error if error is found in the encoding of a body-form at any
 * level of parsing
 */
public class InvalidBodyFormException extends Exception {
   private String _problem;

   private URI _problemUri;

   public InvalidBodyFormException(URI problemUri, String problem) {
      _problem = problem;
      _problemUri = problemUri;
   }

   public String getProblem() {
      return _problem;
   }

   public URI getUri() {
      return _problemUri;
   }

   /**
    * Throws NullPointerException if the exception was built with a null URI.
    */
   public String getMessage() {
      return _problemUri.toString() + ": " + _problem;
   }
}
