package uk.ac.ic.doc.automed.p2p.qproc.reformulate;

import java.io.Serializable;

import uk.ac.ic.doc.automed.util.RuntimeParameters;

/**
 * The settings a query reformulation runs with, passed to the planners. Kept as named parameters.
 */
public class ReformulationConfiguration extends RuntimeParameters implements Serializable {
	/**
	 * A fixed serial version keeps serialized configurations readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 389278167000012102L;
}
