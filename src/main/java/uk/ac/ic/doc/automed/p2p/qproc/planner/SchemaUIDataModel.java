package uk.ac.ic.doc.automed.p2p.qproc.planner;

/**
 * The model of the schema views ("Schema UI1", "Schema UI2"): a QPlannerDataModel whose active
 * schema is the one drawn.
 */
public class SchemaUIDataModel extends QPlannerDataModel {
	/**
	 * A fixed serial version keeps stored models of this class readable across builds.
	 */
	private static final long serialVersionUID = 389278167000001003L;

	public SchemaUIDataModel() {
		super();
	}

	public SchemaUIDataModel(boolean fork) {
		super(fork);
	}
}
