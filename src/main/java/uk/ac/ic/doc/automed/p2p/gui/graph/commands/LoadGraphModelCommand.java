package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Empties the model and the canvas, then loads both from GUIFilePath and ModelFilePath.
 */
public class LoadGraphModelCommand extends GCommand {

    public LoadGraphModelCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "LoadGraphModel";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        // Cleared first, so a failed load leaves the canvas and model empty.
        clear();
        loadCommon();
    }

    /**
     * Empties the main GraphUI's model and canvas.
     */
    protected void clear() {
        gviz.clear(gviz.getGraphGUI(), true);
    }

    /**
     * Loads the GUI and the model from the configured paths; a failure is shown to the user.
     */
    protected void loadCommon() {
        try {
            gviz.loadGUI();
            // Loaded only after the GUI loads; a GUI failure skips the model.
            gviz.loadModel();
        } catch (AutoMedException ex) {
            gviz.showError("Load graph model", "Failed to load the graph model", ex);
        }
    }
}
