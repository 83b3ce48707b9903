/*
 * Rates schema element pairs by how the value ranges of the two elements overlap. The list and
 * array constructors score every cross pair in both directions with comparePrecision and pass the
 * tables to setBidirectionalDegrees. comparePrecision picks a lexicographic, numeric or length
 * range depending on the data types and lets compareRange turn the two ranges into a fraction. The
 * pair constructor instead narrows a proposition over the frame from precomputed Range comparisons
 * and wraps it in a mass potential for setUSRs.
 */
package uk.ac.ic.doc.automed.matching.modules.bidirectionalmap;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.Range;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedElementException;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;

public class PrecisionModule extends AbstractModule {
	
	public PrecisionModule(ArrayList elementsA, ArrayList elementsB) throws UninstantiatedException {
		Hashtable precisionForward = getPrecisionDegrees(elementsA, elementsB);
		Hashtable precisionBackward = getPrecisionDegrees(elementsB, elementsA);
		setBidirectionalDegrees(precisionForward, precisionBackward);
	}
	
	public PrecisionModule(SchemaElement[] elementsA, SchemaElement[] elementsB) throws UninstantiatedException{
		Hashtable precisionForward = getPrecisionDegrees(elementsA, elementsB);
		Hashtable precisionBackward = getPrecisionDegrees(elementsB, elementsA);
		setBidirectionalDegrees(precisionForward, precisionBackward);
	}
	
	/**
	 * If either length range is null, the pair's evidence is the proposition with every frame
	 * member still set.
	 */
	public PrecisionModule(SchemaElementPair[] pairs) throws UninstantiatedException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for(int i = 0; i < pairs.length; i++) {
			SchemaElement first = pairs[i].getFirstElement();
			SchemaElement second = pairs[i].getSecondElement();
			
			Integer firstDtPattern = first.getDtPattern();
			Integer secondDtPattern = second.getDtPattern();
			
			Range firstLengthRange = first.getLengthRange();
			Range secondLengthRange = second.getLengthRange();
			
			Range firstNumRange = first.getNumRange();
			Range secondNumRange = second.getNumRange();
			
			Range firstNumCharRange = first.getNumCharRange();
			Range secondNumCharRange = second.getNumCharRange();
							
			Proposition p = new Proposition(frame);
			p.setAll();
			MassPotential mp = new TreeMassPotential(frame);
			if (firstLengthRange == null || secondLengthRange == null) {
				mp.addEvidence(p, 1000);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				continue;
			}
			// Only compare codes 2 to 5 clear anything, and any other code leaves the proposition
			// untouched by length. Length and value checks clear bits on the same proposition, so
			// the result is their intersection. For example, length code 4 clears 1, 2 and 3, and
			// numeric code 3 clears 1 and 2, leaving 1, 2 and 3 cleared.
			int lengthRelIndex = firstLengthRange.compare(secondLengthRange);
			if (lengthRelIndex == 5) { //equivalent
				p.unset(4);					
				p.unset(2);
				p.unset(3);
				p.unset(1);									
			}
			if(lengthRelIndex == 4){		
				p.unset(2);
				p.unset(3);
				p.unset(1);					
			}	
			if(lengthRelIndex == 2){		
				p.unset(3);
				p.unset(1);			
			}							
			
			if(lengthRelIndex == 3){		
				p.unset(2);
				p.unset(1);					
			}	
				
			// A value range is consulted only when both elements have the same data type pattern.
			// It is the numeric range for NUM and the number-character range for CHAR or NUMCHAR.
			if (firstDtPattern.equals(secondDtPattern)) {
				
				if(firstDtPattern == SchemaElement.NUM) {
					int numRelIndex = firstNumRange.compare(secondNumRange);
					
					if (numRelIndex == 5) { //equivalent
						p.unset(1);	
						p.unset(2);
						p.unset(3);
						p.unset(4);												
					} else if (numRelIndex == 4) { //overlap
						p.unset(1);	
						p.unset(2);
						p.unset(3);							
					} else if (numRelIndex == 3) { //contain
						p.unset(2);
						p.unset(1);
					} else if (numRelIndex == 2) { //contained by
						p.unset(3);
						p.unset(1);
					}
				} else if(firstDtPattern == SchemaElement.CHAR || firstDtPattern == SchemaElement.NUMCHAR) {
					int numcharRelIndex = firstNumCharRange.compare(secondNumCharRange);
					
					if (numcharRelIndex == 5) { //equivalent
						p.unset(1);	
						p.unset(2);
						p.unset(3);
						p.unset(4);												
					} else if (numcharRelIndex == 4) { //overlap
						p.unset(1);	
						p.unset(2);
						p.unset(3);
					} else if (numcharRelIndex == 3) { //contain
						p.unset(2);
						p.unset(1);
					} else if (numcharRelIndex == 2) { //contained by
						p.unset(3);
						p.unset(1);
					}			
				}	
			}
			mp.addEvidence(p, 1000);
			ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
		}
		setUSRs(ups);
	}
	/**
	 * Scores every (from, to) pair. A pair whose comparison throws is skipped without an entry,
	 * for example when an element has no instances or a numeric value fails to parse.
	 */
	private static Hashtable getPrecisionDegrees(SchemaElement[] elementsA, SchemaElement[] elementsB) {
		Hashtable degrees = new Hashtable();
		SchemaElement from, to;
		for(int i = 0; i < elementsA.length; i++) {
			from = elementsA[i];
		    for(int j = 0; j < elementsB.length; j++) {
		    	to = elementsB[j];
		    	SchemaElementPair key = new SchemaElementPair(from, to);
	    		Double degree = null;
	    		try {
	    			degree = comparePrecision(from, to);
	    			System.out.println("degree:" + degree);
	    		} catch (Exception e) {
	    			continue;
	    		}
	    		degrees.put(key, degree);
		    }
		}
		return degrees;
	}
	/**
	 * Uses the same logic as the array overload, but walks lists and casts each item to
	 * SchemaElement.
	 */
	private static Hashtable getPrecisionDegrees(ArrayList elementsA, ArrayList elementsB) {
		Hashtable degrees = new Hashtable();
		SchemaElement from, to;
		Iterator itA = elementsA.iterator();
		while(itA.hasNext()) {
			from = (SchemaElement)itA.next();
			Iterator itB = elementsB.iterator();
			while(itB.hasNext()) {
		    	to = (SchemaElement)itB.next();
		    	SchemaElementPair key = new SchemaElementPair(from, to);
	    		Double degree = null;
	    		try {
	    			degree = comparePrecision(from, to);
	    			System.out.println("degree:" + degree);
	    		} catch (Exception e) {
	    			continue;
	    		}
	    		degrees.put(key, degree);
			}
		}
		return degrees;
	}
	/**
	 * When both elements have data type 1, it compares lexicographic minimum and maximum values.
	 * When both have type 2, it compares parsed numeric extremes. Any other combination, including
	 * mixed types, compares the shortest and longest instance lengths, so values "de" and "abc"
	 * give the range 2 to 3.
	 */
	private static Double comparePrecision(SchemaElement from, SchemaElement to) throws UninstantiatedElementException, MatchException {
		int fromType = from.getDataType();
		int toType = to.getDataType();
		System.out.println(from + " ---- " + to);
		if(fromType == 1 
				&& fromType == toType) {
			ComparableString fromMin = PrecisionModule.getMinCharInstance(from);
			ComparableString fromMax = PrecisionModule.getMaxCharInstance(from);
			ComparableString toMin = PrecisionModule.getMinCharInstance(to);
			ComparableString toMax = PrecisionModule.getMaxCharInstance(to);
			
			return PrecisionModule.compareRange(fromMax, toMax, fromMin, toMin);
		}
		if(fromType == 2 
				&& fromType == toType) {
			ComparableDouble fromMin = PrecisionModule.getMinNumInstance(from);
			ComparableDouble fromMax = PrecisionModule.getMaxNumInstance(from);
			ComparableDouble toMin = PrecisionModule.getMinNumInstance(to);
			ComparableDouble toMax = PrecisionModule.getMaxNumInstance(to);
			
			return PrecisionModule.compareRange(fromMax, toMax, fromMin, toMin);			
		}		
		
		// otherwise compare the ranges of instance lengths
		ComparableDouble fromMin = PrecisionModule.getMinLength(from);
		ComparableDouble fromMax = PrecisionModule.getMaxLength(from);
		ComparableDouble toMin = PrecisionModule.getMinLength(to);
		ComparableDouble toMax = PrecisionModule.getMaxLength(to);
		
		return PrecisionModule.compareRange(fromMax, toMax, fromMin, toMin);
	}
	/**
	 * Returns the share of the from range that lies inside the to range, using each compareTo
	 * result as a signed distance. Disjoint ranges give 0 and from lying inside to gives 1. If
	 * from contains to, the result is the width of to over the width of from: from 0..10 and to
	 * 2..6 give 0.4. For partial overlap, the result is the shared width over the width of from:
	 * from 0..10 and to 5..20 give 5/10 = 0.5.
	 */
	public static Double compareRange(ComparableExact fromMax, ComparableExact toMax, 
				ComparableExact fromMin, ComparableExact toMin) {
		System.out.println(fromMax + " " + toMax + " " + fromMin + " " + toMin);
		// check for disjoint
		if (fromMax.compareTo(toMin) < 0 || toMax.compareTo(fromMin) < 0){
			return new Double(0);
		} else {				
		// check if contain or contained by
			if(fromMax.compareTo(toMax) <= 0 && fromMin.compareTo(toMin) >= 0) {
				return new Double(1);
			}
			if(fromMax.compareTo(toMax) >= 0 && fromMin.compareTo(toMin) <= 0) {
				double distanceTo = Math.abs(toMax.compareTo(toMin));
				double distanceFrom = Math.abs(fromMax.compareTo(fromMin));
				return new Double(distanceTo/distanceFrom);
			}
		// check overlap
			if(fromMin.compareTo(toMax) <= 0 && fromMin.compareTo(toMin) >= 0 
					&& fromMax.compareTo(toMax) >= 0) {
				double distanceBetween = Math.abs(toMax.compareTo(fromMin)); 
				double all = Math.abs(fromMax.compareTo(fromMin));
				return new Double(distanceBetween/all); 
			}
			if(fromMax.compareTo(toMax) <= 0 && fromMax.compareTo(toMin) >= 0 
					&& fromMin.compareTo(toMin) <= 0) {
				double distanceBetween = Math.abs(fromMax.compareTo(toMin)); 
				double all = Math.abs(fromMax.compareTo(fromMin));
				return new Double(distanceBetween/all);
			}
			
			System.err.println("**** ERROR : " + fromMax+ "," + fromMin + "   " + toMax + "," + toMin);
			return new Double(0);
		}
	}
	/**
	 * Finds the lexicographically smallest value with String.compareTo. It throws
	 * UninstantiatedElementException for an element with no instances, so callers never index an
	 * empty array.
	 */
	private static ComparableString getMinCharInstance(SchemaElement e) 
												throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		String s = instances[0];
		
		for (int i = 1; i < instances.length; i++) {
			if (instances[i].compareTo(s) < 0) {
				s = instances[i];
			}
		}
		return new ComparableString(s);
	}	
	/**
	 * Uses the same scan as getMinCharInstance, but keeps the lexicographically largest value.
	 */
	private static ComparableString getMaxCharInstance(SchemaElement e) 
												throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		String s = instances[0];
		
		for (int i = 1; i < instances.length; i++) {
			if (instances[i].compareTo(s) > 0) {
				s = instances[i];
			}
		}
		return new ComparableString(s);		
	}
	
	/**
	 * Each value is parsed with new Double(String), so a non-numeric value throws
	 * NumberFormatException. getPrecisionDegrees catches it and skips the pair.
	 */
	private static ComparableDouble getMinNumInstance(SchemaElement e) 
	throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		Double d = new Double(instances[0]);

		for (int i = 1; i < instances.length; i++) {
			Double temp = new Double(instances[i]);
			if (temp.compareTo(d) < 0) {
				d = temp;
			}
		}
		return new ComparableDouble(d);		
	}
	
	/**
	 * Uses the same parse and scan as getMinNumInstance, but keeps the largest number.
	 */
	private static ComparableDouble getMaxNumInstance(SchemaElement e) 
											throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		Double d = new Double(instances[0]); 
		for (int i = 1; i < instances.length; i++) {
			Double temp = new Double(instances[i]);
			if (temp.compareTo(d) > 0) {
				d = temp;
			}
		}
		return new ComparableDouble(d);
	}	
	/**
	 * Lengths are boxed as Double so that the length range fits the same ComparableDouble path
	 * that compareRange uses for numeric data.
	 */
	private static ComparableDouble getMinLength(SchemaElement e) 
											throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		Double d = new Double(instances[0].length());
		
		for (int i = 1; i < instances.length; i++) {
			Double temp = new Double(instances[i].length());
			if (temp.compareTo(d) < 0) {
				d = temp;
			}
		}
		return new ComparableDouble(d);
	}
	
	/**
	 * Uses the same scan as getMinLength, but keeps the longest value's length.
	 */
	private static ComparableDouble getMaxLength(SchemaElement e) 
											throws UninstantiatedElementException, MatchException {
		if (e.numOfInstances() <= 0) {
			throw new UninstantiatedElementException("Element " + e + " doesn't contain any instances");
		}
		String[] instances = e.getInstances();
		Double d = new Double(instances[0].length());
		
		for (int i = 1; i < instances.length; i++) {
			Double temp = new Double(instances[i].length());
			if (temp.compareTo(d) > 0) {
				d = temp;
			}
		}
		return new ComparableDouble(d);
	}
	
}
