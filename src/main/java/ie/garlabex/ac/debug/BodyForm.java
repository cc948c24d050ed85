package ie.garlabex.ac.debug;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Application for easy display of Body Form files.  This method bootstraps
 * the system by loading the required libraries and adding custom plugins
 * to the classpath.
 * 
 * A new JVM is then launched, with the appropriate classpath set.
 *
 */
public class BodyForm {
	
    /**
     * Platform classpath separator, used both to join the child's -cp string and to split the
     * incoming classpath.
     */
    private static final String SEPARATOR = System.getProperty("path.separator");
	
	/**
	 * Bootstraps the classpath for BodyFormDisplay and launches a new JVM.
	 * 
	 * A trailing parameter starting with a '-' is passed as a parameter to
	 * the new JVM.
	 * 
	 * @param args String
	 */
	public static void main(String[] args) {
		// Phase 1 -> Parse arguments
		String afhome = System.getProperty("af.home");
		
		// The af.home system property takes precedence; the AF_HOME environment variable is only a
		// fallback.
		if (afhome == null) afhome = System.getenv("AF_HOME");
		
		if (afhome == null) {
			System.err.println("[Bootstrap] Error: af.home is not set. Cannot build CLASSPATH");
			System.exit(1);
		}
		
		// All jar folders and the child's af.home setting are resolved from this directory.
		File af_home = new File(afhome);
		
		String bff = null;
		String classpath = null;
		ArrayList<String> jvm_args = new ArrayList<String>();
		
		// An option that takes a value is only recognised when it is not the last argument, so a
		// trailing "-bf" is treated as a JVM option. Only the last argument can become a JVM
		// option, and only if it starts with '-'. For example, "-bf x.bfm -verbose" gives
		// bff="x.bfm" and jvm_args=["-verbose"].
		for (int i = 0; i < args.length; i++) {
			if (i < args.length - 1) {
				if (args[i].equals("-bf") || args[i].equals("-bodyform")) {
					i++;
					bff = args[i];
				} else if (args[i].equals("-cp") || args[i].equals("-classpath")) {
					i++;
					classpath = args[i];
				}
			} else if (args[i].startsWith("-")){
				jvm_args.add(args[i]);
			}
		}

		// The body form location is mandatory; without it the usage text is printed and the
		// process exits with status 1.
		if (bff == null) {
			System.out.println("USAGE:");
			System.out.println("java ie.garlabex.ac.debug.BodyForm -bf file:///folder/file.bfm");
			System.out.println("Or:");
			System.out.println("java ie.garlabex.ac.debug.BodyForm -bf http://www.server.com/file.bfm");
			System.exit(1);
		}

		//Phase 2 -> Initialise CLASSPATH
		
		StringBuffer cp = new StringBuffer();
		ArrayList<URL> url_list = new ArrayList<URL>();
		
		// Classpath order is the lib jars, then the plugins jars, then the user or inherited
		// classpath. Earlier entries win when classes clash.
		try {
			File[] lib = getJarFilesIn( new File(af_home, "lib"));
			
			for (int i = 0; i < lib.length; i++) {
				addTo(cp, lib[i]);				
				url_list.add( lib[i].toURL());
			}
			
			lib = getJarFilesIn( new File(af_home, "plugins"));
			
			for (int i = 0; i < lib.length; i++) {
				addTo(cp, lib[i]);
				url_list.add( lib[i].toURL());			
			}
					
			// Without -cp, the child inherits this JVM's own classpath.
			if (classpath == null) classpath = System.getProperty("java.class.path");	
			
			// Every entry is followed by a separator, so the final string always ends with one.
			cp.append(classpath + SEPARATOR);
			
			StringTokenizer st = new StringTokenizer(classpath, SEPARATOR);
			st.countTokens();
			
			while (st.hasMoreElements()) {
				String current = st.nextToken();
				
				if (current.compareTo("") != 0) {
					url_list.add( new File( current ).toURL());
				}
			}
	
			
		} catch (MalformedURLException e) {
			System.err.println("[bootstrap] " + e.getMessage());
			System.exit(1);
		}

		URL[] url = new URL[url_list.size()];
		url_list.toArray(url);

		new URLClassLoader(url);
		
		//Phase 3 - Launch a new JVM
		ArrayList<String> launchcmd = new ArrayList<String>();
		// Relies on a "java" executable being resolvable from the process environment.
		launchcmd.add("java");
		
		// Extra JVM arguments are placed before the main class so that the child JVM reads them as
		// its own options rather than as program arguments.
		for (int i = 0; i < jvm_args.size(); i++) {
			launchcmd.add(jvm_args.get(i));
		}
		
		launchcmd.add("-cp");
		launchcmd.add(cp.toString());
		launchcmd.add("-Dcom.sun.management.jmxremote");
		// Passes the absolute home path so the child's resolution of af.home does not depend on
		// its working directory or on AF_HOME.
		launchcmd.add("-Daf.home=" + af_home.getAbsolutePath());
		launchcmd.add("-Xmx120m");
		launchcmd.add("ie.garlabex.ac.debug.BodyFormDisplay");
		// The body form location becomes argv[0] of BodyFormDisplay.main.
		launchcmd.add(bff);
		
		String[] launchcmd_string = new String[launchcmd.size()];
		
		launchcmd.toArray(launchcmd_string);	
		
		try {
			Process p = Runtime.getRuntime().exec(launchcmd_string);			
			// Both output streams of the child are drained concurrently. Without this the child
			// could block once an unread pipe buffer fills.
			new StreamHandler(p.getInputStream(), System.out, null).start(); 
			new StreamHandler(p.getErrorStream(), System.err, null).start();

			// Keeps the bootstrap alive until the display process ends.
			p.waitFor();
		} catch (IOException e) {
			System.err.println("[Bootstrap] Error: Failed to launch the InitialisationManager");
			e.printStackTrace();
		} catch (InterruptedException e) {		
			System.err.println("[Bootstrap] Error: ");
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the specified Jar file to the specified Classpath
	 * represention.
	 * 
	 * @param cp StringBuffer
	 * @param f File
	 */
	private static void addTo(StringBuffer cp, File f) {
		if (f != null) {
			// Absolute paths keep the classpath valid regardless of the child's working directory.
			// A null file is ignored.
			cp.append(f.getAbsolutePath() + SEPARATOR);
		}
	}
	
	/**
	 * Returns all Jar files in a specific location.
	 * 
	 * The specified location is never searched recursively.
	 * 
	 * @param location File
	 * @return File[]
	 */
	private static File[] getJarFilesIn( File location ) {
		// Matches on a case-sensitive ".jar" suffix only, so ".JAR" files are skipped. The order
		// of the returned files is not specified by listFiles.
		File[] files = location.listFiles(new java.io.FilenameFilter() {
            public boolean accept(File dir, String name){
                return(name.endsWith(".jar"));
            }
        });
		// A missing or unreadable folder simply contributes no jars
		return files == null ? new File[0] : files;
	}
}
