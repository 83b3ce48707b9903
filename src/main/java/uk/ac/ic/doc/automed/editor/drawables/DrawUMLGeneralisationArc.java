/*
 * Draws a UML generalisation with d[0] as the superclass. A line with an open triangular head is
 * drawn from each other entry of d toward d[0]'s outline. Vertex p supplies only the colour.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;

public class DrawUMLGeneralisationArc extends DrawArc {
    
    private static final int arrowSize = 15;
    
    public DrawUMLGeneralisationArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
    }
    
    public void paintComponent (Graphics2D g) {
        
        g.setStroke(standardStroke);
        g.setColor(p.getForegroundColor());
        
        DrawableVertex jc1 = ep.getVertexDrawable(d[0]);
        Point centre = jc1.getCentre();
        
        // Starts at 1 because d[0] is the target: a single-entry d draws nothing, and an empty d
        // throws at d[0].
        for (int i=1; i<d.length; i++) {
            DrawableVertex jc2 = ep.getVertexDrawable(d[i]);
            
            Point cp1 = jc1.getConnectionPoint(jc2.getCentre());
            Point cp2 = jc2.getConnectionPoint(centre);
            
            // The endpoints are passed in reverse so the triangle's tip lands at cp1, on the
            // superclass outline.
            drawArrow(g, cp2.x, cp2.y, cp1.x, cp1.y, arrowSize);
        }
    }
    
    public static void drawArrow(Graphics2D g, int x1, int y1, int x2, int y2, int arrowSize) {
        // theta points from the tip (x2, y2) back toward the tail, so barbs at theta ± 30° spread
        // behind the tip.
        double theta = Math.atan2(y1 - y2, x1 - x2);
        
        // The four points return to the tip to close a triangle whose two barb corners sit about
        // arrowSize pixels from the tip.
        Polygon arrow = new Polygon(
                new int[] {x2, x2 + (int)(arrowSize * Math.cos(theta + Math.PI / 6)), x2 + (int)(arrowSize * Math.cos(theta - Math.PI / 6)), x2},
                new int[] {y2, y2 + (int)(arrowSize * Math.sin(theta + Math.PI / 6)), y2 + (int)(arrowSize * Math.sin(theta - Math.PI / 6)), y2},
                4
                );
        // The shaft ends arrowSize pixels below the tip in y, whatever direction the arrow points.
        g.drawLine(x1,y1,x2,y2 + arrowSize);
        g.drawPolygon(arrow);
    }
}
