/*
 * Requires lA1 <= lA2, uA1 <= uA2, lB1 <= lB2 and uB1 <= uB2, and rejects an A or B quadruple
 * whose four values are all 1; A values 1, 1, 1, 2 pass.
 */
package it.zenvetec.cs.USI.checker;

public class CCLtLtLtLtNotA11NotB11 implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 <= lA2 & uA1 <= uA2 & lB1 <= lB2 & uB1 <= uB2
        & !(lA1 == 1 & lA2 == 1 & uA1 == 1 & uA2 == 1)
        & !(lB1 == 1 & lB2 == 1 & uB1 == 1 & uB2 == 1);
  }
  
}
