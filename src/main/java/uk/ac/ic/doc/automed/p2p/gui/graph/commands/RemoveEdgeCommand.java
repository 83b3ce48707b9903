/*
 * Deletes the edge that the shared InvokeShapeOnClickCommand lookup finds in the active GraphUI,
 * removing it through GraphViz before dropping it from the selection.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Deletes the selected edge from the canvas and the model.
 */
public class RemoveEdgeCommand extends GCommand {

    public RemoveEdgeCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "RemoveEdge";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        // instanceof is false for null, so a click on nothing or on a node returns without
        // changes.
        if (!(shape instanceof GEdge)) return;
        gviz.removeShape(gui, shape);
        gviz.deselectShape(shape);
    }
}
