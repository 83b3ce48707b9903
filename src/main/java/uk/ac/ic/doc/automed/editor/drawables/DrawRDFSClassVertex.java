/*
 * Draws an RDFS class as a plain vertex labelled with the first scheme name and sized to fit that
 * label.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import uk.ac.ic.doc.automed.editor.DrawVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawRDFSClassVertex extends DrawVertex {

  public DrawRDFSClassVertex (EditorPanel ep, Positionable p) {

    SchemaObject so = (SchemaObject)p;
    Object[] schemes = so.getSchemeNames();

    // Fields are assigned directly rather than through a superclass constructor, and the font
    // metrics are fetched before the label is set.
    this.p = p;
    this.ep = ep;
    fm = ep.getFontMetrics();
    String labelText = (String)schemes[0];
    
    setText(labelText);
    
    // Adds 14 px to the label's width and height.
    symbolWidth = textWidth+4+10;
    symbolHeight = textHeight+4+10;
    
    bounds.width = symbolWidth;
    bounds.height = symbolHeight;
  }
}
