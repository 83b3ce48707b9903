/*
 * Draws a constraint that links graph shapes and labels it with symbols built from its constraint
 * names. The constructor keeps the referenced shape list and an optional first name.
 * addConstraintName merges further names, and getConstraintNamesAsString turns them into the label
 * through name2Symbol. Drawing goes through _draw, which picks one of two looks. If there is an
 * exact I, E or N name, it draws an arrowed blue line with a boxed label between the first two
 * shapes. Otherwise it draws an orange band from an edge, plus a plain label.
 */
package uk.ac.ic.doc.automed.p2p.gui.reps;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;

public class GConstraint extends GraphComponent {


  /**
   * getNodes, getEdges and _draw cast each element to GShape, and _draw reads the first two
   * elements.
   */
  private List refObjects;
  /**
   * Trimmed constraint names; the constructor always creates this list, so it is never null.
   */
  private List constraintNames;

  public GConstraint(String label, String cname, List refObjects, Properties props) {
    super(label);
    // props is inherited; _draw reads ShowAllConstraints and Color.LightGray50 from it.
    this.props = props;
    this.refObjects = refObjects;
    constraintNames = new ArrayList();
    if(cname != null)
      constraintNames.add(cname.trim());

  }

  public Collection getShapes() {
    return refObjects;
  }

 
  
  public Vector getNodes() {
	 Vector nodes = new Vector();
	 Iterator it = refObjects.iterator();
	 while(it.hasNext()) {
		 GShape s = (GShape)it.next();
		 if(s instanceof GNode)
			 nodes.add(s);
	 }
	 
	 // Returns null, not an empty vector, when no shape is a GNode, so callers must check for
	 // null.
	 if(!nodes.isEmpty())
		 return nodes;
	 return null;
  }

  
 public Vector getEdges() {
		 Vector edges = new Vector();
		 Iterator it = refObjects.iterator();
		 while(it.hasNext()) {
			 GShape s = (GShape)it.next();
			 if(s instanceof GEdge)
				 edges.add(s);
		 }
		 
		 // Likewise null when no shape is a GEdge.
		 if(!edges.isEmpty())
			 return edges;
		 
		 return null;
	  }
	  

  /**
   * Names are matched by substring after trimming, and only the first entry that matches in either
   * direction matters. With ["N"], adding "N" returns at once, since the stored name contains it.
   * Adding "NE" contains "N", so that entry is overwritten, giving ["NE"]. Adding "M" matches in
   * neither direction and is appended.
   */
  public void addConstraintName(String cname) {
    String cn = cname.trim();
    int i=0;
    boolean replace = false;
    for(Iterator it = constraintNames.iterator(); it.hasNext(); i++) {
      String n = (String)it.next();
      if(n.indexOf(cn) > -1) // no need to add, already included
        return;
      else if(cn.indexOf(n) > -1) { // already included but with a different name
        replace=true;
        // The break skips the loop's i++, so i stays at the matched entry's index.
        break;
      }
    }
    if(replace)
      constraintNames.set(i, cn);
    else
      constraintNames.add(cn);
  }

  /**
   * Names beginning with J are gathered after all the others into one parenthesised group. The
   * group opens with J's symbol and a colon, followed by each name's remainder after the J, mapped
   * to its symbol. With ["M","JA"], the result is M's symbol followed by (J's symbol:A's symbol).
   * With no names, it returns an empty string.
   */
  public String getConstraintNamesAsString() {
    StringBuffer sb = null;
    String jpref = "J";
    String jsym = name2Symbol("J");
    StringBuffer jnames = null;
    for(Iterator it = constraintNames.iterator(); it.hasNext();) {
      String n = (String)it.next();
      if(n.startsWith(jpref)) {
        String nr = n.substring(jpref.length());
        if(jnames == null) {
          jnames = new StringBuffer();
          jnames.append("(");
          jnames.append(jsym);
          jnames.append(":");
        }

        nr = name2Symbol(nr);
        jnames.append(nr);
      }
      else {
        if(sb == null)
          sb = new StringBuffer();
        n = name2Symbol(n);
        sb.append(n);
      }
    }

    if(sb == null)
      sb = new StringBuffer();

    if(jnames != null) {
      jnames.append(")");
      sb.append(jnames);
    }
    return sb.toString();
  }


  /**
   * contains needs an exact element, so a merged name such as "NE" does not select this look. A
   * non-null return is the full label, while null sends _draw to the band drawing.
   */
  private String getSemanticConstraintSymbol() {
    if(constraintNames.contains("I"))
      return getConstraintNamesAsString();
    else if(constraintNames.contains("E"))
      return getConstraintNamesAsString();
    else if(constraintNames.contains("N"))
      return getConstraintNamesAsString();
    else
      return null;
  }
  /**
   * Maps each known single-letter name to one Unicode character; any other string, including a
   * multi-letter name, comes back unchanged.
   */
  private String name2Symbol(String cname) {
    String sym = cname;
    if(cname.equals("M"))
      sym = "\u22b3";
    else if(cname.equals("U"))
      sym = "\u22b2";
    else if(cname.equals("R"))
      sym = "\u2192";
    else if(cname.equals("N"))
      sym = "\u22c3";
    else if(cname.equals("E"))
      sym = "\u2285";
    else if(cname.equals("I"))
      sym = "\u2286";
    else if(cname.equals("J"))
      sym = "\u22c8";
    else if(cname.equals("A"))
      sym = "\u2248";

    return sym;
  }

  /**
   * True when both lists have the same size and each own shape is found in the argument by equals;
   * order is ignored.
   */
  public boolean compare(List refObjects) {
    boolean same=true;

    Collection nodes = getShapes();
    if(nodes.size() == refObjects.size()) {
      for(Iterator it=nodes.iterator(); it.hasNext();) {
        Object o = it.next();
        if(!refObjects.contains(o))
          same=false;
      }
    }
    else
      same=false;

    return same;
  }

  public void redrawMain(Graphics g) {
    _draw(g);
  }


  public void drawMain(Graphics g) {
    _draw(g);
  }


  private void _draw(Graphics g) {
    if(!getIsVisible())
      return;

    List shapes = (List)this.getShapes();

    // In highlight-only mode nothing is drawn unless at least one referenced shape reports
    // isActive.
    if(getIsVisibleOnHighlighted()) {
      boolean todraw=false;
      for(Iterator it=shapes.iterator();it.hasNext();) {
        GShape s = (GShape)it.next();
        if(s.isActive()) {
          todraw=true;
          break;
        }
      }
      if(!todraw)
        return;
    }

    Graphics2D g2 = (Graphics2D)g;

    // The colour and stroke saved here are restored at the end; each branch restores the font
    // itself.
    Color oldColor = g2.getColor();
    Stroke oldStroke = g2.getStroke();
    Font oldFont = g2.getFont();

    // ShowAllConstraints defaults to true when absent; when it is false, the band is skipped for
    // one-character labels.
    boolean showAll = Boolean.parseBoolean(props.getProperty("ShowAllConstraints","true"));

    // Color.LightGray50 must hold hex digits. If it is absent, the text becomes "0xnull", which
    // Color.decode rejects with NumberFormatException.
    Color c = Color.decode("0x" + props.getProperty("Color.LightGray50"));
    g2.setColor(c);
    float strokeWidth = 1.5f;
    String strokeStyle = "2";
    // At least two shapes are required; otherwise get(1) throws IndexOutOfBoundsException.
    GShape n1 = (GShape)shapes.get(0);
    GShape n2 = (GShape)shapes.get(1);
    Color ec = null;
    // Size of the label box drawn at the midpoint in the symbol look.
    double bw = 20;
    double bh = 20;
    BasicStroke stroke = null;
    if(constraintNames != null) {
      String sym = getSemanticConstraintSymbol();
      if(sym != null) {
        Point cp1 = n1.getCenter();
        Point cp2 = n2.getCenter();
        // Half of each bound's width is passed as that shape's radius, and the two points returned
        // become the line's ends.
        double r1 = n1.getBound().getWidth()* 0.5;
        double r2 = n2.getBound().getWidth()* 0.5;

        Color I_CLINE = Color.BLUE;
        Point[] ipoints = GuiToolKit.getTwoInteriorPoints(cp1.getX(), cp2.getX(), cp1.getY(), cp2.getY(), r1, r2);
        Point p1 = ipoints[0];
        Point p2 = ipoints[1];

        double x1 = p1.getX(); double x2 = p2.getX();
        double y1 = p1.getY(); double y2 = p2.getY();

        // The box is centred on the midpoint. With ends (0,0) and (100,40), the midpoint is
        // (50,20) and the 20 by 20 box starts at (40,10).
        double mx = 0.5*(x1+x2);
        double my = 0.5*(y1+y2);
        double rx = mx-0.5*bw;
        double ry = my-0.5*bh;

        stroke = (BasicStroke)setStrokeStyle(g2, 1.5f, "2");
        ec = g2.getColor();
        g2.setColor(I_CLINE);
        g2.drawLine((int)x1,(int)y1,(int)x2,(int)y2);
        GuiToolKit.drawArrow(g,p1,p2,15,15);

        setStrokeStyle(g2, 1.5f, "1");
        g2.drawRect((int)rx, (int)ry, (int)bw, (int)bh);
        ec = g2.getColor();
        g2.setColor(Color.WHITE);
        g2.fillRect((int)rx, (int)ry, (int)bw, (int)bh);
        g2.setColor(ec);

        Font nfont = new Font(oldFont.getName(), oldFont.getStyle()+Font.BOLD,oldFont.getSize()+5);
        g2.setFont(nfont);

        // getStringBounds is read as width, then height. The text is centred across the box, with
        // its baseline half its height below the box middle. For example, a 10 by 14 label starts
        // 5 px in, with its baseline 17 px below the box top.
        double[] lblBounds = this.getStringBounds(g, sym);
        double th = lblBounds[1];
        double tw = lblBounds[0];
        double insetX = 0.5 * (bw-tw);
        double insetY = 0.5 * bh + 0.5*th;
        int sx = (int)(rx + insetX);
        int sy = (int)(ry + insetY);
        g2.drawString(sym, sx,sy);
        g2.setFont(oldFont);
        g2.setColor(ec);
      }
      else {
        // If the first shape is not an edge, the two are swapped, so a pair holding one edge
        // always has it as n1.
        GShape tmp=null;
        if(!(n1 instanceof GEdge)) {
          tmp=n1;
          n1=n2;
          n2=tmp;
        }

        Point cp1 = n1.getCenter();
        Point cp2 = n2.getCenter();
        double r1 = n1.getBound().getWidth()* 0.5;
        double r2 = n2.getBound().getWidth()* 0.5;
        // n1's radius is passed as 0, and only n2 gets its half-width.
        Point[] ipoints = GuiToolKit.getTwoInteriorPoints(cp1.getX(), cp2.getX(), cp1.getY(), cp2.getY(), 0, r2);
        Point p1 = ipoints[0];
        Point p2 = ipoints[1];

        double x1 = p1.getX(); double x2 = p2.getX();
        double y1 = p1.getY(); double y2 = p2.getY();

        double mx = 0.5*(x1+x2);
        double my = 0.5*(y1+y2);

        double dx = x2-x1;
        double dy = y2-y1;

        // (zX, -zY) has length 2.5 and gives the band's half-thickness. When alpha is 0, zX is 0
        // and zY is 2.5, so the four corners lie 2.5 px above and below each end of a horizontal
        // segment.
        double alpha = dtan(dy/dx);
        double zX = 2.5*Math.cos(Math.toRadians(90-alpha));
        double zY = 2.5*Math.sin(Math.toRadians(90-alpha));

        int[] X = new int[]{(int)(x1-zX),(int)(x1+zX),(int)(x1+dx+zX),(int)(x1+dx-zX)};
        int[] Y = new int[]{(int)(y1+zY),(int)(y1-zY),(int)(y1+dy-zY),(int)(y1+dy+zY)};
        String constraintName = this.getConstraintNamesAsString();
        // With ShowAllConstraints false, only labels longer than one character get the band.
        if(showAll || constraintName.length() > 1) {
          ec = g2.getColor();
          g2.setColor(Color.ORANGE);
          setStrokeStyle(g2, 3.0f, "1");
          g2.drawPolygon(X,Y,X.length);
        }
        Font nf = new Font(oldFont.getName(),Font.BOLD,oldFont.getSize());
        g2.setFont(nf);
        double[] bounds = this.getStringBounds(g, constraintName);
        double sw = bounds[0];
        double sh = bounds[1];

        // The label is placed a full text width to the left of the midpoint and a full text height
        // above it.
        double lx = mx-1*sw;
        double ly = my-1*sh;
        g2.setColor(Color.BLUE);
        g2.drawString(constraintName, (int)lx, (int)ly);
        g2.setColor(ec);
        g2.setFont(oldFont);
      }
    }

    // Puts back the colour and stroke saved before drawing, so the caller's Graphics keeps its
    // own.
    g2.setColor(oldColor);
    g2.setStroke(oldStroke);
  }
}
