/*
 * Built-in two-argument greater-or-equal over two values of one shared type. perform reduces both
 * arguments to weak head normal form and compares them with Cell.compareNodes. A result of zero or
 * more yields a True cell and a negative one yields False. post_processing does the same
 * comparison without any reduction.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.comparison;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

public class GreaterEqual extends BuiltInFunction {

	public GreaterEqual() throws ParseException {
		arity = 2;
		typeList.add(new ASG("a -> a -> Boolean"));
		evaluationMeta.add(0, new String("weakHNF"));
		evaluationMeta.add(1, new String("weakHNF"));
	}
	
	@Override
	public Cell post_processing(Cell[] args) throws QProcException {
		int i = Cell.compareNodes(args[0], args[1]);
		// Equal arguments give 0 here, so they produce True, which is where this differs from
		// Greater.
		if (i >= 0)
			return new Cell(6, "True");
		else
			return new Cell(6, "False");
	}

	@Override
	public Cell perform(Cell[] args, Evaluator e) throws TypeException, QProcException {
		e.weakHeadNF(args[0]);
		e.weakHeadNF(args[1]);
		
		int i = Cell.compareNodes(args[0], args[1]);
		if (i >= 0)
			return new Cell(6, "True");
		else
			return new Cell(6, "False");

	}

}
