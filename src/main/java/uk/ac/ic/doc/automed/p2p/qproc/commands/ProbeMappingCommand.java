/*
 * Sends a mapping probe event to the event queue. It does this only when a graph model exists;
 * otherwise it shows an error titled "Execute query".
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventQueueManager;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;

/**
 * Submits a mapping probe event to the event queue
 *
 */


public class ProbeMappingCommand extends GCommand {

	public ProbeMappingCommand(GraphViz gviz) {
		super(gviz);
		this.cmdID = "ProbeMapping";
		this.mode = 1;
	}
	
	public void actionPerformed(ActionEvent e) {
		DefaultGraphModel gmodel = (DefaultGraphModel) this.gviz.getModel();
		
		// The queue manager is fetched before the model check, but it is only used when a model
		// exists.
		EventQueueManager evm = this.gviz.getEventQueueManager();
		
		if (gmodel == null) {
			this.gviz.showError("Execute query", "Graph model is not defined", null);
		} else {
			// The event is submitted with a null source and the same code for both the queue and
			// the GEvent.
			evm.submitEvent(null, 9, new GEvent(null, 9));
		}
	}
	
}
