package it.zenvetec.cs.USI.tools;

import java.util.Comparator;

/**
 * This class is used in Top-K mapping for UMBRiCH for the likelihood. Implements
 * a Comparator based on likelihood
 *
 */

public class TopKNodeComparator implements Comparator {

	/** Constructor for a comparator that orders Top-K objects by their likelihood **/
	public TopKNodeComparator() {
	}

	/**
	 * Orders nodes by higher subtree maximum first; only the same instance compares as equal.
	 */
	public int compare(Object o1, Object o2) {
		
		if(o1==o2) return 0;
		
		TopKNode t0 = (TopKNode)o1;
		TopKNode t1 = (TopKNode)o2;
		
		if(t0.getMaxLikelihoodInSubtree() > t1.getMaxLikelihoodInSubtree()) {
			return -1;
		}
		return 1;
	}
}
