package uk.ac.ic.doc.automed.matching.modules.intervals;

import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;
import it.zenvetec.cs.belief.TreeMassPotential;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import uk.ac.ic.doc.automed.matching.MatchException;
import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.SchemaElementPair;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.matching.UninstantiatedException;
import uk.ac.ic.doc.automed.matching.modules.AbstractModule;
import uk.ac.ic.doc.automed.matching.modules.ElementVectorRepresentation;

/**
 * Turns the data type patterns of each pair into a mass potential.
 */
public class DataTypeModule extends AbstractModule {

	Hashtable patterns = new Hashtable();
	
	public DataTypeModule(SchemaElementPair[] pairs) throws UninstantiatedException{
		UncertainSchemaElementPair[] ups = new UncertainSchemaElementPair[pairs.length];
		for (int i=0;i<pairs.length;i++){
			SchemaElement first = (SchemaElement)pairs[i].getFirstElement();
			SchemaElement second = (SchemaElement)pairs[i].getSecondElement();
			// firstPattern must not be null, since equals is called on it below.
			Integer firstPattern = first.getDtPattern();
			Integer secondPattern = second.getDtPattern();
			
			Proposition p = new Proposition(frame);
			p.setAll();
			// Checks run in this order, so two NUMCHAR elements fall into the equality case, and a
			// NUMCHAR first element takes precedence over a NUMCHAR second one. Equal patterns
			// give 600 + 300 + 100 = 1000 units, with the 300 on every index except 0.
			if (firstPattern.equals(secondPattern)){
				//both elements have the same data type pattern
				Proposition p1 = new Proposition(frame);
				p1.set(1);
				Proposition p2 = new Proposition(frame);
				p2.set(1);
				p2.set(3);
				p2.set(2);
				p2.set(4);
				p2.set(5);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 100.d);
				mp.addEvidence(p1, 600.d);
				mp.addEvidence(p2, 300.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}else if(firstPattern == SchemaElement.NUMCHAR){
				//the first contains both numbers and characters,
				//but the second has a different pattern
				p.unset(1);
				p.unset(2);
				Proposition p1 = new Proposition(frame);
				p1.set(3);
				MassPotential mp = new TreeMassPotential(frame);
				// 700 on a single index and 300 on a reduced frame, 1000 in total, as in every
				// branch below.
				mp.addEvidence(p, 300.d);
				mp.addEvidence(p1, 700.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}else if(secondPattern == SchemaElement.NUMCHAR){
				//the second contains both numbers and characters,
				//but the first has a different pattern
				p.unset(1);
				p.unset(3);
				Proposition p1 = new Proposition(frame);
				p1.set(2);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300.d);
				mp.addEvidence(p1, 700.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);				
			}else if (firstPattern == SchemaElement.ELSE &&
					secondPattern == SchemaElement.CHAR){
				//the first contains other data, but the
				//second one contains character data only
				Proposition p1 = new Proposition(frame);
				p1.set(2);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300.d);
				mp.addEvidence(p1, 700.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}else if (firstPattern == SchemaElement.CHAR &&
					secondPattern == SchemaElement.ELSE){
				//the first contains character data only, and the
				//other one contains other data
				Proposition p1 = new Proposition(frame);
				p1.set(3);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300.d);
				mp.addEvidence(p1, 700.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
			}else{
				//everything else - one contains numeric data, and the other
				//contains character data
				//such cases are mapped to the 0 proposition
				p.unset(1);
				p.unset(2);
				p.unset(3);
				p.unset(4);
				Proposition p1 = new Proposition(frame);
				p1.set(0);
				MassPotential mp = new TreeMassPotential(frame);
				mp.addEvidence(p, 300.d);
				mp.addEvidence(p1, 700.d);
				ups[i] = new UncertainSchemaElementPair(pairs[i], mp);
				
			}
		}
			
		setUSRs(ups);
		
	}
	
	
	/*
	 * Private helper methods
	 */
	private ArrayList getVectors(SchemaElement[] elements) throws MatchException{
		// Returns null for null input and also for an empty array, because the list is only
		// created when there is at least one element. Elements with no instances are skipped, so
		// list positions need not match input positions.
		if (elements == null) return null;
		
		ArrayList patterns = null;
		if (elements.length>0)
			patterns = new ArrayList(elements.length);
		
		for (int j=0; j<elements.length; j++){
			boolean containsNumericals = false;
			boolean containsNonNumericals = false;
			SchemaElement elem = elements[j];
			if (elem.numOfInstances()>0){
				String[] instances = elem.getInstances();
				int datatype = elem.getDataType();
				for (int i=0; i<instances.length; i++){
					try{
						//just parse the instances
						//as doubles, we just need
						//to know if the exception is caught
						Double.valueOf(instances[i]);
						containsNumericals = true;
					}catch(NumberFormatException e){
						containsNonNumericals = true;
					}
				}//off to next instance
				//establish the pattern
				double[] pattern = {0, 0, 0};
				
				//for data types 1 and 2
					//we need to know if the attribute type is "mixed"
					//or if it is "other"
				if (datatype==2 ||
						datatype==1){
					// For datatype 1 or 2 the vector is {non-numeric seen, numeric seen, 0}; e.g.
					// values {"12", "abc"} give {1, 1, 0} and {"12"} gives {0, 1, 0}. Any other
					// datatype gives {0, 0, 1} whatever the values.
					if (instances.length!=0){
						if (containsNonNumericals) pattern[0] = 1;
						if (containsNumericals) pattern[1] = 1;
					}else{
						//if there are no instances in the column -
						//that should be flagged in some way
						//depending on the datatype
						if (datatype==2) pattern[1] = 1;
						else if (datatype==1) pattern[0] = 1;
					}
				}else{
					//if the data type is other
					//we need only to know if it not null
					pattern[2] = 1;
				}
				
				patterns.add(new ElementVectorRepresentation(elem, pattern));
				
			}
		}//off to the next element in the parent array
		
		return patterns;
	}


	/**
	 * Same rules as the array version, including null for an empty list.
	 */
	private ArrayList getVectors(ArrayList elements) throws MatchException{
		if (elements == null) return null;
		
		ArrayList patterns = null;
		if (elements.size()>0)
			patterns = new ArrayList(elements.size());
		
		for (Iterator it=elements.iterator(); it.hasNext();){
			boolean containsNumericals = false;
			boolean containsNonNumericals = false;
			SchemaElement elem = (SchemaElement)it.next();
			if (elem.numOfInstances()>0){
				String[] instances = elem.getInstances();
				int datatype = elem.getDataType();
				for (int i=0; i<instances.length; i++){
					try{
						//just parse the instances
						//as doubles, we just need
						//to know if the exception is caught
						Double.valueOf(instances[i]);
						containsNumericals = true;
					}catch(NumberFormatException e){
						containsNonNumericals = true;
					}
				}//off to next instance
				//establish the pattern
				double[] pattern = {0, 0, 0};
				
				//for data types 1 and 2
					//we need to know if the attribute type is "mixed"
					//or if it is "other"
				if (datatype==2 ||
						datatype==1){
					if (instances.length!=0){
						if (containsNonNumericals) pattern[0] = 1;
						if (containsNumericals) pattern[1] = 1;
					}else{
						//if there are no instances in the column -
						//that should be flagged in some way
						//depending on the datatype
						if (datatype==2) pattern[1] = 1;
						else if (datatype==1) pattern[0] = 1;
					}
				}else{
					//if the data type is other
					//we need only to know if it not null
					pattern[2] = 1;
				}
				
				patterns.add(new ElementVectorRepresentation(elem, pattern));
				
			}
		}//off to the next element in the parent array
		
		return patterns;
	}
	
}
