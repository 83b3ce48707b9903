// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm;

import jsom.Map;
import jsom.algorithm.parameters.Parameters;
import jsom.data.Data;
import jsom.data.DoublePattern;
import jsom.data.Pattern;

/**
 * Kohonen training: at each step a pattern is picked, its best-matching model found by the metric
 * (highest score wins), and every model pulled towards the pattern by the learning rate times the
 * neighbourhood weight of its lattice distance from the winner.
 */
public class FlowAlgorithm implements Algorithm {
    private final Data data;
    private final Map map;
    private final Parameters parameters;

    public FlowAlgorithm(Data data, Map map, Parameters parameters) {
        this.data = data;
        this.map = map;
        this.parameters = parameters;
    }

    public void start() {
        int side = (int) Math.ceil(Math.sqrt(map.count()));
        for (int step = 0; step < parameters.getIterations(); step++) {
            Pattern input = parameters.getPatternSelector().select(data, step);
            int winner = 0;
            double best = -Double.MAX_VALUE;
            for (int j = 0; j < map.count(); j++) {
                double score = parameters.getMetric().compare(input, map.getModel(j).getPattern());
                if (score > best) {
                    best = score;
                    winner = j;
                }
            }
            int[] distance = map.distances(winner);
            for (int j = 0; j < map.count(); j++) {
                double weight = parameters.getNeighborhood().weight(distance[j], side / 2.0, step);
                if (weight > 1e-6)
                    parameters.getModelUpdater().update((DoublePattern) map.getModel(j).getPattern(),
                            (DoublePattern) input, weight);
            }
        }
    }
}
