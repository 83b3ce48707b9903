/*
 * Colors a schema-graph edge by the R, M and U constraints the schema attaches to the HDM edge
 * beneath it. When the command is run from a menu, it also draws those constraint keywords around
 * a small node placed at the edge's center. actionPerformed takes the edge from the event source
 * or the model's selection, maps both end-node labels to schema objects, and finds the edge object
 * they both depend on. It then reads each constraint's scheme definition to pick channel colors
 * and split the keywords by end node. The background color is set on every run that gets that far,
 * while the keyword drawing happens only for menu-item events.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GMenuItem;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.qproc.planner.SchemaUIDataModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class ViewEdgeConstraintsCommand extends HighlightEdgeCommand
{
    
    public ViewEdgeConstraintsCommand(GraphViz gviz)
    {
        super(gviz);
        cmdID = "ViewEdgeConstraints";
    }
    
    /**
     * A menu-item source carries no shape, so the shape then comes from the model's current
     * selection; a GShape source is used directly. Any exception thrown while resolving objects or
     * drawing is reported through gviz.showError instead of being propagated.
     */
    public void actionPerformed(ActionEvent e)
    {
        GraphUI schemaUI = gviz.getActiveGraphUI();
        SchemaUIDataModel gmodel = (SchemaUIDataModel) gviz.getModel(schemaUI);
        gviz.getEventQueueManager();
        GShape shape = null;
        boolean menuSource = false;
        
        Object obj = e.getSource();
        if (obj != null) {
            if (obj instanceof GMenuItem) {
                menuSource = true;
            }
            else if (obj instanceof GShape) {
                shape = (GShape) e.getSource();
                menuSource = false;
            }
        }
        
        if (shape == null && gmodel != null) {
            shape = gmodel.getSelectedShape();
        }
        
        try {
            if (shape != null && shape instanceof GEdge) {
                GEdge edge = (GEdge) shape;
                GNode node1 = edge.getNode(0);
                GNode node2 = edge.getNode(1);
                String son1 = null;
                String son2 = null;
                son1 = node1.getLabel();
                son2 = node2.getLabel();
                
                // Only labels that contain "<<" on both ends are looked up as schema objects; for
                // any other edge the command does nothing and shows no message.
                if (son1.indexOf("<<") > -1 && son2.indexOf("<<") > -1) {
                    Schema s = getActiveSchema();
                    Model hdm = Model.getModel("hdm");
                    Construct ec = hdm.getConstruct("edge");
                    Construct cons = hdm.getConstruct("constraint");
                    if (s != null) {
                        // get the hdm edge object
                        SchemaObject so1 = s.getSchemaObject(son1);
                        SchemaObject so2 = s.getSchemaObject(son2);
                        // The dependents of each end object under the edge construct are its
                        // incident HDM edges, and the one shared by both ends is the edge between
                        // them.
                        SchemaObject[] sobjs1 = so1.getDependentSchemaObjects(ec);
                        SchemaObject[] sobjs2 = so2.getDependentSchemaObjects(ec);
                        SchemaObject eobj = null;
                        
                        // the intersection of the 2 sets contains the hdm edge
                        for (int i = 0; i < sobjs2.length; i++) {
                            SchemaObject eobj2 = sobjs2[i];
                            for (int j = 0; j < sobjs1.length; j++) {
                                SchemaObject eobj1 = sobjs1[j];
                                // break leaves only the inner loop, so the outer loop keeps
                                // scanning and eobj ends as the match for the last entry of sobjs2
                                // that has one.
                                if (eobj2.equals(eobj1)) {
                                    eobj = eobj2;
                                    break;
                                }
                            }
                        }
                        
                        // Each color channel starts at ff and drops to 55 when its constraint is
                        // present: red for R, green for M, blue for U. For example, R and U give
                        // 0x55ff55, no constraints give 0xffffff and all three give 0x555555.
                        String rColor = "55";
                        String mColor = "55";
                        String uColor = "55";
                        String noColor = "ff";
                        String[] colors = new String[3];
                        Arrays.fill(colors, noColor);
                        
                        // get the constraints on this hdm edge
                        // find out what are its constraints
                        // get the 2 associated nodal objects
                        SchemaObject[] consObjs = eobj.getDependentSchemaObjects(cons);
                        List kwdl1 = new ArrayList();
                        List kwdl2 = new ArrayList();
                        
                        int fromIndex = 0;
                        for (int i = 0; i < consObjs.length; i++) {
                            SchemaObject consObj = consObjs[i];
                            // The scheme definition holds the constraint keyword at index 0 and
                            // the nodal object it is attached to at index 1; index 2 is read as
                            // the edge object.
                            Object[] schemeDef = consObj.getSchemeDefinition();
                            
                            String name = schemeDef[0] + "";
                            SchemaObject nodalObj = (SchemaObject) schemeDef[1];
                            SchemaObject edgeObj = (SchemaObject) schemeDef[2];
                            if (name.equals("R")) {
                                colors[0] = rColor;
                            }
                            else if (name.equals("M")) {
                                colors[1] = mColor;
                            }
                            else if (name.equals("U")) {
                                colors[2] = uColor;
                            }
                            
                            // Keywords are split by end: those whose nodal object is so1 are drawn
                            // beside node1, and all others beside node2.
                            if (nodalObj.equals(so1)) {
                                kwdl1.add(name);
                            }
                            else
                            {
                                kwdl2.add(name);
                            }
                            
                        }
                        
                        // change bg color based on the keywords in the constraints
                        // currently keywords are 'R', 'U' and 'M' representing Reflexive, Mandatory and Unique 
                        // edge constraints
                        
                        StringBuffer sbColor = new StringBuffer("0x");
                        sbColor.append(colors[0]).append(colors[1]).append(colors[2]);
                        Color color = Color.decode(sbColor.toString());
                        
                        if (menuSource) {
                            // Add nodes denoting constraint details
                            gviz.removeShapeContext(schemaUI, edge);
                            Properties props = schemaUI.getProperties();
                            // in-between node on which the constraints hang
                            GNode midNode = new GNode("", "", node1.getProperties());
                            midNode.setTLPoint(edge.getCenter());
                            midNode.setBound(1.0, 1.0);
                            gviz.drawNode(schemaUI, midNode);
                            
                            // Each end node is joined to the mid node with its own keyword list,
                            // so each constraint appears on the side of the node it belongs to.
                            gviz.drawShapeContext(schemaUI, node1, midNode, edge, (String[]) (String[]) kwdl1.toArray(new String[kwdl1.size()]), (int[][]) null, props);
                            gviz.drawShapeContext(schemaUI, node2, midNode, edge, (String[]) (String[]) kwdl2.toArray(new String[kwdl2.size()]), (int[][]) null, props);
                        }
                        // The color is applied for both menu-triggered and shape-triggered events.
                        edge.getColor().setBgColor(color);
                    }
                    else {
                        gviz.showError("Viewing edge constraints", "Schema is not specified", null);
                    }
                }
            }
        }
        catch (Exception ex) {
            gviz.showError("Viewing edge constraint", "Error: ", ex);
        }
    }
    
}
