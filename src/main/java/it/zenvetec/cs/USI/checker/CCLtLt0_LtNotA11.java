/*
 * Requires lA1 <= lA2, uA1 <= uA2, lB1 to be zero and uB1 <= uB2, and rejects lA1 = lA2 = uA1 =
 * uA2 = 1; & evaluates every term.
 */
package it.zenvetec.cs.USI.checker;

public class CCLtLt0_LtNotA11 implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 <= lA2 & uA1 <= uA2 & lB1 == 0 & uB1 <= uB2
        & !(lA1 == 1 & lA2 == 1 & uA1 == 1 & uA2 == 1);
  }
  
}
