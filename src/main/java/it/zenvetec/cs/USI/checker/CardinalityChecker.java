/*
 * Declares check, a boolean test over eight int arguments that each implementing class defines.
 */
package it.zenvetec.cs.USI.checker;

public interface CardinalityChecker {
  
  public boolean check(int lA1, int lA2, int uA1, int uA2, int lB1, int lB2, int uB1, int uB2);

}
