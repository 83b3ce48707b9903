/*
 * Holds a relationship index, the indexes of the two entities it links, and lower and upper
 * cardinality bounds for each side. No setters exist, so values are fixed at construction.
 */
package it.zenvetec.cs.USI.tools;

public class NumericRelationship {

	private int t1; //relationship index
	private int t2; //entity1 index
	private int t3; //entity2 index
	private int lA;
	private int uA;
	private int lB;
	private int uB;
	
	public NumericRelationship(int t1, int t2, int t3, int la, int ua, int lb, int ub) {
		this.t1=t1;
		this.t2=t2;
		this.t3=t3;
		this.lA=la;
		this.uA=ua;
		this.lB=lb;
		this.uB=ub;
	}

	public int getT1() {
		return t1;
	}

	public int getT2() {
		return t2;
	}

	public int getT3() {
		return t3;
	}

	public int getLA() {
		return lA;
	}

	public int getLB() {
		return lB;
	}

	public int getUA() {
		return uA;
	}

	public int getUB() {
		return uB;
	}
	
}
