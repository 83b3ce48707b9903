package uk.ac.evmerel.dcs.automed.qproc.functions;

import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

/**
 * An IQL function implemented in Java. A subclass sets its arity, its type signatures
 * (<code>typeList</code>, ASGs such as <code>a -&gt; a -&gt; Boolean</code>) and, per argument, how
 * far the argument is evaluated before use (<code>evaluationMeta</code>: "evaluate", "weakHNF",
 * "none", "perform" = the function does it).
 */
public abstract class BuiltInFunction {

	protected int arity;
	protected List typeList = new ArrayList();
	protected List evaluationMeta = new ArrayList();

	public int getArity() {
		return arity;
	}

	public List getTypeList() {
		return typeList;
	}

	public List getEvaluationMeta() {
		return evaluationMeta;
	}

	/**
	 * Applies the function to unevaluated (closed) arguments, evaluating them with e as needed.
	 */
	public Cell perform(Cell[] args, Evaluator e) throws TypeException, QProcException {
		for (int i = 0; i < args.length; i++) {
			// Arguments beyond the evaluationMeta list default to evaluate. "none" and "perform"
			// leave the argument untouched here.
			String m = i < evaluationMeta.size() ? (String) evaluationMeta.get(i) : "evaluate";
			// This overwrites args[i] in place; Evaluator passes copies for that reason.
			if (m.equals("evaluate"))
				e.evaluate(args[i]);
			else if (m.equals("weakHNF"))
				e.weakHeadNF(args[i]);
		}
		// A subclass must override either perform or post_processing; the default post_processing
		// throws.
		return post_processing(args);
	}

	/** Applies the function to arguments that are already evaluated. */
	public Cell post_processing(Cell[] args) throws QProcException {
		throw new QProcException(getClass().getName() + " needs its arguments unevaluated");
	}

	/** True or False. */
	protected static Cell bool(boolean b) {
		return new Cell(6, b ? "True" : "False");
	}

	protected static boolean isTrue(Cell c) throws TypeException {
		if (c.isConstructor("True"))
			return true;
		if (c.isConstructor("False"))
			return false;
		throw new TypeException("Boolean expected, found " + c);
	}
}
