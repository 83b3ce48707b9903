/*
 * Draws the schema named by a selected graph node and highlights the objects its transformations
 * touch. The shape comes from the event source, or from the model's selected shape if the source
 * is null, and only a GNode is handled. Its label is looked up as a known schema, and
 * SchemaGraphBuilder turns that schema into a node-name array and an integer edge matrix. These
 * are drawn as a hub in the schema graph UI. The drawn nodes are then recoloured against the
 * schema objects gathered from every transformation of the schema. Any failure in this sequence
 * ends in one error dialog.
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

import uk.ac.ic.doc.automed.p2p.gui.graph.ColorProperty;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.operator.SchemaGraphBuilder;
import uk.ac.ic.doc.automed.p2p.qproc.planner.SchemaUIDataModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;

public class ViewSchemaGraphCommand extends GCommand {
	/**
	 * Fixed origin applied with setPoint just before drawHub, so each redraw starts at (50, 50).
	 */
	final private Point startPoint = new Point(50, 50);
	
	public ViewSchemaGraphCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "ViewSchemaGraph";
	}	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		String targetUI = "Schema UI2";
		GraphUI schemaUI = (GraphUI)gviz.getComponent(targetUI);
		GraphUI schemaUI2 = (GraphUI)gviz.getComponent("Schema UI2");
		SchemaUIDataModel suigmodel2 = (SchemaUIDataModel)gviz.getModel(schemaUI2);
		SchemaUIDataModel gmodel = (SchemaUIDataModel)gviz.getModel(schemaUI);
		// search for shape
		
		gviz.getEventQueueManager();
		// A source that is not a GShape throws ClassCastException here, outside the try block
		// below.
		GShape shape = (GShape)e.getSource();
		if( shape == null ) {
			if(gmodel != null)  shape = gmodel.getSelectedShape();
		}
		
		// If no shape is found even after the fallback, the command does nothing and shows no
		// message.
		if (shape != null) {
			if(shape instanceof GNode) {
			  
				final String sname = shape.getLabel();
				// now get schema
				try {
					Schema s = Schema.getKnownSchema(sname);
					
					SchemaGraphBuilder sfb = new SchemaGraphBuilder();
					// The schema is passed as the only element of the argument array, and getNodes
					// and getNodeMatrix are read only after perform has run.
					sfb.perform(new Object[]{s});
					// now draw
					final String[] kwdNodes = sfb.getNodes();
					final int[][] edges = sfb.getNodeMatrix();
					
					if(schemaUI != null) {
						// The previous graph is cleared before the new hub is drawn, so views do
						// not pile up between runs.
						schemaUI.clear(false);
						gviz.setFocus("Schema UI");
						gviz.setPoint(schemaUI, startPoint);
						int w = 400;
						int h = 300;
						// The returned component is kept because its nodes are the ones recoloured
						// after the transformations are scanned.
						GraphComponent sComp = gviz.drawHub(schemaUI, null, kwdNodes, edges, new Dimension(w, h));
						
						Transformation[] trans = s.getTransformations();
						List newObjs = new ArrayList();
						// Gathers the schema objects of each transformation into newObjs. For an
						// array construct on the first schema, the object referenced by its first
						// scheme is added. For one on the second schema, the object itself is
						// added. Every referenced object is added too. Duplicates are kept, since
						// the list is only used for label matching.
						for(int i = 0; i < trans.length; i++) {
							Transformation t = trans[i];
							Schema[] schemas = t.getSchemas();
							// Each transformation is taken to have at least two schemas.
							Schema s1 = schemas[0];
							Schema s2 = schemas[1];
							// Make sure we're talking about the same schema
							Schema me = s.equals(s1) ? s1 : s2;
							SchemaObject[] sobjs = t.getAllReferencedSchemaObjects();
							
							SchemaObject so1 = t.getSchemaObject(s1);
							SchemaObject so2 = t.getSchemaObject(s2);
							if(so1 != null && so1.getConstruct() == Construct.ConstructArray) {
								Scheme[] foScheme = so1.getSchemeObjects();
								SchemaObject originalfo = foScheme[0].getRefSchemaObject();
								newObjs.add(originalfo);
							}
							if(so2 != null && so2.getConstruct() == Construct.ConstructArray) {
								Scheme[] toScheme = so2.getSchemeObjects();
								toScheme[0].getRefSchemaObject();
								newObjs.add(so2);
							}
							if(sobjs != null) {
								for(int j = 0; j < sobjs.length; j++) {
									SchemaObject so = sobjs[j];
									newObjs.add(so);
								}
							}
						}
						Properties props = schemaUI.getProperties();
						// Property values are hex digits without a prefix, so "0x" is added for
						// Color.decode. A missing property gives "0xnull", which fails to decode
						// and lands in the catch block.
						Color newNodeColor = Color.decode("0x"+props.getProperty("Color.Orange1"));
						Color newNodeForeColor = newNodeColor;
						Color oldNodeForeColor = Color.decode("0x"+props.getProperty("Color.LightGray50"));
						Color newNodeBgColor = s.getBackgroundColor();
						
						GNode[] objNodes = sComp.getNodesArray();
						// Edge constructs are matched through the schema objects in their scheme
						// definition, and a match sets bound, background and foreground colours.
						// Other constructs are matched on their own scheme names, and only the
						// background is set. Nodes with no match get the grey foreground.
						for(int i = 0; i < objNodes.length; i++) {
							GNode onode = objNodes[i];
							ColorProperty cp = onode.getColor();
							boolean found = false;
							for(Iterator nit = newObjs.iterator(); nit.hasNext(); ) {
								SchemaObject nobj = (SchemaObject)nit.next(); 
								// check if we have an edge
								if(nobj.getConstruct().getName().equals("edge")) {
									Object[] oscheme = nobj.getSchemeDefinition();
									for(int osi = 0; osi < oscheme.length; osi++) {
										Object schobj = oscheme[osi];
										if(schobj instanceof SchemaObject) {
											SchemaObject obj = (SchemaObject) schobj;
											// Node labels are compared with
											// getSchemeNamesString(true), so the builder's node
											// names must use the same form.
											if(onode.getLabel().equals((obj.getSchemeNamesString(true)))) {
												cp.setBoundColor(newNodeColor);
												cp.setBgColor(newNodeBgColor);
												cp.setFgColor(newNodeForeColor);
												found = true;
											}
										}
									}
								} else {
									if(onode.getLabel().equals((nobj.getSchemeNamesString(true)))) {
										onode.getColor().setBgColor(newNodeColor);
										found = true;
									}
								}
								// The search stops at the first matching object, so a node is
								// coloured once even if several gathered objects match it.
								if(found) break;
							}
							if(!found) {
								cp.setFgColor(oldNodeForeColor);
							}
						}
						
					}
					
				} catch(Exception ex) {
					gviz.showError("Viewing schema", "Failed to prepare graph view", null);
					ex.printStackTrace();
				}
			} else {
				gviz.showError("Viewing schema", "Shape has no data", null);
			}
		}
	}
}
