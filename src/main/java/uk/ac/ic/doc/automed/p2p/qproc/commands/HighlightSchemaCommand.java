/*
 * Shows a chosen schema as a hub graph in a second view and marks the nodes that its
 * transformations touch. actionPerformed takes the schema either from the event source or from the
 * node selected or clicked in "Schema UI1", whose label is looked up as a schema name.
 * getTargetGUI chooses the view to draw into. Only schemas whose model string contains "hdm" are
 * drawn: the view is cleared, the hub is drawn at startPoint, and each node is recoloured by
 * matching its label against the collected schema objects.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.ColorProperty;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;

public class HighlightSchemaCommand extends GCommand 
{
	/**
	 * Top-left position passed to gviz.setPoint before the hub is drawn, so every redraw starts
	 * from the same place.
	 */
	private final Point startPoint = new Point(50,50);

	public HighlightSchemaCommand(GraphViz gviz) 
	{
		super(gviz);
		this.cmdID = "HighlightSchema";
		this.mode=1;
	}

	
	/**
	 * Looks this class's name up in the layout positions of the main view's command factory, and
	 * the second entry of the pair picks the view. With no pair, the component named defName is
	 * used. "left" gives the main graph view and "right" gives "DataTableCanvas". Any other value
	 * gives null, and actionPerformed then draws nothing.
	 */
	private GraphUI getTargetGUI(String defName)
	{
		GCommandFactory cmdf = gviz.getCommandFactory(gviz.getGraphGUI());
		String[] guipair = cmdf.getLayoutPosition(this.getClass().getName());
		if (guipair==null)
			return (GraphUI)gviz.getComponent(defName);

		String srcui = guipair[0];
		String targetUI = guipair[1];
		if (targetUI.equals("left"))
			return gviz.getGraphGUI();
		else
		if (targetUI.equals("right"))
			return (GraphUI)gviz.getComponent("DataTableCanvas");
		return null;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
		String sgui = "Schema UI1";
		GraphUI schemaUI = (GraphUI)gviz.getComponent(sgui);
		GraphUI targetUI = getTargetGUI("Schema UI2");
		QPlannerDataModel suigmodel2 = (QPlannerDataModel)gviz.getModel(targetUI);
		QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(schemaUI);
		Object src = e.getSource();
		Schema s = null;
		if (src instanceof Schema)
			s = (Schema)src;
		else
		if (gmodel!=null)
		{
			// The model's selected shape wins; the clicked node in the event source is used only
			// when nothing is selected or the selection is not a node.
			GShape shape = gmodel.getSelectedShape();		
			if (shape==null || 		
				!(shape instanceof GNode))
			{
				if (src instanceof GNode)
					shape = (GNode)src;
			}		
		
			GShape hshape = null;
			if (shape!=null && 
				shape instanceof GNode)
			{
				hshape = gviz.drawHighlightedShape(schemaUI,shape,null);
				this.setOutput(hshape);
				// The node label is taken as a schema name. If the lookup throws, the trace is
				// printed, s stays null and the "Could not prepare" message follows.
				String sname = shape.getLabel();			
				try
				{
					s = Schema.getKnownSchema(sname);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		if (s!=null)
		{
			try
			{
				// The schema is set active on the target model before the HDM test, so a non-HDM
				// schema still becomes active although nothing is drawn.
				suigmodel2.setActiveSchema(s);
				String smodel = s.getModelsAsString();
				boolean isHDM = smodel.indexOf("hdm")>-1;
				if (!isHDM)
					System.err.println("Schema "+s.getName()+" is NOT HDM");
				else
				if (targetUI!=null)
				{
					Properties props = targetUI.getProperties();
					targetUI.clear(false);
					boolean showAllCons = Boolean.parseBoolean(targetUI.getProperties().getProperty("ShowAllConstraints","true"));
					gviz.setPoint(targetUI,startPoint);
					gviz.setActiveGraphGUI(targetUI);
					int w = 600;
					int h = 500;
						
					GraphComponent sComp = null;
					GuiToolKit.SchemaModel suimodel = null;
					if (showAllCons)
						suimodel = GuiToolKit.getSchemaUIModel(s,true,props);
					else
						suimodel = GuiToolKit.getSchemaUIModel(s,false,props);
					
					// draw hub
					GNode[] nodes = suimodel.getNodes();
					GEdge[] edges = suimodel.getEdges(); 

					sComp = gviz.drawHub(targetUI,nodes,edges,new Dimension(w,h));

					
					if (sComp!=null)
					{
						Transformation[] trans = s.getTransformations();
						List newObjs = new ArrayList();
						// Gathers the schema objects that the schema's transformations refer to. A
						// transformation whose reference lookup throws adds only its
						// array-construct objects.
						for (int i=0;i<trans.length;i++)
						{
							Transformation t = trans[i];
							Schema[] schemas = t.getSchemas();
							Schema s1 = schemas[0];
							Schema s2 = schemas[1];
							
							Schema me = s.equals(s1)?s1:s2;
						
							SchemaObject[] sobjs = null;
							try
							{
								sobjs = t.getAllReferencedSchemaObjects();
							}
							catch (Exception ex)
							{
								System.err.println("Failed to obtain all object references for transformation "+t);
							}
							SchemaObject so1 = t.getSchemaObject(s1);
							SchemaObject so2 = t.getSchemaObject(s2);
							
							// For an array construct on the first schema's side, the object
							// referenced by its first scheme entry is collected rather than the
							// array itself.
							if (so1 != null &&
								so1.getConstruct() == Construct.ConstructArray)
							{
								Scheme[] foScheme = so1.getSchemeObjects();
								SchemaObject originalfo = foScheme[0].getRefSchemaObject();
								newObjs.add(originalfo);
							}
							
							if (so2 != null &&
							    so2.getConstruct() == Construct.ConstructArray)
							{
								Scheme[] toScheme = so2.getSchemeObjects();
								SchemaObject originalto = toScheme[0].getRefSchemaObject();
								newObjs.add(so2);
							}
							
							
							if (sobjs!=null)
							{							
								for (int j=0;j<sobjs.length;j++)
								{
									SchemaObject so = sobjs[j];
									newObjs.add(so);
								}
							}
						}
						// Colour properties hold hex digits without a prefix, so "0x" is added for
						// Color.decode. A missing property makes decode throw, and the outer catch
						// reports it as a failed preparation.
						Color newNodeColor = Color.decode("0x"+props.getProperty("Color.Orange1"));
						Color newNodeForeColor = newNodeColor;
						Color oldNodeForeColor = Color.decode("0x"+props.getProperty("Color.LightGray50"));
						Color newNodeBgColor = s.getBackgroundColor();
						
						GNode[] objNodes = sComp.getNodesArray();
						for (int i = 0; i < objNodes.length; i++) 
						{
							GNode onode = objNodes[i];
							ColorProperty cp = (ColorProperty)onode.getColor();
							boolean found = false;
							for (Iterator nit = newObjs.iterator();nit.hasNext();)
							{
								SchemaObject nobj = (SchemaObject)nit.next();
								
								// An edge object matches a node when any schema object in its
								// scheme definition has a scheme-name string equal to the node
								// label. Such a node gets an orange bound and foreground and the
								// schema's background. Other objects are compared directly and
								// only turn the background orange. The first match ends the
								// search, and a node with no match gets a grey foreground.
								if (nobj.getConstruct().getName().equals("edge"))
								{
									Object[] oscheme = nobj.getSchemeDefinition();
									for (int osi = 0; osi < oscheme.length; osi++) 
									{
										Object schobj = oscheme[osi];
										if (schobj instanceof SchemaObject)
										{
											SchemaObject obj = (SchemaObject) schobj;
											if (onode.getLabel().equals(obj.getSchemeNamesString(true)))
											{
												cp.setBoundColor(newNodeColor);
												cp.setBgColor(newNodeBgColor);		
												cp.setFgColor(newNodeForeColor);
												found = true;
											}
										}
									}
								}
								else
								if (onode.getLabel().equals(nobj.getSchemeNamesString(true)))
								{
									onode.getColor().setBgColor(newNodeColor);
									found = true;
								}
								if (found)
									break;
							}
							if (!found)
								cp.setFgColor(oldNodeForeColor);
						}
					}
				}
			}
			catch (Exception ex)
			{
				System.err.println("Failed to prepare schema graph for viewing");
				ex.printStackTrace();
			}
		}
		else
			System.err.println("Could not prepare schema to view");
	}

	protected GraphComponent drawSchemaWithConstraints(GraphUI gui, Schema s)
	{
		return null;
	}

}
