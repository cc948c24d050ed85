package ie.garlabex.ac.world;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The StreamHandler class simply pipes all the data from an input stream into an output stream, and
 * optionally into a second output stream as well. Useful with Runtime.exec.
 *
 */
class StreamHandler extends Thread {
	
	/** The input stream. */
	private BufferedReader in;
	
	/** The output streams. */
	private PrintStream out, fileOut;
	
	/**
	 * Build a new StreamHandler using the given input and output streams.
	 * @param in The input stream.
	 * @param out The output stream.
	 * @param fileOut An additional output stream, or null.
	 */
	public StreamHandler (InputStream in, PrintStream out, PrintStream fileOut) {
		this.in = new BufferedReader(new InputStreamReader(in));
		this.out = out;
		this.fileOut = fileOut;
	}
	
	/**
	 * Pipe all the data from the input to the output.
	 */
	public void run() {
		// Each line read is written to out first and, when a second stream is set, to fileOut as
		// well.
		String line;
		
		try {
			if (fileOut == null) {
				while ((line = in.readLine()) != null) {
					out.println(line);
				}
			} else {
				while ((line = in.readLine()) != null) {
					out.println(line);
					// Locking fileOut keeps each line whole when several handlers write to the
					// same file stream.
					synchronized(fileOut) {
						fileOut.println(line);
					}
				}
			}
		} catch (IOException ex) {   // Don't throw it again, run() is the top of the stack
			// A read failure ends the piping; it is reported here rather than rethrown.
			System.err.println("[Bootstrap] Error piping output");
		}
	}
}
