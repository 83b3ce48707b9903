/*
 * Wraps a Double so that comparison returns the signed difference of the values, not just their
 * order.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

class ComparableDouble implements ComparableExact {
    
    private Double d;
    
    public ComparableDouble (Double d) {
        this.d = d;
    }
    
    public double compareTo (Object o) {
        // Any argument that is not a ComparableDouble throws ClassCastException.
        return compareTo ((ComparableDouble) o);
    }
    
    public double compareTo (ComparableDouble anotherDouble) {
        double thisdouble = doubleValue();
        double anotherdouble = anotherDouble.doubleValue();
        // For example, comparing 3.5 with 1.0 gives 2.5, and equal values give 0.
        double subtraction = thisdouble - anotherdouble;
        return subtraction;
    }
    
    public double doubleValue () {
        return d.doubleValue();
    }
    
    public String toString() {
        return d.toString();
    }
}
