/*
 * Draws a label either on one centered line or, when the "WrapText" property is true and
 * "WrapColumn" is positive, as fixed-length segments stacked by the inner TextBlock. preDraw picks
 * the mode and sets the bound; drawMain calls it itself before reading that bound. On entering
 * wrap mode the previous bound is saved in unwrappedBound, and it is restored when wrapping is
 * switched off or clear runs.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;

public class TextBox extends GShape {
	
	// the dimension used prior to wrapping text
	private Dimension unwrappedBound;
	
	// the block used if text is to be wrapped
	private TextBlock wrappedText ;
	
	public TextBox(Point p, Dimension bound, Properties props) {
		this("", "", p, bound, props);
	}
	
	public TextBox(String label, Point p, Dimension bound, Properties props) {
		this(label, "",p, bound, props);
	}
	
	public TextBox(String label, String name, Point p, Dimension bound, Properties props) {
		super(label, p, bound, props);
		this.name = name;
	}

	/**
	 * The measured size is cached in defBound on the first call, so later label changes do not
	 * alter it; with a null label and nothing cached, null is returned.
	 */
	public Dimension getDefaultBound(Graphics g) {
		if (defBound == null && label != null) {			
			double[] bounds = getStringBounds(g, label);
			defBound = new Dimension((int)bounds[0], (int)bounds[1]);
		}
		return defBound;
	}
	 
	/**
	 * A missing value, or anything other than "true" in any letter case, gives false.
	 */
	public boolean isWrapped() {
		String wrapped = props.getProperty("WrapText");
		if (wrapped != null) {
			return Boolean.parseBoolean(wrapped);
		}			
		return false;		
	}
	 
	/**
	 * An unset property gives -1; a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getWrapColumn() {
		String wc = props.getProperty("WrapColumn");
		if (wc != null) {
			return Integer.parseInt(wc);
		}			
		return -1;		
	}
	 
	 
	public void preDraw(Graphics g) {		
		int wc = getWrapColumn();
		if (isWrapped() && wc > 0) {
			// The block is rebuilt only when absent or when the shape is flagged changed, so
			// repeated calls reuse the same lines and bound.
			if (wrappedText == null || super.isChanged() ) {
				// insets offset the top&bottom and left&right of the text in the block				
				double insetTop = 5,
					   insetBot = 5,
					   insetLeft = 2,
					   insetRight = 2;	 
				double lineSpace = 5;
				Insets tbin = new Insets(5,2,5,2);
				wrappedText = new TextBlock(tbin,5);
				
				// split the label string into vector of strings on wrap column chars
				StringBuffer sb = new StringBuffer();
				// A segment closes after each character whose index is a positive multiple of wc,
				// so the first segment holds wc+1 characters. Example: "abcdefgh" with wc=3 emits
				// "abcd" at i=3 and "efg" at i=6, leaving "h".
				for (int i=0; i<label.length(); i++) {
					sb.append(label.charAt(i));
					if ( i>0 && i % wc == 0) {
						String seg = sb.toString();
						wrappedText.add(seg);
						sb.delete(0,sb.length());
					}
				}
				// Adds the leftover characters; this is an empty line when the last character
				// closed a segment.
				wrappedText.add(sb.toString());
			
				Dimension tb = wrappedText.getBound(g);
				// The final size is the block's text size plus the insets, so 100x40 text gives
				// 104x50.
				double nw = tb.width + tbin.left + tbin.right,
					   nh = tb.height + tbin.top + tbin.bottom;
													 				
				// update bounds
				Dimension eb = this.getBound();
				if (eb == null) {
					eb = getDefaultBound(g);					
				}
				// Kept so that leaving wrap mode or calling clear can restore the pre-wrap size.
				unwrappedBound = new Dimension(eb);
				setBound((int)nw, (int)nh);
			}
		} else {
			// Wrapping was on but no longer applies, so the block is dropped and the saved bound
			// restored.
			if (wrappedText != null) {
				// reset original bounds
				wrappedText.clear();
				wrappedText = null;
				setBound(unwrappedBound.width, unwrappedBound.height);
			} else {				
				// Never wrapped: the label's measured size is used only when no bound has been
				// set.
				Dimension eb = getBound();
				if (eb == null) {
					eb = getDefaultBound(g);
					setBound(eb);
				}
			}
		}
	}

	 protected void drawMain(Graphics g) {
			super.drawMain(g);
	        Graphics2D g2 = (Graphics2D) g;
			Color currentColor = g.getColor();
			Stroke oldStroke = g2.getStroke();
			String strokeStr = props.getProperty("StrokeWidth");
			Color bc = color.getBgColor();
			Color fc = color.getFgColor();
			double strokeWidth = 1;
			if (strokeStr != null) {
				strokeWidth = Double.parseDouble(strokeStr);
			}
					
			double tlx = tlPoint.getX(),
			   	   tly = tlPoint.getY();
			
			g2.setColor(fc);
			g2.setStroke(new BasicStroke((float)strokeWidth));
			
			if (label != null) {
				double[] lblBounds = getLabelBounds(g);
				double th = lblBounds[1];
				double tw = lblBounds[0];
				// Called here so the bound read next matches the current wrap settings.
				this.preDraw(g);
				Dimension b = getBound();					
				// background
				if (bc != null) {
					Point p = getPoint();
					if (p != null && b != null) {
						double pX = p.getX(),
							   pY = p.getY(), 
							   pX1 = pX+b.width,
							   pY1 = pY+b.height;
						Color cw = Color.WHITE;
						Color oc = g.getColor();
						g.setColor(cw);
						g.fill3DRect((int)pX, (int)pY, b.width, b.height, true);
						g.setColor(oc);
						GuiToolKit.drawOverlay(
							g, bc, new int[]{(int)pX, (int)pX1}, new int[]{(int)pY, (int)pY1});
					}
				}
				
				// text wrapping if needed
				if ( wrappedText!= null ) {
					// should be drawn using the text block drawer
					wrappedText.drawAt(tlPoint, g2);
				} else {
					if (bc != null) {
						Color ocolor = g.getColor();				
						Point p = getPoint();
						if (p != null && b != null) {
							double pX = p.getX(),
								   pY = p.getY(), 
								   pX1 = pX+b.width,
								   pY1 = pY+b.height;
							GuiToolKit.drawOverlay(g, bc, new int[] {(int)pX, (int)pX1}, new int[] {(int)pY, (int)pY1});
						}
					}
					double w1 = b.getWidth(),
				   	   	   h1 = b.getHeight();
					// Centres the text in the bound. Example: an 80x30 bound and 40x10 text give
					// gX=20 and gY=10, so the baseline sits 20 below the top and the text starts
					// 20 from the left.
					double gX = 0.5*(w1 - tw),
				   		   gY = h1-(0.5*h1+ 0.5*th);
					int x1 = (int)(tlx+gX),
					    y1 = (int)(tly+th+gY);
					
					g2.setColor(fc);
					g2.drawString(label,x1, y1);
				}
			}	
			g2.setColor(currentColor);
			g2.setStroke(oldStroke);
	}
	 
	/**
	 * Resets to the pre-wrap state so the next preDraw starts from the restored bound.
	 */
	public void clear() {
		if (wrappedText != null) {
			wrappedText.clear();
			wrappedText = null;
		}
		if (unwrappedBound != null) {
			setBound(unwrappedBound.width, unwrappedBound.height);
			unwrappedBound = null;
		}
	}

	class TextBlock {
		private Vector lines;
		private double lineSpace;
		private Insets insets;
		private Dimension bound;
		
		public TextBlock(Insets insets, double lineSpace) {
			this.lineSpace = lineSpace;
			this.insets = insets;
			lines = new Vector();
		}
		
		public void add(String line) {
			lines.add(line);
		}
		
		public Vector getText() {
			return lines;
		}
		
		/**
		 * Width is the widest line; height adds each line plus lineSpace and then removes the last
		 * spacing, so two 12-high lines give 29. The result is cached until clear.
		 */
		public Dimension getBound(Graphics g) {
			if (bound == null) {
				double maxW = 0, h=0;
				double[] lb;
				for(Iterator it=lines.iterator(); it.hasNext();) {
					String l = (String)it.next();
					lb = getStringBounds(g, l);
					if (lb[0] > maxW) maxW = lb[0];
					h+=lb[1]+lineSpace;
				}				
				h-=lineSpace;
				bound = new Dimension( (int)maxW, (int)h);
			}
			
			return bound;
		}
		
		/* draws the lines at the given point */
		public void drawAt(Point p, Graphics g) {
			// y advances by each line's height before drawing, because drawString places text on
			// its baseline.
			double x = p.getX()+insets.left, y = p.getY()+insets.top;
			double[] lb;
			for(Iterator it=lines.iterator(); it.hasNext();) {
				String l = (String)it.next();
				lb = getStringBounds(g, l);
				y+= lb[1];
				g.drawString(l, (int)x, (int)y);
				y+=lineSpace;
			}			
		}		
		
		public void clear() {
			lines.clear();
			bound = null;
		}
	}
}
