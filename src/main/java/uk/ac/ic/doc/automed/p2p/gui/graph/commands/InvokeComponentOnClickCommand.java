package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * The default click on a component: selects the component as a whole and marks all its nodes and
 * edges as clicked.
 */
public class InvokeComponentOnClickCommand extends InvokeShapeOnClickCommand {

    public InvokeComponentOnClickCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "InvokeComponentOnClick";
    }

    public void actionPerformed(ActionEvent e) {
        // The superclass selects the shape, toggles check boxes and tells the handler first. The
        // shape is then looked up again the same way.
        super.actionPerformed(e);
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = getShape(gviz, gui, e);
        if (shape instanceof GraphComponent) {
            GShape[] parts = ((GraphComponent) shape).getShapesArray();
            // Every part is marked clicked, then the canvas is repainted once to show them all.
            for (int i = 0; i < parts.length; i++) parts[i].setIsOnClick(true);
            gui.repaint();
        }
    }
}
