/*
 * Records a string value with its number of appearances, and orders and equates instances by that
 * count alone, ignoring the value.
 */
package uk.ac.ic.doc.automed.matching;

import java.util.Comparator;

public class Instance implements Comparator {
  String value = null;
  int appearances = -1;
  
  public Instance(){}

  public Instance(String value, int appearances){
    this.value = value;
    this.appearances = appearances;
  }
  
  /**
   * Subtracts the counts, so ("a",3) against ("b",5) gives -2, which sorts fewer appearances
   * first.
   */
  public int compare(Object o1, Object o2) {
    int times1 = ((Instance) o1).getAppearances();
    int times2 = ((Instance) o2).getAppearances();
    return times1-times2;
  }

  
  public boolean equals(Object o) {
    if(this.appearances == ((Instance) o).getAppearances())
      return true;
    else
      return false;
  }
  
  public String getValue(){
    return this.value;
  }
  
  public int getAppearances(){
    return this.appearances;
  }
  
  public String toString(){
    return value + "(" + appearances + ")";
  }
}
