/*
 * Holds a named list of shape descriptors together with default properties and an optional bound.
 * add returns the script so calls can be chained, and iterator yields the descriptors in insertion
 * order.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.script;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Script implements Serializable{

  private Properties defaultProps;

  private List objDescriptors;
  private String name;
  
  private Dimension bound;
  
  public Script(String name, Properties defaultProps) {
    this.defaultProps = defaultProps;
    this.objDescriptors = new ArrayList();
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public Properties getDefaultProperties() {
    return this.defaultProps;
  }
  
  /**
   * The first Dimension passed is stored by reference, and later calls resize that same object, so
   * a caller still holding it sees the new size.
   */
  public void setBound(Dimension d) {
	  if(bound == null)
		  bound = d;
	  else
		  bound.setSize(d.getWidth(), d.getHeight());
  }
  
  public Dimension getBound()  {
	  return bound;
  }

  public Script add(ShapeDescriptor comdesc) {
    objDescriptors.add(comdesc);
    return this;
  }

  public Iterator iterator() {
    return objDescriptors.iterator();
  }
}
