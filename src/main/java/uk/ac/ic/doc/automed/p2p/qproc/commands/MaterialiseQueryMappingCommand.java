/*
 * Saves the planner's current query mapping as a schema named after the mapping, using
 * SchemaToolKit.toSchema. A missing graph model or mapping is reported through gviz.showError, and
 * so is an AutoMedException from the conversion. When the model holds no planner result, nothing
 * happens and no message is shown.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.util.SchemaToolKit;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * Materialise the current query mapping into a schema.
 *
 */
public class MaterialiseQueryMappingCommand extends GCommand {

	public MaterialiseQueryMappingCommand(GraphViz gviz) {
		super(gviz);
		this.cmdID = "MaterialiseQueryMapping";
		this.label = "Save Query";
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	
	public void actionPerformed(ActionEvent e)  {
		// The model must be a QPlannerDataModel, because the cast fails for any other model type.
		QPlannerDataModel gmodel = (QPlannerDataModel) this.gviz.getModel();
		this.gviz.getEventQueueManager();
		
		KQueryMain km = (KQueryMain) this.gviz.getAppContext();
		
		String title = "Materialise query mapping";
		
		if (gmodel == null) {
			this.gviz.showError( title, "Graph model is not defined", null);
		
		} else {	
			QueryPlannerResult qpresult = gmodel.getQueryPlannerResult();
			
			// A null planner result is skipped silently, unlike the other missing-input cases.
			if (qpresult != null) {
				QueryMapping qmap = qpresult.getCurrentQueryMapping();
				GTree ktree = (GTree) qpresult.getQueryGraph(); //query tree
		
				if (qmap != null) {
					try {
						// The new schema takes the mapping's own name, so saving twice uses the
						// same name.
						SchemaToolKit.toSchema(qmap, qmap.getName());
					
					} catch (AutoMedException ex) {
						this.gviz.showError(title, "Failed to materialise query mapping", ex);
					}
					
				} else {
					this.gviz.showError( title, "No query mapping exists. Create one first", null);
			
				}
			}
		}
	}

}
