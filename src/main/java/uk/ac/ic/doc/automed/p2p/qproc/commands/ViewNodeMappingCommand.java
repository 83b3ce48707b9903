package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;

/**
 * View node-centric mapping data - 
 * meaning that this can include either peer, schema, objects and their datasets.
 * 
 */
public class ViewNodeMappingCommand extends GCommand {

	public ViewNodeMappingCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "ViewNodeData";
		mode = 4;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		final String title = "View node mapping";
		
		QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel();
		gviz.getEventQueueManager();
		gviz.getGraphGUI();
		if(gmodel != null) {
			System.err.println("Not implemented!!!!");
			// TODO: Build JoinResult here, and show mapping
		} else {
			// @todo: add message
			if(gmodel != null) {
				gmodel.setSelectedShape(null);
			}
			gviz.updateGUI();
		}
	}
	
	/**
	 * Checks the mapping to see if the specified argument is actually a key for
	 * anything in the mapping
	 * @param jMap map whose values are sets of object mappings
	 * @param scheme scheme definition to look for
	 */
	private boolean isKeyEdge(final Map jMap, final String scheme) {
		Set joinObjects;
		Iterator entryIt, jit;
		Map.Entry entry;
		ObjectMapping omap;
		
		// Returns true at the first mapping whose source or target scheme definition equals
		// scheme. An empty map, or one whose sets are all empty, gives false.
		entryIt = jMap.entrySet().iterator();
		while(entryIt.hasNext()) {
			entry = (Map.Entry)entryIt.next();
			// Each map value must be a Set of ObjectMapping, or the casts here and below fail.
			joinObjects = (Set)entry.getValue();
			
			jit = joinObjects.iterator();
			while(jit.hasNext()) {
				omap = (ObjectMapping)jit.next();
				String sstr = omap.getSourceSchemeDef();
				String tstr = omap.getTargetSchemeDef();

				// Both scheme definitions must be non-null, since equals is called on them.
				if(sstr.equals(scheme) || tstr.equals(scheme)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * Represents the result of the join query attempt for an object mapping:
	 * object paths leading to the join node and mappings representing the result.
	 */
	protected final class JoinResult {
		Edge edge;
		ObjectMapping omap;
		List objectPath;
		Map joinObjects;
		int mapIndex;
		public JoinResult() {
		}
		
		boolean isEmpty() {
			// A JoinResult counts as empty while no object path is set, whatever the other fields
			// hold.
			return objectPath == null;
		}
	}
}
