/*
 * Requires lA2 to be zero, with uA1 == uA2, lB1 == lB2 and uB1 == uB2; lA1 is never read.
 */
package it.zenvetec.cs.USI.checker;

public class CC_0EqEqEq implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA2 == 0 && uA1 == uA2 && lB1 == lB2 && uB1 == uB2;
  }
  
}
