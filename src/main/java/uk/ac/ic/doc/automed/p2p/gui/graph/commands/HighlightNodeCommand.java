package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Draws the highlighted shape of the hovered or selected node; the shape drawn is the output.
 */
public class HighlightNodeCommand extends GCommand {

    public HighlightNodeCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "HighlightNode";
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        // With no shape from the event, the model or the clipboard, nothing is drawn and the
        // output is null.
        setOutput(shape != null ? gviz.drawHighlightedShape(gui, shape, true) : null);
    }
}
