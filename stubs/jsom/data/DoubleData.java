// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

/** Patterns of doubles, one per map node. */
public class DoubleData implements Data {
    private final Pattern[] patterns;

    protected DoubleData(int count) {
        patterns = new Pattern[count];
    }

    public int count() {
        return patterns.length;
    }

    public Pattern get(int index) {
        return patterns[index];
    }

    public void set(int index, Pattern pattern) {
        patterns[index] = pattern;
    }
}
