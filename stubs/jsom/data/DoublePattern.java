// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

public class DoublePattern implements Pattern {
    public double[] pattern;

    public DoublePattern(double[] pattern) {
        this.pattern = pattern;
    }
}
