// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

/**
 * rate(step) * exp(-d^2 / (2 r^2)), the radius r shrinking from the initial radius in step with the
 * learning rate.
 */
public class GaussianDoubleNeighborhood implements Neighborhood {
    private final LearningRate rate;

    private GaussianDoubleNeighborhood(LearningRate rate) {
        this.rate = rate;
    }

    public static GaussianDoubleNeighborhood getInstance(LearningRate rate) {
        return new GaussianDoubleNeighborhood(rate);
    }

    private int step = -1;
    private double current;
    private double shrink;

    public double weight(int distance, double initialRadius, int step) {
        if (step != this.step) {
            this.step = step;
            current = rate.rate(step);
            shrink = current / rate.rate(0);
        }
        double r = Math.max(initialRadius * shrink, 1e-9);
        return current * Math.exp(-(double) distance * distance / (2 * r * r));
    }
}
