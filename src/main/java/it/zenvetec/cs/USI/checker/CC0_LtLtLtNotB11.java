/*
 * Requires lA1 to be zero, uA1 <= uA2, lB1 <= lB2 and uB1 <= uB2, and rejects lB1 = lB2 = uB1 =
 * uB2 = 1; B values 1, 1, 1, 2 still pass.
 */
package it.zenvetec.cs.USI.checker;

public class CC0_LtLtLtNotB11 implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 == 0 & uA1 <= uA2 & lB1 <= lB2 & uB1 <= uB2 & !(lB1 == 1 & lB2 == 1 & uB1 == 1 & uB2 == 1);
  }
  
}
