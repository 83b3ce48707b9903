package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Saves the GUI and the model to GUIFilePath and ModelFilePath; the user picks a file for an unset
 * path.
 */
public class SaveGraphModelCommand extends GCommand {

    public SaveGraphModelCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "SaveGraphModel";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            // A failing GUI save skips the model save, and both failures end in the same error
            // dialog.
            gviz.saveGUI();
            gviz.saveModel();
        } catch (AutoMedException ex) {
            gviz.showError("Save graph model", "Failed to save the graph model", ex);
        }
    }
}
