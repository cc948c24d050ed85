/*
 * Copies an input stream line by line to an output stream on its own thread, and also to a second
 * stream when one is given. The thread ends when the input reaches its end or a read fails. Writes
 * to the second stream lock that stream, so several handlers can share one log stream.
 */
package ie.garlabex.ac.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Handles and pipes to the specified streams the content of the specified
 * InputStream.
 */
class StreamHandler extends Thread {
   
   private BufferedReader in;
   private PrintStream out;
   private PrintStream fileOut;
   
    public StreamHandler(InputStream in, PrintStream out, PrintStream fileOut)
    {
        this.in = new BufferedReader(new InputStreamReader(in));
        this.out = out;
        this.fileOut = fileOut;
    }
   
    public void run()
    {
        String line;
        try
        {
            if (fileOut == null)
            {
                while ((line = in.readLine()) != null)
                {
                    out.println(line);
                }
            }
            else
            {
                while ((line = in.readLine()) != null)
                {
                    out.println(line);
                    // Locking fileOut keeps each line whole against other threads that lock the
                    // same stream while writing to it.
                    synchronized (fileOut)
                    {
                        fileOut.println(line);
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            // A read error ends the copying and prints one message to standard error.
            System.err.println("[Bootstrap] Error piping output");
        }
    }
}
