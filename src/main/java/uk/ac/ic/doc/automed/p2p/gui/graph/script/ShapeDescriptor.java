/*
 * Records a component class with string properties given as alternating name and value arguments.
 * Pairs whose value is null are dropped.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ShapeDescriptor implements Serializable {

  private Map props;
  private Class comCls;

  public ShapeDescriptor(Class comCls, String... propValPairs) {
    this.comCls = comCls;
    props = new HashMap();

    // An odd count such as ("a","1","b") throws, since the last name would have no value.
    if(propValPairs != null && propValPairs.length%2 != 0)
      throw new RuntimeException("incorrect format of (property,value) pairs");

    // The ++i makes each pass consume two arguments: ("w","10","h",null) stores only w to "10".
    for(int i=0; i<propValPairs.length; i++) {
      String pname = propValPairs[i];
      String val = propValPairs[++i];
      if(val != null)
        props.put(pname, val);
    }
  }

  public Class getComClass() {
    return comCls;
  }

  public Map getProperties() {
    return props;
  }

}
