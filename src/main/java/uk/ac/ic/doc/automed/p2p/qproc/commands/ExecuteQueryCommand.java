/*
 * Runs the user's query by submitting a new event through the event queue manager instead of
 * raising one with a result receiver as the parent does. Only the model's presence is checked, not
 * whether its graph is empty.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventQueueManager;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;

/**
 * Applies user-defined query on the contextual schema
 * graph by initiating the execution of a new query event.
 * 
 */
public class ExecuteQueryCommand extends ExecuteGraphCommand {

    public ExecuteQueryCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "ExecuteQuery";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        DefaultGraphModel gmodel = (DefaultGraphModel)gviz.getModel();
        EventQueueManager evm = gviz.getEventQueueManager();

        // The event is queued with no target view or receiver, so this command never colours edges
        // itself.
        if(gmodel == null)
            gviz.showError("Execute query", "Graph model is not defined", null);
        else
            evm.submitEvent(null, 5, new GEvent(null, 5));
    }

}
