/*
 * Reacts to a node highlight by drawing the node's highlight and then acting on the model object
 * registered for it. For a schema object it draws the constraints around it; for a graph node it
 * links it to its mapped schema object. A schema shape with no registered object gets its HDM
 * graph loaded from the indexer cache into the "Schema UI2" view. highlightMappingShape switches
 * mapping shapes between their normal and alternative drawings and passes the selected mapping to
 * the analysis component. displayTransformationView fills a table with the transformations that
 * lead to a schema object. The table, its model, the text area and the split pane are built on the
 * first call to displayTransformationView and reused on later calls.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.GuiConstants;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.HubComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.SemiPolygonComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.SemiPolygonEclipseComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.util.ListMap;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

public class HighlightNodeCommand extends GCommand
   {	
/**
 * Built together on the first displayTransformationView call and kept for reuse; txtOutput shows
 * the full text of the last clicked cell.
 */
private JTable tabObjTransf;
private DefaultTableModel tabObjTranfModel;
/**
 * Its length, six, sets the width of every row built in displayTransformationView.
 */
private static final String[] transHeader = {"transformation", "action", "model", "construct", "full scheme", "extent function/new scheme"};
private JTextArea txtOutput;
private JSplitPane tabSplit;
private ListMap displayGraphMap;
/**
 * Construct names passed to getDependentSchemaObjects in highlightNeighbourhood.
 */
protected String edge = "edge";
protected String constraint = "constraint";
	
public HighlightNodeCommand(GraphViz gviz)
   {
   super(gviz);
   cmdID="HighlightNode";
   mode = 1;
   }

protected void init()
   {
   }

public void actionPerformed(ActionEvent e) 
   {   
   	GShape shape = null;
	Object obj = null;
	GraphUI gui = null;
	Object src = e.getSource();
	
	// Only GNode sources are handled; any other source, including null, leaves shape null, and the
	// method does nothing.
	if(src instanceof GNode)
	   shape = (GNode)src;
	
	GShape hshape = null;
   
	if(shape != null && shape instanceof GNode)
	   {
       gui = gviz.getGraphUI(shape);
	   // The highlight is drawn before the object lookup, so a node with no registered object is
	   // still highlighted.
	   hshape = gviz.drawHighlightedShape(gui, shape, null);	  
	   setOutput(hshape);
	   obj = gviz.searchObjectByShape(gui, shape);
	   if(obj != null)
	      {
		  if(obj instanceof SchemaObjectI)
		     {
			 highlightSchemaObjectNode((SchemaObjectI)obj, shape);
			 }
		  else if(obj instanceof Node) // the node belongs to a graph
			 {
             highlightKNode((Node)obj, shape);
			 }
		  }
	    else if(GuiToolKit.isSchemaShape(shape))
		   {
		   highlightSchemaNode(shape);
		   }
	   }
   }

/**
 * The neighbourhood is recomputed from the shape's label inside its container schema.
 */
protected void highlightSchemaObjectNode(SchemaObjectI obj, GShape shape)
   {
   highlightNeighbourhood(shape);
   }
   
/*
 * When hovering over k-nodes, shows all associated objects with in the involved schema networks.
 */
protected void highlightKNode(Node kobj, GShape kshape)
   {
   GraphUI gui = gviz.getGraphUI(kshape);
   
   String title = "Highlight k-node";
   Graph userGraph = (Graph)gviz.getModelData(gui);
   
   if(userGraph != null)
      {
	  // Blocks until the event with id 11 returns; the result is cast to ObjectMapping.
	  Object result = gviz.raiseObjectEventAndWait(11, userGraph);
	  
	  if(result != null)
	     {
		 ObjectMapping m = (ObjectMapping)result;
		 // A null mapping target means nothing is drawn.
		 SchemaObjectI obj = m.getK2O(kobj);
	   
		 if(obj != null)
		    {
			GNode objshape = (GNode)gviz.searchShapeByObject(obj);
			
			if(objshape == null)
			   {
			   gviz.showErrorStatus("Could not find shape of object "+obj);
			   }
			else   
			   {
			   GEdge ge = null;
			   GNode kn = (GNode)kshape;
			   // A connector is added only when the search returns null; a non-null collection,
			   // even an empty one, means no new edge.
			   Collection edges = gviz.searchEdgeShape(gui, kn, objshape);
			   if(edges == null)
				  {
				  // The connector takes the UI's properties through copyProperties with
				  // Edge.StrokeStyle named, then that style is set to "3".
				  Properties eprops = (Properties)copyProperties(gui.getProperties(), new String[]{"Edge.StrokeStyle"});
				  eprops.setProperty("Edge.StrokeStyle", "3");
				  ge = new GEdge("_", eprops, (GNode)kshape, objshape);
				  ge = gviz.drawEdge(gui, ge, false);
				  ge.setVisibleOnHighlighted(true);
				  }
			   gviz.repaint(gui);
			   }
			}
		 }
      }
   }
   
/**
 * Switches between the two drawing modes. A shape that is not of the first mapping class and not
 * yet drawn in its alternative form is redrawn as a SemiPolygonComponent. A drawer-class shape on
 * the same base shape then takes its size and is redrawn as a SemiPolygonEclipseComponent. A
 * drawer-class shape already in its alternative drawing reverts, and so do the second-class shapes
 * around it that are drawn that way. The mouse-over handler and mapping selection follow either
 * way.
 */
protected void highlightMappingShape(GShape mapShape)
   {
   GraphUI gui = gviz.getActiveGraphUI();
   QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
   KQueryMain km = (KQueryMain)gviz.getAppContext();
   GShape baseShape = (GShape)gviz.searchBaseShape(gui, mapShape);
   Class drawerCls = GuiConstants.MAPPING_CLASSES[0]; 
   Class mcls = mapShape.getClass();
   
   if(!mcls.equals(drawerCls) && !mapShape.isAltDrawing())
	  {
	  // The bound is read before drawAlternative so the sibling shape receives the size the
	  // mapping shape had before it was redrawn.
	  Dimension b = mapShape.getBound();
	  double bw = b.getWidth();
	  double bh = b.getHeight();
	  gviz.drawAlternative(gui, (GraphComponent)mapShape, SemiPolygonComponent.class, false);	  
	  Collection existingShapes = gviz.getContextShapes(gui, baseShape, drawerCls);
	  if(existingShapes != null)
	     {
		 // Only the first returned shape is resized; next() is called unchecked, so the collection
		 // must not be empty.
		 GShape eshape = (GShape)existingShapes.iterator().next();
		 eshape.setBound((int)bw, (int)bh);
		 gviz.drawAlternative(gui, (GraphComponent)eshape, SemiPolygonEclipseComponent.class, false);
		 }
	  }
   else if(mcls.equals(drawerCls) && mapShape.isAltDrawing())
      {
	  mapShape.setIsAltDrawing(false);
	  mapShape.refresh();
	  Class others = GuiConstants.MAPPING_CLASSES[1]; 
	  Collection existingShapes = gviz.getContextShapes(gui, baseShape, others);
	  if(existingShapes != null)
	     {
		 GShape s = null;
		 for(Iterator it= existingShapes.iterator(); it.hasNext(); )
		    {
			s = (GShape)it.next();
			if(s.isAltDrawing())
			   {
			   s.setIsAltDrawing(false);
			   s.refresh();
			   }
			}
		 }
      }
   gviz.getGUIHandler(gui).invokeShapeOnMouseOver(mapShape);	  
   ObjectMapping omap = (ObjectMapping)gviz.searchObjectByShape(gui, mapShape);
   Edge be = (Edge)gviz.searchObjectByShape(gui, baseShape);
   
   // Selecting the mapping needs the mapping object, the base edge and the app context; if any is
   // null, an error line is printed.
   if(omap != null && be != null && km != null)
      {
	  km.getKAnalysis().setSelectedMapping(be, omap);
	  }
   else
      {
	  System.err.println("Could not find mapping for base edge: "+be);
	  }
   }
   
/**
 * Looks up the schema named by the shape in the indexer's local cache. It draws the schema as
 * HubComponent shapes in a 400x150 bound at point (410,30) of "Schema UI2". A cache miss or any
 * exception is reported through showError.
 */
protected void highlightSchemaNode(GShape n)
   {
   String sname = GuiToolKit.getSchemaName(n);
   String title = "showSchemaNode";
   
   try
      {
      KQueryMain kqm = (KQueryMain)gviz.getAppContext();
      AppContext cxt = kqm.getAppContext();
      Indexer indexer = (Indexer)cxt.getComponent(Indexer.class);
      GraphUI schemaUI = (GraphUI)gviz.getComponent("Schema UI2");
      // The view is cleared before the lookup, so a failed retrieval leaves it empty.
      gviz.clear(schemaUI, false);
      gviz.setNotification("Schema UI");
      HDMGraph s = (HDMGraph)indexer.retrieveLocalCache(sname);	  
      
      if(s == null)
   	     {
         gviz.showError(title, "Failed to retrieve definition of schema "+sname+" from storage", null);
   	     }
      else   
         {
         Class shapeClass = HubComponent.class;
	      Dimension bound = new Dimension(400,150);
	      Point np = new Point(410,30);
         GuiToolKit.drawHDMGraph(gviz, schemaUI, np, s, shapeClass, bound);
         }
      }
   catch(Exception ex)
      {
      gviz.showError(title, "Could not prepare view for schema: "+sname, ex);
	  }
   }
   
/**
 * Later calls only clear the text area. A null object or an empty transformation list hides the
 * context panel; otherwise each transformation fills one table row.
 */
private void displayTransformationView(GraphUI gui, SchemaObject so)
   {
   if(tabObjTransf == null)
	  {		     
	  // Starts with one empty row, which setDataVector replaces below.
	  tabObjTranfModel = new DefaultTableModel(transHeader, 1);
	  tabObjTransf = new JTable(tabObjTranfModel);		     		 
	  txtOutput = new JTextArea(2,20);
	  txtOutput.setLineWrap(true);
		  
	  tabObjTransf.addMouseListener(new MouseAdapter()
	     {
	     public void mouseReleased(MouseEvent e)
		    {
			handleMouse(e);
		    }
	    
	     private void handleMouse(MouseEvent e)
	        {
		    Point point = e.getPoint();
		    int col = tabObjTransf.columnAtPoint(point);
		    int row = tabObjTransf.rowAtPoint(point);
		    
		    // rowAtPoint and columnAtPoint return -1 outside any cell, so clicks on empty table
		    // area are ignored.
		    if((row>-1)&&(col>-1))
		       {
		       tabObjTransf.setRowSelectionInterval(row, row);
		       tabObjTransf.setColumnSelectionInterval(col, col);	        
		       // Concatenating with "" turns an empty cell into the text "null".
		       String val = tabObjTranfModel.getValueAt(row,col)+"";
		       txtOutput.setText(val);
 		       }
  		    }
         }
		);
		  
	  JScrollPane jtt = new JScrollPane(tabObjTransf, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	  JScrollPane jto = new JScrollPane(txtOutput, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);	
	  jtt.setPreferredSize(new Dimension(300,50));
	  jto.setPreferredSize(new Dimension(300,50));

	  tabSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jtt, jto);
	  // A weight of 0.05 gives the table 5% of any extra height and the text area the other 95%.
	  tabSplit.setResizeWeight(0.05);
	  tabSplit.setOneTouchExpandable(true);
 	  tabSplit.setContinuousLayout(true);
 	  tabSplit.setDividerLocation(-1);
	  }
   else
      {
	  txtOutput.setText("");
	  }
   
   if(so == null)
	  {
	  gviz.hideHighlightedContext(gui);
      }
   else
      {   	         
      String namestr = so.getSchemeNamesString(true);
	  Transformation[] transTo = null;
      
	  try
	     {
	     // A NotFoundException leaves transTo null, which takes the hide branch below.
	     transTo = Transformation.getTransformationsToObject(so.getOBID());	
	     }
	  catch(NotFoundException nex)
	     {
		 }								  	  	  

	  try
		 { 
	     if(transTo == null || transTo.length <=0)
   	        {  
            gviz.hideHighlightedContext(gui);
			}
		 else
		    {
            Object[][] data = new Object[transTo.length][];
				   
		    for(int i=0; i<transTo.length; i++)
			   {
		       data[i] = new Object[transHeader.length];		   			   			   			   
			   Transformation t = transTo[i];
               Schema[] schemas = t.getSchemas();
			   // Element 0 is the source schema and element 1 the target; the first column reads
			   // e.g. "S1->S2".
			   Schema fromSchema = schemas[0];
			   Schema toSchema = schemas[1];
			   String fromName = fromSchema.getName();
			   String toName = toSchema.getName(); 
			   data[i][0] = fromName+"->"+toName;
			   String actionName = t.getActionName();
			   data[i][1] = actionName;
								
			   SchemaObject fo = null;
			   SchemaObject to = null;
								
			   if(fromSchema != null)								
				  fo = t.getKnownSchemaObject(fromSchema);
								
			   if(toSchema != null)
				  to = t.getKnownSchemaObject(toSchema);
					   			   
			   if(fo != null)
				  {
				  // The model column takes the first key of the schema's model map.
				  data[i][2] = fromSchema.getModels().keySet().iterator().next();
								   
				  // An object of the array construct is shown through the object referenced by its
				  // first scheme.
				  if(fo.getConstruct() == Construct.ConstructArray)
					 {
					 Scheme[] foScheme = fo.getSchemeObjects();
					 SchemaObject originalfo = foScheme[0].getRefSchemaObject();   
					 data[i][3] = originalfo.getConstruct().getName();
					 data[i][4] = originalfo.toString();
					 }
				  else
					 {
					 data[i][3] = fo.getConstruct().getName();
					 data[i][4] = fo.toString();
					 }
				  }
		
               // When both sides are known, the target side overwrites columns 2 to 4, so the row
               // shows the target's model, construct and scheme.
               if(to != null)
			      {
				  data[i][2] = toSchema.getModels().keySet().iterator().next();
								   
				  if(to.getConstruct() == Construct.ConstructArray)
					 {
					 Scheme[] toScheme = to.getSchemeObjects();
					 SchemaObject originalto = toScheme[0].getRefSchemaObject();   
					 data[i][3] = originalto.getConstruct().getName();
					 data[i][4] = originalto.toString();
					 }
				  else
					 {
					 data[i][3] = to.getConstruct().getName();
					 data[i][4] = to.toString();
					 }
				  }
								   			   			   			   
			   String function = t.getFunction();
			   if(function != "")
			      {
				  data[i][5] = function;
				  }
			   }
		   // Replaces every row at once and resets the header.
		   tabObjTranfModel.setDataVector(data, transHeader);
		   gviz.showHighlightedContext(gui, tabSplit);
		   }
		}
	  catch(Exception ex)
		 {
		 System.err.println("Failed to get transformation to object: "+namestr);
		 ex.printStackTrace();
		 }
	 }
   }
		    
/**
 * Finds the schema of the shape's container and resolves the object by the shape's label. It draws
 * each constraint on the object itself, then each constraint DataToolKit.getConstraints returns
 * for the object and each of its dependent edges. Returns null only when the container has no
 * schema; an exception is printed, and whatever object was resolved is still returned.
 */
public SchemaObjectI highlightNeighbourhood(GShape shape)
   {
   GraphUI gui = gviz.getGraphUI(shape);
   // Uses the first container shape; the search result must not be empty.
   GShape containerShape = (GShape)gviz.searchContainerShape(gui, shape, null).iterator().next();
   SchemaI s = (SchemaI)gviz.searchObjectByShape(gui, containerShape);   
   String obname = shape.getLabel();
   SchemaObjectI so = null;
	  
   if(s == null)
	  {
	  return null;
	  }
   try
      {
      so = s.getObject(obname);
		
	  SchemaObjectI[] cons = s.getDependentSchemaObjects(so, constraint);
	  String cname = null;
	  GShape so1 = null, so2 = null;
	  Object o1 = null, o2 = null;
	  HDMObject etmp = null;
	  List sdef = null;
	  
	  if(cons != null)
	     {
		 for(int i=0; i<cons.length; i++)
		    {
			SchemaObjectI icon = (SchemaObjectI)cons[i];
			
			sdef = icon.getSchemeDefinition();
			// Scheme definition layout used here: element 0 is the constraint name, elements 1 and
			// 2 are the two constrained objects.
			cname = sdef.get(0).toString();
			o1 = sdef.get(1);
			o2 = sdef.get(2);						
			so1 = (GShape)gviz.searchShapeByObject(gui, o1);
			
			// An object with no shape of its own is searched for by element 1 of its scheme
			// definition; here any unmatched value is cast to HDMObject.
			if(so1 == null)
			   {
			   etmp = (HDMObject)o1;
			   so1 = (GShape)gviz.searchShapeByDef(gui, etmp.getSchemeDefinition(1));
			   }
			
            if(so1 != null)
			   {
			   so2 = (GShape)gviz.searchShapeByObject(gui, o2);
			   
			   if(so2 == null)
				   { 
				   etmp = (HDMObject)o2;
			       so2 = (GShape)gviz.searchShapeByDef(gui, etmp.getSchemeDefinition(1));
				   }
				  
               // A constraint is drawn only when both end shapes are found; otherwise it is
               // skipped without a message.
               if(so2 != null)
					{
					gviz.drawConstraint(gui, so1, so2, cname, true);
				  } 
				}				   			   
			}
		 }
	 	  
	  SchemaObjectI[] edges = s.getDependentSchemaObjects(so, this.edge);
	  
	  if(edges != null)
	     {
		 for(int i=0; i<edges.length; i++)
		    {
			SchemaObjectI edge = edges[i];
					
			Collection icons = DataToolKit.getConstraints(so, edge, s);
			
			if(icons != null)
			   {
			   Iterator cit = icons.iterator();
			   
			   while(cit.hasNext())
				  {
				  SchemaObjectI icon =(SchemaObjectI)cit.next();							
				  sdef = icon.getSchemeDefinition();
				  cname = sdef.get(0).toString();
				  o1 = sdef.get(1);
				  o2 = sdef.get(2);
				
                  so1 = (GShape)gviz.searchShapeByObject(gui, o1);
				  
				  // Unlike the first loop, the fallback lookup here runs only for Edge values.
				  if((so1 == null) && (o1 instanceof Edge))
				     {
				     etmp = (HDMObject)o1;
				     so1 = (GShape)gviz.searchShapeByDef(gui, etmp.getSchemeDefinition(1));
				     }
				  
                  if(so1 != null)
				     {
				     so2 = (GShape)gviz.searchShapeByObject(gui, o2);
				     
                     if((so2 == null) && (o2 instanceof Edge))
					    {
				        etmp = (HDMObject)o2;
				        so2 = (GShape)gviz.searchShapeByDef(gui, etmp.getSchemeDefinition(1));
                        }
						
					 if(so2 != null)
						{
						gviz.drawConstraint(gui, so1, so2, cname, true);
						}
					 
					 }
			      }
			   }
			}
		 }
	  }
   catch(Exception ex)
      {
	  ex.printStackTrace();
	  }
   return so;
   }

/**
 * Reads the active UI's QPlannerDataModel directly, with no fallback to other views.
 */
protected Object getActiveSchema()
   {
   GraphUI gui = gviz.getActiveGraphUI();
   QPlannerDataModel model = (QPlannerDataModel)gviz.getModel(gui);
   return model.getActiveSchema();
   }
}
