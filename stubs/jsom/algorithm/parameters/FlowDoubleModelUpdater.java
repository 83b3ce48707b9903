// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import jsom.data.DoublePattern;

/** model += factor * (input - model). */
public class FlowDoubleModelUpdater implements ModelUpdater {
    private static final FlowDoubleModelUpdater INSTANCE = new FlowDoubleModelUpdater();

    public static FlowDoubleModelUpdater getInstance() {
        return INSTANCE;
    }

    public void update(DoublePattern model, DoublePattern input, double factor) {
        for (int i = 0; i < Math.min(model.pattern.length, input.pattern.length); i++)
            model.pattern[i] += factor * (input.pattern[i] - model.pattern[i]);
    }
}
