/*
 * Shows the user object mappings attached to each edge of the planner's query graph. For every
 * edge, the model's user data is read as a collection of ObjectMapping. Mappings that already have
 * a shape are only made visible again. The rest are passed with the edge's shape to the inherited
 * displayMapping. Repeated runs therefore reuse existing shapes rather than drawing copies.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * Displays the user object mappings attached to the edges of the query graph.
 */
public class ViewUserMappingsCommand extends ViewEdgeMappingCommand {

	public ViewUserMappingsCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "ViewUserMappings";
		mode = 4;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Stored in the inherited gmodel field rather than a local, so the inherited methods see
		// the same model.
		gmodel = (QPlannerDataModel)gviz.getModel();
		gviz.getEventQueueManager();
		GraphUI gui = gviz.getGraphGUI();
		final String title = "Display user mapping";
		
		if(gmodel != null) {
			QueryPlannerResult qpresult = ((QPlannerDataModel)gmodel).getQueryPlannerResult();
			// Without a planner result, or with an empty one, the command returns without any
			// message.
			if((qpresult == null) || qpresult.isEmpty()) {
				return;
			}
			GTree qtree = (GTree)qpresult.getQueryGraph();
			Collection edges = qtree.getEdges();
			Iterator it = edges.iterator();
			Collection mappings;
			
			while(it.hasNext()) {
				Edge edge = (Edge)it.next();
				// User data must be a Collection holding ObjectMapping entries, or the casts below
				// fail.
				Object obj = gmodel.getUserDataByEdge(edge);
				
				if(obj != null) {
					mappings =(Collection)obj;
					
					Collection toDisplay = new ArrayList();
					Iterator mit = mappings.iterator();
					
					while(mit.hasNext()) {
						ObjectMapping m = (ObjectMapping)mit.next();
						// Make sure mapping object not already displayed
						GShape s = gviz.searchShapeByObject(gui, m);
						
						if(s != null) {
							if(!s.getIsVisible()) s.setIsVisible(true);
						} else {
							toDisplay.add(m);
						}
					}
					if(!toDisplay.isEmpty()) {
						// The edge shape is found through the model edge and anchors the mappings
						// drawn for it.
						GEdge eshape = (GEdge)gviz.searchShapeByObject(gui, edge);
						
						try {
							displayMapping(eshape, edge, toDisplay, gui);
						} catch(Exception ex) {
							System.err.println("Failed to display edge shape for edge: "+ edge);
						}
					}
				} else {
					System.err.println("No object mappings to view for edge: "+ edge);
				}
			}
		}
	}
}
