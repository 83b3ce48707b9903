/*
 * Integer codes for relationships between schema elements, with display names.
 */
package it.zenvetec.cs.USI.tools;

public interface SemanticMappingConstants {
	static final int
		EQ  = 1,
		SUB = 2,
		SUP = 3,
		INT = 4,
		DIS = 5,
		INC = 0;
	
	static final String[] semanticMappingNames = {"Equ","Sub","Sup","Int","Dis","Inc"};
}
