/*
 * Base for commands that draw a context shape around the selected node of the current model.
 * actionPerformed gathers the selected node, the nodes a subclass supplies through getNodes, a
 * bound, a shape class and a label. It then has the visualiser create the shape and draws it in
 * the active view on a fixed layer. Subclasses must supply the label and the node list; the bound
 * and shape class have defaults they may override.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.commands;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.HubComponent;

public abstract class DrawNodeContextCommand extends GCommand
{
    public DrawNodeContextCommand(GraphViz gviz) 
    {
        super(gviz);
        cmdID = "DrawNodeContextCommand";
    }

    public void actionPerformed(ActionEvent e) {
        DefaultGraphModel gmodel = (DefaultGraphModel)gviz.getModel();
        gviz.getEventQueueManager();
        String layerDef = "-1_components";
        if(gmodel!=null){
            GNode node = (GNode)gmodel.getSelectedShape();
            node.getCenter();
            Dimension bound = getBound();
            
            Class shapeClass = getShapeClass();
            List nl = getNodes();
            // The selected node goes first, ahead of the subclass's nodes, so getNodes must return
            // a list that can be added to.
            nl.add(0, node);
            GNode[] nodes = new GNode[nl.size()];
            nl.toArray(nodes);
            // The visualiser's properties are cloned so the new shape gets its own table to
            // change.
            Properties props = (Properties)gviz.getProperty().clone();
            String label = getShapeLabel();
            
            GraphUI gui = gviz.getActiveGraphUI();           
            GraphComponent gc = (GraphComponent)gviz.getShapeInstance(label, shapeClass, node, bound, nodes, props);
            gviz.drawShapeContext(gui, node, gc,
                    layerDef);
        }
        
    }

    protected Dimension getBound() {
        return new Dimension(100, 100);
    }
    
    protected abstract String getShapeLabel();

    protected Class getShapeClass(){
        return HubComponent.class;
    }
    
    protected boolean isAddedToModel(){
        return false;
    }
    
    protected abstract List getNodes();
    
    
}
