// Stand-in for the agent platform's agent interface; see README, "Stand-ins".
package com.agentfactory.platform.interfaces;

import com.agentfactory.platform.AgentID;

import java.util.Enumeration;
import java.util.Observer;

/** An agent as its modules, actuators and platform services see it. */
public interface Agent {
    String getName();

    AgentID getAgentID();

    /** The platform services that this agent is bound to. */
    Enumeration getBoundServices();

    Module getModuleByName(String name);

    void addBelief(String belief);

    /** The observer hears of each change of the agent's beliefs. */
    void addObserver(Observer observer);
}
