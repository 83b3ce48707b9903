package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import uk.ac.ic.doc.automed.qproc.refo.QueryReformulationException;

/**
 * A view map could not be built from the transformations between two schemas.
 */
public class BuildViewException extends QueryReformulationException {

	/**
	 * A QueryReformulationException, so it is caught along with other reformulation failures.
	 */
	public BuildViewException(String msg) {
		super(msg);
	}

	public BuildViewException(String msg, Exception e) {
		super(msg, e);
	}
}
