/*
 * Toggles the context shown around a selected edge in the view registered as "Schema UI2". The
 * edge comes from the event source, or from the model's selected shape when there is no event, and
 * is toggled only when its first node's label marks a construct with "<<". Errors raised while
 * reading the edge or toggling are shown in an error dialog.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventQueueManager;
import uk.ac.ic.doc.automed.p2p.qproc.planner.SchemaUIDataModel;

/**
 * Toggles the contextual graph for the selected edge.
 * 
 */
public class HideEdgeContextCommand extends GCommand {

	public HideEdgeContextCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "HideEdgeContext";
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String targetUI = "Schema UI2";
		GraphUI schemaUI = (GraphUI)gviz.getComponent(targetUI);
		SchemaUIDataModel gmodel = (SchemaUIDataModel)gviz.getModel(schemaUI);
		EventQueueManager evm = gviz.getEventQueueManager();

		GShape shape = null;
		// The source of the event takes precedence, and the model's selection is used when there
		// is no event or no source.
		if(e != null)
			shape = (GShape)e.getSource();

		if(shape == null && gmodel != null)
			shape = (GShape)gmodel.getSelectedShape();

		try {
			// Shapes that are not edges are ignored silently.
			if(shape != null && shape instanceof GEdge) {
				GEdge edge = (GEdge)shape;
				GNode node1 = edge.getNode(0);
				GNode node2 = edge.getNode(1);

				String label1 = node1.getLabel();
				String label2 = node1.getLabel();

				// If the first node is a construct, toggle context
				// for the whole edge.
				if(label1.indexOf("<<") > -1) {
					gviz.toggleShapeContext(schemaUI, edge);
				}
			}
		}
		catch(Exception ex) {
			// Any exception raised inside the try, such as a missing node or label, is shown to
			// the user instead of being propagated.
			gviz.showError("Viewing edge constraint", "Error: ", ex);
		}
	}

}
