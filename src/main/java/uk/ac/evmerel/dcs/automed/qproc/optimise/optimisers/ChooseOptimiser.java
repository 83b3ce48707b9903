/*
 * Rewrites every two-argument choose application in a query tree into one of its two arguments,
 * picking by cost. The cost is the number of function applications and comprehensions in each
 * argument, or a negative code for the Range, Void and Any constructors. apply walks the tree
 * children first and rewrites at each node through applyRules. optimise repeats whole passes until
 * one makes no change, and reports whether any pass did.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.optimise.Optimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.PatternRule;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;

/**
 * Optimiser Class that resolves "choose" expressions by keeping the alternative
 * with fewer functions.
 */

public class ChooseOptimiser extends Optimiser{
	/**
	 * Both rules match choose $x $y; index 0 keeps the first argument and index 1 keeps the
	 * second.
	 */
	private PatternRule[] chooseRule;

	public ChooseOptimiser(QueryOptimisationProvider qop) {
		super(qop);
		chooseRule=new PatternRule[2];
		chooseRule[0] = new PatternRule("choose $x $y","$x");
		chooseRule[1] = new PatternRule("choose $x $y","$y");
	}

	/**
	 * Returns -1 for Range, -2 for Void, -3 for Any, and otherwise a non-negative count;
	 * applyRules treats the negative codes as ranks, so Range outranks Void, which outranks Any.
	 */
	public int getNumOfFunctions(Cell c){
		if (c.representsConstructor("Range")) return -1;
		if (c.isConstructor("Void")) return -2;
		if (c.isConstructor("Any")) return -3;

		return countNumOfFunctions(c);

	}

	private int countNumOfFunctions(Cell n){
		int numOfFunctions = 0;
		// An application counts 1 plus the count of each argument, found by walking down its left
		// spine; e.g. f a b gives 1 + count(b) + count(a).
		if (n.representsFunction()){
			numOfFunctions ++;
			Cell temp = n;
			while (temp.isApply()){
				numOfFunctions +=countNumOfFunctions(temp.r());
				temp = temp.l();
			}
		}
		else if (n.representsComprehension()){
			numOfFunctions ++;
			numOfFunctions +=countNumOfFunctions(n.r());
			numOfFunctions +=countNumOfFunctions(n.l().r());
		}
		else if (n.representsGenerator()){
			numOfFunctions +=countNumOfFunctions(n.r());
		}
		else if (n.representsLet()){
			numOfFunctions +=countNumOfFunctions(n.r());
			numOfFunctions +=countNumOfFunctions(n.l().r());
		}

		return numOfFunctions;
	}

	private boolean applyRules (Cell c) throws Exception{
		if (c.representsFunction("choose", 2)){
			int number1 = getNumOfFunctions(c.l().r());
			int number2 = getNumOfFunctions(c.r());
			// When both arguments are counted, the smaller count wins and a tie keeps the first
			// argument; e.g. 3 against 3 keeps $x.
			if (number1 >= 0 && number2 >= 0){
				if (number1 <= number2) {
					chooseRule[0].apply(c);
					return true;
				} else if (number1 > number2){
					chooseRule[1].apply(c);
					return true;
				}

			}
			else if (number1 <0 && number2<0){
				if (number1 <= number2) {
					chooseRule[1].apply(c);
					return true;
				} else {
					chooseRule[0].apply(c);
					return true;
				}
			}
			else if (number1 <0){
				chooseRule[1].apply(c);
				return true;
			}
			else{
				chooseRule[0].apply(c);
				return true;
			}
		}


		return false;

	}

	public boolean apply(Cell c) throws Exception{
		boolean f1=false,f2=false,f3=false;
		// The left side holds the function part, so the whole application spine is visited;
		// children are rewritten before this node is tested.
		if (c.isApply()){
			f1 = apply(c.l());
			f2 = apply(c.r());
			f3= applyRules(c);

		}
		return f1 || f2 || f3;
	}


	public boolean optimise(Cell c, QueryProcessorConfiguration qpc) throws QueryOptimisationException {
        try {
            // repeat in case an optimisation rule is applied
            boolean had_effect = false, changed = false;
            do {
                changed = apply(c);
                // had_effect stays true once any pass changed the tree and becomes the method's
                // result.
                if (!had_effect && changed)
                    had_effect = true;
            }
            while (changed);
            return had_effect;
        } catch (Exception e) {
            throw new QueryOptimisationException("Error during optimisation.", e);
        }
    }

}
