// Stand-in for the agent platform's start-up (the host that runs the hosted code); see README,
// "Stand-ins" and "Platform scripts".
package com.agentfactory.platform;

import com.agentfactory.platform.interfaces.Actuator;
import com.agentfactory.platform.interfaces.MentalAgent;
import com.agentfactory.platform.interfaces.Module;
import com.agentfactory.platform.interfaces.Perceptor;
import com.agentfactory.platform.logic.FOS;
import com.agentfactory.platform.service.PlatformService;
import com.agentfactory.platform.service.PlatformServiceDescriptor;
import com.agentfactory.platform.service.PlatformServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Starts the platform: <code>-config C</code> names the services (lines
 * <code>service NAME CLASS</code>), created, initialised and started first; <code>-script S</code>
 * then creates agents and performs their actions in order. C and S are files or classpath
 * resources; <code>${property}</code> in a line stands for that system property.
 */
public class InitialisationManager {
    private final PlatformServiceManager services = new PlatformServiceManager();
    private final Hashtable agents = new Hashtable();

    public static void main(String[] args) throws Exception {
        String script = null;
        String config = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("-script")) {
                script = args[i + 1];
            } else if (args[i].equals("-config")) {
                config = args[i + 1];
            }
        }
        if (script == null || config == null) {
            System.err.println("Usage: InitialisationManager -script S -config C");
            System.exit(1);
        }
        InitialisationManager platform = new InitialisationManager();
        platform.run(config);
        platform.run(script);
    }

    /** Performs each line of the config or script. */
    public void run(String name) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(open(name)));
        String line;
        while ((line = in.readLine()) != null) {
            line = substitute(line.trim());
            if (line.length() > 0 && !line.startsWith("#")) {
                perform(line);
            }
        }
        in.close();
    }

    /** Replaces each ${property} with the system property's value, such as ${user.dir}. */
    static String substitute(String line) {
        java.util.regex.Matcher property = java.util.regex.Pattern.compile("\\$\\{([^}]+)}").matcher(line);
        StringBuffer result = new StringBuffer();
        while (property.find()) {
            property.appendReplacement(result,
                    java.util.regex.Matcher.quoteReplacement(System.getProperty(property.group(1), "")));
        }
        return property.appendTail(result).toString();
    }

    private static InputStream open(String name) throws IOException {
        if (new File(name).isFile()) {
            return new FileInputStream(name);
        }
        InputStream in = InitialisationManager.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " is neither a file nor a resource");
        }
        return in;
    }

    /** Performs one line: a command word, then its arguments. */
    public void perform(String line) throws Exception {
        String[] words = line.split("\\s+", 4);
        String command = words[0];
        if (command.equals("service")) {
            services.addService(new PlatformServiceDescriptor(words[1], words[2]));
        } else if (command.equals("agent")) {
            MentalAgent agent = new MentalAgent(words[1]);
            PlatformService[] bound = services.getServices();
            for (int i = 0; i < bound.length; i++) {
                agent.bind(bound[i]);
            }
            agents.put(words[1], agent);
        } else if (command.equals("module")) {
            agent(words[1]).addModule(words[2], (Module) create(words[3]));
        } else if (command.equals("actuator")) {
            agent(words[1]).addActuator((Actuator) create(words[2]));
        } else if (command.equals("perceptor")) {
            agent(words[1]).addPerceptor((Perceptor) create(words[2]));
        } else if (command.equals("do")) {
            MentalAgent agent = agent(words[1]);
            FOS action = new FOS(line.split("\\s+", 3)[2]);
            boolean result = agent.act(action);
            System.out.println("[" + agent.getName() + "] " + action + " -> " + result);
            agent.perceive();
        } else if (command.equals("wait")) {
            Thread.sleep(Long.parseLong(words[1]));
        } else {
            throw new IllegalArgumentException("Unknown line: " + line);
        }
    }

    public MentalAgent agent(String name) {
        MentalAgent agent = (MentalAgent) agents.get(name);
        if (agent == null) {
            throw new IllegalArgumentException("No agent " + name);
        }
        return agent;
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
