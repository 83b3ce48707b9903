/*
 * Holds the background, foreground and boundary colours that shapes draw with; when no foreground
 * is given, one is chosen to contrast with the background.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.io.Serializable;

public class ColorProperty implements Serializable{

private static final long serialVersionUID = 389278167000012010L;
private Color bgColor;
  private Color fgColor;
  private Color boundColor;

  /**
   * ARGB ints, suitable for setBgColor(int).
   */
  public final static int WHITE_COLOR = Color.WHITE.getRGB();
  public final static int GRAY_COLOR = Color.GRAY.getRGB();
  public final static int BLACK_COLOR = Color.BLACK.getRGB();

  public ColorProperty() {
    this(Color.WHITE, Color.BLACK, Color.BLACK);
  }

  public ColorProperty(Color bgColor) {
    this(bgColor, null, bgColor);
  }

  public ColorProperty(Color bgColor, Color fgColor, Color boundColor) {
    this.bgColor = bgColor;
    // Only red and blue decide: Color(255,0,0) gets a white foreground, Color(0,255,0) a black
    // one. bgColor must be non-null here, or getBlue throws NullPointerException.
    if (fgColor == null) {
      if (bgColor.getBlue() < 200 && bgColor.getRed() < 200) {
        this.fgColor = Color.BLACK;
      }
      else {
        this.fgColor = Color.WHITE;
      }
    }
    else {
      this.fgColor = fgColor;
    }

    this.boundColor = boundColor;
  }

  public void setBgColor(Color c1) {
	  bgColor = c1;
  }
  
  public void setBgColor(int rgb) {
    // Color(int) ignores the top byte, so the result is always opaque.
    bgColor = new Color(rgb);
  }

  public void setFgColor(Color c1) {
	  fgColor = c1;
  }
  
  public void setBoundColor(Color c1) {
	  boundColor = c1;
  }

  public Color getBgColor() {
    return bgColor;
  }

  public Color getFgColor() {
    return fgColor;
  }

  public Color getBoundColor() {
    return boundColor;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("\n\tbg: " + bgColor);
    sb.append("\n\tfg: " + fgColor);
    sb.append("\n\tbc: " + boundColor);
    return sb.toString();
  }
}
