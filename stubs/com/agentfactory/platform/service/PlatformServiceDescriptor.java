// Stand-in for the agent platform's service descriptor; see README, "Stand-ins".
package com.agentfactory.platform.service;

/** A service's name and class, as the config gives them. */
public class PlatformServiceDescriptor {
    private final String name;
    private final String className;

    public PlatformServiceDescriptor(String name, String className) {
        this.name = name;
        this.className = className;
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }
}
