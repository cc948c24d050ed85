// Stand-in for the agent platform's service; see README, "Stand-ins".
package com.agentfactory.platform.service;

import com.agentfactory.platform.interfaces.Agent;

/** A service that the platform creates from its config and that agents are bound to. */
public abstract class PlatformService {
    public abstract void init(PlatformServiceDescriptor descriptor, PlatformServiceManager manager);

    public abstract void start();

    public abstract void bind(Agent agent);

    public abstract void unbind(Agent agent);

    public abstract void modifyBinding(String property, String value);
}
