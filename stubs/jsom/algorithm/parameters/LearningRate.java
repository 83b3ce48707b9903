// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

public interface LearningRate {
    /** The rate at a step of the training. */
    double rate(int step);
}
