/*
 * Returns true exactly when lA1 == lA2, uA1 == uA2, lB1 == lB2 and uB1 == uB2 all hold, and false
 * otherwise.
 */
package it.zenvetec.cs.USI.checker;

public class CCEqEqEqEq implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    if (lA1 == lA2 && uA1 == uA2 && lB1 == lB2 && uB1 == uB2)
      return true;
    else
      return false;
  }
  
}
