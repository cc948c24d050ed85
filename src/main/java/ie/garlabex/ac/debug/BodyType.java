/*
 * Command-line tool that loads a body type from the URI given as the first argument. It shows the
 * type's printed contents, or a description of the failure, in a small window. Each branch,
 * success or catch, builds its own text area and passes it to displayError with terminate set to
 * true, so closing the window ends the program.
 */
package ie.garlabex.ac.debug;

import ie.garlabex.ac.world.bfl.InvalidBodyFormException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

public class BodyType {

	/**
	 * The catches run from specific to general: missing argument, malformed URI, invalid body-type
	 * content, then anything else. The final catch on Exception must stay last.
	 */
	public static void main(String[] args) {
		try{
			// The loaded class shares this class's simple name, hence the fully qualified name on
			// construction.
			URI uri = new URI(args[0]);

			// Reads body type in from a .btp file
			ie.garlabex.ac.world.bfl.BodyType t = 
				new ie.garlabex.ac.world.bfl.BodyType(uri);
			
			// Store the BodyType contents in a byte stream
			// Changing target for this output - at present is text box on error screen
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The type prints itself to a stream, so a byte buffer collects the text for the text
			// area.
			t.print(new PrintStream(baos));
			
			// Put the supposedly ok BodyType content into an object that can
			// be displayed on an error screen
			JTextArea ta = new JTextArea();
			ta.append(baos.toString());
			
			// Displays ok BodyType content
			displayError(ta, true);
			
		} catch (ArrayIndexOutOfBoundsException aioobe){
			JTextArea ta = new JTextArea();
			ta.append("Problem with argument:\n\n");
			ta.append("No argument defining .btp file present.\n");
			ta.append("Please supply a URI pointing to a .btp file to be examined.\n");
			ta.append("\nFor example:\n");
			ta.append("java ie.garlabex.ac.debug.BodyType file:///C:/folder/file.btp\n");
			ta.append("java ie.garlabex.ac.debug.BodyType http://www.webserver.com/folder/file.btp");
			
			displayError(ta, true);
	
		} catch (URISyntaxException use){
			JTextArea ta = new JTextArea();
			ta.append("Problem with argument:\n\n");
			ta.append(use.getMessage());
			
			displayError(ta, true);
			
		} catch(InvalidBodyFormException ie){	
			JTextArea ta = new JTextArea();
			ta.append("Error in type description:\n\n");
			// The exception may carry no URI, in which case only the problem text is shown.
			if(ie.getUri() != null){
				ta.append("File: " + ie.getUri().toString() + "\n\n");
			}
			ta.append(ie.getProblem());
			
			displayError(ta, true);

		} catch(Exception e){
			JTextArea ta = new JTextArea();
			ta.append("Unexpected Error:\n\n");
			// A null message is shown as the text "null", followed by the exception class, the
			// thread and one line per stack frame.
			ta.append(e.getMessage() + "\n\n");
			ta.append(e.getClass().getName() + " in thread " + Thread.currentThread().getName() + "\n");
			StackTraceElement[] trace = e.getStackTrace();
			for(int i = 0; i < trace.length; i++){
				ta.append("  at " + trace[i].toString() + "\n");
			}
			
			displayError(ta, true);
		}
	}
	
	/**
	 * Empty panels on the four edges leave a margin around the message. terminate chooses between
	 * exiting the JVM and disposing of just this window on close.
	 */
	private static void displayError(JTextArea message, boolean terminate){
		JFrame frame = new JFrame("Body-type");
		frame.getContentPane().setLayout(new BorderLayout());

		Container content = frame.getContentPane();
		content.add(new JPanel(), BorderLayout.NORTH);
		content.add(new JPanel(), BorderLayout.SOUTH);
		content.add(new JPanel(), BorderLayout.EAST);
		content.add(new JPanel(), BorderLayout.WEST);

		message.setBorder(new BevelBorder(BevelBorder.LOWERED));
		message.setEditable(false);
		content.add(message, BorderLayout.CENTER);
		
		if(terminate){
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		} else {
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		}
		// pack sizes the frame to the text area before the centring below reads its width and
		// height.
		frame.pack();
		
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((screen.width - frame.getWidth()) / 2, (screen.height - frame.getHeight()) / 2);
			
		frame.setVisible(true);
	}
}
