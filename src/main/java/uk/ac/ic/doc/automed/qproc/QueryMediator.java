package uk.ac.ic.doc.automed.qproc;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

/**
 * Entry point of query processing for the peer: runs an IQL query over a schema, or over the data
 * source schemas a schema is integrated from, and leaves the result in the query's ASG.
 */
public class QueryMediator implements IQueryMediator {

	/**
	 * One processor is shared by all calls. newMediator replaces it.
	 */
	private static QueryProcessor processor = new QueryProcessor();

	/** Starts with a fresh query processor (no stages of earlier queries kept). */
	public static synchronized void newMediator() {
		// A call already running keeps the processor it started with.
		processor = new QueryProcessor();
	}

	/** Runs q over the schema of that name with the peer's runtime parameters. */
	public static void performQuery(ASG q, String schemaName, RuntimeParameters params) throws AutoMedException {
		Schema s = Schema.getSchema(schemaName);
		QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
		// Without params the configuration keeps its defaults.
		if (params != null)
			qpc.setRuntimeParameters(params);
		processor.process(q, s, sources(s), "++", qpc);
	}

	/** Runs q, posed on schema s, over the target (data source) schemas by reformulation. */
	public static void performQuery(ASG q, Schema s, Schema[] targets, Object options) throws AutoMedException {
		processor.process(q, s, targets, "++", new QueryProcessorConfiguration());
	}

	/** Runs q over the schema s: directly when s is a data source, else over the data sources s derives from. */
	public static void simpleQuery(ASG q, Schema s) throws AutoMedException {
		processor.process(q, s, sources(s), "++", new QueryProcessorConfiguration());
	}

	private static Schema[] sources(Schema s) {
		// A schema with access methods is a data source and is queried itself. Any other schema is
		// queried through its attached schemas.
		return s.getAccessMethods().length > 0 ? new Schema[] { s } : s.getAttachedSchemas(3);
	}
}
