/*
 * Binds a schema element to a numeric vector held in the inherited pattern array, so the vector
 * can be used as a DoublePattern while still naming its element.
 */
package uk.ac.ic.doc.automed.matching.modules;

import jsom.data.DoublePattern;

import uk.ac.ic.doc.automed.matching.SchemaElement;

public class ElementVectorRepresentation extends DoublePattern {
  private SchemaElement element;
  
  public ElementVectorRepresentation(SchemaElement element, double[] pattern){
    super(pattern);
    this.element = element;
  }
  
  public SchemaElement getElement(){
    return element;
  }
  
  public int getSize(){
    return pattern.length;
  }
  
  public double[] getPattern(){
    // Returns a copy, so callers cannot alter the stored vector.
    return (double[])pattern.clone();
  }
  
  public String toString(){
    String result = "" + element + ": ";
    for (int i = 0; i < pattern.length; i ++)
      result += pattern[i] + " ";
    return result;
  }
  
  
}
