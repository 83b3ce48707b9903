package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Draws the highlighted shape of the hovered or selected edge; the shape drawn is the output.
 */
public class HighlightEdgeCommand extends GCommand {

    public HighlightEdgeCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "HighlightEdge";
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        setOutput(shape != null ? gviz.drawHighlightedShape(gui, shape, true) : null);
    }
}
