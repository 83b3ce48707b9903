package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * The default click on an edge: selects it as InvokeShapeOnClick does, then shows the user data
 * the model keeps for it (ViewEdgeData) when there is any.
 */
public class InvokeEdgeOnClickCommand extends InvokeShapeOnClickCommand {

    public InvokeEdgeOnClickCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "InvokeEdgeOnClick";
    }

    public void actionPerformed(ActionEvent e) {
        super.actionPerformed(e);
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = getShape(gviz, gui, e);
        // Stops unless the shape is an edge, the GraphUI has a model and that model keeps user
        // data for the edge.
        if (!(shape instanceof GEdge) || gviz.getModel(gui) == null) return;
        if (gviz.getModel(gui).getUserData().get(shape) == null) return;
        GCommand view = gviz.getCommandFactory(gui).getCommand(GEdge.class, "ViewEdgeData");
        // The edge is the event source, so ViewEdgeData resolves the same shape through getShape.
        if (view != null) view.actionPerformed(new ActionEvent(shape, ActionEvent.ACTION_PERFORMED, view.getID()));
    }
}
