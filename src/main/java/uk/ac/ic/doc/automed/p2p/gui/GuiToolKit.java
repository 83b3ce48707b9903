package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.editor.TextPopUpHelper;
import uk.ac.ic.doc.automed.p2p.gui.graph.ColorProperty;
import uk.ac.ic.doc.automed.p2p.gui.graph.EclipseAndANodeComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.reps.GConstraint;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * A toolkit with a stock of useful public static methods used to facilitate the diagram drawing of peer to peer
 * networks and visualisation.
 */
public class GuiToolKit {

    /**
     * Holds the last hovered cell so that setContent writes the popup text back into the same cell
     * getContent read it from. Both entries start at -1, meaning no cell yet.
     */
    public static class TableMouseHandler implements TextPopUpHelper.MouseContentHandler {

        private JTable tbl;
        private int[] prevPositions = new int[] { -1, -1 };

        public TableMouseHandler(JTable tbl) {
            this.tbl = tbl;
        }

        public String getContent(TextPopUpHelper pup, MouseEvent me) {
            return getTableContent(prevPositions, pup, tbl, me);
        }
        
        public void setContent(String s) {
            int row = prevPositions[0];
            int col = prevPositions[1];
            // Nothing is written before the first hover over a valid cell.
            if (row > -1 && col > -1) {
                tbl.setValueAt(s, row, col);
            }            
        }
    }

    /**
     * 
     * @param prevPositions the previously visited row and column, updated in place.
     * @param pup
     * @param tbl
     * @param me
     * @return the cell text if it is wider than its column, otherwise null.
     */
    public static String getTableContent(int[] prevPositions, TextPopUpHelper pup, JTable tbl, MouseEvent me) {
        
        Point p = me.getPoint();
        int col = tbl.columnAtPoint(p);
        int row = tbl.rowAtPoint(p);
        String cellValStr = null;
        // The cast is outside the try below, so a model that is not an AbstractTableModel throws
        // to the caller.
        AbstractTableModel tmodel = (AbstractTableModel) tbl.getModel();
        if (row > -1 && col > -1 && col < tbl.getColumnCount() && row < tbl.getRowCount()) {
            int prevRow = prevPositions[0];
            int prevCol = prevPositions[1];
            
            // Any failure here, such as no Graphics when the table is not showing, makes the
            // method return null.
            try {              
                Object cell = tmodel.getValueAt(row, col);
                // cell + "" turns null into "null"; the null checks below keep that text from ever
                // being returned.
                String cellValue = cell + "";
                int textLength = SwingUtilities.computeStringWidth(tbl.getGraphics().getFontMetrics(tbl.getFont()), cellValue);
                int colWidth = tbl.getColumn(tbl.getColumnName(col)).getWidth();               
                boolean editable = tbl.isCellEditable(row, col);
                pup.setEditable(editable);
                // Both branches return the text only when it is wider than the column; the first
                // also records the new cell in prevPositions.
                if ((prevRow == -1 && prevCol == -1) || (prevRow != row || prevCol != col)) {
                    if (cell != null) {
                        if (textLength > colWidth) {
                            cellValStr = cellValue;
                        }
                    }
                    prevPositions[0] = row;
                    prevPositions[1] = col;
                } else if (cell != null) {
                    if (textLength > colWidth) {
                        cellValStr = cell + "";
                    }
                }
                
            } catch (Exception ex) {
                cellValStr = null;
            }
        }

        return cellValStr;
    }

    /**
     * Check to see if a line segment intercepts a circle.
     * 
     * @param ePoint1
     * @param ePoint2
     * @param cPoint
     * @param cBound
     * @return
     */
    public static boolean lineCutCircle(Point ePoint1, Point ePoint2, double angle, Point cPoint, Dimension cBound) {
        boolean cut = false;

        double xC = cPoint.getX();
        double yC = cPoint.getY();
        double r = 0.5 * cBound.getWidth();

        double x1 = ePoint1.getX();
        double y1 = ePoint1.getY();

        double x2 = ePoint2.getX();
        double y2 = ePoint2.getY();

        // shift the coordinates
        double x1C = x1 - xC;
        double x2C = x2 - xC;
        double y1C = y1 - yC;
        double y2C = y2 - yC;

        // atan ignores the quadrant and gives -90..90 degrees; x1C of zero yields an infinite
        // ratio and so plus or minus 90. A half-turn error in aC only flips the sign of sin, and
        // the abs below cancels it.
        double aC = Math.toDegrees(Math.atan(y1C / x1C));

        double sin = Math.sin(Math.abs(Math.toRadians(angle - aC)));

        double d1C = Math.sqrt(x1C * x1C + y1C * y1C);
        double d2C = Math.sqrt(x2C * x2C + y2C * y2C);

        // h is the perpendicular distance from the centre to the line through ePoint1, taking
        // angle as the line's direction in degrees. Example: centre (0,0), width 20 so r = 10,
        // ePoint1 (-20,5), ePoint2 (20,5), angle 0: aC = -14.04, sin = 0.2425, d1C = 20.62, h =
        // 5.0.
        double h = d1C * Math.abs(sin);

        // same sign
        double q2a = x1C * x2C * y1C * y2C;

        // same sign
        double q2b = x1C * x2C;
        double q2c = y1C * y2C;

        // An endpoint inside the circle is a cut on its own, whatever the line's direction.
        cut = d1C < r || d2C < r;

        if (!cut) {
            // A close line only counts when the endpoints lie on opposite sides of the centre. In
            // the example q2b = -400 and q2c = 25, so q2a = -10000 < 0 and the result is true.
            cut = h < r & (q2a < 0 || (q2b < 0 && q2c < 0));
        }

        return cut;
    }

    public static double[] rotate(Point p, double x, double y, double theta) {
        double ct = Math.cos(Math.toRadians(theta));
        double st = Math.sin(Math.toRadians(theta));

        // Rotates (x, y) about the origin by theta degrees, then shifts it by p if p is given.
        // (10,0) with theta 90 gives about (0,10).
        double x1 = x * ct - y * st;
        double y1 = x * st + y * ct;

        if (p != null) {
            x1 += p.getX();
            y1 += p.getY();
        }
        return new double[] { x1, y1 };
    }
    
    

    /**
     * 
     * @param gapRatio defines the gap between any of the two nodes.
     * @param slength the staff length.
     * @return
     */
    public static double getNodeBound(double gapRatio, double slength) {
        // Example: gapRatio 0.5 and slength 30 give a half bound of 20 and a result of 40.
        double halfBound = slength / (1 + gapRatio);        
        return 2 * halfBound;
    }

    /**
     * Generate a value by applying a hash function on the given string. This method is used to get a distinct value for
     * a string.
     * 
     * @param strBytes
     * @return
     */
    public static String hash(byte[] strBytes) {
        String algName = "SHA1"; // 20 - byte long
        MessageDigest md = null;
        try {
            // If SHA1 is unavailable md stays null and the digest call throws
            // NullPointerException.
            md = MessageDigest.getInstance(algName);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] value = md.digest(strBytes);
        // SHA1 gives 20 bytes, so the result is 40 hex characters.
        return toHexString(value);
    }

    /**
     * Convert bytes to a big-endian hexadecimal string.
     */
    public static String toHexString(byte[] hashVal) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hashVal.length; i++) {
            int b = 0xff & hashVal[i]; // to treat the byte as unsigned
            // The zero pad keeps every byte at two characters: 0x0a gives "0a", not "a".
            if (b < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b));
        }

        return sb.toString();
    }

    public static String toHexString(Color c) {
        // Red 255, green 128, blue 0 give "ff8000"; callers prefix ZEROX before Color.decode.
        byte[] barr = new byte[] { (byte) c.getRed(), (byte) c.getGreen(), (byte) c.getBlue() };
        return toHexString(barr);
    }

    /**
     * Generate an label for a newly created shape. Its value equals to the given prefix followed by a random value.
     * 
     * @param prefix the string head of the shape label.
     * @return
     */
    public static String getShapeLabel(String prefix) {
        // Values run from 0 to 999999 and are not checked against existing labels, so two calls
        // can return the same label.
        long rand = (long) (Math.random() * 1000000);
        String shapeName = prefix + rand;

        return shapeName;
    }

    /**
     * This method generates a set of properties from an existing property object.
     * 
     * @param defProps an existing property object.
     * @return a new generated property object.
     */
    public static Properties getScriptProperties(Properties defProps) {
        Properties shapeProps = new Properties();
        shapeProps.setProperty("StrokeWidth", "1.5");
        // Both keys must be present in defProps, since Properties rejects a null value.
        shapeProps.setProperty("HighlightedColor", defProps.getProperty("HighlightedColor"));
        shapeProps.setProperty("HighlightedStrokeWidth", defProps.getProperty("HighlightedStrokeWidth"));

        return shapeProps;
    }

    /**
     * Check if a shape is a schema object.
     * 
     * @param shape
     * @return true if the shape represents a schema object, otherwise false.
     */
    public static boolean isSchemaObjectShape(GShape shape) {
        // The match is by reference: it holds only when getType returns the same string instance,
        // as an interned literal is.
        return shape.getType() == "schemaobject";
    }

    /**
     * Check if a shape is a schema.
     * 
     * @param shape
     * @return true if the shape represents a schema, otherwise false.
     */
    public static boolean isSchemaShape(GShape shape) {
        String label = shape.getLabel();
        // The marker may occur anywhere in the label, not just at its start.
        if (label.indexOf("PS<") > -1) {
            return true;
        }
        if (shape.getType() == "schema") {
            return true;
        }
        return false;
    }

    /**
     * Check if a shape is a peer.
     * 
     * @param shape
     * @return true if the shape represents a peer object, otherwise false.
     */
    public static boolean isPeerShape(GShape shape) {
        String label = shape.getLabel();
        if (label.indexOf("P<") > -1) {
            return true;
        }
        if (shape.getType() == "peer") {
            return true;
        }
        return false;
    }

    /**
     * Check if a shape is a k-nodes.
     * 
     * @param shape
     * @return true if the shape represents a k-node object, otherwise false.
     */
    public static boolean isKNodeShape(GShape shape) {
        String type = shape.getType();
        return type != null ? type.equals("knode") : false;
    }

    /**
     * Extract the schema name given the textual label of a shape. In AutoMed, the format of a schema label is as
     * follows:
     * 
     * Textual is as follows: <schema_name>.
     * 
     * @param shape
     * @return the pure schema name, otherwise the schema label.
     */
    public static String getSchemaName(GShape shape) {
        // textual should be <schema_name>.
        String obname = shape.getLabel();

        // with the default property setting, textual == "PS<" + schemaname + ">"
        if (obname.indexOf("PS<") > -1) {
            // Assumes the label starts with "PS<" and ends with ">": "PS<s1>" gives "s1".
            return obname.substring("PS<".length(), obname.length() - ">".length());
        }
        return obname;
    }

    /**
     * Extract the peer name given the textual label of a shape. In AutoMed, the format of a peer label is as follows:
     * <shortcut><peername>.
     * 
     * @param shape
     * @return the pure peer name, otherwise the shape label.
     */
    public static String getPeerName(GShape shape) {
        String obname = shape.getLabel();

        // with the default property setting, textual == "P<" + peername + ">"
        if (obname.indexOf("P<") > -1) {
            // Same layout as for schemas: "P<p1>" gives "p1".
            return obname.substring("P<".length(), obname.length() - ">".length());
        }
        return obname;
    }

    /**
     * Get the HTML header string given two header values.
     * 
     * @param s1 the 1st header value.
     * @param s2 the 2nd header value.
     * @return
     */
    public static String getHTMLHeader(String s1, String color1, String s2, String color2, int width) {
        StringBuffer sb = new StringBuffer();

        String borderColor = "#808080";

        if (color1 == null)
            color1 = "#e6e6cb";

        if (color2 == null)
            color2 = "#e6e6cb";

        // The outer single-cell table with a grey background and cellspacing 1 draws a thin border
        // round the inner table. s1 and s2 are escaped, so that a scheme's brackets are shown.
        sb.append("<html>").append("<table cellspacing=1 cellpadding=1 width=").append(width + "").append("><tr><td bgcolor='")
                .append(borderColor).append("'>").append("<table border=0 width='100%'>").append("<tr><td bgcolor='").append(color1)
                .append("'>").append(escapeHTML(String.valueOf(s1))).append("</td></tr>");

        if (s2 != null)
            sb.append("<tr><td bgcolor='").append(color2).append("'>").append(escapeHTML(s2)).append("</td></tr>");

        sb.append("</table></td></tr></table>");
        sb.append("</html>");

        return sb.toString();
    }

    public static TableCellRenderer getHtmlTableHeader(Vector headers) {
        TableCellRenderer tcr = new TableCellRenderer() {
            private boolean sizing;

            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                    int row, int column) {
                // Columns beyond the headers vector get no renderer component.
                if (column < headers.size()) {
                    TableColumn c = table.getColumnModel().getColumn(column);

                    String hstr = null;
                    // Each header entry is a String array of length 1, 2 or 4; only length 4
                    // carries colours, and any other length throws.
                    String[] helements = (String[]) headers.get(column);
                    if (helements.length == 4) {
                        hstr = getHTMLHeader(helements[0], helements[1], helements[2], helements[3], c.getWidth());
                    } else if (helements.length == 2) {
                        hstr = getHTMLHeader(helements[0], null, helements[1], null, c.getWidth());
                    } else if (helements.length == 1) {
                        hstr = getHTMLHeader(helements[0], null, null, null, c.getWidth());
                    } else {
                        throw new InconsistentException("Invalid header element count: not expecting " + helements.length);
                    }

                    JLabel l = new JLabel(hstr);
                    // The header asks its renderers for their height when its own preferred size
                    // is read, so a nested call keeps the label's own size instead of recursing.
                    if (!sizing) {
                        sizing = true;
                        try {
                            l.setPreferredSize(table.getTableHeader().getPreferredSize());
                        } finally {
                            sizing = false;
                        }
                    }

                    return l;
                }
                return null;
            }
        };

        return tcr;

    }

    /**
     * Helper method used to escape characters reserved for HTML.
     * 
     * @param iqlStr an IQL string.
     * @return an IQL string where reserved characters are escaped.
     */
    public static String escapeHTML(String iqlStr) {
        // Only doubled angle brackets are escaped; single ones and ampersands pass through.
        iqlStr = Util.replaceAll(iqlStr, "<<", "&lt;&lt;");
        iqlStr = Util.replaceAll(iqlStr, ">>", "&gt;&gt;");
        return iqlStr;
    }

    public static void drawCircle(Graphics g, double radius, int cX, int cY) {
        double d = 2 * radius;
        // cX and cY are the centre; the int casts truncate.
        g.drawOval((int) (cX - radius), (int) (cY - radius), (int) d, (int) d);
    }

    public static Point[] getTwoInteriorPoints(double xc1, double xc2, double yc1, double yc2, double r1, double r2) {

        // atan loses the quadrant, so the branch on xc1 > xc2 picks the direction. Equal x values
        // give an infinite ratio and atan of plus or minus 90 degrees; coincident centres give
        // NaN, which the int casts turn into 0.
        double angleR = Math.atan((yc2 - yc1) / (xc2 - xc1));

        double x0, y0, x1, y1;

        if (xc1 > xc2) {
            x0 = xc1 - r1 * Math.cos(angleR);
            y0 = yc1 - r1 * Math.sin(angleR);

            x1 = xc2 + r2 * Math.cos(angleR);
            y1 = yc2 + r2 * Math.sin(angleR);
        } else {
            x0 = xc1 + r1 * Math.cos(angleR);
            y0 = yc1 + r1 * Math.sin(angleR);

            x1 = xc2 - r2 * Math.cos(angleR);
            y1 = yc2 - r2 * Math.sin(angleR);
        }
        // Each point lies on its circle's rim on the side facing the other circle. Centres (0,0)
        // and (100,0) with radii 10 and 20 give (10,0) and (80,0).
        Point p1 = new Point((int) x0, (int) y0);
        Point p2 = new Point((int) x1, (int) y1);

        return new Point[] { p1, p2 };
    }

    /**
     * Draw an arrow pointing from the point p1 to p2. The height is arrowHeight*Math.cos(arrowOpenAngle) and the open
     * angle is two times arrowOpenAngle in degree.
     * 
     * @param g
     * @param p1
     * @param p2
     * @param arrowHeight
     * @param arrowOpenAngle
     */
    public static void drawArrow(Graphics g, Point p1, Point p2, double arrowHeight, double arrowOpenAngle) {
        double x0 = p1.getX();
        double y0 = p1.getY();

        double x1 = p2.getX();
        double y1 = p2.getY();

        double angleR = Math.atan((y1 - y0) / (x1 - x0));

        // The tip is at p2. The side length makes the arrow's height arrowHeight: height 10 and
        // angle 30 give sides of 11.55 and a half base of 5.77.
        double arrowSide = arrowHeight / Math.cos(Math.toRadians(arrowOpenAngle));
        double ax1, ax2, ay1, ay2;

        double angleOR = Math.toRadians(arrowOpenAngle);

        double ag1 = angleR + angleOR;
        double ag2 = angleR - angleOR;

        // atan loses direction, so the branch makes the barbs point back toward p1.
        if (x0 > x1) {
            ax1 = x1 + arrowSide * Math.cos(ag1);
            ay1 = y1 + arrowSide * Math.sin(ag1);

            ax2 = x1 + arrowSide * Math.cos(ag2);
            ay2 = y1 + arrowSide * Math.sin(ag2);
        } else {
            ax1 = x1 - arrowSide * Math.cos(ag1);
            ay1 = y1 - arrowSide * Math.sin(ag1);

            ax2 = x1 - arrowSide * Math.cos(ag2);
            ay2 = y1 - arrowSide * Math.sin(ag2);
        }

        // draw the arrowhead
        g.fillPolygon(new int[] { (int) x1, (int) ax1, (int) ax2 }, new int[] { (int) y1, (int) ay1, (int) ay2 }, 3);
    }

    public static SchemaModel getSchemaUIModel(Schema s, boolean withConstraints, Properties props) {

        List edges = new ArrayList();
        List nodes = new ArrayList();
        List ucnames = new ArrayList();
        List pairs = new ArrayList();// each pair: int[2]
        SchemaObject[] objects = s.getSchemaObjects();
        List processed = new ArrayList();

        for (int i = 0; i < objects.length; i++) {
            SchemaObject so = objects[i];
            String soc = so.getConstruct().getName();

            if (soc.equals("edge")) {
                Object[] eobjs = so.getSchemeDefinition();
                int[] indPos = new int[eobjs.length - 1];
                int[] indPos2 = new int[eobjs.length - 1];

                Arrays.fill(indPos, -1);
                Arrays.fill(indPos2, -1);

                // index counts only SchemaObject entries, so indPos and indPos2 are filled in the
                // order the edge's ends appear. The arrays have length - 1 slots, which holds as
                // long as at least one entry is not a SchemaObject.
                for (int eind = 0, index = 0; eind < eobjs.length; eind++) {
                    Object obj = eobjs[eind];
                    int oind = -1;
                    if (obj instanceof SchemaObject) {
                        SchemaObject soj = (SchemaObject) obj;
                        String soname = soj.getSchemeNamesString(true);
                        // processed and nodes grow together, so a name's position in processed is
                        // also its node's position in nodes; the int pairs below depend on that.
                        oind = processed.indexOf(soname);
                        if (oind < 0) {
                            GNode n = new GNode(soname, soname, props);
                            nodes.add(n);
                            processed.add(soname);
                            indPos[index] = processed.size() - 1;
                        } else {
                            indPos2[index] = oind;
                        }
                        index++;
                    }
                }

                // Pairs join every two ends that got new nodes from this edge.
                for (int j = 0; j < indPos.length; j++) {
                    int indj = indPos[j];
                    if (indj > -1) {
                        for (int k = j + 1; k < indPos.length; k++) {
                            int indk = indPos[k];
                            if (indk > -1) {
                                pairs.add(new int[] { indj, indk });
                            }
                        }
                    }
                }

                // Then each end seen before is joined to each new end, and last the ends seen
                // before are joined to one another.
                for (int k = 0; k < indPos2.length; k++) {
                    int indk = indPos2[k];
                    if (indk > -1) {
                        for (int j = 0; j < indPos.length; j++) {
                            int indj = indPos[j];
                            if (indj > -1) {
                                pairs.add(new int[] { indk, indj });
                            }
                        }
                    }
                }

                for (int j = 0; j < indPos2.length; j++) {
                    int indj = indPos2[j];
                    if (indj > -1) {
                        for (int k = j + 1; k < indPos2.length; k++) {
                            int indk = indPos2[k];
                            if (indk > -1) {
                                pairs.add(new int[] { indj, indk });
                            }
                        }
                    }
                }
            } else if (soc.equals("constraint")) {
                // TODO: handle constrants
            }
        }

        // With no pairs every object is looked at; an empty schema gives no nodes.
        if (pairs.isEmpty()) {
            // no edges: just have a look a which node objects
            for (int i = 0; i < objects.length; i++) {
                SchemaObject so = objects[i];
                String soname = so.getSchemeNamesString(true);
                if (so.getConstruct().getName().equals("node")) {
                    nodes.add(new GNode(soname, soname, props));
                }
            }
        } else {
            // we have edges
            for (Iterator pit = pairs.iterator(); pit.hasNext();) {
                int[] pair = (int[]) pit.next();
                GNode sn = (GNode) nodes.get(pair[0]);
                GNode tn = (GNode) nodes.get(pair[1]);
                GEdge e = new GEdge("", props, sn, tn);
                edges.add(e);
            }
        }

        // constraints is always null here, so getConstrants on this model returns null.
        SchemaModel sm = new SchemaModel(nodes, edges, null);
        return sm;
    }

    public static class SchemaModel {
        private Collection nodes;
        private Collection edges;
        private Collection constraints;

        public SchemaModel(Collection nodes, Collection edges, Collection constraints) {
            this.nodes = nodes;
            this.edges = edges;
            this.constraints = constraints;
        }

        /**
         * @return the nodes
         */
        public GNode[] getNodes() {
            return nodes != null ? (GNode[]) nodes.toArray(new GNode[0]) : null;
        }

        /**
         * @return the edges
         */
        public GEdge[] getEdges() {
            return edges != null ? (GEdge[]) edges.toArray(new GEdge[0]) : null;
        }

        /**
         * @return the constrants
         */
        public GConstraint[] getConstrants() {
            return constraints != null ? (GConstraint[]) constraints.toArray(new GConstraint[0]) : null;
        }
    }

    /**
     * Copy original properties into a new instance.
     * 
     * @param props the original properties.
     * @param propNames names of properties to be changed.
     * @return a new property list instance.
     */
    public static Properties copyProperties(Properties props, String[] propNames) {
        // props also serves as the defaults, and every directly held key is then copied as well,
        // so later changes to newProps leave props untouched.
        Properties newProps = new Properties(props);

        for (Iterator kit = props.keySet().iterator(); kit.hasNext();) {
            String pname = (String) kit.next();
            boolean found = false;

            for (int i = 0; i < propNames.length; i++) {
                if (pname.equals(propNames[i])) {
                    // Appending "" yields the same text as the original value.
                    newProps.setProperty(propNames[i], props.getProperty(pname) + "");
                    found = true;
                    break;
                }
            }

            if (!found) {
                newProps.setProperty(pname, props.getProperty(pname));
            }
        }
        return newProps;
    }

    /**
     * Reset the schema nodes and the peer nodes.
     * 
     * @param gui
     */
    public static void resetSchemaAndPeerColors(GraphViz gviz, GraphUI gui) {
        Properties props = gui.getProperties();

        String defSchemaColor = props.getProperty("Color.LightGreen1");
        String defPeerColor = props.getProperty("Color.LightGreen3");

        String dbhs = props.getProperty("Color.LightOrange1");
        String dfhs = props.getProperty("Color.Blue1");

        String dsnbc = props.getProperty("Color.LightOrange1");
        String dsnfc = props.getProperty("Color.LightGray50");

        String prefix = gui.getName();

        String smlabel = (prefix + "SchemaMap");
        String layerDef1 = "-1_components";
        // shapes must be null, not empty, when nothing matches: next() on an empty collection
        // throws.
        Collection shapes = gviz.searchShapeByLabel(gui, smlabel, "-1_components");
        GraphComponent schemaMapShape = null;

        if (shapes != null)
            schemaMapShape = (GraphComponent) shapes.iterator().next();
        GNode[] nodes = null;

        if (schemaMapShape != null) {
            nodes = schemaMapShape.getNodesArray();
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    GNode n = (GNode) nodes[i];

                    if (isSchemaShape(n)) {
                        Color bgc = n.getColor().getBgColor();
                        // The colour properties hold bare hex digits, such as "ffcc99"; ZEROX
                        // supplies the prefix Color.decode needs.
                        Color ec = Color.decode(ZEROX + dsnbc);
                        if (!bgc.equals(ec)) {
                            n.setColorProperty(ec, null, null);
                        }
                    }

                }

            }
        }

        GraphComponent peerLocShape = null;
        String pllabel = (prefix + "PeerLoc");
        String layerDef2 = "-1_components";
        shapes = gviz.searchShapeByLabel(gui, pllabel, "-1_components");

        if (shapes != null)
            peerLocShape = (GraphComponent) shapes.iterator().next();

        if (peerLocShape != null) {
            nodes = peerLocShape.getNodesArray();
            if (nodes != null) {
                for (int i = 0; i < nodes.length; i++) {
                    GNode n = (GNode) nodes[i];

                    if (isPeerShape(n)) {
                        Color bgc = n.getColor().getBgColor();
                        // Peer nodes are reset to the same Color.LightOrange1 value used for
                        // schema nodes above.
                        Color ec = Color.decode(ZEROX + dbhs);
                        if (!bgc.equals(ec)) {
                            n.setColorProperty(ec, null, null);
                        }
                    }
                }

            }
        }
    }

    /**
     * Method used to draw a collection of schema nodes beside a peer node. The properties (schema and edge) either come
     * from the given graph.
     * 
     * @param gviz a GraphViz instance.
     * @param gui a target GUI component.
     * @param node a visual node for a peer in the GUI.
     * @param schemas a collection of schemas.
     * @param selectedColor a color for a highlighted node.
     * @param selectedSchema the name of the currently selected schema.
     * @return a visual node for the collection of schemas.
     */
    public static GraphComponent drawSchemaNodes(GraphViz gviz, GraphUI gui, GNode node, Collection schemas,
            ColorProperty selectedColor, String selectedSchema) {

        // A clone, so the FillColor, ForeColor and AutoUpdate changes below do not reach the
        // GraphViz's own properties.
        Properties props = (Properties) gviz.getProperty().clone();
        String dsnbc = props.getProperty("Color.LightOrange1");
        String dsnfc = props.getProperty("Color.LightGray50");
        props.setProperty("FillColor", dsnbc);
        props.setProperty("ForeColor", dsnfc);

        String defSchemaColor = props.getProperty("Color.LightGreen1");

        // these properties are used for drawing nodes
        props.setProperty("AutoUpdate", "false");

        // look up the schema map shape
        String smlabel = (gui.getName() + "SchemaMap");
        String layerDef1 = "-1_components";
        Collection shapes = gviz.searchShapeByLabel(gui, smlabel, "-1_components");
        int nsnodes = 0;
        GraphComponent schemaMapShape = null;
        if (shapes != null) {
            schemaMapShape = (GraphComponent) shapes.iterator().next();
            // nsnodes counts every node in the existing shape before this call, the peer node
            // included.
            nsnodes = schemaMapShape.getNodesArray().length;
        }

        List osl = new ArrayList();

        //  the peer to which these schema nodes are attached
        if (node != null) {
            // The peer node goes first in osl, ahead of the schema nodes.
            osl.add(node);
        }

        if (schemas != null) {

            // draw the schema nodes
            String ncolorhex = toHexString(selectedColor.getBgColor());
            Color ncolor = null;
            ncolor = Color.decode(ZEROX + ncolorhex);

            Stack drawnSchemaNodes = new Stack();
            for (Iterator sit = schemas.iterator(); sit.hasNext();) {
                String schema = (String) sit.next();

                String label = "PS<" + schema + ">";
                GNode n = null;
                if (schemaMapShape != null) {
                    Collection scol = gviz.searchShapeByLabel(gui, schemaMapShape, label);
                    if (scol != null) {
                        n = (GNode) scol.iterator().next();
                    }
                }

                if (n != null) {
                    drawnSchemaNodes.push(n);
                    Color bgc = n.getColor().getBgColor();
                    if (schema.equals(selectedSchema)) {
                        // highlight the node and set the color
                        if (!bgc.equals(ncolor))
                            n.setColorProperty(ncolor, null, null);
                    } else {
                        Color ec = Color.decode(ZEROX + dsnbc);
                        if (!bgc.equals(ec))
                            n.setColorProperty(ec, null, null);
                    }
                } else {
                    Properties nprops = null;
                    if (schema.equals(selectedSchema)) {
                        // A copy, so the selected node's FillColor does not leak into the shared
                        // props used for every other new node.
                        nprops = copyProperties(props, new String[] { "FillColor" });
                        nprops.setProperty("FillColor", ncolorhex);
                    } else {
                        nprops = props;
                    }
                    n = new GNode(label, schema, nprops, "schema");
                }
                osl.add(n);
            }

            // set back other schema colors
            if (!drawnSchemaNodes.isEmpty() && drawnSchemaNodes.size() < nsnodes) {
                GNode[] allDrawnNodes = schemaMapShape.getNodesArray();
                for (int i = 0; i < nsnodes; i++) {
                    GNode dn = allDrawnNodes[i];
                    if (isSchemaShape(dn) && !drawnSchemaNodes.contains(dn)) {
                        // not ncessary anymore ...
                        Color bgc = dn.getColor().getBgColor();
                        Color dc = Color.decode(ZEROX + dsnbc);
                        if (!bgc.equals(dc)) {
                            dn.setColorProperty(dc, null, null);
                        }
                    }
                }
            }

            GNode[] osnodes = new GNode[osl.size()];
            osl.toArray(osnodes);

            // calculate bounds then draw teh nodes
            double maxNodeHeight = Double.parseDouble(props.getProperty("Node.MaxHeight"));
            Dimension bound1 = new Dimension(300, 100);
            Dimension bound2 = new Dimension(400, 100);

            double gap = 100;// in pixel

            double w = gui.getWidth();
            double h = gui.getHeight();

            if (schemaMapShape != null) {

                // just update the nodes
                gviz.addNodes(gui, schemaMapShape, osnodes);

            } else {
                Point cp1 = new Point();

                double cp1X = 0.5 * w;
                // Places the schema ellipse above the peer ellipse that drawPeerNodes puts at the
                // bottom. Example: h = 600 and Node.MaxHeight = 30 give 600 - 130 - 80 - 100 =
                // 290, while the peer centre sits at 520.
                double cp1Y = h - (bound2.getHeight() + maxNodeHeight) - (0.5 * bound1.getHeight() + maxNodeHeight) - gap;

                cp1.setLocation(cp1X, cp1Y);

                props.setProperty("Edge.StrokeStyle", "2");
                props.setProperty("Edge.StrokeWidth", "0.5");
                props.setProperty("Node.FillColor", defSchemaColor);
                props.setProperty("BoundBoxStrokeWidth", "0.5");

                // draw schemas of a peer: not managed by providing layerinfo
                schemaMapShape = drawEclipseAndANode(gviz, osnodes, smlabel, cp1, bound1, props, "-1_components");

            }

        }

        return schemaMapShape;
    }

    /**
     * Method used to draw a collection of peer nodes beside a schema node. The properties (schema and edge) either come
     * from the given graph.
     * 
     * @param gviz a GraphViz instance.
     * @param gui a target GUI component.
     * @param snode a visual node for a schema in the GUI.
     * @param peers a collection of peers.
     * @param selectedColor a color for a highlighted node.
     * @param selectedPeer the name of the currently selected peer.
     * @return a visual node for the collection of peers.
     */
    public static GraphComponent drawPeerNodes(GraphViz gviz, GraphUI gui, GShape snode, Collection peers,
            ColorProperty selectedColor, String selectedPeer) {

        Properties props2 = (Properties) gviz.getProperty().clone();

        String defPeerColor = props2.getProperty("Color.LightGreen3");
        String dbhs = props2.getProperty("Color.LightOrange1");
        String dfhs = props2.getProperty("Color.Blue1");

        props2.setProperty("ForeColor", dfhs);
        props2.setProperty("FillColor", dbhs);

        // these properties are used for drawing nodes
        props2.setProperty("AutoUpdate", "false");

        double maxNodeHeight = Double.parseDouble(props2.getProperty("Node.MaxHeight"));

        Dimension bound2 = new Dimension(400, 100);
        double w = gui.getWidth();
        double h = gui.getHeight();

        String ncolorhex = toHexString(selectedColor.getBgColor());
        Color ncolor = null;
        ncolor = Color.decode(ZEROX + ncolorhex);

        // draw the node labeled peer location
        GraphComponent peerLocShape = null;
        String pllabel = (gui.getName() + "PeerLoc");
        String layerDef2 = "-1_components";
        int npnodes = 0;

        Collection shapes = gviz.searchShapeByLabel(gui, pllabel, "-1_components");
        if (shapes != null) {
            peerLocShape = (GraphComponent) shapes.iterator().next();
            npnodes = peerLocShape.getNodesArray().length;
        }

        Stack drawnPeerNodes = new Stack();
        Object schema = null;
        if (snode != null) {
            schema = snode.getData();
        }

        List pl = new ArrayList();
        if (snode != null) {
            pl.add(snode);
        }

        // peers is iterated with no null check, so it must not be null.
        for (Iterator pit = peers.iterator(); pit.hasNext();) {

            String peer = (String) pit.next();

            String label = "P<" + peer + ">";
            GNode n = null;

            if (peerLocShape != null) {
                Collection scol = gviz.searchShapeByLabel(gui, peerLocShape, label);
                if (scol != null) {
                    n = (GNode) scol.iterator().next();
                }
            }

            // check to see if the node is drawn already or not
            if (n != null) {

                // node is there: don't draw again
                drawnPeerNodes.push(n);
                Color bgc = n.getColor().getBgColor();
                if (peer.equals(selectedPeer)) {
                    // highlight the node and set the color
                    if (!bgc.equals(ncolor)) {
                        n.setColorProperty(ncolor, null, null);
                    }
                } else {
                    Color ec = Color.decode(ZEROX + dbhs);
                    if (!bgc.equals(ec)) {
                        n.setColorProperty(ec, null, null);
                    }
                }
            } else {
                Properties nprops = null;
                if (peer.equals(selectedPeer)) {
                    // highlight the node and set the color
                    nprops = copyProperties(props2, new String[] { "FillColor" });
                    nprops.setProperty("FillColor", ncolorhex);
                } else {
                    nprops = props2;
                }
                // node not there: create a new visual node
                n = new GNode(label, peer, nprops, "peer");
            }

            // add the node
            pl.add(n);
        }

        // set back other peer colors
        if (!drawnPeerNodes.isEmpty() && drawnPeerNodes.size() < npnodes) {
            GNode[] allDrawnNodes = peerLocShape.getNodesArray();
            for (int pi = 0; pi < npnodes; pi++) {
                GNode dn = allDrawnNodes[pi];
                if (isPeerShape(dn) && !drawnPeerNodes.contains(dn)) {
                    // not ncessary anymore ...
                    Color bgc = dn.getColor().getBgColor();
                    Color dc = Color.decode(ZEROX + dbhs);
                    if (!bgc.equals(dc)) {
                        dn.setColorProperty(dc, null, null);
                    }
                }
            }

        }

        // add the new nodes to model
        GNode[] pnodes = new GNode[pl.size()];
        pl.toArray(pnodes);

        if (peerLocShape != null) {

            // just update the nodes
            gviz.addNodes(gui, peerLocShape, pnodes);

        } else {
            Point cp2 = new Point();

            double cp2X = 0.5 * w;
            // Centres the peer ellipse half its height plus one maximum node height above the
            // bottom edge; h = 600 and Node.MaxHeight = 30 give 520.
            double cp2Y = h - 0.5 * bound2.getHeight() - maxNodeHeight;

            cp2.setLocation(cp2X, cp2Y);

            props2.setProperty("Edge.StrokeStyle", "3");
            props2.setProperty("Edge.StrokeWidth", "1");
            props2.setProperty("Node.FillColor", defPeerColor);
            props2.setProperty("BoundBoxStrokeWidth", "0.5");

            // draw the peer shape: not managed by providing layer info on draw
            peerLocShape = drawEclipseAndANode(gviz, pnodes, pllabel, cp2, bound2, props2, "-1_components");

        }

        return peerLocShape;
    }

    

    
    
    /**
     * Method used to show the peer locations of selected objects.
     * 
     * @param gviz
     * @param objName the object whose names are given in this object instance are to be located at particular peers.
     */
    public static void showPeerLocations(GraphViz gviz, String objName, GShape shape) {
        System.err.println("GuiToolKit.showPeerLocations() TO FIX THIS!!");
    }

    /**
     * Method used to draw a node labeled peer location.
     * 
     * @param label the label for the shape.
     * @param cp the center point of the shape.
     * @param props the properties used for customising the shape.
     * @return a newly created graphic object, null otherwise.
     */
    public static GraphComponent drawEclipseAndANode(GraphViz gviz, GNode[] nodes, String label, Point cp, Dimension bound,
            Properties props, String layerDef) {
        // The shape is drawn on the GraphViz's own GUI, not on any GraphUI the caller holds.
        GraphUI gui = gviz.getGraphGUI();
        GraphComponent shape = null;
        Class shapeClass = EclipseAndANodeComponent.class;

        shape = (GraphComponent) gviz.getShapeInstance(label, shapeClass, cp, bound, nodes, props);

        // draw the shape on the graph panel and memory map
        gviz.drawComponent(gui, shape, layerDef, true);
        return shape;
    }

    /**
     * Traversal state shared across the recursive calls of getGVisualFromNeighbourhood: fnode and
     * lnode are the visual nodes for the source and target objects, lastpos is the insertion index
     * once the target is placed, and eind numbers the edges.
     */
    private static class MappingProps {
        public GNode fnode;
        public GNode lnode;
        boolean lastSequence = false;
        int eind = 0;
        int lastpos = -1;

        final String EDGE = "edge";
        final String E = "e";
    }

    // This GShape generator builds the shape for an object mapping
    public static GShape drawMappingShape(GraphViz gviz, GraphUI gui, Edge edge, GEdge gedge, ObjectMapping omap, Class shapeClass,
            Dimension myBound) {

        Properties props = gviz.getProperty();
        Vector nodes = new Vector();// GNode instances
        Vector edges = new Vector();// GEdge instances

        MappingProps recprops = new MappingProps();
        SchemaObjectI source = omap.getSourceObj();
        SchemaObjectI target = omap.getTargetObj();

        // 1. Generate visual objects from scheme objects
        getGVisualFromHDMGraph(gviz, gui, omap, source, target, recprops, nodes, edges);

        Object qnode1 = gedge.getNode(0).getData();

        GNode n1, n2;

        // n1 is made the end of gedge whose data matches the model edge's source, so fedge always
        // starts from the source side.
        Node node1 = edge.getSource();
        if (node1.getData().equals(qnode1)) {
            n1 = gedge.getNode(0);
            n2 = gedge.getNode(1);
        } else {
            n1 = gedge.getNode(1);
            n2 = gedge.getNode(0);
        }

        Properties np = copyProperties(gui.getProperties(), new String[] { "Edge.StrokeStyle" });
        np.setProperty("Edge.StrokeStyle", "3");

        // fnode and lnode are set during the traversal only if source and target occur in omap.
        GEdge fedge = new GEdge("fe", np, n1, recprops.fnode);
        GEdge ledge = new GEdge("le", np, recprops.lnode, n2);

        // fedge goes first and ledge last, so the edge list runs from n1 through the mapping to
        // n2.
        edges.add(0, fedge);
        edges.add(ledge);

        props = (Properties) gviz.getProperty().clone();
        props.setProperty("AutoUpdate", "true");

        GShape omapShape = gviz.drawShapeContext(gui, shapeClass, myBound, n1, n2, gedge, (GNode[]) nodes.toArray(new GNode[nodes
                .size()]), (GEdge[]) edges.toArray(new GEdge[edges.size()]), props);

        omapShape.setIsSelectable(true);
        gviz.drawHighlightedShape(gui, omapShape, null);
        gviz.setObjectbyShape(gui, omap, omapShape);

        return omapShape;

    }

    // This GShape generator builds the shape for an HDM graph
    public static GShape drawHDMGraph(GraphViz gviz, GraphUI gui, Point refPoint, HDMGraph graph, Class shapeClass, Dimension myBound) {
        double hw = myBound.width * 0.5;
        // The first and last visual nodes are put half the bound's width either side of refPoint.
        // Width 200 and refPoint (300,100) give (200,100) and (400,100).
        Point p1 = new Point((int) (refPoint.getX() - hw), (int) refPoint.getY());
        Point p2 = new Point((int) (refPoint.getX() + hw), (int) refPoint.getY());
        SchemaObjectI source = null;
        SchemaObjectI target = null;

        Vector nodes = new Vector();// GNode instances
        Vector edges = new Vector();// GEdge instances

        getGVisualFromHDMGraph(gviz, gui, graph, source, target, null, nodes, edges);
        // An empty graph makes this get(0) throw.
        GNode n1 = (GNode) nodes.get(0);
        GNode n2 = (GNode) nodes.get(nodes.size() - 1);

        n1.setTLPoint(p1);
        n2.setTLPoint(p2);

        Properties props = (Properties) gviz.getProperty().clone();
        props.setProperty("AutoUpdate", "false");

        GShape mshape = gviz.drawShapeContext(gui, shapeClass, myBound, n1, n2, null, (GNode[]) nodes.toArray(new GNode[nodes
                .size()]), (GEdge[]) edges.toArray(new GEdge[edges.size()]), props);

        mshape.setIsSelectable(true);
        gviz.drawHighlightedShape(gui, mshape, null);
        gviz.setObjectbyShape(gui, graph, mshape);

        return mshape;
    }

    /**
     * Generate graphic objects from an HDMGraph instance.
     * 
     * @param gviz the GraphViz instance.
     * @param gui GraphUI instance that owns the graphic objects.
     * @param g graph model
     * @param source source scheme object.
     * @param target target scheme object.
     * @param recprops system-based properties.
     * @param nodes graphic nodes.
     * @param edges graphic edges.
     */
    private static void getGVisualFromHDMGraph(GraphViz gviz, GraphUI gui, HDMGraph g, SchemaObjectI source, SchemaObjectI target,
            MappingProps recprops, Vector nodes, Vector edges) {

        Properties props = gui.getProperties();
        // Nodes already reached from an earlier root are skipped as roots below.
        Stack nstack = new Stack();// used to keep objects that have been processed

        if (recprops == null) {
            recprops = new MappingProps();
        }

        Iterator it = g.nodeIterator();
        while (it.hasNext()) {
            SchemaObjectI n = (SchemaObjectI) it.next();

            if (nstack.contains(n))
                continue;

            // 1. Recursively get the nodes and edges 
            getGVisualFromNeighbourhood(gviz, gui, g, n, null, nodes, edges, nstack, props, source, target, null, recprops);
        }
    }

    
    
    
    /**
     * Draw an HDMGraph and colour its nodes and edges.
     * 
     * @param gui
     * @param nodeColor the background colour of the nodes.
     * @param edgeColor the background colour of the edges.
     */
    public static GShape drawHDMGraph(GraphViz gviz, GraphUI gui, Point refPoint, HDMGraph graph, Class shapeClass,
            Dimension myBound, Color nodeColor, Color edgeColor) {
        // shapeClass must produce a GraphComponent, or this cast fails.
        GraphComponent gc = (GraphComponent) drawHDMGraph(gviz, gui, refPoint, graph, shapeClass, myBound);

        GShape s = null;
        for (Iterator it = gc.getNodes().iterator(); it.hasNext();) {
            s = (GShape) it.next();
            s.getColor().setBgColor(nodeColor);
        }

        for (Iterator it = gc.getEdges().iterator(); it.hasNext();) {
            s = (GShape) it.next();
            s.getColor().setBgColor(edgeColor);
        }

        return gc;
    }

    private static void getGVisualFromNeighbourhood(GraphViz gviz, GraphUI gui, HDMGraph omap, SchemaObjectI n, GNode gn,
            Vector nodes, List edges, Stack nstack, Properties props, SchemaObjectI source, SchemaObjectI target, Collection dedges,
            MappingProps recprops) {

        int seqcounter = 0;
        if (gn == null) {
            // get source node
            nstack.push(n);

            // gn is null only on the root call from getGVisualFromHDMGraph; recursive calls pass
            // the node already created for n.
            if (recprops.lastpos < 0) {
                seqcounter = 0;
            }

            gn = new GNode(n.getSchemeNamesString(false), props);
            gviz.setObjectbyShape(gui, n, gn);
            if (recprops.fnode == null && n.equals(source)) {
                recprops.fnode = gn;
            }

            // Once the target's node has been placed, lastpos is the insertion index in front of
            // it, so later nodes go before the target and the target stays at the end of the
            // sequence.
            if (recprops.lastpos > -1) {
                nodes.add(recprops.lastpos, gn);
                recprops.lastpos++;
            } else {
                nodes.add(gn);
                if (recprops.lastpos < 0 && n.equals(target)) {
                    recprops.lnode = gn;
                    recprops.lastSequence = true;
                    // Both source and target null, as in drawHDMGraph, never match here, so
                    // lastpos stays -1 and nodes are appended in visit order.
                    recprops.lastpos = nodes.size() - 1;

                } else {
                    seqcounter++;
                }
            }
        }

        if (dedges == null) {
            dedges = omap.getDependentObjects(n, recprops.EDGE);// get the distinct set
        }

        if (dedges != null) {

            for (Iterator eit = dedges.iterator(); eit.hasNext();) {
                SchemaObjectI e = (SchemaObjectI) eit.next();
                List edef = e.getSchemeDefinition();
                for (Iterator enit = edef.iterator(); enit.hasNext();) {
                    Object o = enit.next();
                    if (o instanceof SchemaObjectI) {
                        SchemaObjectI n1 = (SchemaObjectI) o;
                        if (n1.equals(n)) {
                            continue;
                        }
                        GNode gn1 = null;
                        boolean seen = nstack.contains(n1);
                        nstack.push(n1);
                        gn1 = new GNode(n1.getSchemeNamesString(false), props);
                        gviz.setObjectbyShape(gui, n1, gn1);

                        if (recprops.fnode == null && n1.equals(source)) {
                            recprops.fnode = gn1;
                        }

                        if (recprops.lastpos > -1) {
                            nodes.add(recprops.lastpos, gn1);
                            // While lastSequence is set, lastpos does not move, so several nodes
                            // inserted in the same pass each land in front of the one inserted
                            // before them.
                            if (!recprops.lastSequence) {
                                recprops.lastpos++;
                            }
                        } else {
                            nodes.add(gn1);
                            if (recprops.lastpos < 0 && n1.equals(target)) {
                                recprops.lnode = gn1;
                                // seqcounter counts the nodes this call appended before the
                                // target, so the insertion point goes in front of them as well as
                                // the target.
                                recprops.lastpos = nodes.size() - 1 - seqcounter;
                                recprops.lastSequence = true;
                            } else {
                                seqcounter++;
                            }

                        }

                        // Edge labels run "e0", "e1", ... across the whole traversal, because eind
                        // lives in recprops, which every recursive call shares.
                        GEdge ge = new GEdge(recprops.E + recprops.eind, props, gn, gn1);
                        edges.add(ge);
                        recprops.eind++;

                        Collection n1edges = omap.getDependentObjects(n1, recprops.EDGE);
                        // The edge just walked is dropped from n1's list, so the recursion does
                        // not step straight back along it to n.
                        n1edges.remove(e);

                        if (!seen && n1edges.size() > 0) {
                            // visit neighbours of the current node
                            getGVisualFromNeighbourhood(gviz, gui, omap, n1, gn1, nodes, edges, nstack, props, source, target,
                                    n1edges, recprops);
                        }
                    }
                }
            }
        }

        // lastSequence holds only for the rest of the call that set it; clearing it here lets
        // later calls advance lastpos again.
        if (recprops.lastSequence) {
            recprops.lastSequence = false;
        }
    }

    /**
     * Method used to bound the k-nodes with their ranges so that query evaluation can be allowed.
     * 
     * @param gui a reference to a GraphGUI that holds a HDMGraph object.
     */
    public static void updateGraph(GraphUI gui, GraphViz gviz, RuntimeParameters params) {
        Graph graph = (Graph) gviz.getModelData(gui);

        for (Iterator nit = graph.nodeIterator(); nit.hasNext();) {
            Node n = (Node) nit.next();
            GShape ns = gviz.searchShapeByObject(gui, n);
            // Every node in the model must already have a shape; one without a shape stops the
            // whole update.
            if (ns == null) {
                throw new InconsistentException("Could not locate GNode shape for k-node " + n);
            }
            // Unlike getKRange, this only accepts a KRange object: a String range fails the cast.
            KRange range = (KRange) ns.getPropertyObject("range");
            boolean cs = false;

            if (params != null) {
                // Without params the ranges are made case-insensitive.
                cs = params.getBooleanParameter("qproc.option.filterCaseSensitive");
            }

            if (range == null) {
                // A node with no range gets null metadata.
                graph.addMetadata(n, null);
            } else {
                System.out.println("GuiToolKit: node " + n + " -> range=" + range + ", case-sensitive=" + cs);
                // The KRange held by the shape is changed in place and then stored as metadata.
                range.setCaseSensitive(cs);
                graph.addMetadata(n, range);
            }
        }
    }

    // some constants used for rendering purposes...
    protected static final java.awt.Font DEFAULT_FONT1 = new java.awt.Font("Times", java.awt.Font.PLAIN, 11);
    protected static final java.awt.Font DEFAULT_FONT1_BOLD = new java.awt.Font("Times", java.awt.Font.BOLD, 11);
    protected static final int WIDTH = 10;
    protected static final String ZEROX = "0x";
    protected static final Color FGCOLOR = Color.decode(ZEROX + "000080");
    protected static final Color BGCOLOR = Color.decode(ZEROX + "f2f2f2");

    public static void initGUIComponent(javax.swing.JComponent com) {
        initGUIComponent(com, false);
    }

    public static void initGUIComponent(javax.swing.JComponent com, int fontSize) {
        initGUIComponent(com, false, fontSize);
    }

    public static void initGUIComponent(javax.swing.JComponent com, boolean bolded) {
        initGUIComponent(com, bolded, -1);
    }

    public static void initGUIComponent(javax.swing.JComponent com, boolean bolded, int fontSize) {
        java.awt.Font f = null;
        if (bolded) {
            f = DEFAULT_FONT1_BOLD;
        } else {
            f = DEFAULT_FONT1;
        }
        // -1 keeps the 11-point size; any value from 0 up replaces it.
        if (fontSize > -1) {
            f = f.deriveFont((float) fontSize);
        }

        com.setFont(f);
        com.setForeground(FGCOLOR);
        com.setBackground(BGCOLOR);
    }

    /**
     * A helper method that can be used to test whether the ui mode is user.
     * 
     * @param gviz
     * @return
     */
    public static boolean isModeUser(GraphViz gviz) {
        int mode = gviz.getMode();
        // Tests the bit with value 2 and ignores the rest, so a mode can be both user and
        // publisher.
        return (mode & 2) == 2;
    }

    /**
     * A helper method that can be used to test the ui mode is publisher.
     * 
     * @param gviz
     * @return
     */
    public static boolean isModePublisher(GraphViz gviz) {
        int mode = gviz.getMode();
        // Tests the bit with value 8 and ignores the rest.
        return (mode & 8) == 8;
    }

    /**
     * Helper method used to draw overlay a shape with a color.
     * 
     * @param c overlay color
     * @param xs x coordinates
     * @param ys y coordinates
     */
    public static void drawOverlay(Graphics g, Color c, int[] xs, int[] ys) {
        Graphics2D g2 = (Graphics2D) g;
        Composite oldcomp = g2.getComposite();
        Color oldcolor = g2.getColor();
        float level = 0.6f;
        Composite alphaComp = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) level);

        g2.setColor(c);
        g2.setComposite(alphaComp);

        // Two points are taken as opposite corners of an axis-aligned rectangle: (10,20) and
        // (50,80) give (10,20), (50,20), (50,80), (10,80).
        if (xs.length == 2) {
            int[] xs1 = new int[4];
            int[] ys1 = new int[4];

            int dX = xs[1] - xs[0];
            int dY = ys[1] - ys[0];

            xs1[0] = xs[0];
            xs1[1] = xs[0] + dX;
            xs1[2] = xs[1];
            xs1[3] = xs[0];

            ys1[0] = ys[0];
            ys1[1] = ys[0];
            ys1[2] = ys[1];
            ys1[3] = ys[1];

            g2.fillPolygon(xs1, ys1, xs1.length);

        } else {
            g2.fillPolygon(xs, ys, xs.length);
        }

        // restore graphic state
        g2.setColor(oldcolor);
        g2.setComposite(oldcomp);
    }

    /**
     * A generic method used to retrieve the k-way range.
     * 
     * @param s a visual node.
     * @return the corresponding k-range.
     */
    public static KRange getKRange(GShape s) {
        Object rangeObj = s.getPropertyObject("range");
        KRange kr = null;
        if (rangeObj != null) {
            // A String range is parsed on each call; a parse failure prints a message and returns
            // null. Any type other than String or KRange fails the cast.
            if (rangeObj instanceof String) {
                try {
                    kr = KQueryParser.parseKExpression((String) rangeObj);
                } catch (Exception ex) {
                    System.err.println("should not happen: invalid k-range definition " + ex.getMessage());
                }
            } else {
                kr = (KRange) rangeObj;
            }
        }
        return kr;
    }

}
