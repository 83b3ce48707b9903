/*
 * Deletes the node that the shared InvokeShapeOnClickCommand lookup finds in the active GraphUI,
 * removing it through GraphViz and then dropping it from the selection.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Deletes the selected node from the canvas and the model, with its edges.
 */
public class RemoveNodeCommand extends GCommand {

    public RemoveNodeCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "RemoveNode";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        // instanceof is false for null, so a click on nothing or on an edge leaves the graph as it
        // is.
        if (!(shape instanceof GNode)) return;
        gviz.removeShape(gui, shape);
        gviz.deselectShape(shape);
    }
}
