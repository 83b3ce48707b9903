/*
 * Draws a UML class as a box: its label in a top compartment, a rule, then one "name :
 * type[multiplicity]" line per attribute. The constructor looks up the UML attribute construct,
 * collects this class's dependent attribute objects and builds their labels. It also widens
 * textWidth to the widest label and then sizes the box. paintSymbol draws the box outline, and
 * paintText draws the stored labels inside it.
 */
package uk.ac.ic.doc.automed.editor.drawables;

import java.awt.Graphics2D;
import java.util.ArrayList;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.editor.DrawVertex;
import uk.ac.ic.doc.automed.editor.EditorPanel;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class DrawUMLClassVertex extends DrawVertex {  
    private ArrayList attributeLabels = new ArrayList();
    /**
     * The y position of the rule under the class name is one ascent plus 12 px. This initialiser
     * runs before the constructor body, so it reads fm as left by the superclass no-argument
     * constructor, not the value assigned below.
     */
    private int classNameYBound = fm.getAscent()+10+2;

    public DrawUMLClassVertex (EditorPanel ep, Positionable p) {

        this.p = p;
        this.ep = ep;
        this.fm = ep.getFontMetrics();

        setText(p.getLabel());

        try {
            Model uml = Model.getModel("uml");
            Construct umlAttribute = uml.getConstruct("attribute");
            SchemaObject so = (SchemaObject)p;
            SchemaObject[] depAttributes = so.getDependentSchemaObjects(umlAttribute);
            // Refilled from scratch; if the model lookup throws, the empty list from the field
            // initialiser is kept.
            attributeLabels = new ArrayList();
            String attributeName = null;
            String attributeType = null;
            String attributeLabel = null;
            String attributeMultiplicity = null;
            String attributeMultiplicitylb = null;
            String attributeMultiplicityub = null;
            for (int i=0; i < depAttributes.length; i++) {
                attributeName = depAttributes[i].getValue();
                Object[] schemeObjects = depAttributes[i].getSchemeNames();
                // Scheme names 2 and 3 are nested arrays whose first entries hold the attribute's
                // type and multiplicity.
                attributeType = (String)((Object[])schemeObjects[2])[0];
                attributeMultiplicity = (String)((Object[])schemeObjects[3])[0];
                // The first character of the multiplicity is dropped and the rest is wrapped in
                // square brackets.
                attributeMultiplicity = "[" + attributeMultiplicity.substring(1) + "]";
                attributeLabel = attributeName + " : " + attributeType + attributeMultiplicity;
                attributeLabels.add(attributeLabel);
                // textWidth grows to the widest attribute label so the box fits every line.
                if (fm.stringWidth(attributeLabel) > textWidth) {
                    textWidth = fm.stringWidth(attributeLabel);
                }
            }

        } catch (AutoMedException ae) {
            // The failure is only printed; sizing then continues as if the class had no
            // attributes.
            System.out.println("ERROR: Unable to find UML model");
        }

        symbolWidth = textWidth+4+10;
        int numAttributes = attributeLabels.size();
        if (numAttributes == 0) numAttributes = 1;  // for the case where no attribute is found.
        // One line beyond the attributes is reserved, each line taking textHeight + 2. For
        // example, 3 attributes with textHeight 12 give 4 * 14 = 56 px under the rule.
        int attributesYBound = (numAttributes+1) * (textHeight+2);
        symbolHeight = classNameYBound + attributesYBound;
        bounds.width = symbolWidth;
        bounds.height = symbolHeight;
    }

  public void paintSymbol (Graphics2D g) {
      g.setColor(p.getBackgroundColor());
      g.fillRect(0,0,symbolWidth-2,symbolHeight-2);
      g.setColor(p.getForegroundColor());
      g.setStroke(standardStroke);
      g.drawRect(1,1,symbolWidth-2,symbolHeight-2);
  }

  public void paintText (Graphics2D g) {
      g.setColor(p.getTextColor());
      g.drawString(text,(bounds.width-textWidth)/2,7+fm.getAscent());
      g.drawLine(0,classNameYBound,bounds.width,classNameYBound);
      String attributeLabel = null;
      for (int i=0; i < attributeLabels.size(); i++) {
          attributeLabel = (String)attributeLabels.get(i);
          // Baselines step by textHeight + 2 below the rule, matching the per-line height reserved
          // in the constructor.
          g.drawString(attributeLabel, 7, classNameYBound+((i+1)*(textHeight+2)));
      }
  }
}
