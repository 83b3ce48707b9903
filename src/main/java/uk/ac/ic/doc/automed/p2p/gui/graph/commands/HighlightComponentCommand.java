/*
 * Highlights the shape an event concerns: a GraphComponent directly, or, for a node, its first
 * containing GraphComponent.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Highlights a component: the component itself, or for a node the first component holding it.
 */
public class HighlightComponentCommand extends GCommand {

    public HighlightComponentCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "HighlightComponent";
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        // The event source if it is a shape, otherwise the model's selected shape, otherwise the
        // clipboard's.
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        GShape out = null;
        if (shape instanceof GraphComponent)
            out = gviz.drawHighlightedShape(gui, shape, true);
        else if (shape instanceof GNode)
            out = gviz.drawHighlightedContainer(gui, (GNode) shape, new Class[]{GraphComponent.class});
        // The output is null when the shape is neither a component nor a node, or when none was
        // found.
        setOutput(out);
    }
}
