// Stand-in for the agent platform's agent identifier; see README, "Stand-ins".
package com.agentfactory.platform;

/** Names one agent of the platform. */
public class AgentID {
    private final String name;

    public AgentID(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
