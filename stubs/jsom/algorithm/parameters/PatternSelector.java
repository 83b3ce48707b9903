// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import jsom.data.Data;
import jsom.data.Pattern;

public interface PatternSelector {
    /** The pattern to train on at a step. */
    Pattern select(Data data, int step);
}
