// Stand-in for the JSOM (self-organising map) library type of this name, which no registry serves:
// only what the matching modules call, with a small Kohonen map behind it.
package jsom.data;

/** An indexed set of patterns. */
public interface Data {
    int count();

    Pattern get(int index);

    void set(int index, Pattern pattern);
}
