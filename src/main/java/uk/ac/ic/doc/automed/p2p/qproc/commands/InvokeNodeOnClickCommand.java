/*
 * Handles a click on a node in the active view: it draws a control marker on the node and acts on
 * it according to the viewer's current mode. In mode 2, the label prefix decides whether the peer
 * or the schema name goes to the analysis selection. In that mode a schema-object node forwards
 * the click to its mapping container, and any other node updates the main window. In mode 8, a
 * missing key range is computed and stored on the node, the main window is updated and the node is
 * added to the object-set selector.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.GuiConstants;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.ObjectSetSelector;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.InvokeShapeOnClickCommand;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class InvokeNodeOnClickCommand extends InvokeShapeOnClickCommand {

    public InvokeNodeOnClickCommand(GraphViz gviz) 
    {
        super(gviz);
        cmdID = "InvokeNodeOnClick";
        // The field is set to 5, but actionPerformed branches on gviz.getMode() through a local of
        // the same name, not on this field.
        mode = 5;
    }
    
    @Override
    protected void init() {
        ;
    }
    @Override
    public void actionPerformed(ActionEvent e) 
    {
        GraphUI gui = gviz.getActiveGraphUI();
        QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
        GShape shape = null;
        Object src = e.getSource();
        // Only a GNode source is acted on; any other source leaves shape null, and both mode
        // branches are skipped.
        if (src instanceof GNode)
        {
            shape = (GNode)src;
        }

        gviz.drawCtrlShape(gui,shape);
        
        KQueryMain main = (KQueryMain)gviz.getAppContext();
        int mode = gviz.getMode();
        
        if (gmodel!=null &&
            shape != null)
        {
            String obname = getShapeName(shape);
            List names = new ArrayList();
            // A new list is built on each call, so the list passed on holds only the clicked peer
            // or schema name.
            if (mode==2)
            {
                    if (obname.startsWith("P<"))
                    {
                            String pname = GuiToolKit.getPeerName(shape);
                            names.add(pname);
                            selectMappingByPeer(names);
                    }
                    else
                    if (obname.startsWith("PS<"))
                    {
                            String sname = GuiToolKit.getSchemaName(shape);
                            names.add(sname);
                            selectMappingBySchema(names);
                            
                    }
                    else
                    if (GuiToolKit.isSchemaObjectShape(shape))
                    {
                        // Only the first mapping container holding the schema object receives the
                        // click, through the view's handler.
                        Collection containers = gviz.searchContainerShape(gui,(GNode)shape,GuiConstants.MAPPING_CLASSES);
                        if (containers!=null)
                        {
                            GShape container = (GShape)containers.iterator().next();
                            gviz.getGUIHandler(gui).invokeShapeOnClick(container);
                        }
                    }
                    else
                        main.update(shape);
            }
            else
            if (mode == 8)
            {
                Schema s = (Schema)gmodel.getActiveSchema();
                    // A computed range is stored under the shape's "range" property. If the
                    // computation throws, the error is shown through gviz.showError and the steps
                    // below still run.
                    if (GuiToolKit.getKRange(shape)==null)
                    {
                        SchemaObject so = null;
                        try
                        {
                            KRange kr = GuiToolKit.getKRange(shape);
                            if (kr == null)
                            {
                                so = s.getSchemaObject(obname);
                                Schema[] sourceSchemas = s.getAttachedSchemas(3);
                                kr = DataToolKit.getSchemaObjectKRangeExtended(so,s,sourceSchemas);
                                if (kr!=null)
                                    shape.setPropertyObject("range",kr);
                            }
                        }
                        catch (Exception ex)
                        {
                            gviz.showError("Processing node "+obname,"Exception",ex);                          
                        }
                    }
                    main.update(shape);
                    //move the node to the ObjectSetSelector container if necessary
                    String normalisedkwd = DataToolKit.getKeywordFromObjectName(shape.getLabel());
                    ObjectSetSelector oss = (ObjectSetSelector)main.getComponent(ObjectSetSelector.class);
                    if (oss!=null)
                    {
                        oss.add(normalisedkwd, shape);
                        gviz.setNotification("Publish Mappings");
                    }
            }
        }
    }

    /**
     * Gives the name whose "P<" or "PS<" prefix picks the branch; subclasses can override it.
     */
    protected String getShapeName(GShape shape) 
    {
            return shape.getLabel();
    }

    /**
     * Passes the names to the analysis held by the application context, which is cast to
     * KQueryMain.
     */
    protected void selectMappingByPeer(List names) {
        KQueryMain kqm = (KQueryMain)gviz.getAppContext();
        kqm.getKAnalysis().setSelectedPeers(names);
    }

    protected void selectMappingBySchema(List names) {
        KQueryMain kqm = (KQueryMain)gviz.getAppContext();
        kqm.getKAnalysis().setSelectedSchemas(names);
    }
}
