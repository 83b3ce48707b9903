// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import jsom.data.DoubleData;
import jsom.data.IntegerData;

/** A map over node positions, their model vectors and the adjacency of the nodes. */
public class BasicMap implements Map {
    private final Unit[] nodes;
    private final Unit[] models;
    private final IntegerData adjacency;
    private final int[][] distances;

    public BasicMap(DoubleData nodes, DoubleData models, IntegerData adjacency) {
        this.nodes = new Unit[nodes.count()];
        this.models = new Unit[models.count()];
        for (int i = 0; i < this.nodes.length; i++) {
            this.nodes[i] = new Unit(nodes, i);
            this.models[i] = new Unit(models, i);
        }
        this.adjacency = adjacency;
        this.distances = new int[nodes.count()][];
    }

    public int count() {
        return nodes.length;
    }

    public Unit getNode(int index) {
        return nodes[index];
    }

    public Unit getModel(int index) {
        return models[index];
    }

    public int[] distances(int from) {
        if (distances[from] != null)
            return distances[from];
        int[] d = new int[nodes.length];
        Arrays.fill(d, Integer.MAX_VALUE);
        d[from] = 0;
        Deque<Integer> todo = new ArrayDeque<>();
        todo.add(from);
        while (!todo.isEmpty()) {
            int n = todo.poll();
            for (int m : adjacency.get(n))
                if (d[m] == Integer.MAX_VALUE) {
                    d[m] = d[n] + 1;
                    todo.add(m);
                }
        }
        distances[from] = d;
        return d;
    }
}
