/*
 * Requires lA1 <= lA2, uA1 <= uA2, lB1 to be zero and uB1 <= uB2; lB2 is never read.
 */
package it.zenvetec.cs.USI.checker;

public class CCLtLt0_Lt implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 <= lA2 && uA1 <= uA2 && lB1 == 0 && uB1 <= uB2;
  }
  
}
