// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

import java.util.ArrayList;
import java.util.List;

/** For each node of a rows x columns lattice, the indices of its (up to four) neighbours. */
public class AdjacentIntegerData extends IntegerData {
    public AdjacentIntegerData(int rows, int columns) {
        super(rows * columns);
        for (int i = 0; i < rows * columns; i++) {
            int r = i / columns, c = i % columns;
            List<Integer> n = new ArrayList<>();
            if (r > 0)
                n.add(i - columns);
            if (r < rows - 1)
                n.add(i + columns);
            if (c > 0)
                n.add(i - 1);
            if (c < columns - 1)
                n.add(i + 1);
            values[i] = n.stream().mapToInt(Integer::intValue).toArray();
        }
    }
}
