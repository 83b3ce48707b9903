/*
 * Built-in two-argument equality over two values of one shared type. perform fully evaluates both
 * arguments and then compares them with Cell.compareNodes. A result of zero yields a True cell,
 * and anything else yields False. post_processing applies the same test to the cells as given,
 * without evaluating them.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.comparison;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

public class Equals extends BuiltInFunction {

	public Equals() throws ParseException {
		arity = 2;
		typeList.add(new ASG("a -> a -> Boolean"));
		// There is one entry per argument position, and each matches an e.evaluate call in
		// perform.
		evaluationMeta.add(0, new String("evaluate"));
		evaluationMeta.add(1, new String("evaluate"));
	}
	
	@Override
	public Cell post_processing(Cell[] args) throws QProcException {
		int i = Cell.compareNodes(args[0], args[1]);
		if (i == 0)
			return new Cell(6, "True");
		else
			return new Cell(6, "False");
	}

	@Override
	public Cell perform(Cell[] args, Evaluator e) throws TypeException, QProcException {
		e.evaluate(args[0]);
		e.evaluate(args[1]);
		
		
		int i = Cell.compareNodes(args[0], args[1]);
		if (i == 0)
			return new Cell(6, "True");
		else
			return new Cell(6, "False");

	}

}
