// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import jsom.data.DoublePattern;
import jsom.data.Pattern;

/** The dot product of two double patterns (over the shorter length). */
public class DotProductDoubleMetric implements Metric {
    private static final DotProductDoubleMetric INSTANCE = new DotProductDoubleMetric();

    public static DotProductDoubleMetric getInstance() {
        return INSTANCE;
    }

    public double compare(Pattern a, Pattern b) {
        double[] x = ((DoublePattern) a).pattern, y = ((DoublePattern) b).pattern;
        double sum = 0;
        for (int i = 0; i < Math.min(x.length, y.length); i++)
            sum += x[i] * y[i];
        return sum;
    }
}
