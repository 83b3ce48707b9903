/*
 * Wraps a String and compares it without regard to case, returning compareToIgnoreCase's int as a
 * double.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

class ComparableString implements ComparableExact {
    
    private String s;
    
    public ComparableString (String s) {
        this.s = s;
    }
    
    public double compareTo (Object o) {
        // For example, "abc" against "ABD" is negative, and "abc" against "ABC" is 0.
        return s.compareToIgnoreCase(((ComparableString)o).stringValue());
    }
    
    public String stringValue () {
        return s;
    }
    
    public String toString() {
        return s.toString();
    }
}
