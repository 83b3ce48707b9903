/*
 * A comparison that returns a double, so implementers can report distance as well as order.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

public interface ComparableExact {

    public double compareTo(Object o);

}
