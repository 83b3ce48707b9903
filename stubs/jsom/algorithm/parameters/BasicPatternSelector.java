// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.algorithm.parameters;

import java.util.Random;

import jsom.data.Data;
import jsom.data.Pattern;

/** Picks a pattern at random. */
public class BasicPatternSelector implements PatternSelector {
    private final Random random = new Random();

    public static BasicPatternSelector getInstance() {
        return new BasicPatternSelector();
    }

    public Pattern select(Data data, int step) {
        return data.get(random.nextInt(data.count()));
    }
}
