/*
 * Clears the active graph view and its model, then clears the extra application state linked to
 * that view. The main graph view clears the whole application, while the views named
 * "DataTableCanvas" and "TopKQueryBrowser" clear only the data table or the top-k results.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * This class extends the base ClearGraphModelCommand defined in the graph gui framework
 * to take into account specific GUI objects not associated with graph models.
 * 
 */
public class ClearGraphModelCommand extends uk.ac.ic.doc.automed.p2p.gui.graph.commands.ClearGraphModelCommand {

    public ClearGraphModelCommand(GraphViz gviz) {
        super(gviz);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        if(gui != null) {
            KQueryMain kqm = (KQueryMain)gviz.getAppContext();

            DefaultGraphModel model = (DefaultGraphModel)gviz.getModel(gui);
            if(model != null) {
                // The model is emptied before the view, so the view is cleared and redrawn with no
                // data left behind it.
                model.clear();
            }
            gui.clear(true);
            String name = gui.getName();
            // The main graph view is matched by identity with gviz.getGraphGUI(); the other views
            // are told apart only by their names.
            if(gui.equals(gviz.getGraphGUI())) {
                if(kqm != null)
                    kqm.clear();
            }
            else if(name.equals("DataTableCanvas")) {
                kqm.clearDataTable();
            }
            else if(name.equals("TopKQueryBrowser")) {
                kqm.getKAnalysis().clearTopK();
            }
        }
    }
}
