package uk.ac.ic.doc.automed.matching;

/**
 * Two schema elements, usually one from each schema being matched. Two pairs are equal when they
 * hold the same two elements in either order: the modules key their A-to-B degrees by (a,b) and
 * their B-to-A degrees by (b,a), and AbstractModule joins the two tables on the same key.
 */
public class SchemaElementPair {
  protected SchemaElement elementA;
  protected SchemaElement elementB;

  public SchemaElementPair(SchemaElement elementA, SchemaElement elementB) {
    this.elementA = elementA;
    this.elementB = elementB;
  }

  public SchemaElement getFirstElement() {
    return elementA;
  }

  public SchemaElement getSecondElement() {
    return elementB;
  }

  /**
   * The setters change equality and the hash code, so a pair changed while it sits in a hash map
   * or set can no longer be found there.
   */
  public void setFirstElement(SchemaElement element) {
    elementA = element;
  }

  public void setSecondElement(SchemaElement element) {
    elementB = element;
  }

  /** Element 0 is the first, 1 the second. */
  public SchemaElement getElement(int index) throws IndexOutOfBoundsException {
    if (index == 0)
      return elementA;
    if (index == 1)
      return elementB;
    throw new IndexOutOfBoundsException("A pair has no element " + index);
  }

  public boolean equals(Object o) {
    if (!(o instanceof SchemaElementPair))
      return false;
    SchemaElementPair p = (SchemaElementPair) o;
    // Equal in either order: (a,b) equals (b,a).
    return (same(elementA, p.elementA) && same(elementB, p.elementB))
        || (same(elementA, p.elementB) && same(elementB, p.elementA));
  }

  private static boolean same(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  public int hashCode() {
    // A sum is symmetric, so pairs equal in either order hash alike. It must stay symmetric as
    // long as equals ignores order.
    return (elementA == null ? 0 : elementA.hashCode()) + (elementB == null ? 0 : elementB.hashCode());
  }

  public String toString() {
    return elementA + " - " + elementB;
  }
}
