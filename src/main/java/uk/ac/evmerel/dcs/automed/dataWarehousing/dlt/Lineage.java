package uk.ac.evmerel.dcs.automed.dataWarehousing.dlt;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Data of one construct: the tracing data given for a target construct, or the lineage found
 * in a source construct. The data is a real value or list, or virtual: <code>$V</code> (all
 * data of the construct), <code>$Vc</code> (the items matching the element expression that meet
 * the constraints), <code>{a,$V}</code> or <code>{a,$Vc}</code> (pairs whose first item is a).
 */
public class Lineage {

	private ASG data;
	private String construct;
	private String[] constraints;
	private String elementExpr;
	private boolean isVirtual;
	private boolean isVirtualTarget;

	/**
	 * @param data            the tracing data or lineage
	 * @param construct       the construct's scheme, e.g. <<person,age>>
	 * @param constraints     the IQL constraints of $Vc, null otherwise
	 * @param elementExpr     the element expression of $Vc, null otherwise
	 * @param isVirtual       the data is $V, $Vc, {a,$V} or {a,$Vc}
	 * @param isVirtualTarget the construct belongs to a virtual (global) schema
	 */
	public Lineage(ASG data, String construct, String[] constraints, String elementExpr, boolean isVirtual,
			boolean isVirtualTarget) {
		// The values are kept as given. Lineage results have null constraints and element
		// expression, and isVirtual false.
		this.data = data;
		this.construct = construct;
		this.constraints = constraints;
		this.elementExpr = elementExpr;
		this.isVirtual = isVirtual;
		this.isVirtualTarget = isVirtualTarget;
	}

	public String getConstruct() {
		return construct;
	}

	/**
	 * This is the root cell, which DataLineageTracing turns back into IQL text when it builds
	 * queries.
	 */
	public Cell getLinegeData() {
		return data.root();
	}

	ASG getData() {
		return data;
	}

	String[] getConstraints() {
		return constraints;
	}

	String getElementExpr() {
		return elementExpr;
	}

	/**
	 * Only when this is true are the data read as $V, $Vc or a pair holding one of them.
	 */
	boolean isVirtual() {
		return isVirtual;
	}

	boolean isVirtualTarget() {
		return isVirtualTarget;
	}

	public String toString() {
		return construct + ": " + data;
	}
}
