package uk.ac.evmerel.dcs.automed.qproc.optimise;

import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * One rewrite pass over a query. The provider that runs the pass gives it the data source
 * schemas of the query (<code>targets</code>).
 */
public abstract class Optimiser {

	protected Logger logger = QProcLogger.getLogger();
	/**
	 * This is null until setTargets is called, and passes read it from here.
	 */
	protected Schema[] targets;
	protected QueryOptimisationProvider qop;

	public Optimiser(QueryOptimisationProvider qop) {
		this.qop = qop;
	}

	public void setTargets(Schema[] targets) {
		this.targets = targets;
	}

	/** Rewrites the query rooted at c in place; true if it changed anything. */
	public abstract boolean optimise(Cell c, QueryProcessorConfiguration qpc) throws QueryOptimisationException;

	/**
	 * This uses the query's root, so a subclass only needs to implement the Cell form.
	 */
	public boolean optimise(ASG g, QueryProcessorConfiguration qpc) throws QueryOptimisationException {
		return optimise(g.root(), qpc);
	}
}
