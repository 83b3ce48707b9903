/*
 * Menu command that asks the application context to clear all loaded user data from the GUI, and
 * does nothing when no context is set.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;

/**
 * This command removes all the user data loaded into the application.
 * 
 */
public class ClearUserData extends GCommand {

    public ClearUserData(GraphViz gviz) {
        super(gviz);
        cmdID = "ClearUserData";
        label = "Clear data";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        KQueryMain appCxt = (KQueryMain)gviz.getAppContext();
        if(appCxt != null)
            appCxt.clearGUI();
    }

}
