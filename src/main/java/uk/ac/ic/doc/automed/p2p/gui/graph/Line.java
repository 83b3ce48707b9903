/*
 * Draws a straight line from the shape's top-left point to that point plus its bound, with an
 * optional label centred on the box.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Properties;

public class Line extends GShape {
	
	public Line(Point p, Dimension bound,
			Properties props)
	{
		this("", p, bound, props);
	}
	
	public Line(String label, Point p, Dimension bound, Properties props)
	{
		super(label, p, bound, props);
	}

	protected void drawMain(Graphics g)
	{
	  super.drawMain(g);
	  Graphics2D g2 = (Graphics2D) g;
	  Color currentColor = g.getColor();
	  Stroke oldStroke = g2.getStroke();
      
	  String colorStr = props.getProperty("FillColor");
	  // A ".FillColor" entry overrides "FillColor", and with neither set the default background
	  // colour is used.
	  String ccolorStr = props.getProperty(".FillColor");
	  String strokeStr = props.getProperty("StrokeWidth");
	  String strokeStyleStr = props.getProperty("StrokeStyle");
	  
	  if (ccolorStr != null) 
		  colorStr = ccolorStr;
	  
	  Color c = color.getBgColor(); // get default color
	  if (colorStr != null)
		  c = Color.decode("0x"+colorStr);
		  
	  
	  // Width defaults to 1 and style to "1" when the properties are missing.
	  double strokeWidth=1; 
	  if (strokeStyleStr == null)
		  strokeStyleStr = "1";
	  if (strokeStr != null)
		  strokeWidth = Double.parseDouble(strokeStr);
	  
	  double tlx = tlPoint.getX();
	  double tly = tlPoint.getY();
	  double w1 = bound.getWidth();
	  double h1 = bound.getHeight();
	  
	  // With both offsets at zero, X[0],Y[0] is the top-left point and X[2],Y[2] is the opposite
	  // corner, so the line runs diagonally across the bound.
	  double zX=0; double zY=0;
	  int[] X = {
				(int) (tlx-zX), (int) (tlx+zX), 
				(int) (tlx+w1+zX), (int) (tlx+w1-zX)
		};
	  int[] Y = {
				(int) (tly+zY), (int) (tly-zY),
				(int) (tly+h1-zY), (int) (tly+h1+zY)
		};
	  

	  g2.setColor(c);
	  setStrokeStyle(g2, (float) strokeWidth, strokeStyleStr);
	  g2.drawLine(X[0], Y[0], X[2], Y[2]);
	  
	  if (label != null)
	  {
		  // label is repositioned to the centre of the box
		  Point center = getCenter();
		  double[] lblBounds = getLabelBounds(g);
		  // Centred horizontally over the bound, with the label's height split around the centre's
		  // y.
		  g2.drawString(label, 
				  (int)(tlx + (w1-lblBounds[0])*0.5), 
				  (int) (center.getY() - (0.5*lblBounds[1]))
				  );
	  }
	  
	  g2.setColor(currentColor);
	  g2.setStroke(oldStroke);
	}
	
}
