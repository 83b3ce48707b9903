/*
 * Requires lA1 and lA2 to be zero, lB1 == lB2 and uB1 == uB2; uA1 and uA2 are never read.
 */
package it.zenvetec.cs.USI.checker;

public class CC00__EqEq implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 == 0 && lA2 == 0 && lB1 == lB2 && uB1 == uB2;
  }
  
}
