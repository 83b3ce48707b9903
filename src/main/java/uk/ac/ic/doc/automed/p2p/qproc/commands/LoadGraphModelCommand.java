/*
 * Extends the generic graph-model load with query-planner follow-up. actionPerformed clears, runs
 * the inherited loadCommon and then update. update acts only when the model holds a saved
 * QueryPlannerResult and the app context is present. It then clears the console, reruns search and
 * integration analysis, shows the top-k queries and restores parameters from the saved result.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;

public class LoadGraphModelCommand extends uk.ac.ic.doc.automed.p2p.gui.graph.commands.LoadGraphModelCommand {
	
	public LoadGraphModelCommand(GraphViz gviz) {
		super(gviz);
		mode = 1;
		
	}

	
	public void actionPerformed(ActionEvent e) {
		clear();
		
		loadCommon();
		update();
	}
	
	
	protected void update() {
		// Assumes the model is a QPlannerDataModel and the app context a KQueryMain.
		QPlannerDataModel model = (QPlannerDataModel)gviz.getModel();
		KQueryMain main = (KQueryMain)gviz.getAppContext();
		if (model!=null) {
			QueryPlannerResult savedResult = model.getQueryPlannerResult();
			
			if (main!=null && savedResult != null) {
				main.clearConsole();
				
				//do analysis
				if (main.getKAnalysis() != null) {
					main.getKAnalysis().analyseSearch(savedResult);
					main.getKAnalysis().analyseIntegration(savedResult);
					main.getKAnalysis().displayTopKQueries();
				}
				
				main.loadFromParameters(savedResult.getParams());
			}
		}
	}
}
