/*
 * A standalone viewer: main takes a URI from the first command-line argument, loads an identity
 * feature from it, prints the feature into a byte buffer and shows that text in a window. Failures
 * are written into a text area instead and shown through the same displayError window: a missing
 * argument, bad URI syntax, an invalid body-form description or any other exception. Every call
 * passes true, so closing that window ends the program.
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

public class IdentityFeature
{
	public static void main(String args[])
	{
		// args contains the file name
		// first element of args is args[0]
		try
		{
			URI uri = new URI(args[0]);
		
			ie.garlabex.ac.world.idf.IdentityFeature idf = new ie.garlabex.ac.world.idf.IdentityFeature(uri);
			
			// now to display contents
			
				// In most components it is trivial to print to StdOut.
				// JComponents are something different.
			String outputString = new String();
			// print writes to a PrintStream, so the output is captured in memory and then turned
			// into one string for the text area.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream outputStream = new PrintStream(baos);
			idf.print(outputStream);
			JTextArea area = new JTextArea();
			area.append(baos.toString());
			displayError(area, true);
			

		}
		catch (ArrayIndexOutOfBoundsException aioobe)
		{
			JTextArea area = new JTextArea();
			area.append("Problem with argument:\n\n");
			area.append("No argument defining .btp file present.\n");
			area.append("Please supply a URI pointing to a .btp file to be examined.\n");
			area.append("\nFor example:\n");
			area.append("java ie.garlabex.ac.debug.BodyFormDisplay file:///C:/folder/file.btp\n");
			area.append("java ie.garlabex.ac.debut.BodyFormDisplay http://www.webserver.com/folder/file.btp");
			displayError(area, true);
		}
		catch (URISyntaxException urise)
		{
			JTextArea area = new JTextArea();
			area.append("Problem with argument:\n\n");
			area.append(urise.getMessage());
			displayError(area, true);
		}
		catch (InvalidBodyFormException ibfe)
		{
			JTextArea area = new JTextArea();
			area.append("Error in type description:\n\n");
			// The file line is added only when the exception carries a URI.
			if (ibfe.getUri() != null)
				area.append("File: " + ibfe.getUri().toString() + "\n\n");
			area.append(ibfe.getProblem());
			displayError(area, true);
		}
		catch (Exception e)
		{
			JTextArea area = new JTextArea();
			area.append("Unexpected Error:\n\n");
			area.append(e.getMessage() + "\n\n");
			area.append(e.getClass().getName() + " in thread " + Thread.currentThread().getName() + "\n");
			
			// The stack trace is listed one frame per line, in the same "  at" form as a printed
			// trace.
			StackTraceElement e2[] = e.getStackTrace();
			for (int i=0; i<e2.length; i++)
				area.append("  at " + e2[i].toString() + "\n");
			displayError(area, true);
		}
		
	}
	
	
	private static void displayError(JTextArea area, boolean eoc)
	{
		JFrame frame = new JFrame("Body-type");
		JPanel panel;
		Container contentPane = frame.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane = frame.getContentPane();

		// Four empty panels on the edges act as a margin around the text area.
		panel = new JPanel(); contentPane.add(panel, BorderLayout.NORTH);
		panel = new JPanel(); contentPane.add(panel, BorderLayout.SOUTH);
		panel = new JPanel(); contentPane.add(panel, BorderLayout.EAST);
		panel = new JPanel(); contentPane.add(panel, BorderLayout.WEST);
		
		
		area.setBorder(new BevelBorder(BevelBorder.LOWERED));
		area.setEditable(false);
		contentPane.add(area, BorderLayout.CENTER);
		
		// eoc chooses between ending the whole program when the window closes and only disposing
		// this window.
		if (eoc)
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		else
			frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		frame.pack();
		
		
		// pack has already sized the frame, so getWidth and getHeight are real here; a 1920x1080
		// screen and a 400x300 frame give the location (760, 390).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setLocation((screenSize.width-frame.getWidth())/2,
				(screenSize.height-frame.getHeight())/2);
        frame.setVisible(true);		
	}
}
