package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JFileChooser;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Saves the GUI to a file the user picks and the model beside it as model_&lt;file&gt;, the pair
 * LoadFromGraphModel reads.
 */
public class SaveAsGraphModelCommand extends GCommand {

    public SaveAsGraphModelCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "SaveAsGraphModel";
        label = "Save As";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        JFileChooser jfc = new JFileChooser();
        // Cancelling or closing the dialog saves nothing.
        if (jfc.showSaveDialog(gviz.getGraphGUI()) != JFileChooser.APPROVE_OPTION) return;
        save(jfc.getSelectedFile());
    }

    /**
     * Writes the GUI to f and the model to model_&lt;name of f&gt; in the same directory.
     */
    public void save(File f) {
        try {
            // The GUI file is written first. If it fails, the model is not written; if the model
            // fails, the GUI file stays.
            gviz.saveGUI(f);
            // The model file goes in the directory of the absolute path. For example, choosing
            // "g.xml" in /tmp gives /tmp/model_g.xml.
            gviz.saveModel(new File(f.getAbsoluteFile().getParent(), "model_" + f.getName()));
        } catch (AutoMedException ex) {
            gviz.showError("Save graph model", "Failed to save the graph model to " + f, ex);
        }
    }
}
