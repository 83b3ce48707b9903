// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom;

import jsom.data.Data;
import jsom.data.Pattern;

/** One node of a map, or its model: a view of one entry of the map's data. */
public class Unit {
    private final Data data;
    private final int index;

    Unit(Data data, int index) {
        this.data = data;
        this.index = index;
    }

    public Pattern getPattern() {
        return data.get(index);
    }
}
