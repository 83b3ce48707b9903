/*
 * Highlights a graph edge shape and, for edges between two schema-object nodes, labels the
 * highlight with the HDM edge both nodes depend on and colours it by that edge's constraints.
 * actionPerformed picks the edge from the event source or the current selection. It routes
 * schema-object edges to highlightHDMEdge and draws other edges with a plain highlight. If the
 * planner result holds a query tree, it then submits an event for the model edge behind the shape.
 * The constructor caches the "hdm" model's edge and constraint constructs, which highlightHDMEdge
 * needs. getActiveSchema resolves the schema that the lookups run against.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.EventQueueManager;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.qproc.planner.SchemaUIDataModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

public class HighlightEdgeCommand extends GCommand
   {

/**
 * Set once in the constructor; if the model or construct lookup throws, the stack trace is printed
 * and the fields stay null.
 */
private Model hdm;
private Construct ec, cons;

public HighlightEdgeCommand(GraphViz gviz)
   {
   super(gviz);
   cmdID="HighlightEdge";
   mode = 1;
   
   try
      {
      hdm = Model.getModel("hdm");
      ec = (Construct)hdm.getConstruct("edge");
      cons = (Construct)hdm.getConstruct("constraint");
      }
   catch(Exception ex)
      {
      ex.printStackTrace();
      }
   }

public void actionPerformed(ActionEvent e) 
   {
   GShape hshape = null;
   GraphUI gui = gviz.getActiveGraphUI();
   QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
   EventQueueManager evm = gviz.getEventQueueManager();
   
   GShape shape = null;
   // A shape carried by the event takes priority over the model's current selection.
   Object obj = e.getSource();
   
   if(obj != null && obj instanceof GShape)
      {
	  shape = (GShape)e.getSource();
      }
   else if(gmodel != null)
      {
	  shape = gmodel.getSelectedShape();
      }
	  
   if(shape != null && shape instanceof GEdge)
      {
      GEdge edge = (GEdge)shape;
      GNode node1 =(GNode) edge.getNode(0);
      GNode node2 =(GNode) edge.getNode(1);
      
      // Only edges whose two ends are both schema-object shapes get the HDM lookup; any other edge
      // is highlighted without a label or colour string.
      if(GuiToolKit.isSchemaObjectShape(node1) && GuiToolKit.isSchemaObjectShape(node2))
	     {
         hshape = highlightHDMEdge(edge);	  	  	  
	     }
      else
         {
         hshape = gviz.drawHighlightedShape(gui, edge, null);		 
         }
	  // Receives null when highlightHDMEdge finds no shared edge, has no active schema or catches
	  // an exception.
	  setOutput(hshape);
	  
	  QueryPlannerResult qpresult = gmodel.getQueryPlannerResult();
	  
	  if(qpresult != null)
		 {
		  GTree qtree = (GTree)qpresult.getQueryGraph();
		  if(qtree != null)
		     {
		     // The model edge is looked up from the original shape, not from the highlight shape
		     // just drawn.
		     Edge kedge = (Edge)gviz.searchObjectByShape(gui, shape);
		     if(kedge != null) 
			    evm.submitEvent(null, 8, 
				                new GEvent(kedge, 8));
			 }
		}
	  }
   }

/**
 * Returns the highlight shape, or null when there is no active schema, no common edge or an
 * exception (its message is printed to stderr).
 */
protected GShape highlightHDMEdge(GEdge edge)
   {
   GraphUI gui = gviz.getActiveGraphUI();
   QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
   
   GNode node1 =(GNode) edge.getNode(0);
   GNode node2 =(GNode) edge.getNode(1);
   
   Object so1 = node1.getData();
   Object so2 = node2.getData();
   String son1 = null;
   String son2 = null;
   GShape hshape = null;
   
   son1 = node1.getLabel();
   son2 = node2.getLabel();
   
   Schema s = getActiveSchema();
   
   if(s != null)
	  {
	  try
		 {
		 // Schema objects are resolved by the node labels within the active schema.
		 SchemaObject so1o = (SchemaObject)s.getSchemaObject(son1);
		 SchemaObject so2o = (SchemaObject)s.getSchemaObject(son2);
		 SchemaObject[] sobjs1 = (SchemaObject[])so1o.getDependentSchemaObjects(ec);
		 SchemaObject[] sobjs2 = (SchemaObject[])so2o.getDependentSchemaObjects(ec);
		 SchemaObject eobj2 = null, eobj1 = null, eobj = null;
		 
		 // The search runs whenever both nodes have dependent edges. The break exits only the
		 // inner loop, so if several edges are shared, the last match in sobjs2 wins.
		 if(sobjs1.length > 0 && sobjs2.length > 0)
		    {
		    for(int i=0;i<sobjs2.length; i++)
			   {
			   eobj2 = sobjs2[i];
			   for(int j=0; j<sobjs1.length; j++)
			      {
			      eobj1 = sobjs1[j];
			      if(eobj2.equals(eobj1))
				     {
				     eobj = eobj2;
				     break;
				     }
			      }
			   }
		    }
		
		 if(eobj != null)
			{
			final String rColor = "1f"; // Red color
			final String mColor = "00"; // Green color
			final String uColor = "f1"; // Blue color
			final String noColor = "ff"; // White color
			
			String name = null;
			SchemaObject nodalObj = null;
			SchemaObject edgeObj = null;
			Object[] schemeDef = null;
			// Each of the three slots starts as noColor, so a constraint kind that is absent
			// leaves "ff" in its place.
			String[] colors = new String[3];
			Arrays.fill(colors, noColor);
			
			SchemaObject[] consObjs = eobj.getDependentSchemaObjects(cons);
			SchemaObject consObj = null;
			
			// The first element of each constraint's scheme definition picks the slot; repeated
			// kinds rewrite the same slot, and any other name leaves the slots unchanged.
			for(int i=0; i<consObjs.length;i++)
			   {
			   consObj = consObjs[i];
			   schemeDef = consObj.getSchemeDefinition();
			   name = "" + schemeDef[0];
			   nodalObj = (SchemaObject)schemeDef[1];
			   edgeObj = (SchemaObject)schemeDef[2];

			   if(name.equals("R"))
	              colors[0] = rColor;
			   else if(name.equals("M"))
				  colors[1] = mColor;
			   else if(name.equals("U"))
				  colors[2] = uColor;
			   }
			   
			StringBuffer sbColor = new StringBuffer();
			// Example: with only R and U constraints the string is "1f" + "ff" + "f1" = "1ffff1".
			sbColor.append(colors[0]).append(colors[1]).append(colors[2]);
			hshape = gviz.drawHighlightedShape(gui, edge, eobj.getSchemeNamesString(true), sbColor.toString());
			}
		 }
	  catch(Exception ex)
		 {
		 System.err.println("Failed to highlight edge: "+ex.getMessage());
		 }
	  }
      return hshape;
   }
   
/**
 * Resolution order: if the active UI is the main graph UI, use the planner result's selected
 * schema. Otherwise use the active view's schema model, then the "Schema UI1" component's model,
 * then the planner result. Returns null if none yields a schema.
 */
protected Schema getActiveSchema()
   {
   GraphUI schemaUI = gviz.getActiveGraphUI();
   GraphUI mainGUI = gviz.getGraphGUI();
   Schema s = null;
   
   if(schemaUI.equals(mainGUI))
      {
	  QPlannerDataModel mainModel = (QPlannerDataModel)gviz.getModel();
	  QueryPlannerResult plresult = mainModel.getQueryPlannerResult();
	  if(plresult != null)
	     s = (Schema)plresult.getSelectedSchema();
	  }
   else
      {	   
      SchemaUIDataModel gmodel = (SchemaUIDataModel)gviz.getModel(schemaUI);
      s = (Schema)gmodel.getActiveSchema();
	  if(s == null)
		 {
		 GraphUI schemaUI1 = (GraphUI)gviz.getComponent("Schema UI1");
		 SchemaUIDataModel gmodel1 = (SchemaUIDataModel)gviz.getModel(schemaUI1);
		 if(gmodel1 != null)
		    s = (Schema)gmodel1.getActiveSchema();
	     if(s == null)
		    {
		    QPlannerDataModel mainModel = (QPlannerDataModel)gviz.getModel();
	        QueryPlannerResult plresult = mainModel.getQueryPlannerResult();
	        if(plresult != null)
	           s = (Schema)plresult.getSelectedSchema();
		    }
		 }
	  }
   return s;
   }
   
   
 }
