package uk.ac.ic.doc.automed.matching;

/**
 * A closed interval of values (numbers or string lengths) taken by a schema element's instances.
 */
public class Range {
  private final double min;
  private final double max;

  /**
   * min is expected not to exceed max. This is not checked.
   */
  public Range(double min, double max) {
    this.min = min;
    this.max = max;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  /**
   * The relation of this range to other, as an index of AbstractModule.frame: 1 equal, 2 this is
   * inside other (subset), 3 this contains other (superset), 4 they overlap, 5 they are disjoint.
   */
  public int compare(Range other) {
    // The order of the tests matters. Equal ranges give 1, not 2. Touching ends count as overlap,
    // so [1,3] against [3,5] gives 4. [2,4] against [1,5] gives 2.
    if (min == other.min && max == other.max)
      return 1;
    if (max < other.min || other.max < min)
      return 5;
    if (min >= other.min && max <= other.max)
      return 2;
    if (min <= other.min && max >= other.max)
      return 3;
    return 4;
  }

  public String toString() {
    return "[" + min + ", " + max + "]";
  }
}
