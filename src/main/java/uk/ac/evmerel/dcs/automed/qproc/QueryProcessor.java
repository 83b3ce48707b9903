package uk.ac.evmerel.dcs.automed.qproc;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.QueryEvaluationFactory;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.optimise.QueryOptimisationFactory;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.OptimisationUtility;
import uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.refo.QueryReformulationException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * Runs an IQL query posed on a schema over the data source schemas it is integrated from:
 * (1) GAV reformulation of the query onto the data sources, (2) unification of the variables,
 * (3) optimisation, (4) annotation: each largest sub-query over the schemes of one wrapped data
 * source that its wrapper accepts becomes a <code>$wrapper w q packet</code> call, and (5)
 * evaluation. The result is left in the query ASG itself.
 */
public class QueryProcessor {

	protected Logger logger = QProcLogger.getLogger();
	private final ASG[] stages = new ASG[5];
	private ASG current;
	private QueryProcessorConfiguration currentConfiguration;

	public QueryProcessor() {
	}

	/** Processes q and leaves its value in q. */
	public ASG process(ASG q, Schema querySchema, Schema[] dataSources, String integrationSemantics,
			QueryProcessorConfiguration qpc) throws QProcException {
		prepare(q, querySchema, dataSources, integrationSemantics, qpc);
		evaluate(q, qpc);
		return q;
	}

	/**
	 * Runs the stages up to annotation; the value is then read item by item through an
	 * {@link ASGResult} of this processor.
	 */
	public void processIncrementally(ASG q, Schema querySchema, Schema[] dataSources, String integrationSemantics,
			QueryProcessorConfiguration qpc) throws QProcException {
		prepare(q, querySchema, dataSources, integrationSemantics, qpc);
	}

	/** The query after stage 1 (reformulated), 2 (unified), 3 (optimised) or 4 (annotated). */
	public ASG getQuery(int stage) {
		return stage >= 0 && stage < stages.length ? stages[stage] : null;
	}

	/** The query prepared by processIncrementally (its value once evaluated). */
	public ASG getCurrentQuery() {
		return current;
	}

	/** Evaluates the query prepared by processIncrementally (subclasses' evaluate runs). */
	public void evaluateCurrentQuery() throws QProcException {
		evaluate(current, currentConfiguration);
	}

	private void prepare(ASG q, Schema querySchema, Schema[] dataSources, String integrationSemantics,
			QueryProcessorConfiguration qpc) throws QProcException {
		for (int i = 0; i < stages.length; i++)
			stages[i] = null;
		current = q;
		currentConfiguration = qpc;
		stages[0] = q.copyOfASG();
		reformulate(q, querySchema, dataSources, qpc);
		stages[1] = q.copyOfASG();
		VariableUnifier.unify(q);
		stages[2] = q.copyOfASG();
		optimise(q, dataSources, qpc);
		stages[3] = q.copyOfASG();
		annotate(q, querySchema, dataSources);
		stages[4] = q.copyOfASG();
	}

	/**
	 * Stage 1. A query on a data source itself, among any others, keeps its schemes (they are only
	 * bound to that schema); otherwise the reformulator named in the configuration puts the views over the data
	 * sources in place of the schemes.
	 */
	protected void reformulate(ASG q, Schema querySchema, Schema[] dataSources, QueryProcessorConfiguration qpc)
			throws QProcException {
		if (querySchema == null || dataSources == null || dataSources.length == 0)
			return;
		if (Arrays.asList(dataSources).contains(querySchema)) {
			bindSchemes(q.root(), querySchema);
			return;
		}
		try {
			GAVQueryReformulationProvider p;
			String name = qpc.getReformulator();
			if (name == null || name.equals(GAVQueryReformulationProvider.class.getName()))
				p = new GAVQueryReformulationProvider(querySchema, dataSources, qpc);
			else
				p = (GAVQueryReformulationProvider) Class.forName(name).getConstructor(
						new Class[] { Schema.class, Schema[].class, QueryProcessorConfiguration.class }).newInstance(
						new Object[] { querySchema, dataSources, qpc });
			p.reformulate(q, qpc);
		} catch (QueryReformulationException e) {
			throw new QProcException("Reformulation failed.", e);
		} catch (InvocationTargetException e) {
			throw new QProcException("Reformulation failed.", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new QProcException("Could not create the reformulator " + qpc.getReformulator(), e);
		}
	}

	/** Gives the schemes that name no schema the query schema, which must hold them. */
	private void bindSchemes(Cell c, Schema s) throws QProcException {
		if (c == null)
			return;
		if (c.isScheme()) {
			SchemeInfo si = (SchemeInfo) c.data();
			if (si.getSchemaName() == null || si.getSchemaName().equals(""))
				si.setSchemaName(s.getName());
			try {
				s.getSchemaObject(si.getSchemeNamesString(false));
			} catch (NotFoundException e) {
				throw new QProcException("Scheme " + c + " not present in queried schema " + s.getName(), e);
			}
			return;
		}
		bindSchemes(c.l(), s);
		bindSchemes(c.r(), s);
	}

	/** Stage 3: range simplification, then the configured optimiser if optimisation is on. */
	protected void optimise(ASG q, Schema[] dataSources, QueryProcessorConfiguration qpc) throws QProcException {
		if (qpc.getRangeSemantics() == QueryProcessorConfiguration.RANGE)
			OptimisationUtility.simplifyRange(q.root());
		if (qpc.getOptimisationState()) {
			try {
				QueryOptimisationFactory.getProviderInstance(qpc.getOptimiser()).optimise(q,
						dataSources == null ? new Schema[0] : dataSources, qpc);
			} catch (QueryOptimisationException e) {
				throw new QProcException("Optimisation failed.", e);
			}
		}
	}

	/** Stage 4: hands the largest sub-queries each wrapped data source accepts to its wrapper. */
	protected void annotate(ASG q, Schema querySchema, Schema[] dataSources) throws QProcException {
		Map wrappers = new HashMap();
		if (dataSources != null)
			for (int i = 0; i < dataSources.length; i++) {
				AccessMethod[] ams = dataSources[i].getAccessMethods();
				if (ams == null || ams.length == 0)
					continue;
				try {
					wrappers.put(dataSources[i].getName(), AutoMedWrapper.getWrapper(dataSources[i]));
				} catch (DataSourceException e) {
					throw new QProcException("Cannot reach the data source " + dataSources[i].getName(), e);
				}
			}
		if (!wrappers.isEmpty())
			annotate(q.root(), wrappers, querySchema == null ? null : querySchema.getName());
	}

	private void annotate(Cell c, Map wrappers, String defaultSchema) {
		if (c == null || c.isLambda())
			return;
		String source = sourceOf(c, defaultSchema);
		if (source != null && !source.equals("") && wrappers.containsKey(source)) {
			AutoMedWrapper w = (AutoMedWrapper) wrappers.get(source);
			QueryParser qp = w.getQueryParser(new ASG(c));
			if (qp != null && qp.accepts()) {
				Cell call = new Cell(new Cell(new Cell(new Cell("$wrapper"), new Cell(Cell.SYSVARIABLE, w)), c
						.copyOfGraph()), new Cell(Cell.INTEGER, 0));
				c.mimicThisCell(call);
				return;
			}
		}
		if (c.representsComprehension()) {
			// its later qualifiers (its r()) are no query of their own: only their parts are
			List quals = ASG.getQualifiers(c);
			for (int i = 0; i < quals.size(); i++) {
				Cell q = (Cell) quals.get(i);
				annotate(q.representsGenerator() ? q.r() : q, wrappers, defaultSchema);
			}
			annotate(ASG.getHead(c), wrappers, defaultSchema);
		} else if (c.isApply()) {
			annotate(c.l(), wrappers, defaultSchema);
			annotate(c.r(), wrappers, defaultSchema);
		}
	}

	/** The schema all the schemes of c belong to; "" if they belong to several, null if none. */
	private static String sourceOf(Cell c, String defaultSchema) {
		if (c == null)
			return null;
		if (c.isScheme()) {
			String s = ((SchemeInfo) c.data()).getSchemaName();
			return s == null || s.equals("") ? defaultSchema : s;
		}
		String l = sourceOf(c.l(), defaultSchema), r = sourceOf(c.r(), defaultSchema);
		if (l == null)
			return r;
		if (r == null || l.equals(r))
			return l;
		return "";
	}

	/** Stage 5: evaluates the annotated query with the configured evaluator. */
	protected void evaluate(ASG g, QueryProcessorConfiguration qpc) throws QProcException {
		try {
			QueryEvaluationFactory.getProviderInstance(qpc.getEvaluator(), qpc).evaluate(g, qpc);
		} catch (QueryEvaluationException e) {
			throw new QProcException("Query evaluation failed.", e);
		}
	}
}
