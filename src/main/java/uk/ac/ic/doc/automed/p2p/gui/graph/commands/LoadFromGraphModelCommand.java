package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Loads the GUI from a file the user picks and the model from model_&lt;file&gt; beside it.
 */
public class LoadFromGraphModelCommand extends LoadGraphModelCommand {

    public LoadFromGraphModelCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "LoadFromGraphModel";
        label = "Load From";
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser jfc = new JFileChooser();
        // Cancelling leaves the canvas and the model untouched.
        if (jfc.showOpenDialog(gviz.getGraphGUI()) != JFileChooser.APPROVE_OPTION) return;
        load(jfc.getSelectedFile());
    }

    /**
     * Empties the canvas and model, then reads f and model_&lt;name of f&gt;.
     */
    public void load(File f) {
        // Cleared before loading, so a failed load leaves an empty canvas.
        clear();
        try {
            gviz.loadGUI(f);
            // The model file sits beside the chosen file: graph.xml pairs with model_graph.xml.
            // The absolute path gives a bare file name its directory.
            gviz.loadModel(new File(f.getAbsoluteFile().getParent(), "model_" + f.getName()));
        } catch (AutoMedException ex) {
            gviz.showError("Load graph model", "Failed to load the graph model from " + f, ex);
        }
    }
}
