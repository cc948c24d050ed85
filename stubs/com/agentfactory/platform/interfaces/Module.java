// Stand-in for the agent platform's agent module; see README, "Stand-ins".
package com.agentfactory.platform.interfaces;

/** A named part of an agent, given the agent and then initialised by the platform. */
public abstract class Module {
    protected MentalAgent agent;

    public void init() {
    }
}
