/*
 * Menu command that finds the selected edge shape in the active graph view and asks the
 * application's analysis to drop the user-selected mapping for that edge. It does nothing when
 * there is no active view, no model, no selected shape or no application context.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;

/**
 * This command removes the user-selected mapping for the selected edge shape.
 * 
 */
public class ClearContextShapeCommand extends GCommand {

    public ClearContextShapeCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "ClearContextShape";
        label = "Clear";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        KQueryMain appCxt = (KQueryMain)gviz.getAppContext();
        DefaultGraphModel gmodel = null;

        if(gui != null)
            gmodel = (DefaultGraphModel)gviz.getModel(gui);

        if(gmodel != null) {
            // A shape held by the clipboard takes precedence; the model's own selection is used
            // only when the clipboard has none.
            GShape shape = (GShape)gviz.getClipboard().getSelectedObject();
            if(shape == null)
                shape = (GShape)gmodel.getSelectedShape();

        	if(shape != null && appCxt != null) {
        		// The shape is mapped back to the graph edge it draws, because the analysis keeps
        		// its mappings by edge and not by shape.
        		Edge edge = (Edge)gviz.searchObjectByShape(gui, shape);
        		appCxt.getKAnalysis().removeUserSelectedMapping(edge);        		
        	}
        }
    }

}
