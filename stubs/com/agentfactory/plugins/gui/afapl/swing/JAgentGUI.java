// Stand-in for the agent platform's mental state panel; see README, "Stand-ins".
package com.agentfactory.plugins.gui.afapl.swing;

import com.agentfactory.platform.interfaces.MentalAgent;

import java.awt.BorderLayout;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** Shows an agent's name and beliefs, refreshed as its beliefs change. */
public class JAgentGUI extends JPanel implements Observer {
    private final MentalAgent agent;
    private final JList beliefs = new JList();

    public JAgentGUI(MentalAgent agent, Boolean showBeliefs) {
        super(new BorderLayout());
        this.agent = agent;
        add(new JLabel("Agent " + agent.getName()), BorderLayout.NORTH);
        if (showBeliefs.booleanValue()) {
            add(new JScrollPane(beliefs), BorderLayout.CENTER);
        }
        beliefs.setListData(agent.getBeliefs());
    }

    public void update(Observable source, Object belief) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                beliefs.setListData(agent.getBeliefs());
            }
        });
    }
}
