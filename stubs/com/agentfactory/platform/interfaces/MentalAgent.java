// Stand-in for the agent platform's mental agent; see README, "Stand-ins".
package com.agentfactory.platform.interfaces;

import com.agentfactory.platform.AgentID;
import com.agentfactory.platform.service.PlatformService;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An agent with a belief set, the services it is bound to, its modules by name, and its actuators
 * and perceptors. Observers are told of each belief it adopts.
 */
public class MentalAgent extends java.util.Observable implements Agent {
    private final AgentID id;
    private final Vector beliefs = new Vector();
    private final Vector services = new Vector();
    private final Hashtable modules = new Hashtable();
    private final Vector actuators = new Vector();
    private final Vector perceptors = new Vector();

    public MentalAgent(String name) {
        id = new AgentID(name);
    }

    public String getName() {
        return id.getName();
    }

    public AgentID getAgentID() {
        return id;
    }

    public void bind(PlatformService service) {
        services.addElement(service);
        service.bind(this);
    }

    public Enumeration getBoundServices() {
        return services.elements();
    }

    /** Registers the module under its name and initialises it. */
    public void addModule(String name, Module module) {
        module.agent = this;
        modules.put(name, module);
        module.init();
    }

    public Module getModuleByName(String name) {
        return (Module) modules.get(name);
    }

    public void addActuator(Actuator actuator) {
        actuator.setAgent(this);
        actuators.addElement(actuator);
    }

    public void addPerceptor(Perceptor perceptor) {
        perceptor.setAgent(this);
        perceptors.addElement(perceptor);
    }

    /** Hands the action to the actuator whose identifier has the action's functor; false if none. */
    public boolean act(com.agentfactory.platform.logic.FOS action) {
        for (int i = 0; i < actuators.size(); i++) {
            Actuator actuator = (Actuator) actuators.elementAt(i);
            if (actuator.getIdentifier().getFunctor().equals(action.getFunctor())) {
                return actuator.act(action);
            }
        }
        System.out.println("[" + getName() + "] has no actuator for " + action);
        return false;
    }

    /** One perception cycle: every perceptor perceives. */
    public void perceive() {
        for (int i = 0; i < perceptors.size(); i++) {
            ((Perceptor) perceptors.elementAt(i)).perceive();
        }
    }

    public synchronized void addBelief(String belief) {
        beliefs.addElement(belief);
        System.out.println("[" + getName() + "] belief " + belief);
        setChanged();
        notifyObservers(belief);
    }

    public synchronized String[] getBeliefs() {
        return (String[]) beliefs.toArray(new String[beliefs.size()]);
    }
}
