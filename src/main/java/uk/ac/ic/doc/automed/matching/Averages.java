/*
 * Wraps an array of statistics; equality is element by element over this object's array, so the
 * other array must be at least as long.
 */
package uk.ac.ic.doc.automed.matching;

public class Averages {
  double [] stats = null;
  
  public Averages(double[] stats) {
    this.stats = stats;
  }
  
  public double[] getStats() {
    return stats;
  }
  
  public boolean equals(Object o) {
    Averages avgs = (Averages) o;
    double[] avgsStats = avgs.getStats();
    boolean notequal = false;
    for(int i=0; i<stats.length; i++)
      if(stats[i] != avgsStats[i])
        notequal = true;
    return !(notequal);
  }
}
