package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Shows the graph behind the active GraphUI (its text form) in the property editor, or in a
 * message when there is no property editor. The text is the output.
 */
public class ShowGraphModelCommand extends GCommand {

    public ShowGraphModelCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "ViewGraphModel";
        label = "View Graph";
        mode = GCommand.MODE_ALL;
    }

    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        GraphModel gmodel = gviz.getModel(gui);
        // No model, or a model without graph data, gives the text "(no model)" rather than an
        // exception.
        String text = gmodel != null && gmodel.getGraphData() != null ? gmodel.getGraphData().toString() : "(no model)";
        // The output is set before the text is displayed, so it is the same whichever way the text
        // is shown.
        setOutput(text);
        if (gviz.hasWorkBenchTab("Property Editor")) {
            gviz.displayPropertyObjects(gui, null, "graph", text, 0, null);
            gviz.setFocus("Property Editor");
        } else {
            gviz.showInfo("Graph model", text);
        }
    }
}
