package uk.ac.evmerel.dcs.automed.dataWarehousing.dlt;

/**
 * One step of the pathway lineage is traced along: its action, the schema it gives and its
 * query.
 */
public class TransfStep {

	private String action;
	private String result;
	private String query;

	/**
	 * DataLineageTracing passes an empty query, not null, when a step's query cannot be read.
	 */
	public TransfStep(String action, String result, String query) {
		this.action = action;
		this.result = result;
		this.query = query;
	}

	public String getAction() {
		return action;
	}

	/** The name of the schema after the step. */
	public String getResult() {
		return result;
	}

	/** The step's query; empty for a rename or ident. */
	public String getQuery() {
		return query;
	}
}
