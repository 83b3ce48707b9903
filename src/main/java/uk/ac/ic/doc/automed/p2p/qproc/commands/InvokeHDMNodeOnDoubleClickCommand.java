/*
 * Handles a double-click on a node in the active view. The node is highlighted and toggled between
 * its normal and alternate drawing, and it moves along the line to its containing hub.
 * actionPerformed picks the node and publishes the highlight as output. reposition flips the
 * node's alternate-drawing flag and returns the point the node moves to.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collection;

import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.HubComponent;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;

public class InvokeHDMNodeOnDoubleClickCommand extends HighlightNodeCommand {

    public InvokeHDMNodeOnDoubleClickCommand (GraphViz gviz) 
    {
        super(gviz);
        this.cmdID = "InvokeNodeOnDoubleClick";
    }
    @Override
    protected void init() {
        ;
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        GraphUI gui = (GraphUI)gviz.getActiveGraphUI();
        QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
        if (gmodel!=null)
        {
            GShape shape = null;
            Object src = e.getSource();
            // Here the clicked node in the event source takes priority; the model's selected shape
            // is used only when the source is not a node.
            if (src instanceof GNode)
                shape = (GNode)src;
            if (shape==null || 		
                !(shape instanceof GNode))
                shape = gmodel.getSelectedShape();
            
            GShape hshape = null;
            if (shape!=null && 
                shape instanceof GNode)
            {
                hshape = gviz.drawHighlightedShape(gui,shape,null);
                this.setOutput(hshape);
                GNode node = (GNode)shape;
                Point p = reposition(gui, node);
                if (p != null)
                    gviz.moveShape(gui, p, shape);
            }
        }
    }
    
    /**
     * @param gui
     * @param node if minimised, will maximise the shape<br>
     * if maximised, will minimise the shape and move it closer to the hub name
     */
    private Point reposition(GraphUI gui, GNode node)
    {
        Collection containers = gviz.searchContainerShape(gui, node, new Class[] {HubComponent.class});
        Point mp = null; //the move Point
        if (containers==null)
            System.err.println("Could not locate the container shape for "+node);
        else
        {
            // Only the first hub container found is used, and its first node gives the hub's
            // position.
            GraphComponent c = (GraphComponent)containers.iterator().next(); //hopefully, there will be only one Hub shape
            GShape cnode = (GShape)c.getNodesArray()[0]; //hub shapes define only 1 node
            Point cp = cnode.getPoint(); //hub node point
            double cx = cp.getX();
            double cy = cp.getY();
            Point np = node.getPoint(); //current node point
            double x = np.getX();
            double y = np.getY();
            // The two branches undo each other. A node at (100,80) with its hub at (20,20) moves
            // to the midpoint (60,50) when it switches to the alternate drawing. Switching back
            // gives 2*60-20=100 and 2*50-20=80, the original point. The int casts truncate, so
            // with odd offsets the node can drift by one pixel.
            if (!node.isAltDrawing())
            {
                node.setIsAltDrawing(true);
                mp = new Point((int)(0.5*(x+cx)),(int)(0.5*(y+cy))); //midpoint on the line between hub and node
            }
            else
            {
                node.setIsAltDrawing(false);
                double x0 = 2*x-cx;
                double y0 = 2*y-cy;
                mp = new Point((int)x0,(int)y0);
            }
        }
        // A null result, when no hub container is found, leaves the node where it is.
        return mp;
    }
}
