/*
 * Holds a pair of similarity degrees, one for each direction, with in-place arithmetic used to
 * average and multiply module results and comparisons used to rank and threshold them. add, divide
 * and multiply all change this object and leave the argument untouched.
 */
package uk.ac.ic.doc.automed.matching;

public class BidirectionalDegree {
  double forward = -1;
  double backward = -1;

  public boolean isNaN() {
    if(Double.isNaN(forward) || Double.isNaN(backward))
      return true;
    else
      return false;
  }
  
  public BidirectionalDegree(double forward, double backward){
    this.forward = forward;
    this.backward = backward;
  }
  
  public double getForwardDegree(){
    return this.forward;
  }
  
  public double getBackwardDegree(){
    return this.backward;
  }
    
  public void setForwardDegree(double forward){
    this.forward = forward;
  }
  
  public void setBackwardDegree(double backward){
    this.backward = backward;
  }
  
  public String toString(){
    return forward + " - " + backward;
  }
  
  public void add(BidirectionalDegree bd){
    this.forward += bd.getForwardDegree();
    this.backward += bd.getBackwardDegree();
  }
 
  public void divide(BidirectionalDegree bd){
    this.forward /= bd.getForwardDegree();
    this.backward /= bd.getBackwardDegree();
  }
  
  public void multiply(BidirectionalDegree bd){
    this.forward *= bd.getForwardDegree();
    this.backward *= bd.getBackwardDegree();
  }
  
  /**
   * True when the two degrees sum to at least c, so (0.4,0.3) passes c = 0.7; a NaN component
   * always fails.
   */
  public boolean overFunction(double c){
    if(forward+backward >= c)
      return true;
    else
      return false;
  }
 
  /**
   * Takes a BidirectionalDegree, so it overloads rather than overrides Object.equals.
   */
  public boolean equals(BidirectionalDegree d){
    if(forward==d.getForwardDegree() && backward==d.getBackwardDegree())
      return true;
    else
      return false;
  }
  
  
  /**
   * A degree at least as high in both directions ranks higher. Otherwise the higher average wins,
   * unless the other side has a component above 0.8, in which case that side wins. So (0.9,0.3)
   * against (0.5,0.6) gives 1 by average, while (0.7,0.7) against (0.85,0.2) gives -1 despite the
   * higher average.
   */
  public int compareTo(BidirectionalDegree d){
    double forward = d.getForwardDegree();
    double backward = d.getBackwardDegree();
    double thisaverage = (this.forward + this.backward)/2;
    double average = (forward+backward)/2;
    int result;
    
    if((this.forward==forward) && (this.backward==backward))
      result = 0;
    else if ((this.forward>=forward) && (this.backward>=backward))
      result = 1;
    else if ((this.forward<=forward) && (this.backward<=backward))
      result = -1;
    else if (thisaverage >= average)
      if((forward>0.8) || (backward>0.8))
        result = -1;
      else
        result = 1;
    else
      if((this.forward>0.8) || (this.backward>0.8))
        result = 1;
      else
        result = -1;
    return result;
  }
}
