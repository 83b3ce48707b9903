// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

/** What one training run uses. */
public interface Parameters {
    int getIterations();

    Metric getMetric();

    ModelUpdater getModelUpdater();

    Neighborhood getNeighborhood();

    PatternSelector getPatternSelector();
}
