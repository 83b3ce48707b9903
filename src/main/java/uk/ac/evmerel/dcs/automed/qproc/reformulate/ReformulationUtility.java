package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Helpers shared by the reformulation providers.
 */
public class ReformulationUtility {

	/**
	 * The view of an object whose delete or contract gives no query: under range semantics 11 the
	 * range <code>Range Void Any</code>, under 12 its lower bound <code>Void</code>, under 13 its
	 * upper bound <code>Any</code>.
	 */
	public static Cell getDefaultQuery(int rangeSemantics) {
		Cell lower = new Cell(Cell.CONSTRUCTOR, "Void");
		Cell upper = new Cell(Cell.CONSTRUCTOR, "Any");
		if (rangeSemantics == 12)
			return lower;
		if (rangeSemantics == 13)
			return upper;
		// The range is built as ((Range Void) Any), the shape from which range handling reads the
		// bounds. Any semantics other than 12 or 13 gets the whole range.
		return new Cell(new Cell(new Cell(Cell.CONSTRUCTOR, "Range"), lower), upper);
	}
}
