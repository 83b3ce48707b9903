/*
 * Starts a query plan run for the graph in the current model and colours each edge by whether the
 * returned plan uses it. A result receiver is built for one graph and view pair and cached in the
 * three fields, and the event is raised with that receiver. When the result arrives, each edge
 * shape is coloured blue if the result covers it and red otherwise, and the GUI is redrawn.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEventReceiver;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * Initiates execution of a query graph using a query planner.
 * 
 */
public class ExecuteGraphCommand extends GCommand {

    /**
     * The receiver captures the graph and view it was built for, and the next two fields record
     * that pair so a change of either triggers a rebuild.
     */
    private GEventReceiver receiver;
    private GTree receiverGraph;
    private GraphUI receiverUI;

    public ExecuteGraphCommand(GraphViz gviz) {
        super(gviz);
        cmdID = "ExecuteGraph";
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        GraphUI gui = gviz.getActiveGraphUI();
        QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel();
        final GTree qgraph = gmodel == null ? null : (GTree)gmodel.getGraphData();

        if(qgraph != null && !qgraph.isEmpty()) {
            // Rebuilt whenever the graph or the UI changes, and reused otherwise.
            if(receiver == null || receiverGraph != qgraph || receiverUI != gui) {
                receiver = new GEventReceiver() {
                    @Override
                    public void processResult(GEvent event, Object data) {
                        QueryPlannerResult qpresult = (QueryPlannerResult)data;
                        // A null result leaves every edge red.
                        boolean hasResult = qpresult != null;

                        Iterator eit = qgraph.edgeIterator();
                        while(eit.hasNext()) {
                            Edge e = (Edge)eit.next();
                            // Shapes are looked up in the view captured when the receiver was
                            // built, not in whichever view is active when the result comes back.
                            GShape shape = gviz.searchShapeByObject(gui, e);
                            if(hasResult && qpresult.isCoveringEdge(e))
                                // the edge is used by the result
                                gviz.setShapeProperty(shape, shape.getID()+".Edge.FillColor", "0000ff");
                            else
                                // the edge is not used by the result
                                gviz.setShapeProperty(shape, shape.getID()+".Edge.FillColor", "ff0000");
                        }
                        gviz.updateGUI();
                    }
                };
                receiverGraph = qgraph;
                receiverUI = gui;
            }
            // Raised on the active view with the cached receiver, which is then called back with
            // the planner result.
            gviz.raiseEvent(gui, 4, new GEvent(null, 4), receiver);
        }
        else
            gviz.showError("Execute graph", "Graph model is not defined", null);
    }
}
