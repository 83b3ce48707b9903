package it.zenvetec.cs.USI.checker;

public class CC__Gt_0Gt implements CardinalityChecker {

  @Override
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2) {
    // Upper pairs are compared with >=, so uA1=5, uA2=2 passes.
    return uA1 >= uA2 && lB2 == 0 && uB1 >= uB2;
  }
  
}
