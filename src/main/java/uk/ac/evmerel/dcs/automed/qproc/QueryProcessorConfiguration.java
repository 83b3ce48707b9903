/*
 * Holds the settings one query processing run reads: the class names of the evaluator, optimiser
 * and reformulator (loaded by name), extra function tables, flags, the query language, the packet
 * size and the range mode. The field initialisers are the defaults, so a new instance names the
 * standard providers, keeps optimisation on and keeps ranges as they are. Callers change it
 * through the plain setters. clone gives the copy its own list of tables, its own result-quality
 * properties and its own runtime parameters, while the FunctionTable objects in the list stay
 * shared.
 */
package uk.ac.evmerel.dcs.automed.qproc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import uk.ac.ic.doc.automed.util.RuntimeParameters;

/**
 * Settings of one query processing run: the providers to use, the extra function tables, range
 * semantics, incremental (paged) processing and the runtime parameters of the peer.
 */
public class QueryProcessorConfiguration implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	/** Range semantics: keep <code>Range lower upper</code>, take the lower or the upper bound. */
	public static final int RANGE = 11, LOWER_BOUND = 12, UPPER_BOUND = 13;
	/** Query languages. */
	public static final int IQL = 101, XQUERY = 102, SQL = 103;

	/**
	 * FunctionTable objects in the order they were added. getFunctionTables hands out this list
	 * itself, so adding to the returned list changes this configuration.
	 */
	private List functionTables = new ArrayList();
	private boolean cacheStatus = false;
	private boolean optimisationState = true;
	private int queryLanguage = IQL;
	private int incrementalProcessing = 0;
	private boolean bagSemanticsAllowed = true;
	/**
	 * QueryProcessor.optimise runs range simplification only when this equals RANGE. LOWER_BOUND
	 * and UPPER_BOUND skip that step there.
	 */
	private int rangeSemantics = RANGE;
	/**
	 * The evaluator and optimiser names are passed to their factories as they are. Changing them
	 * swaps the provider without any code change.
	 */
	private String evaluator = "uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator";
	private String optimiser = "uk.ac.evmerel.dcs.automed.qproc.optimise.StandardOptimisationProvider";
	/**
	 * QueryProcessor builds this class directly when the name equals
	 * GAVQueryReformulationProvider's own class name. Any other name must be a subclass with a
	 * (Schema, Schema[], QueryProcessorConfiguration) constructor.
	 */
	private String reformulator = "uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider";
	private Properties resultQuality = new Properties();
	private RuntimeParameters runtimeParameters = new RuntimeParameters();

	public QueryProcessorConfiguration() {
	}

	public void addFunctionTable(FunctionTable ft) {
		functionTables.add(ft);
	}

	/** The function tables added to the standard ones. */
	public List getFunctionTables() {
		return functionTables;
	}

	public void setCacheStatus(boolean b) { cacheStatus = b; }
	public boolean getCacheStatus() { return cacheStatus; }
	public void setOptimisationState(boolean b) { optimisationState = b; }
	public boolean getOptimisationState() { return optimisationState; }
	public void setQueryLanguage(int l) { queryLanguage = l; }
	public int getQueryLanguage() { return queryLanguage; }
	/** Packet size of incremental processing, 0 = off. */
	public void setIncrementalProcessing(int n) { incrementalProcessing = n; }
	public int getIncrementalProcessing() { return incrementalProcessing; }
	public void setBagSemanticsAllowed(boolean b) { bagSemanticsAllowed = b; }
	public boolean getBagSemanticsAllowed() { return bagSemanticsAllowed; }
	public void setRangeSemantics(int r) { rangeSemantics = r; }
	public int getRangeSemantics() { return rangeSemantics; }
	public void setEvaluator(String s) { evaluator = s; }
	public String getEvaluator() { return evaluator; }
	public void setOptimiser(String s) { optimiser = s; }
	public String getOptimiser() { return optimiser; }
	public void setReformulator(String s) { reformulator = s; }
	public String getReformulator() { return reformulator; }
	public Properties getResultQuality() { return resultQuality; }
	public void setResultQuality(Properties p) { resultQuality = p; }
	public RuntimeParameters getRuntimeParameters() { return runtimeParameters; }
	public void setRuntimeParameters(RuntimeParameters r) { runtimeParameters = r; }

	public Object clone() {
		try {
			QueryProcessorConfiguration c = (QueryProcessorConfiguration) super.clone();
			// A new list, so tables added to the copy do not show up in the original.
			c.functionTables = new ArrayList(functionTables);
			c.resultQuality = (Properties) resultQuality.clone();
			// The null check is needed because setRuntimeParameters accepts null.
			c.runtimeParameters = runtimeParameters == null ? null : (RuntimeParameters) runtimeParameters.clone();
			return c;
		} catch (CloneNotSupportedException e) {
			// Cannot be reached in practice, since the class implements Cloneable.
			throw new InternalError(e.toString());
		}
	}
}
