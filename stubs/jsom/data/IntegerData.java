// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

/** Lists of node indices, one per node. */
public class IntegerData {
    protected final int[][] values;

    protected IntegerData(int count) {
        values = new int[count][];
    }

    public int count() {
        return values.length;
    }

    public int[] get(int index) {
        return values[index];
    }
}
