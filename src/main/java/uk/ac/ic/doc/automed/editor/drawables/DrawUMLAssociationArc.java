/*
 * Draws a UML association. The association's name appears under its small centre vertex, and a
 * line runs from that vertex to each class in d, with the role and multiplicity shown near the
 * class end. paintComponent reads these labels from the scheme definition and passes each line's
 * class end to roleAndMultiplicityString. That method picks which side the text goes on from the
 * line's angle.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.awt.Point;

import uk.ac.ic.doc.automed.editor.DrawArc;
import uk.ac.ic.doc.automed.editor.DrawableVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawUMLAssociationArc extends DrawArc {
    
    /**
     * The font ascent serves as the text line height; this initialiser runs after the super
     * constructor returns, so it reads fm as set there.
     */
    int textHeight = fm.getAscent();
    
    public DrawUMLAssociationArc (EditorPanel ep, Positionable p, Positionable[] d) {
        super(ep, p, d);
    }

    public void paintComponent (Graphics2D g) {
        
        SchemaObject so = (SchemaObject)p;
        Object[] o = (Object[])so.getSchemeDefinition();
        
        DrawableVertex associationVertex = ep.getVertexDrawable(p);
        Point centreOfAssociation = associationVertex.getCentre();
        
        // The name is centred horizontally on the vertex centre and placed one ascent plus 5 px
        // below it, using whatever colour the Graphics currently holds.
        g.drawString(so.getValue(), centreOfAssociation.x - fm.stringWidth(so.getValue())/2, centreOfAssociation.y + textHeight + 5);

        g.setStroke(standardStroke);
        g.setColor(p.getForegroundColor());
        
        
        
        for (int i=0; i<d.length; i++) {
            DrawableVertex dependentClassVertex = ep.getVertexDrawable(d[i]);
            SchemaObject classObject = (SchemaObject)d[i];
            
            Point cp1 = associationVertex.getConnectionPoint(dependentClassVertex.getCentre());
            Point cp2 = dependentClassVertex.getConnectionPoint(centreOfAssociation);
            g.drawLine(cp1.x, cp1.y, cp2.x, cp2.y);
            
            // The definition holds three entries per class end: the role at 3i+1 and the
            // multiplicity at 3i+3, whose first character is dropped. For example, end 1 reads
            // o[4] and o[6].
            String role = o[(i*3)+1].toString();
            String multiplicity = o[(i*3)+3].toString().substring(1);
            // cp2, the class end, is passed as p1, so both labels are placed around the class end
            // of the line.
            roleAndMultiplicityString(g, role, multiplicity, cp2, cp1);
        }
    }

    public void roleAndMultiplicityString(Graphics2D g, String role, String muliplicity, Point p1, Point p2) {
        // The angle is measured from the association end p2 to the class end p1, with y taken
        // downward, then split into 45° sectors and rounded up to give -3..4. For example, a class
        // directly above gives atan2(negative, 0) = -π/2, so pos is -2.
        int pos = (int)Math.ceil(Math.atan2(p1.y - p2.y,p2.x - p1.x)/(Math.PI/4));
        switch (pos) {
            // 2 or 3: the class end lies below the association end, so both labels go above p1,
            // with the role on the left and the multiplicity on the right.
            case 2:
            case 3:
                g.drawString(role, p1.x - fm.stringWidth(role) - 5, p1.y - textHeight);
                g.drawString(muliplicity, p1.x + 5, p1.y - textHeight);
                break;
            // -2 or -1: the class end lies above, so both labels go below p1, toward the line.
            case -2:
            case -1:
                g.drawString(role, p1.x - fm.stringWidth(role) - 5, p1.y + textHeight + 5);
                g.drawString(muliplicity, p1.x + 5, p1.y + textHeight + 5);
                break;

            // -3 or 4: the class end lies within 45° of straight right, so both labels are
            // right-aligned to the left of p1, with the role above and the multiplicity below.
            case -3:
            case  4:
                g.drawString(role, p1.x - fm.stringWidth(role) - 10, p1.y - 5);
                g.drawString(muliplicity, p1.x - fm.stringWidth(muliplicity) - 10, p1.y + textHeight + 5);
                break;

            // 0 or 1: the class end lies to the left, so both labels go to its right.
            default:
                g.drawString(role, p1.x + 10, p1.y - 5);
                g.drawString(muliplicity, p1.x + 10, p1.y + textHeight + 5);
                break;
        }
    }
}
