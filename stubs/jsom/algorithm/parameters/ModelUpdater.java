// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import jsom.data.DoublePattern;

/** Moves a model towards an input pattern. */
public interface ModelUpdater {
    void update(DoublePattern model, DoublePattern input, double factor);
}
