/*
 * Draws a box that shows typed text from its own buffer, followed by a "|" caret, with the label
 * centred above the box.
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

public class InputTextBox extends TextBox {
	
	private StringBuffer input = new StringBuffer();
	
	public InputTextBox(Point p, Dimension bound,
			Properties props)
	{
		super("", "", p, bound, props);
	}
	
	public InputTextBox(String label, Point p, Dimension bound, Properties props)
	{
		super(label, "", p, bound, props);
	}
	
	public InputTextBox(String label, String name, Point p, Dimension bound, Properties props)
	{
		super(label, p, bound, props);
	}

	/**
	 * The shape's colour object wins, and the FillColor and ForeColor hex properties are used only
	 * when it has no colour. A stroke is set only for a positive StrokeWidth.
	 */
	protected void drawMain(Graphics g)
	{
	  super.drawMain(g);
	  Graphics2D g2 = (Graphics2D) g;
	  Color currentColor = g.getColor();
	  Stroke oldStroke = g2.getStroke();
      
	  String bcStr = props.getProperty("FillColor");
	  String fcStr = props.getProperty("ForeColor");
	  String strokeStr = props.getProperty("StrokeWidth");
	  
	  Color bc = color.getBgColor();
	  Color fc = color.getFgColor();
	  
	  double strokeWidth=0.0;
	  
	  if (bc == null && bcStr != null)
		  bc = Color.decode("0x"+bcStr);
	  if (fc == null && fcStr != null)
		  fc = Color.decode("0x"+fcStr);
	  if (strokeStr != null)
		  strokeWidth = Double.parseDouble(strokeStr);
	  
	  double tlx = tlPoint.getX();
	  double tly = tlPoint.getY();
	  double w1 = bound.getWidth();
	  double h1 = bound.getHeight();
	  
	  if (strokeWidth > 0.0)
		  g2.setStroke(new BasicStroke((float) strokeWidth));
	  
	  if (bc != null)
	  {
		  g2.setColor(bc);
	      g2.fillRect((int) tlx, (int) tly, (int) w1, (int) h1);
	  }
	  
	  if (fc != null)
	  {
		  g2.setColor(fc);
		  g2.drawRect((int) tlx, (int) tly, (int) w1, (int) h1);
	  }
	  
	  if (fc != null)
		  g2.setColor(fc);
	  

	  
	  // drawString places the text baseline 2 pixels right of and below the top-left corner.
	  double px = tlx+2;
	  double py = tly+2;
	  String PROMPT = "|";
	  
	  g2.drawString(input.toString()+PROMPT, (int) px, (int) py);
	  
	  if (label != null)
	  {
		  // label is centred horizontally above the box
		  double[] lblBounds = getLabelBounds(g);
		  double th = lblBounds[1];
		  double tw = lblBounds[0];
		  // Example: a width of 100 and text width of 40 give an offset of 30. A height of 20 and
		  // text height of 10 put the baseline 15 above the top.
		  double lX = 0.5*(w1-tw);
		  double lY = 0.5*h1+0.5*th;
		  
			int x1 = (int) (tlx + lX);
			int y1 = (int) (tly - lY);
			
			g2.drawString(label, x1, y1);
	  }
	  
	  g2.setColor(currentColor);
	  g2.setStroke(oldStroke);
	}
}
