// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

public class FlowParameters implements Parameters {
    private final int iterations;
    private final Metric metric;
    private final ModelUpdater updater;
    private final Neighborhood neighborhood;
    private final PatternSelector selector;

    public FlowParameters(int iterations, Metric metric, ModelUpdater updater, Neighborhood neighborhood,
            PatternSelector selector) {
        this.iterations = iterations;
        this.metric = metric;
        this.updater = updater;
        this.neighborhood = neighborhood;
        this.selector = selector;
    }

    public int getIterations() {
        return iterations;
    }

    public Metric getMetric() {
        return metric;
    }

    public ModelUpdater getModelUpdater() {
        return updater;
    }

    public Neighborhood getNeighborhood() {
        return neighborhood;
    }

    public PatternSelector getPatternSelector() {
        return selector;
    }
}
