package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Shows the user data the model keeps for the selected edge in the property editor. The data
 * shown is the output.
 */
public class ViewEdgeDataCommand extends GCommand {

    public ViewEdgeDataCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "ViewEdgeData";
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        GraphModel gmodel = gviz.getModel(gui);
        // When the selection is not an edge or the GraphUI has no model, nothing is shown and the
        // output is left unchanged.
        if (!(shape instanceof GEdge) || gmodel == null) return;
        // The user data is looked up with the shape object itself as key.
        Object data = gmodel.getUserData().get(shape);
        setOutput(data);
        gviz.displayPropertyObjects(gui, shape, "user data", data, 0, null);
    }
}
