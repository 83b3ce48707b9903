// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom;

/** A self-organising map: count() nodes, each with its position (node) and its model vector. */
public interface Map {
    int count();

    Unit getNode(int index);

    Unit getModel(int index);

    /** Number of lattice steps from node from to every node. */
    int[] distances(int from);
}
