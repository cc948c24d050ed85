// Stand-in for the agent platform's perceptor; see README, "Stand-ins".
package com.agentfactory.platform.interfaces;

/** Adds beliefs to its agent from what it perceives, once each perception cycle. */
public abstract class Perceptor {
    protected MentalAgent agent;

    public void setAgent(MentalAgent agent) {
        this.agent = agent;
    }

    public abstract void perceive();

    public void destroy() {
    }
}
