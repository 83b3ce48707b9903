/*
 * Requires lA1 >= lA2, uA1 >= uA2 and uB1 >= uB2; lB1 and lB2 are never read.
 */
package it.zenvetec.cs.USI.checker;

public class CCGtGt__Gt implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    return lA1 >= lA2 && uA1 >= uA2 && uB1 >= uB2;
  }
  
}
