package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Draws the highlighted shape of the hovered or selected edge; the shape drawn is the output.
 */
public class HighlightEdgeCommand extends HighlightNodeCommand {

    public HighlightEdgeCommand(GraphViz gviz) {
        super(gviz);
        // Only the command ID differs; the drawing is HighlightNode's.
        cmdID = "HighlightEdge";
    }
}
