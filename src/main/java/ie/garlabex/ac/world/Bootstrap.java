package ie.garlabex.ac.world;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * <code>Bootstrap</code> is the launcher for the Agent Factory Platform. When
 * launched it builds a CLASSPATH from the jars stored in the lib and plugins
 * folders of the directory given by the <code>af.home</code> system property
 * (or the <code>AF_HOME</code> environment variable). Then a new JVM is
 * launched to start the InitialisationManager.
 *
 * Usage:<br>
 * java -Daf.home=XXX Bootstrap -s script.bfl [-c config.cfg] [-o Output.txt]
 *      [-cp classpath] [-JVMoption]
 *
 * <br><p>A final argument starting with "-" is passed on to the new JVM.
 */
public class Bootstrap {

  private static final String SEPARATOR
      = System.getProperty("path.separator");

  /**
   * @param args the command line arguments parsed to the bootstrap
   */
  public static void main(String[] args) {
    System.out.println("The Agent Factory Runtime Environment");
    System.out.println("Copyright (c) 1996-2006 The Agent Factory Working Group");

    //Fetch AF home
    String afHomePath = System.getProperty("af.home");
    if (afHomePath == null) {
      afHomePath = System.getenv("AF_HOME");
    }
    if (afHomePath == null) {
      System.err.println("[Bootstrap] Error: af.home is not set. "
              + "Cannot build CLASSPATH");
      System.exit(1);
    }
    File afHome = new File(afHomePath);

    String script = null;
    String config = null;
    String output = null;
    String currentCP = null;

    // Options passed on to the Java command of the new JVM
    ArrayList javaOptions = new ArrayList();

    // A flag in the last position never takes a value, and when it starts with "-" it is passed to
    // the new JVM instead. For example "-s" as the final argument is handed to java rather than
    // read as the script.
    for (int i = 0; i < args.length; ++i) {
      if (i < args.length - 1) {
        if (args[i].equals("-s") || args[i].equals("-script")) {
          // The pre-increment consumes the following argument as this flag's value. The check
          // above guarantees that the argument exists.
          script = args[++i];
        } else if (args[i].equals("-c") || args[i].equals("-config")) {
          config = args[++i];
        } else if (args[i].equals("-o") || args[i].equals("-output")) {
          output = args[++i];
        } else if (args[i].equals("-cp") || args[i].equals("-classpath")) {
          currentCP = args[++i];
        }
      } else if (args[i].startsWith("-")) {
        javaOptions.add(args[i]);
      }
    } //end of for loop

    if (script == null) {
      System.err.println("[Bootstrap] No script file has been supplied");
      System.exit(1);
    }

    if (config == null) {
      System.err.println("[Bootstrap] Warning: No config file provided, default used");
      config = "ie/garlabex/ac/Threaded.cfg";
    }

    StringBuffer classpath = new StringBuffer();
    ArrayList urlList = new ArrayList();

    try {
      // Add the files in ${af.home}/lib to the classpath buffer
      File[] lib = getJarFilesIn(new File(afHome, "lib"));
      for (int i = 0; i < lib.length; ++i) {
        addTo(classpath, lib[i]);
        urlList.add(lib[i].toURL());
      }

      // Add the files in ${af.home}/plugins to the classpath buffer
      File[] plugins = getJarFilesIn(new File(afHome, "plugins"));
      for (int i = 0; i < plugins.length; ++i) {
        addTo(classpath, plugins[i]);
        urlList.add(plugins[i].toURL());
      }

      // Add the files in current classpath which is one way (-cp) or another
      // (system property) to the classpath buffer
      if (currentCP == null) {
        currentCP = System.getProperty("java.class.path");
      }
      // The inherited classpath is appended in full after the lib and plugin jars, so those jars
      // come first in the child JVM's search order.
      classpath.append(currentCP + SEPARATOR);
      StringTokenizer st = new StringTokenizer(currentCP, SEPARATOR);
      // The returned count is discarded, so this call has no effect on the tokenizer.
      st.countTokens();
      String tmpFile;
      while (st.hasMoreElements()) {
        tmpFile = st.nextToken();
        // Empty entries, as from "a::b", are skipped because they would otherwise become URLs for
        // the current directory.
        if (tmpFile.compareTo("") != 0) urlList.add(new File(tmpFile).toURL());
      } //end while loop
    } catch (MalformedURLException e) {
      System.err.println("[bootstrap] " + e.getMessage());
      System.exit(1);
    }

    // Create a new classloader over the collected locations and look up the
    // script and config resources with it
    URL[] urls = new URL[urlList.size()];
    urlList.toArray(urls);
    // The returned URLs are discarded, so neither resource is required to exist. The names are
    // passed to the child JVM unchanged.
    URLClassLoader ucl = new URLClassLoader(urls);
    ucl.getResource(script);
    ucl.getResource(config);

    ArrayList cmd = new ArrayList();
    cmd.add("java");

    // JVM options are placed before -cp and the main class, because java only treats arguments
    // after the class name as program arguments.
    for (int i = 0; i < javaOptions.size(); i++) {
      cmd.add(javaOptions.get(i));
    }

    cmd.add("-cp");
    cmd.add(classpath.toString());

    // Use this next option to turn on the use of the Managment Agent in the JVM
    cmd.add("-Dcom.sun.management.jmxremote");
    cmd.add("-Daf.home=" + afHome.getAbsolutePath());
    cmd.add("-Xmx120m");
    cmd.add("com.agentfactory.platform.InitialisationManager");
    cmd.add("-script");
    cmd.add(script);
    cmd.add("-config");
    cmd.add(config);
    String[] command = new String[cmd.size()];
    cmd.toArray(command);

    try {
      // With -o, both handlers also copy their lines into the one output file
      PrintStream fileOut = output == null ? null : new PrintStream(new FileOutputStream(output), true);
      Process p = Runtime.getRuntime().exec(command);
      // Both pipes are drained on their own threads. Without this, a child that fills its output
      // buffer would block, and waitFor would never return.
      StreamHandler out = new StreamHandler(p.getInputStream(), System.out, fileOut);
      out.start();
      StreamHandler err = new StreamHandler(p.getErrorStream(), System.err, fileOut);
      err.start();
      // The launcher stays alive until the platform JVM exits.
      p.waitFor();
      out.join();
      err.join();
      if (fileOut != null) fileOut.close();
    }
    catch (IOException e) {
      System.err.println("[Bootstrap] Error: Failed to launch the InitialisationManager");
      e.printStackTrace();
    }
    catch (InterruptedException e) {
      System.err.println("[Bootstrap] Error: ");
      e.printStackTrace();
    }

  }

  private static void addTo(StringBuffer classpath, File file) {
    if (file != null) {
      // Each entry ends with the separator, so entries concatenate without any special case for
      // the first one.
      classpath.append(file.getAbsolutePath() + SEPARATOR);
    }
  }

  private static File[] getJarFilesIn(File dir) {
    // listFiles returns null when the directory is missing or unreadable.
    File[] jars = dir.listFiles(new FilenameFilter() {

      public boolean accept(File dir, String name) {
        return name.endsWith(".jar");
      }
    });
    // A missing folder contributes no jars
    return jars == null ? new File[0] : jars;
  }
}
