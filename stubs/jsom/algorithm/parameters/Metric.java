// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import jsom.data.Pattern;

/** How well two patterns match: the higher, the better. */
public interface Metric {
    double compare(Pattern a, Pattern b);
}
