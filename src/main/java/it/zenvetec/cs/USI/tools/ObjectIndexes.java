/*
 * Holds a relationship index, its two entity indexes and each side's cardinality bounds;
 * getT1/getT2/getT3 return r/e1/e2, getLA/getUA return e1l/e1m, getLB/getUB return e2l/e2m.
 */
package it.zenvetec.cs.USI.tools;

public class ObjectIndexes {
	private int r=-1;
	private int e1=-1;
	private int e2=-1;
	//extreme of cardinalities
	private int e1l;
	private int e1m;
	private int e2l;
	private int e2m;

	public ObjectIndexes(int r, int e1, int e2, int e1l, int e1m,int e2l, int e2m) {
		this.r=r;
		this.e1=e1;
		this.e2=e2;
		this.e1l=e1l;
		this.e1m=e1m;
		this.e2l=e2l;
		this.e2m=e2m;
	}

	public int getT1() {
		return r;
	}

	public int getT2() {
		return e1;
	}

	public int getT3() {
		return e2;
	}

	public int getLA() {
		return e1l;
	}

	public int getLB() {
		return e2l;
	}

	public int getUA() {
		return e1m;
	}

	public int getUB() {
		return e2m;
	}

}
