/*
 * Shows the property display of the active graph view at the point the visualiser gives from
 * getPoint0; the command is offered in every user mode under the label Properties.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.Point;
import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class GuiPropertiesCommand extends GCommand{
    
    public GuiPropertiesCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "GuiProperties";
        label = "Properties";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent ae) {
        GraphUI gui = gviz.getActiveGraphUI();
        Point point = gviz.getPoint0();
        gviz.displayProperty(point, gui);
    }
    
}
