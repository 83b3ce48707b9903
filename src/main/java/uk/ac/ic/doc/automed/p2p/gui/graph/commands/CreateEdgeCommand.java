/*
 * Connects the shapes currently selected in the active graph view. Two selected nodes get a single
 * edge, three or more are handed to the visualiser to draw as a path, and fewer than two do
 * nothing.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.event.ActionEvent;
import java.util.Collection;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class CreateEdgeCommand extends GCommand
{
    public CreateEdgeCommand(GraphViz gviz) 
    {
        super(gviz);
        // No label is set, so the inherited getLabel derives "Create Edge" from this id by putting
        // a space before each inner capital.
        cmdID = "CreateEdge";
    }

    public void actionPerformed(ActionEvent e) 
    {
        GraphUI gui = gviz.getActiveGraphUI();
        Collection ctrlShapes = gviz.getSelectedShapes(gui);
        
        if(ctrlShapes!=null && ctrlShapes.size()>0){
            int num = ctrlShapes.size();
            if(num>=2){
                GNode[] nodes = new GNode[num];
                // Every selected shape must be a GNode, or copying into this array fails with an
                // ArrayStoreException.
                ctrlShapes.toArray(nodes);
                if(num>2){
                    gviz.drawPath(nodes);
                }else{
                    GEdge edge = new GEdge("_", gui.getProperties(), 
                                   nodes[0], nodes[1]);
                    drawEdge(gui, edge);
                }
            }
        }
    }

    /**
     * Subclasses can override this to draw the pair's edge another way; by default it is drawn as
     * a tree edge in the given view.
     */
    protected void drawEdge(GraphUI gui, GEdge edge) {
        gviz.drawTreeEdge(gui, edge);
    }
    
}
