// Stand-in for the agent platform's service manager; see README, "Stand-ins".
package com.agentfactory.platform.service;

import java.util.Vector;

/** Creates, initialises and starts the platform services and holds them. */
public class PlatformServiceManager {
    private final Vector services = new Vector();

    public PlatformService addService(PlatformServiceDescriptor descriptor) throws Exception {
        PlatformService service = (PlatformService)
                Class.forName(descriptor.getClassName()).getDeclaredConstructor().newInstance();
        service.init(descriptor, this);
        service.start();
        services.addElement(service);
        return service;
    }

    public PlatformService[] getServices() {
        return (PlatformService[]) services.toArray(new PlatformService[services.size()]);
    }
}
