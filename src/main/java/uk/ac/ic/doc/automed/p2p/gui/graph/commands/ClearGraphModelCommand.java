/*
 * Registers a Clear command, offered in every user mode, that empties both the data model and the
 * display of whichever graph view is currently active.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class ClearGraphModelCommand extends GCommand{
    
    public ClearGraphModelCommand(GraphViz gviz) 
    {
        super(gviz);
        cmdID = "ClearGraphModel";
        label = "Clear";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent ae) {
        GraphUI gui = gviz.getActiveGraphUI();
        if(gui!=null){
            DefaultGraphModel model = (DefaultGraphModel)gviz.getModel(gui);
            // A view may have no model; the view itself is still cleared in that case.
            if(model!=null) model.clear();
            gui.clear(true);
        }
    }
    
}
