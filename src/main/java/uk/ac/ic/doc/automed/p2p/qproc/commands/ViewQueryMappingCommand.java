package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collection;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.SemiPolygonComponent;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.util.graph.impl.DNode;

public class ViewQueryMappingCommand extends ViewEdgeMappingCommand {
	private static final String zerox = "0x";
	/**
	 * 2^24 = 16777216, one past the largest 24-bit RGB value, so a remainder by it always fits in
	 * red, green and blue.
	 */
	private static final int HEX_COLOR_BASE = (int)Math.pow(2, 24);
	// suffix used to generate colours for extension/intension mappings
	private static final String HEX_COLOR_AFFIX = "05ff";
	
	// Green
	private static final Color HDM_COLOR = Color.decode("0x0d8326");
	
	private final Class shapeClass = SemiPolygonComponent.class;
	
	private Point originPoint = null;
	private final int vgap = 20;
	
	// gap between the 2 distributed graph views
	private final int vqgap = 80;
	
	public ViewQueryMappingCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "ViewQueryMapping";
		mode = 4;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		GraphUI gui = gviz.getGraphGUI();
		final String title = "View query mapping";
		// Check for event source data first
		final QueryMapping qmap = (QueryMapping)e.getSource();
		
		if(qmap != null) {
			final Dimension bound = new Dimension(320, 300);
			Collection eshapes;
			Point p = null;
			
			// search shapes for HDM graph
			eshapes = gviz.searchShapesByObjectType(gui, qmap.getClass());
			
			// No shapes of this mapping class yet means this is the first mapping drawn. The
			// origin is worked out here and reused for later ones.
			if(eshapes == null) {
				// assume first entry-- start drawing at bottom/middle 
				// of hub graph
				double[][] bpoints = gviz.getBorderPointsByObjectType(gui, DNode.class);
				// bpoints[0] and bpoints[1] are taken as the min and max corners of the hub graph
				// border.
				double mx = bpoints[0][0];
				double Mx = bpoints[1][0];
				double My = bpoints[1][1];
				double dx = .5*(Mx+mx);
				// if origin point is outside the bounds of the hub graph then reset
				double hb = .5*bound.width;
				// Keeps the left half of the box on screen. With width 320, a centre x at or below
				// 160 is held at 160.
				if( dx <= hb ) Mx = hb;
				else Mx = dx;
				// Centres the box vqgap plus half its height below the hub graph, e.g. a bottom of
				// 400 gives 400 + 80 + 150 = 630.
				My += vqgap + (.5*bound.height);
				originPoint = new Point((int)Mx, (int)My);
				p = originPoint;
			} else {
				int num = eshapes.size();
				// reposition for the new object based on display order
				double x = originPoint.getX();
				double y = originPoint.getY() + num*.5*bound.height + num*vgap;
				p = new Point((int)x, (int)y);
			}
			
			// The same schema name and type always give the same node colour.
			final String cinput = qmap.getSchemaName()+qmap.getType();
			final Color nodeColor = generateColorFromStr(cinput);
			
			// TODO use separate method to determine colour in future
			final Color edgeColor = HDM_COLOR;
			GuiToolKit.drawHDMGraph(gviz, gui, p, qmap, shapeClass, bound, nodeColor, edgeColor);
		} else {
			gviz.showError(title, "No mappings in the result set to view", null);
		}
	}

	
	  /**
	   * Generates a color based on a string
	   * @param text input the colour is derived from
	   * @return colour derived from the hash of the text
	   */
	private Color generateColorFromStr(String text) {
		// base colour on hashcode of string
		String hexStr = GuiToolKit.hash(text.getBytes());
		final int hashCode = hexStr.hashCode();
		// The remainder keeps the value within 24 bits, e.g. a hash of 16777217 gives 1, decoded
		// from "0x1".
		final int mod = Math.abs(hashCode)%HEX_COLOR_BASE;
		String hstr = Integer.toHexString(mod);
		Color c = Color.decode(zerox+hstr);
		return c;
	}
	  
	  /**
	   * Generates colour for a mapping from the string "0" + mapping type,
	   * with HEX_COLOR_AFFIX appended for mapping types 7 and 8.
	   * 
	   * @param omap mapping to colour
	   * @return colour for the mapping
	   */
	  @SuppressWarnings("unused")
	  private Color generateMappingColor(final ObjectMapping omap) {
	    int mapType = omap.getType();
	    String asStr = null;
	    
	    // Types 7 and 8 get HEX_COLOR_AFFIX appended, so type 7 hashes "0705ff" rather than "07"
	    // and gets a different colour.
	    if(mapType == 8 
	    		|| mapType == 7) {
	        asStr = "0"+mapType+HEX_COLOR_AFFIX;
	      } else {
	        asStr = "0"+mapType;
	      } 
	    return generateColorFromStr(asStr);
	  }
}
