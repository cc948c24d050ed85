// Stand-in for the agent platform's actuator; see README, "Stand-ins".
package com.agentfactory.platform.interfaces;

import com.agentfactory.platform.logic.FOS;

/**
 * Performs the actions whose functor is that of its identifier, such as
 * <code>userControl(?state)</code> for <code>userControl(true)</code>.
 */
public abstract class Actuator {
    protected MentalAgent agent;

    private final FOS identifier;

    public Actuator(String identifier) {
        this.identifier = new FOS(identifier);
    }

    public FOS getIdentifier() {
        return identifier;
    }

    public void setAgent(MentalAgent agent) {
        this.agent = agent;
    }

    /** Performs the action and says whether it succeeded. */
    public abstract boolean act(FOS action);

    public void adoptBelief(String belief) {
        agent.addBelief(belief);
    }
}
