package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.Point;
import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Shows the property popup of the selected shape next to it, or of the canvas when no shape is
 * selected.
 */
public class PropertiesCommand extends GCommand {

    public PropertiesCommand(GraphViz gviz) {
        super(gviz);
        cmdID = GCommand.CMD_SHOW_PROPERTIES;
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GShape shape = InvokeShapeOnClickCommand.getShape(gviz, gui, e);
        if (shape != null) {
            // A shape without a point of its own is placed at the canvas point instead, so the
            // popup always gets a position.
            Point p = shape.getBrPoint();
            gviz.displayProperty(p != null ? p : gui.getPoint(), shape);
        } else {
            // With nothing selected, the popup describes the GraphUI itself and is placed at
            // getPoint0.
            gviz.displayProperty(gviz.getPoint0(), gui);
        }
    }
}
