/*
 * Represents a graph node; construction is handed to GShape, and the node draws itself in one of
 * three ways. It can draw through an attached display shape, through a scripted shape built from a
 * display script on the first draw, or as a default oval with an optional bounding box, outline
 * and label. Sizes, colours and stroke widths are read from Node.* properties, and the node's own
 * size is capped at Node.MaxWidth and Node.MaxHeight. Highlight and control shapes are created
 * once on request and then reused.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.gui.graph.script.Script;
import uk.ac.ic.doc.automed.p2p.gui.reps.ScriptFactory;

public class GNode extends GShape {
	private static final long serialVersionUID = 389278167000012003L;
	
	public GNode(String label, Properties props){
		this(label, (Object) null, props);
	}

	public GNode(String label, Object data, Properties props){		
		super(label, null, null, data, true, null, null, props);
	}
	
	public GNode(String label, Object data, Properties props, GShape displayShape){	
		super(label, data, props, displayShape);
	}
	
	public GNode(String label, Object data, Properties props, String displayScript){
		super(label, data, props, displayScript);
	}
	
	public GNode(String label, ColorProperty color, Object data, Properties props, String displayScript){
		super(label, color, data, props, displayScript);
	}
	
	public void setBound(Dimension d){
		// A null size falls back to the default bound, which comes from the display shape if there
		// is one, and otherwise from the Node.Max* properties.
		if (d == null) d = getDefaultBound(null);
		setBound(d.getWidth(), d.getHeight());
	}
	
	public Dimension getDefaultBound(Graphics g){
		if (displayShape != null) return displayShape.getDefaultBound(g);
		
		String maxHStr = props.getProperty("Node.MaxHeight");
		String maxWStr = props.getProperty("Node.MaxWidth");
		
		// A missing key gives 0, so with no limits set the default bound is 0 by 0.
		double maxW = maxWStr!=null?Double.parseDouble(maxWStr):0;
		double maxH = maxHStr!=null?Double.parseDouble(maxHStr):0;
		return new Dimension((int)maxW, (int)maxH);
	}
	
	public void setBound(double w, double h){
		double maxW = 0, maxH = 0;
		if (props != null){		 
		  String maxHStr = props.getProperty("Node.MaxHeight");
		  String maxWStr = props.getProperty("Node.MaxWidth");
		  maxW = maxWStr!=null?Double.parseDouble(maxWStr):0;
		  maxH = maxHStr!=null?Double.parseDouble(maxHStr):0;
		}
		double _w = w, _h=h;
		// Each side is capped at its maximum: with Node.MaxWidth 40, a width of 60 becomes 40 and
		// a width of 30 stays 30. A missing key or null props makes the cap 0, so any positive
		// size becomes 0.
		if (w>maxW) _w = maxW;
		if (h>maxH) _h = maxH;
		
		if (bound != null) bound.setSize(_w, _h);
		else bound = new Dimension((int)_w, (int)_h);
		// The display shape receives the uncapped w and h, so it can be larger than the node's own
		// bound.
		if (displayShape!=null) displayShape.setBound(w, h);
	}
	
	protected void setColorProperty(Properties props){
		if (props!=null){
			if (color==null) color = new ColorProperty();		
			// A fill colour keyed by the node's label takes precedence over the general
			// Node.FillColor. Values are hex digits without a prefix, and any colour that is not
			// set is passed on as null.
			String myfill = this.getLabel() + ".Node.FillColor";
			Color bg=null, fg=null, bc=null;
			if (props.containsKey(myfill)){
				bg = Color.decode("0x"+props.getProperty(myfill));
			}else if (props.containsKey("Node.FillColor")){
				bg = Color.decode("0x"+props.getProperty("Node.FillColor"));
			}
			if (props.containsKey("Node.ForeColor")) fg = Color.decode("0x"+props.getProperty("Node.ForeColor"));
			if (props.containsKey("Node.StrokeColor")) bc = Color.decode("0x"+props.getProperty("Node.StrokeColor"));
			setColorProperty(bg, fg, bc);
		}
	}
	
	synchronized protected void clear(Graphics g){
		if (bound != null && tlPoint != null){
			double w = bound.getWidth();
			double h = bound.getHeight();
			double x = tlPoint.getX();
			double y = tlPoint.getY();
			// Fills an oval shifted one pixel right and down and two pixels larger each way than
			// the bound, in whatever colour g already holds, so the caller must set the erase
			// colour first.
			g.fillOval((int)x+1, (int)y+1, (int)(w + 2), (int)(h+2));
			
		}
	}
	
	protected void redrawMain(Graphics g){
		if (displayShape != null) displayShape.redraw(g);
		else super.redrawMain(g);
	}
	
	protected void drawMain(Graphics g){
		super.drawMain(g);
		if (!this.getIsVisible()) return;
		
		if (displayShape != null){
			displayShape.draw(g);
		}else if (displayScript != null){
			Point p = this.getPoint();
			Script script = ScriptFactory.getScript(displayScript, g, p, this.getLabel(), props);
			Properties shapeProps = script.getDefaultProperties();			
			GScriptedShape gshape = new GScriptedShape(script.getName(), p, script, shapeProps);
			gshape.setBound(script.getBound());
			gshape.setIsGrouped(true);
			gshape.setIsSelectable(false);
			displayShape = gshape;
			displayShape.draw(g);
		}else{

			Graphics2D g2 = (Graphics2D)g;
			
			Color currentBg = g2.getColor();
			Stroke oldStroke = g2.getStroke();
			
			double x = tlPoint.getX();
			double y = tlPoint.getY();

			String bstrokeStr = props.getProperty("Node.BoundBoxStrokeWidth");
			String filledStr = props.getProperty("Node.Filled");
			String strokeWidthStr = props.getProperty("Node.StrokeWidth");
			
			Color strokec = null, fc = null, bc = null;
			bc = color.getBgColor();
			strokec = color.getBoundColor();
			fc = color.getFgColor();
	
			double w = bound.getWidth();
			double h = bound.getHeight();
			
			double bstrokeWidth = -1;
			double strokeWidth = -1;
			boolean filled = true;
		
			if (bstrokeStr != null) bstrokeWidth = Double.parseDouble(bstrokeStr);
			if (strokeWidthStr != null) strokeWidth = Double.parseDouble(strokeWidthStr);
			if (filledStr != null) filled = Boolean.parseBoolean(filledStr);
			
			g2.setColor(bc);
			
			// The bounding box is drawn only when Node.BoundBoxStrokeWidth is set and positive,
			// and its stroke stays in effect for the outline below.
			if (bstrokeStr!=null && bstrokeWidth > 0){		
				g2.setStroke(new BasicStroke((float)bstrokeWidth));
				g2.drawRect((int)x, (int)y, (int)w, (int)h);	
			}
			
			if (filled) g.fillOval((int)x, (int)y, (int)w, (int)h);
			// The outline needs a positive Node.StrokeWidth, but that value only switches the
			// outline on; the oval is drawn with the stroke already set on g.
			if (strokeWidth > 0 && strokec!=null) {
				g.setColor(strokec);
				g.drawOval((int)x, (int)y, (int)w, (int)h);			
			}
			String drawLabel = props.getProperty("Node.ShowLabel", "true");
			if (Boolean.parseBoolean(drawLabel)) {
				if (fc!=null) g2.setColor(fc);
				// The label's baseline is the node's top-left point, so the text sits above the
				// oval. Without a foreground colour, it takes the colour set last.
				g2.drawString(label, (int)x, (int)y);
			}
			g2.setStroke(oldStroke);
			g2.setColor(currentBg);
		}
	}

	public GShape drawHighlighted(Graphics g, Properties props){
		// The highlight shape is created on the first call and cached in hshape; later calls
		// return it unchanged and ignore the g and props they are given.
		if (hshape == null){
			if (displayShape != null) hshape = displayShape.drawHighlighted(g, props);
			else hshape = new GCircle(getLabel(), this.getPoint(), this.getBound(), props);
		}
		return hshape;
	}
	
	public GShape drawControl(Graphics g, Properties props){
		// Like the highlight shape, the control shape is built once and reused. When there is no
		// display shape, it is a GRectangle over the node's point and bound.
		if (cshape == null){
			if (displayShape != null) cshape = displayShape.drawControl(g, props);
			else cshape = new GRectangle(this.getPoint(), this.getBound(), props);
		}
		return cshape;
	}
	
	
	protected void highlightLabel(Graphics g){
		String hlstr = props.getProperty("Node.HighlightLabel");
		if (hlstr == null) hlstr = props.getProperty("HighlightLabel");
		// Node.HighlightLabel is checked before the general HighlightLabel key. When highlighting
		// is on, Node.HighlightedColor and Node.HighlightedStrokeWidth must both be present,
		// because decoding a missing value throws.
		boolean hl = hlstr!=null?Boolean.parseBoolean(hlstr):false;
				
		if (label != null && hl){
 		 	Color hc = Color.decode("0x" + props.getProperty("Node.HighlightedColor"));
			int sw = (int)Double.parseDouble(props.getProperty("Node.HighlightedStrokeWidth"));
			highlightLabel(g, hc, sw);
		}
	}
	
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString()).append("; ").append(this.getPoint() + "");
		return sb.toString();
	}

	
}
