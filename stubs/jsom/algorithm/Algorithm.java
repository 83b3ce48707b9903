// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm;

public interface Algorithm {
    /** Runs the training to its end. */
    void start();
}
