package uk.ac.evmerel.dcs.automed.wrappers;

import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

/**
 * Base class for translators of IQL queries. A translation walks the query
 * graph from its root and records its state in the variable, member and
 * comprehension maps, which are propagated to the parent translator.
 */
public abstract class IQLTranslator {
	public AutoMedWrapper w;
	public ASG headPattern;
	public boolean aggregateQuery;
	public String aggregateIQLFunction;
	public boolean collectionQuery;

	public IQLTranslator parentTranslator;

	protected Logger logger = QProcLogger.getLogger();

	/**
	 * This is static, so the count is shared by all translators.
	 */
	protected static int queryCount = 0;

	/**
	 * initialise() resets this translator's state first, then the graph is walked from its root.
	 * Only after that is the state merged into the parents.
	 */
	public void translate(ASG g) throws TranslationException {
		initialise();
		this.translate(g.root());

		updateParent();

		logger.fine("[IQLTranslator] Initial IQL query: " + g);
		logger.fine("[IQLTranslator] Translated query: " + this.getQuery());
	}

	public abstract String getQuery();

	/**
	 * Only varAsMap is copied upward, and the copy repeats up to every ancestor. The other maps
	 * stay with this translator.
	 */
	void updateParent() {
		if (parentTranslator != null) {
			parentTranslator.varAsMap.putAll(this.varAsMap);
			logMaps();
			parentTranslator.updateParent();
		}
	}

	public void logMaps() {
		logger.finest("[IQLTranslator] \nVarConsMap: " + this.varConsMap + "\nVarAsMap: " + this.varAsMap + "\nCompSubComp: " + this.compSubCompMap + "\nMemberMap: " + this.memberMap);

	}

	protected abstract void translate(Cell nextElement) throws TranslationException;

	protected abstract void initialise();

	public final ASG getHeadPattern() {
		return headPattern;
	}

	public final boolean isAggregateQuery() {
		return aggregateQuery;
	}

	public Map varConsMap, varAsMap;

	public Map memberMap;
	public Map compSubCompMap;
}
