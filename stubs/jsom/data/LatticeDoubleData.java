// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

/** The positions (row, column) of the nodes of a rows x columns lattice, row by row. */
public class LatticeDoubleData extends DoubleData {
    public LatticeDoubleData(int rows, int columns) {
        super(rows * columns);
        for (int i = 0; i < rows * columns; i++)
            set(i, new DoublePattern(new double[] { i / columns, i % columns }));
    }
}
