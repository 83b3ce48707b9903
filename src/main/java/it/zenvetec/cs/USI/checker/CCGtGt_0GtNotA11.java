package it.zenvetec.cs.USI.checker;

public class CCGtGt_0GtNotA11 implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    // lB2 must be zero here, and an all-ones A quadruple returns false.
    return lA1 >= lA2 && uA1 >= uA2 && lB2 == 0 && uB1 >= uB2
        && !(lA1 == 1 && lA2 == 1 && uA1 == 1 && uA2 == 1);
  }
  
}
