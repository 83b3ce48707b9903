/*
 * Requires lA1 == lA2, uA1 == uA2, and lB1 and lB2 to be zero; uB1 and uB2 are never read.
 */
package it.zenvetec.cs.USI.checker;

public class CCEqEq00__ implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 == lA2 && uA1 == uA2 && lB1 == 0 && lB2 == 0;
  }
  
}
