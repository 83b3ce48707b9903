// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

/** Falls exponentially from the initial to the final rate over the given number of steps. */
public class ExponentialLearningRate implements LearningRate {
    private final double initial;
    private final double last;
    private final int steps;

    private ExponentialLearningRate(double initial, double last, int steps) {
        this.initial = initial;
        this.last = last;
        this.steps = steps;
    }

    public static ExponentialLearningRate getInstance(double initial, double last, int steps) {
        return new ExponentialLearningRate(initial, last, steps);
    }

    public double rate(int step) {
        return initial * Math.pow(last / initial, (double) step / steps);
    }
}
