// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

public interface Neighborhood {
    /** The share of an update a node gets at a lattice distance from the winner. */
    double weight(int distance, double initialRadius, int step);
}
