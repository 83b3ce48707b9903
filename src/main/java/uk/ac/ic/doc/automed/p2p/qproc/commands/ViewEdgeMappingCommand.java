/*
 * Shows the object mappings attached to a selected query-graph edge as context shapes drawn beside
 * that edge. actionPerformed resolves the edge from the clipboard or the model selection.
 * displayDetailedMapping reveals mappings that already have shapes and passes the rest to
 * displayMapping. displayMapping may clear or trim the edge's existing context shapes, depending
 * on the Shift key and KEEP_TO_MAX_SHAPES, before drawMappingShape sizes and draws each new shape.
 * drawMappingShape reuses the class and size of trimmed shapes when there are any, and otherwise
 * derives them from the edge bounds and the number of shapes already around the edge.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.GuiConstants;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.operator.SchemaGraphBuilder;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * Define view of a particular edge in the query graph
 * -views all mappings
 *
 */
public class ViewEdgeMappingCommand extends GCommand
{
	/**
	 * Reassigned from gviz.getModel() at the start of every actionPerformed call.
	 */
	protected QPlannerDataModel gmodel = null;
	
        /**
         * Created on the first drawHDMGraph call and cleared, not recreated, on later calls.
         */
        private SchemaGraphBuilder sfb;
        private static final String zerox = "0x";
        /**
         * 2^24 = 16777216, the count of 24-bit RGB values; hash codes are reduced modulo this so
         * the result fits in 0x000000..0xffffff.
         */
        private static final int HEX_COLOR_BASE = (int) Math.pow(2, 24);
        /**
         * Appended to the type string for mapping types 7 and 8 in generateMappingColor.
         */
        private static final String HEX_COLOR_AFFIX = "05ff";
        // a shade of dark green
        private static final Color HDM_COLOR = Color.decode(zerox+"0d8326"); 
        /**
         * Number of context shapes kept around an edge when the trimming path of
         * removeShapeContext is taken.
         */
        private static final int MAX_CXT_SHAPES = 2;
        /**
         * Off by default; when true, displayMapping trims an edge's context shapes to
         * MAX_CXT_SHAPES before drawing, and the trimmed shapes guide drawMappingShape.
         */
        private static boolean KEEP_TO_MAX_SHAPES = false;

	public ViewEdgeMappingCommand(GraphViz gviz)
	{
		super(gviz);
		cmdID="ViewEdgeData";
	}

	public void actionPerformed(ActionEvent e)
	{
		gmodel = (QPlannerDataModel) gviz.getModel();
		GraphUI gui = gviz.getActiveGraphUI();
		if (gmodel != null) {
			// The clipboard selection takes priority; the model's selected shape is used only when
			// the clipboard holds nothing.
			GShape shape = (GShape) gviz.getClipboard().getSelectedObject();
			if (shape == null) {
				shape = gmodel.getSelectedShape();
			}
			if (shape != null) {
				Object shapeID = shape.getID();
				if (shape instanceof GEdge) {
					GEdge gedge = (GEdge) shape;
					int selectedIndex = 0;
					try {
						// The graph-level Edge found for the shape is the key under which the
						// model stores this edge's mappings.
						Edge edge = (Edge) gviz.searchObjectByShape(gui, shape);
						
						selectedIndex = displayDetailedMapping(gedge, edge, gmodel);
					} catch (AutoMedException ex) {
						gviz.showError("Display mapping", "Failed to display mappings", ex);
					}
				}

				// The shape is deselected whether or not it was an edge and whether or not the
				// display succeeded.
				gviz.deselectShape(shape);
			}
		} else {
			gviz.showInfo("Display mapping", "Please select an edge");
		}
	}

	/**
	 * @param gedge
	 * @param edge
	 * @param gmodel
	 * @return newly selected value of the edge based on user selection in the
	 * 		mapping object dialog
	 * @throws AutoMedException
	 */
	private int displayDetailedMapping(GEdge gedge, Edge edge, QPlannerDataModel gmodel)
			throws AutoMedException
	{
		// The method returns 0 in every case, because selectedIndex is never reassigned here.
		String title = "View edge mapping";
		int selectedIndex = 0;
		QueryPlannerResult qpresult = (QueryPlannerResult) gmodel.getQueryPlannerResult();
		
		GraphUI gui = gviz.getGraphGUI();
		GTree qtree = (GTree) qpresult.getQueryGraph();
		// The user data stored for the edge is cast to a Collection of ObjectMapping; a null
		// result means there is nothing to show.
		Object obj = gmodel.getUserDataByEdge(edge);

		ObjectMapping omap = null;
		if (obj != null) {
		    Collection mappings = (Collection) obj;
			Collection toDisplay = new ArrayList();
			
                        GShape s = null;
                        
                        Iterator it = mappings.iterator();
                        while (it.hasNext()) {
                            ObjectMapping m = (ObjectMapping) it.next();
                            // A mapping that already has a shape in this UI is only made visible
                            // again, and only mappings without a shape are collected, so repeated
                            // runs don't draw duplicates.
                            s = gviz.searchShapeByObject(gui, m);
                            if (s != null) {
                                if (!s.getIsVisible()) {
                                   s.setIsVisible(true);
                                }
                            }
                            else {
                                toDisplay.add(m);
                            }
                        }
                        
                        // When every mapping already had a shape, displayMapping is skipped, so
                        // its Shift-key clearing doesn't run either.
                        if (!toDisplay.isEmpty()) {
                            displayMapping(gedge, edge, toDisplay, gui);
                        }
		}
		else {
			gviz.showError(title, "No object mappings to view", null);
		}

		return selectedIndex;
	}

	/**
	 * Single-mapping variant: highlights the mapping's registered shape if there is one; otherwise
	 * it draws a new shape, optionally trimming the edge's context first.
	 */
	protected void displayMapping(GEdge gedge, Edge edge, ObjectMapping omap, GraphUI gui)
		throws AutoMedException
	{
		Object omapShapeID = gviz.searchShapeByObject(omap);
		System.out.println("ViewEdgeMappingCommand.displayMapping() for edge: "+edge.getHDMString());
		if (omapShapeID != null) {
			// this object has already been displayed
			GShape omapShape = gviz.getShape(omapShapeID);
			if (omapShape != null) {
				// for intersection matching, set it to selectable
				omapShape.setIsSelectable(true);
				gviz.drawHighlightedShape(gui, omapShape, null);
			}
			else {
				System.err.println("Could not find shape with ID "+omapShapeID);
			}
		}
		else {
			// find the node in this edge that is the source of this mapping
                        Object qnode1 = gedge.getNode(0).getData();
                        Node node1 = edge.getSource();
			int nodeIndex = 0;
			if (node1.getData().equals(qnode1)) nodeIndex = 0;
			else nodeIndex = 1;
                      
			Properties props = (Properties) gviz.getProperty().clone();
			props.setProperty("AutoUpdate", "true");
			KQueryMain km = (KQueryMain) gviz.getAppContext();
			// Precedence makes this (KEEP_TO_MAX_SHAPES & km != null) ? !shiftDown : false, so
			// trimming happens only when the flag is on, an application context exists and Shift
			// is not held.
			boolean toRemove = KEEP_TO_MAX_SHAPES & km != null ? !km.getScreenHandler().isShiftDown() : false;
			Collection removed = null;
			if (toRemove) {
				removed = gviz.removeShapeContext(gedge, MAX_CXT_SHAPES, false);	
			}

			// removed stays null unless trimming ran, and drawMappingShape then sizes the shape
			// from the edge instead.
			omapShapeID = drawMappingShape(removed, omap, edge, gedge);
		}
		System.out.println(" object mapping "+omap.getID()+" -> to shape: "+omapShapeID);
	}

	protected void displayMapping(GEdge gedge, Edge edge, Collection mappings,
			GraphUI gui) throws AutoMedException
	{
		KQueryMain km = (KQueryMain) gviz.getAppContext();
		// Holding Shift wipes every context shape of the edge (limit -1) before drawing. Without
		// Shift, the existing shapes stay and only lose their highlight, unless KEEP_TO_MAX_SHAPES
		// trims them to MAX_CXT_SHAPES.
		boolean clearExisting = km != null && km.getScreenHandler().isShiftDown();
		Collection removed = null;
		if (clearExisting) {
			// remove all context shapes of the edge
			gviz.removeShapeContext(gedge, -1, false);
		}
		else if (KEEP_TO_MAX_SHAPES) {
					removed = gviz.removeShapeContext(gedge, MAX_CXT_SHAPES, false);
		}
		
		// Context shapes are fetched after any removal, so only the remaining ones are
		// unhighlighted.
		Collection cxtShapes = gviz.getContextShapes(gui, gedge);
		if (cxtShapes != null) {
			Iterator it = cxtShapes.iterator();
			while(it.hasNext()) {
					GShape s = (GShape) it.next();
			
					if (s.isHighlighted()) {
						s.setIsHighlighted(false);
					}
			}
		}
		Iterator omapit = mappings.iterator();
		while (omapit.hasNext()) {
			ObjectMapping omap = (ObjectMapping) omapit.next();
			// The same removed collection guides every new shape, so when trimming ran, all
			// mappings drawn in one call share one class and bound.
			drawMappingShape(removed, omap, edge, gedge);
		}
		
	}

        /**
         * Chooses a mapping-shape class and bound, then delegates the drawing to GuiToolKit and
         * returns the new shape.
         */
        private GShape drawMappingShape(Collection removed, ObjectMapping omap, Edge edge, GEdge gedge)
        {
            GraphUI gui = gviz.getGraphUI(gedge);
            GShape omapShape = null;
            Class shapeClass = null;
            Dimension myBound = null;
            Dimension eb = gedge.getBound();
            if (removed != null) {
                    // reuse the shape class of the removed shapes
                    boolean removedClass0 = false;
                    Class cls = null;
                    Iterator it = removed.iterator();
                    while (it.hasNext()) {
                            GShape rs = (GShape) it.next();
                            // The bound of the first removed shape is kept for the new shape; if
                            // removed is empty, myBound stays null.
                            if (myBound == null) {
                                    // use this as default from now on
                                    myBound = rs.getBound();
                            }
                            // The new shape takes MAPPING_CLASSES[0] if any removed shape had that
                            // class, otherwise MAPPING_CLASSES[1].
                            if (rs.getClass().equals(GuiConstants.MAPPING_CLASSES[0])) {
                                    removedClass0 = true;
                                    break;
                            }
                    }
                    if (removedClass0) {
                            shapeClass = GuiConstants.MAPPING_CLASSES[0];
                    }
                    else {
                            shapeClass = GuiConstants.MAPPING_CLASSES[1];
                    }
            }
            else {
                    int numCxtShapes = gviz.getNumContextShapes(gedge);
                    // size the new shape from the diagonal of the edge bounds
                    double bw = eb.getWidth();
                    double bh = eb.getHeight();
                    double dl = Math.sqrt(bw*bw + bh*bh);
                    if (numCxtShapes > 0) {
                            // each further shape gets a smaller height
                            shapeClass = GuiConstants.MAPPING_CLASSES[1];
                            int myIndex = numCxtShapes+1;
                            // Example: an edge bound of 30x40 has diagonal 50. With one shape
                            // already present, myIndex is 2, so the new shape is 50 wide and
                            // 50*0.5/2 = 12.5, truncated to 12, high; a third shape would get
                            // 50*0.5/3, about 8.
                            double myl = dl * 0.5 * (1/(double) myIndex);
                            myBound = new Dimension((int)dl, (int)myl);
                    }
                    else {
                            // The first shape around the edge takes the edge's own bound and the
                            // first mapping class.
                            shapeClass = GuiConstants.MAPPING_CLASSES[0];
                            myBound = new Dimension((int)bw, (int)bh);
                    }
            }

            omapShape = GuiToolKit.drawMappingShape(gviz, gui, edge, gedge, omap, shapeClass, myBound);
            return omapShape;
        }
        
	/**
	 * Builds a keyword-node graph for one mapping and draws it as a 400x300 hub, optionally
	 * clearing the UI first; on any exception it shows the error and returns null.
	 */
	private GShape drawHDMGraph(ObjectMapping omap, Edge edge, GEdge gedge, GraphUI gui, boolean clear)
	{
		GraphComponent omapShape = null;
		try {
			if (clear) {
				gviz.clear(gui, false);
			}
			
			if (sfb == null) {
				sfb = new SchemaGraphBuilder();
			}
			else sfb.clear();
			
			sfb.perform(new Object[]{omap});
			String[] kwdNodes = sfb.getNodes();
			int[][] edges = sfb.getNodeMatrix();
			int w = 400;
			int h = 300;
			
	                // Each call shifts the UI's drawing point 20 pixels right and down, so
	                // successive hubs are offset instead of drawn on top of each other.
	                Point np = (Point) gui.getPoint().clone();
	                np.setLocation((int)np.getX()+20, (int)np.getY()+20);
	                gviz.setPoint(gui, np);        
			omapShape = gviz.drawHub(gui, null, kwdNodes, edges, new Dimension(w, h));
		}
		catch (Exception ex) {
			gviz.showError("Draw mapping", "Could not prepare view for mapping: " +
					omap.getID(), ex);
		}
		return omapShape;
	}

	private Color generateColorFromStr(String str)
	{
		// The hex digest is reduced to a color through its String.hashCode, then the absolute
		// value modulo 2^24. Color.decode reads a hex string shorter than six digits as a number
		// with leading zeros.
		String hexStr = GuiToolKit.hash(str.getBytes());
                int hashCode = hexStr.hashCode();
		int mod = Math.abs(hashCode) % HEX_COLOR_BASE;
		String hstr = Integer.toHexString(mod);
		Color c = Color.decode(zerox+hstr);
		return (c);
	}

	private Color generateMappingColor(ObjectMapping omap)
	{
		int mapType = omap.getType();
		String asStr = null;
		// Types 7 and 8 get the affix, so type 7 gives "0705ff" and type 3 gives "03";
		// "03".hashCode() is 48*31+51 = 1539, so type 3 maps to 0x000603.
		if ((mapType == 8) || (mapType == 7)) {
			asStr = "0"+mapType+HEX_COLOR_AFFIX;
		}
		else asStr = "0"+mapType;
		int hashCode = asStr.hashCode();
		int mod = Math.abs(hashCode) % HEX_COLOR_BASE;
		return Color.decode(zerox+Integer.toHexString(mod));
	}

	private String getColorStr(ObjectMapping omap, boolean isSource)
	{
		String cstr = null;
		// The Display.ObjectGroupBy property of the active UI chooses the key: peer (the default
		// when unset), schema, or for any other value the prefix joined with the scheme
		// definition. isSource picks the source or the target side of the mapping.
		String objGrouping = gviz.getActiveGraphUI().getProperties().getProperty("Display.ObjectGroupBy");
		if (objGrouping == null) objGrouping = "peer";
		if (objGrouping.equals("peer")) {
			if (isSource) {
				cstr = omap.getSourcePeer();
			}
			else {
				cstr = omap.getTargetPeer();
			}
		}
		else if (objGrouping.equals("schema")) {
			if (isSource) {
				cstr = omap.getSourceSchema();
			}
			else {
				cstr = omap.getTargetSchema();
			}
		}
		else {
			if (isSource) {
				cstr = omap.getSourcePrefix()+omap.getSourceSchemeDef();
			}
			else {
				cstr = omap.getTargetPrefix()+omap.getTargetSchemeDef();
			}
		}
		return cstr;
	}
	
	/**
	 * Holder for the result of a join
	 *
	 */
	protected final class JoinResult
	{
		List objects;
		List joinPairs;
		int mapIndex;
		/**
		 * -1 marks a position that has not been set.
		 */
		int firstPos = -1;
		int lastPos = -1;
		
		public JoinResult()
		{
			objects = new LinkedList();
			joinPairs = new LinkedList();
		}
		
		boolean isEmpty()
		{
			// A null list counts as empty.
			return (objects == null || objects.size() == 0);
		}
	}
}
