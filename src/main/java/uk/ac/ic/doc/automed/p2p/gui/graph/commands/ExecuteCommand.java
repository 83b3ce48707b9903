/*
 * Defines an Execute command, listed only in the advanced mode, whose action just prints the
 * selected shape of the current model to standard output.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class ExecuteCommand extends GCommand {

    public ExecuteCommand(GraphViz gviz) 
    {
        super(gviz);
        cmdID = "Execute";
        // Under the factory's default mode (6, user plus advanced) this command is left out of
        // menus, because 4 & 6 gives 4, not 6.
        mode = GCommand.MODE_ADVANCED;
    }

    public void actionPerformed(ActionEvent ae) 
    {
        DefaultGraphModel gmodel = (DefaultGraphModel)gviz.getModel();
        gviz.getEventQueueManager();
        GShape shape = gmodel.getSelectedShape();
        System.out.println("Execute command on shape: "+shape);
    }
    
    
}
