/*
 * Requires uA1 <= uA2, lB1 <= lB2 and uB1 <= uB2; lA1 and lA2 are never read.
 */
package it.zenvetec.cs.USI.checker;

public class CC__LtLtLt implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return uA1 <= uA2 & lB1 <= lB2 & uB1 <= uB2;
  }
  
}
