/*
 * Orders MappingValuePair objects by getValue, highest first; equal values compare as 0.
 */
package it.zenvetec.cs.USI.tools;

import java.util.Comparator;

public class MyComparator implements Comparator {

	public int compare(Object arg0, Object arg1) {
		double comp0=((MappingValuePair)arg0).getValue();
		double comp1=((MappingValuePair)arg1).getValue();
		if(comp0>comp1)
			return -1;
		if(comp1>comp0) 
			return 1;
		
		return 0;
	}
}
