/*
 * Requires lA2, lB1 and lB2 to be zero, uA1 == uA2 and uB1 == uB2; lA1 is never read.
 */
package it.zenvetec.cs.USI.checker;

public class CC_0Eq00Eq implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA2 == 0 && uA1 == uA2 && lB1 == 0 && lB2 == 0 && uB1 == uB2;
  }

}
