/*
 * Draws a relational table as a box: the name at the top, a rule under it, and one attribute name
 * per line below. Both the attribute count and the names come from the schema object's scheme
 * definition.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;

import uk.ac.ic.doc.automed.editor.DefaultDrawNodalVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawRDBTableVertex extends DefaultDrawNodalVertex {

  private String[] attributes;
  
  public DrawRDBTableVertex (EditorPanel ep, Positionable p) {

      super(ep, p);
      SchemaObject so = (SchemaObject)p;
      Object[] o = (Object[])so.getSchemeDefinition();
      // o[1] holds the arity; a non-numeric value throws NumberFormatException.
      int arity = Integer.parseInt(o[1].toString());
     
      // Each attribute after the first adds one text line, plus 10 px of padding. For example,
      // arity 3 with text height 12 adds 34 px.
      symbolHeight += ((arity-1)*textHeight)+10;
      bounds.height = symbolHeight;
          
      attributes = new String[arity];
      // Names are read from index 2 with a stride of (o.length - 2) / arity. For example, length 8
      // and arity 3 give a stride of 2, so o[2], o[4] and o[6] are read.
      for (int i=2, j=0; i<o.length; i+=((o.length-2)/arity),j++) {
          attributes[j] = o[i].toString();
      }
  }
  
  public void paintComponent (Graphics2D g) {

      
      super.paintComponent(g);
      
      g.drawLine(0,textHeight,bounds.width,textHeight);
  }

  public void paintText (Graphics2D g) {
      g.setColor(p.getTextColor());
      g.drawString(text,(bounds.width-textWidth)/2,12);
      for (int i=0; i<attributes.length; i++) {
          // Baselines start just below the header and advance by one font ascent per attribute.
          g.drawString(""+attributes[i],10,14+((i+1)*fm.getAscent()));
      }
  }
}
