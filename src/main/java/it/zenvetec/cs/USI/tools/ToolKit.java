package it.zenvetec.cs.USI.tools;

import it.zenvetec.cs.belief.Frame;
import it.zenvetec.cs.belief.MassPotential;
import it.zenvetec.cs.belief.Proposition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import uk.ac.ic.doc.automed.matching.SchemaElement;
import uk.ac.ic.doc.automed.matching.UncertainSchemaElementPair;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Tools for computing uncertainty measurements of mappings and their Top-K.
 * The methods implemented are:
 * plausibility: compute the plausibility for the given mapping
 * belief: compute the belief for the given mapping
 * likelihood: compute the likelihood for the given mapping
 * orderPlausibilities: compute the ordered (by plausibility) list of mapping for each couple of relationships 
 * orderPlausibilitiesTwoRelationships: compute the ordered (by plausibility) list of mapping for only two relationships 
 * orderBeliefs: compute the ordered (by belief) list of mapping for each couple of relationships
 * getTopKProbability: the Top-K mappings, optionally consistent
 * getTopKInterval: the Top-K mappings ordered by belief and by plausibility, optionally consistent
 */
public class ToolKit {
	/**
	 * All Propositions in this class are built over this frame, so mapping indices are positions
	 * within it.
	 */
	private Frame frame;
	/**
	 * Together with k this caps how many candidates getTopKConsistent examines; the default allows
	 * 200 rejected candidates beyond the k wanted.
	 */
	private int maxNumOfInconsistencies = 200;
	/**
	 * Counts the candidates the last search rejected as inconsistent. Both searches reset it to
	 * zero, and getTopK leaves it at zero.
	 */
	public int inconsistencies;

	public ToolKit(Frame frame) {
		this.frame = frame;
	}

	public ToolKit(Frame frame, int maxNumOfInconsistencies) {
		this.frame = frame;
		this.maxNumOfInconsistencies = maxNumOfInconsistencies;
	}

	/**
	 * Compute the plausibility for the given entity mapping
	 * 
	 * @param usrs
	 *            An array of Dempster-Shafer belief structure for each
	 *            relationship (i.e. the result of the matching tool)
	 * @param schema
	 *            The current mapping of relationships and entities
	 * @return The plausibility
	 */
	public double plausibility(UncertainSchemaElementPair[] usrs, int[] schema) {
		// The result is the product, over relationships, of the plausibility of the chosen
		// singleton. One zero factor makes it zero, and an empty schema gives 1. usrs must have at
		// least schema.length entries. Example: focal sets {0}:0.5, {0,1}:0.3, {2}:0.2 with
		// schema[j]=0 give a factor of 0.8.
		int num = 0;
		Proposition test = new Proposition(frame);
		double tmpResult = 1d;
		for (int j = 0; j < schema.length; j++) {
			// The same Proposition is reused, so it must be cleared or the previous index would
			// stay set.
			test.unsetAll();
			test.set(schema[j]);
			MassPotential mass = usrs[j].getMassPotential();
			Iterator iterator = mass.getFocalSets().iterator();
			double sum = 0d;
			while (iterator.hasNext()) {
				Proposition p = (Proposition) iterator.next();
				if (p.intersects(test)) {
					sum += mass.getEvidence(p);
				}
			}
			tmpResult *= sum;
		}
		return tmpResult;
	}

	/**
	 * Compute the belief for the given mapping
	 * @param usrs An array of Dempster-Shafer belief structure for each relationship (i.e. the result of the matching tool)
	 * @param schema The current mapping
	 * @return The belief associated with the given mapping
	 */
	public double belief(UncertainSchemaElementPair[] usrs, int[] schema) {
		// This is the same product as plausibility, but it sums only focal sets contained in the
		// singleton. With {0}:0.5, {0,1}:0.3, {2}:0.2 the factor for 0 is 0.5, never above the
		// plausibility factor.
		int num = 0;
		Proposition test = new Proposition(frame);
		double tmpResult = 1d;
		for (int j = 0; j < schema.length; j++) {
			test.unsetAll();
			test.set(schema[j]);
			MassPotential mass = usrs[j].getMassPotential();
			Iterator iterator = mass.getFocalSets().iterator();
			double sum = 0d;
			while (iterator.hasNext()) {
				Proposition p = (Proposition) iterator.next();
				if (p.subset(test)) {

					sum += mass.getEvidence(p);
				}
			}

			tmpResult *= sum;

		}

		return tmpResult;

	}

	/**
	 * Compute the likelihood for the current mapping
	 * 
	 * @param topkProbability
	 *            Matrix containing the Mapping-Value pair for each relationship
	 *            ordered by probability in descending order
	 * @param schema
	 *            The current mapping
	 * @return The likelihood associated with the given mapping.
	 */

	public double likelihood(MappingValuePair topkProbability[][], int[] schema) {
		// Each factor is the chosen mapping's value divided by its row's top value, so the best
		// mapping everywhere gives 1. Example: row values 0.6, 0.3 with the second mapping chosen
		// give 0.5.
		double l = 1d;
		for (int i = 0; i < schema.length; i++) {
			// With rows in descending order, a zero top value means the whole row is zero. The
			// result is forced to 0 instead of dividing by zero, and later factors keep it at 0.
			if (topkProbability[i][0].getValue() == 0d) {
				l = 0d;
			} else {
				int j = 0;
				// schema[i] must appear in row i, otherwise the scan runs past the end of the row.
				while (schema[i] != topkProbability[i][j].getMapping()) {
					j++;
				}
				if (j != 0) {
					l = l * topkProbability[i][j].getValue()
							/ topkProbability[i][0].getValue();
				}
			}
		}
		return l;
	}

	/**
	 * Compute the ordered (by plausibility) list of mapping for each
	 * relationship
	 * @param usrs An array of Dempster-Shafer belief structure for each relationship (i.e. the result of the matching tool)
	 * @return A matrix containing the MappingValuePair is descending order
	 */
	public MappingValuePair[][] orderPlausibilities(UncertainSchemaElementPair[] usrs) {
		// Rows are fixed at six entries, so indices 0 to 5 are set on Propositions of this frame.
		MappingValuePair[][] res = new MappingValuePair[usrs.length][6];
		for(int i=0; i<usrs.length; i++) {
			//Set used to order the plausibilities
			Set s = new HashSet();
			for(int j=0; j<6; j++) {
				MassPotential mass = usrs[i].getMassPotential();
				Iterator iterator = mass.getFocalSets().iterator();
				//Compute the plausibility of the current mapping using the belief structure
				double sum = 0d;
				Proposition test = new Proposition(frame);
				while (iterator.hasNext()) {
					Proposition p = (Proposition) iterator.next();
					test.unsetAll();
					test.set(j);
					if (p.intersects(test)) {
						sum += mass.getEvidence(p);
					}
				}
				s.add(new MappingValuePair(j, sum));
			}
			//Order the mappings by plausibility
			Object[] mapAndValues = s.toArray();
			// Position 0 of each row is treated as the best mapping by likelihood and TopKNode, so
			// the highest value must come first.
			Arrays.sort(mapAndValues, new MyComparator());
			//Store the results
			for(int j=0; j<6; j++) {
				res[i][j] = (MappingValuePair)mapAndValues[j]; 
			}
		}
		return res;
	}
	
	/**
	 * Compute the ordered (by plausibility) list of mapping for each relationship considering only the two choiches IDENTICAL and NOT IDENTICAL
	 * @param usrs An array of Dempster-Shafer belief structure for each relationship (i.e. the result of the matching tool)
	 * @return A matrix containing the MappingValuePair is descending order
	 */
	public MappingValuePair[][] orderPlausibilitiesTwoRelationships(UncertainSchemaElementPair[] usrs) {
		// There are two columns: mapping 0, and mapping 1 standing for every other frame element.
		MappingValuePair[][] res = new MappingValuePair[usrs.length][2];
		for(int i=0; i<usrs.length; i++) {
			//Set used to order the plausibilities
			Set s = new HashSet();
			
			MassPotential mass = usrs[i].getMassPotential();
			Iterator iterator = mass.getFocalSets().iterator();
			//Compute the plausibility of the current mapping using the belief structure
			double inc = 0d;
			double match = 0d;
			Proposition test = new Proposition(frame);
			while (iterator.hasNext()) {
				Proposition p = (Proposition) iterator.next();
				test.unsetAll();
				test.set(0);
				// A focal set touching both 0 and another element counts toward both sums, so inc
				// plus match can exceed 1. With {0,1}:0.4, both get 0.4.
				if (p.intersects(test)) {
					inc += mass.getEvidence(p);
				}
				// setAll then unset(0) gives the complement of {0} within the frame.
				test.setAll();
				test.unset(0);
				if (p.intersects(test)) {
					match += mass.getEvidence(p);
				}
				
			}
			
			s.add(new MappingValuePair(0, inc));
			s.add(new MappingValuePair(1, match));
			
			//Order the mappings by plausibility
			Object[] mapAndValues = s.toArray();
			Arrays.sort(mapAndValues, new MyComparator());
			//Store the results
			for(int j=0; j<2; j++) {
				res[i][j] = (MappingValuePair)mapAndValues[j]; 
			}
		}
		return res;
	}

	/**
	 * Compute the ordered (by belief value) list of mapping for each
	 * relationship
	 * @param usrs An array of Dempster-Shafer belief structure for each relationship (i.e. the result of the matching tool)
	 * @return A matrix containing the MappingValuePair is descending order
	 */
	public MappingValuePair[][] orderBeliefs(UncertainSchemaElementPair[] usrs) {
		// Same layout as orderPlausibilities, but only focal sets contained in each singleton are
		// summed.
		MappingValuePair[][] res = new MappingValuePair[usrs.length][6];
		for(int i=0; i<usrs.length; i++) {
			//Set used to order the beliefs
			Set s = new HashSet();
			for(int j=0; j<6; j++) {
				MassPotential mass = usrs[i].getMassPotential();
				Iterator iterator = mass.getFocalSets().iterator();
				double sum = 0d;
				//Compute the belief of the current mapping using the belief structure
				Proposition test = new Proposition(frame);
				while (iterator.hasNext()) {
					Proposition p = (Proposition) iterator.next();
					test.unsetAll();
					test.set(j);
					if (p.subset(test)) {
						sum += mass.getEvidence(p);
					}
				}
				s.add(new MappingValuePair(j, sum));
			}
			//Order the mappings by belief
			Object[] mapAndValues = s.toArray();
			Arrays.sort(mapAndValues, new MyComparator());
			//Store the results
			for(int j=0; j<6; j++) {
				res[i][j] = (MappingValuePair)mapAndValues[j]; 
			}
		}
		return res;
	}

	/**
	 * Return at most the top K mappings that are maximal according the chosen
	 * uncertainty measurement and, if requested, also consistent according their
	 * correspondences. This method calls the specific implementation according to
	 * the checkConsistency and twoRelationships flags
	 * @param k The number of mappings to find
	 * @param relationshipsOrderedByProbability  The ordered list of measurement values for each relationship
	 * @param relS1 Array of relationship indexes for the first schema
	 * @param relS2 Array of relationship indexes for the second schema
	 * @param entS1 Array of entities of the first schema
	 * @param entS2 Array of entities of the second schema
	 * @param checkConsistency If true only consistent mappings are returned
	 * @param twoRelationships If true only the IDENTICAL and NOT IDENTICAL options are considered (when consistency is not checked)
	 * @param s1 The first schema
	 * @param s2 The second schema
	 * @return An array containing at most the top K mappings
	 */
	public TopKNode[] getTopKProbability(int k,
			MappingValuePair[][] relationshipsOrderedByProbability,
			ObjectIndexes[] relS1, ObjectIndexes[] relS2,
			SchemaElement[] entS1, SchemaElement[] entS2,
			boolean checkConsistency, boolean twoRelationships, Schema s1, Schema s2) {
		// twoRelationships matters only for the unchecked search; the consistent search takes its
		// depth from the row length.
		if(checkConsistency) {
			return getTopKConsistent(k, relationshipsOrderedByProbability,
					relS1, relS2, entS1, entS2,
					new SameSchemaRelationshipsTable(s1),
					new SameSchemaRelationshipsTable(s2));
		} else {
			return getTopK(k, relationshipsOrderedByProbability,
					relS1, relS2, entS1, entS2, twoRelationships);
		}
	}

	/**
	 * Not implemented for this set of arguments.
	 * @return Always null
	 */
	public TopKNode[][] getTopKInterval(int k,
	    				MappingValuePair[][] relationshipsOrderedByBelief,
					    MappingValuePair[][] relationshipsOrderedByPlausibility,
					    ObjectIndexes[] relS1, ObjectIndexes[] relS2, 
					    SchemaElement[] entS1, SchemaElement[] entS2,
					    boolean checkConsistency) {
		return null;
	}
	
	/**
	 * Return at most the top K mappings ordered by belief and at most the top K
	 * mappings ordered by plausibility, optionally only the consistent ones.
	 * This method calls the specific implementation according to
	 * the checkConsistency and twoRelationships flags
	 * @param k The number of mappings to find for each measurement
	 * @param relationshipsOrderedByBelief  The ordered list of belief measurement values for each relationship
	 * @param relationshipsOrderedByPlausibility  The ordered list of plausibility measurement values for each relationship
	 * @param relS1 Array of relationship indexes for the first schema
	 * @param relS2 Array of relationship indexes for the second schema
	 * @param entS1 Array of entities of the first schema
	 * @param entS2 Array of entities of the second schema
	 * @param checkConsistency If true only consistent mappings are returned
	 * @param twoRelationships If true only the IDENTICAL and NOT IDENTICAL options are considered (when consistency is not checked)
	 * @param s1 The first schema
	 * @param s2 The second schema
	 * @return An array of two arrays: the first one holds the top K mappings by belief,
	 *         the second one the top K mappings by plausibility
	 */
	public TopKNode[][] getTopKInterval(int k,
					    				MappingValuePair[][] relationshipsOrderedByBelief,
										MappingValuePair[][] relationshipsOrderedByPlausibility,
										ObjectIndexes[] relS1, ObjectIndexes[] relS2, 
										SchemaElement[] entS1, SchemaElement[] entS2,
										boolean checkConsistency, boolean twoRelationships, Schema s1, Schema s2) {
		TopKNode[][] res = new TopKNode[2][];
		if(checkConsistency) {
			res[0] = getTopKConsistent(k, relationshipsOrderedByBelief,
					relS1, relS2, entS1, entS2,
					new SameSchemaRelationshipsTable(s1),
					new SameSchemaRelationshipsTable(s2));
			// Each search overwrites TopKNode.orderedMappings and the inconsistencies counter, so
			// after return they hold the plausibility run's state.
			res[1] = getTopKConsistent(k, relationshipsOrderedByPlausibility,
					relS1, relS2, entS1, entS2,
					new SameSchemaRelationshipsTable(s1),
					new SameSchemaRelationshipsTable(s2));
		} else {
			res[0] = getTopK(k, relationshipsOrderedByBelief,
					relS1, relS2, entS1, entS2, twoRelationships);
			res[1] = getTopK(k, relationshipsOrderedByPlausibility,
					relS1, relS2, entS1, entS2, twoRelationships);
		}
		return res;
	}
	
	/**
	 * An implementation of Top K consistent mappings according to the uncertainty measurement present in the argument
	 * @param k The number of topK mappings to find
	 * @param relationshipsOrderedByLikelihood The ordered list of likelihood values for each relationship
	 * @param relS1 Array of relationship indexes for the first schema
	 * @param relS2 Array of relationship indexes for the second schema
	 * @param entS1 Array of entities of the first schema
	 * @param entS2 Array of entities of the second schema
	 * @param st1 The same schema relationship table for the first schema
	 * @param st2 The same schema relationship table for the second schema
	 * @return An array containing the consistent mappings found, in descending order of likelihood.
	 */
	private TopKNode[] getTopKConsistent(int k,
			MappingValuePair[][] relationshipsOrderedByLikelihood,
			ObjectIndexes[] relS1, ObjectIndexes[] relS2,
			SchemaElement[] entS1, SchemaElement[] entS2,
			SameSchemaRelationshipsTable st1,
			SameSchemaRelationshipsTable st2) {

		// The row length bounds how many times a relationship can be moved down its ordered list.
		int level = relationshipsOrderedByLikelihood[0].length;

		// This must be set before any TopKNode is created, since node constructors and
		// toMappingArray read it.
		TopKNode.orderedMappings = relationshipsOrderedByLikelihood;

		new EntityRelationshipConsistencyTable();
		EntityEntityConsistencyTable t2 = new EntityEntityConsistencyTable();

		TopKNode topk[] = new TopKNode[k];
		int yetToFind = k;

		inconsistencies = 0;

		// A node with an empty map stands for the best mapping of every relationship, so this is 1
		// unless some row's top value is 0.
		double maxLikelihood = this.likelihood(
				relationshipsOrderedByLikelihood, new TopKNode(0,
						relationshipsOrderedByLikelihood.length, level)
						.toMappingArray());
		TopKNode root = new TopKNode(maxLikelihood, 0, level);
		// Each pass examines one candidate. The search stops after maxNumOfInconsistencies + k
		// candidates even if fewer than k were accepted.
		int maxNumOfTrials = maxNumOfInconsistencies + k;

		while ((yetToFind > 0) && (maxNumOfTrials-- != 0)) {
			// Find the highest path
			TopKNode current = root;
			// Nothing with a nonzero likelihood is left, so the result may hold fewer than k
			// mappings.
			if (root.getMaxLikelihoodInSubtree() == 0d) {
				break;
			}

			// Visited nodes have already been returned or rejected. Following the child with the
			// highest subtree value picks the next candidate to examine.
			while (current.isVisited()) {
				current = current.getMaxChild();
			}

			// Rejected nodes are still expanded, since downgrading another relationship below them
			// may give a consistent mapping.
			if (t2.isConsistent(current.toMappingArray(), entS1, entS2, st1, st2)) {
				topk[k - yetToFind] = current;
				yetToFind--;
			} else {
				inconsistencies++;
			}
			// Create all children
			current.setVisited(true);
			// A child built for index i creates children only for indices from i on, so each set
			// of downgrades is reached by one path. For example, relationship 1 then 3 is
			// generated, but 3 then 1 is not.
			for (int i = current.getMinChildToCreate(); i < relationshipsOrderedByLikelihood.length; i++) {
				current.newChild(i);
			}

			// Update the maxLikelihood of the current branch
			while (current != null) {
				current.setMaxLikelihoodInSubtree(current.getMaxChild()
						.getMaxLikelihoodInSubtree());
				current = current.getParent();
			}
		}

		// Trim the array to the number of mappings actually found.
		TopKNode res[] = new TopKNode[k - yetToFind];

		for (int i = 0; i < res.length; i++) {
			res[i] = topk[i];
		}

		return res;
	}

	
	/**
	 * An implementation of Top K mappings according to the uncertainty measurement present in the argument
	 * @param k The number of topK mappings to find
	 * @param relationshipsOrderedByLikelihood The ordered list of likelihood values for each relationship
	 * @param relS1 Array of relationship indexes for the first schema
	 * @param relS2 Array of relationship indexes for the second schema
	 * @param entS1 Array of entities of the first schema
	 * @param entS2 Array of entities of the second schema
	 * @param twoPairs If true only the IDENTICAL and NOT IDENTICAL options are considered
	 * @return An array containing the mappings found, in descending order of likelihood.
	 */
	private TopKNode[] getTopK(int k,
									  MappingValuePair[][] relationshipsOrderedByLikelihood,
									  ObjectIndexes[] relS1, ObjectIndexes[] relS2,
									  SchemaElement[] entS1, SchemaElement[] entS2, boolean twoPairs) {
		// Here the depth comes from the flag, so each row must hold at least 2 or 6 entries. This
		// search has no trial limit and stops only at k results or a zero root value.
		int level;
		if(twoPairs) {
			level = 2;
		} else {
			level = 6;
		}
		TopKNode.orderedMappings = relationshipsOrderedByLikelihood;

		TopKNode topk[] = new TopKNode[k];
		int yetToFind = k;

		inconsistencies = 0;

		double maxLikelihood = this.likelihood(
				relationshipsOrderedByLikelihood, new TopKNode(0,
						relationshipsOrderedByLikelihood.length, level)
						.toMappingArray());
		TopKNode root = new TopKNode(maxLikelihood, 0, level);

		while (yetToFind > 0) {
			// Find the highest path
			TopKNode current = root;
			if (root.getMaxLikelihoodInSubtree() == 0d) {
				break;
			}

			while (current.isVisited()) {
				current = current.getMaxChild();
			}

			topk[k - yetToFind] = current;
			yetToFind--;

			// Create all children
			current.setVisited(true);
			for (int i = current.getMinChildToCreate(); i < relationshipsOrderedByLikelihood.length; i++) {
				current.newChild(i);
			}

			// Update the maxLikelihood of the current branch
			while (current != null) {
				current.setMaxLikelihoodInSubtree(current.getMaxChild()
						.getMaxLikelihoodInSubtree());
				current = current.getParent();
			}
		}

		TopKNode res[] = new TopKNode[k - yetToFind];

		for (int i = 0; i < res.length; i++) {
			res[i] = topk[i];
		}

		return res;
	}
}
