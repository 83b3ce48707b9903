package uk.ac.ic.doc.automed.qproc.eval;

import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

/**
 * Evaluator that also receives a cache map per evaluation call. Both the map and the configuration
 * are stored in fields and replaced on every call.
 */
public class P2PQueryEvaluator extends Evaluator {

	/**
	 * constructor
	 * @param qpc
	 * @see Evaluator
	 */
	public P2PQueryEvaluator(QueryProcessorConfiguration qpc) {
		super(qpc);
	}

	/**
	 * constructor to pass function tables.
	 * 
	 * @param ftab
	 *            function table instance to pass to the evaluator
	 * @see Evaluator
	 */
	public P2PQueryEvaluator(FunctionTable ftab) {
		super(ftab);
	}

	/**
	 * function to evaluate query and cache
	 * @param g IQL query as an ASG
	 * @param cache query cache should be compatible for matching with the ASG
	 * @param qpc config for the requesting context
	 * @throws QueryEvaluationException
	 * @see ASG
	 */
	public void evaluate(ASG g, Map cache,QueryProcessorConfiguration qpc)
			throws QueryEvaluationException {
		// Both fields are set before processConfiguration runs, so it sees this call's
		// configuration.
		_qpc = qpc;
		_qpCache = cache;
		this.processConfiguration(_qpc);
		try {
			// Range simplification runs only for this exact setting. Any other value evaluates the
			// graph as given.
			if (_qpc.getRangeSemantics() == 11) {
				this.rangeSimplifications(g);
			}
			evaluate(g.root());
			// Skipped when evaluation throws, since the catches below leave the method first.
			_ft.reinitialise();
		} catch (OutOfMemoryError oom) {
			// Out-of-memory becomes a checked exception. Only the TypeException branch keeps its
			// cause.
			throw new QueryEvaluationException(
					"Out of memory while evaluating query.");
		} catch (TypeException te) {
			throw new QueryEvaluationException("Type exception.", te);
		} catch (QProcException qpe) {
			throw new QueryEvaluationException("QProc exception.");
		}
	}
	
}
