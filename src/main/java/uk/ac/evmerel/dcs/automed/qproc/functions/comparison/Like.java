/*
 * Case-insensitive match of a string against a quoted pattern, where % stands for any run of
 * characters and _ for exactly one character, but only at the pattern's start or end. Both methods
 * lower-case and unquote the two texts, then take the first branch whose end wildcards fit the
 * pattern. That branch strips the wildcards and tests what remains literally, and each failed test
 * falls through to False.
 */
package uk.ac.evmerel.dcs.automed.qproc.functions.comparison;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

public class Like extends BuiltInFunction {

	public Like() throws ParseException {
		arity = 2;
		typeList.add(new ASG("String -> String -> Boolean"));
		evaluationMeta.add(0, new String("evaluate"));
		// The pattern position is marked none, and perform never evaluates args[1], so its text is
		// read as it stands.
		evaluationMeta.add(1, new String("none"));
	}
	
	@Override
	public Cell post_processing(Cell[] args) throws QProcException {
		// both texts are quoted string literals; drop the surrounding quotes
		String instance = args[0].text().toLowerCase();
		instance = instance.substring(1, instance.length()-1);
		String likeString = args[1].text().toLowerCase();
		likeString = likeString.substring(1, likeString.length()-1);
		
		// The two-sided branches come first; otherwise '%an%' would reach the leading-% branch and
		// need a suffix 'an%'. For example, '%an%' against 'banana' leaves 'an', which indexOf
		// finds, so the result is True.
		if(likeString.startsWith("%") && likeString.endsWith("%")){
			// A lone '%' both starts and ends with %, so it becomes the empty string, which
			// indexOf finds in every instance.
			likeString = likeString.length() > 1 ? likeString.substring(1, likeString.length()-1) : "";
			if(instance.indexOf(likeString) != -1)
				return new Cell(6, "True");
		} else if(likeString.startsWith("_") && likeString.endsWith("_")){
			// _ at both ends drops one character from each end of both strings and then needs
			// exact equality, so '_b_' matches 'abc'. An instance shorter than two characters
			// does not match.
			if(likeString.length() < 2)
				return new Cell(6, instance.length() == 1 ? "True" : "False");
			if(instance.length() < 2)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(1, instance.length()-1);
			if(instance.equals(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("%") && likeString.endsWith("_")){
			// An empty instance returns here because substring(0, -1) would throw. For example,
			// '%c_' against 'abcd' trims the instance to 'abc', which ends with 'c', so the result
			// is True.
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(0, instance.length()-1);
			if(instance.endsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("_") && likeString.endsWith("%")){
			// For example, '_b%' against 'abcd' drops the first character to give 'bcd', which
			// starts with 'b', so the result is True.
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(1, instance.length());
			if(instance.startsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("%")){
			likeString = likeString.substring(1, likeString.length());
			if(instance.endsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.endsWith("%")){
			// For example, 'ab%' keeps the prefix 'ab', so 'abc' and 'ab' match but 'xab' does
			// not.
			likeString = likeString.substring(0, likeString.length()-1);
			if(instance.startsWith(likeString))
				return new Cell(6, "True");
		}else if(likeString.startsWith("_")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			// For example, '_bc' against 'abc' compares 'bc' with 'bc', so the result is True;
			// 'aabc' leaves 'abc' and fails.
			likeString = likeString.substring(1, likeString.length());
			instance = instance.substring(1, instance.length());
			if(instance.equals(likeString))
				return new Cell(6, "True");
		} else if(likeString.endsWith("_")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			// For example, 'ab_' against 'abc' compares 'ab' with 'ab', so the result is True.
			likeString = likeString.substring(0, likeString.length()-1);
			instance = instance.substring(0, instance.length()-1);
			if(instance.equals(likeString))
				return new Cell(6, "True");
		}
		// A pattern with no wildcard at either end reaches here directly, so it gives False even
		// when it equals the instance.
		return new Cell(6, "False");
	}

	@Override
	public Cell perform(Cell[] args, Evaluator e) throws TypeException, QProcException {
		// Only the instance is evaluated. The steps below repeat post_processing branch for
		// branch, so any change to the matching must be made in both.
		e.evaluate(args[0]);
		
		// both texts are quoted string literals; drop the surrounding quotes
		String instance = args[0].text().toLowerCase();
		instance = instance.substring(1, instance.length()-1);
		String likeString = args[1].text().toLowerCase();
		likeString = likeString.substring(1, likeString.length()-1);
		
		if(likeString.startsWith("%") && likeString.endsWith("%")){
			likeString = likeString.length() > 1 ? likeString.substring(1, likeString.length()-1) : "";
			if(instance.indexOf(likeString) != -1)
				return new Cell(6, "True");
		} else if(likeString.startsWith("_") && likeString.endsWith("_")){
			if(likeString.length() < 2)
				return new Cell(6, instance.length() == 1 ? "True" : "False");
			if(instance.length() < 2)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(1, instance.length()-1);
			if(instance.equals(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("%") && likeString.endsWith("_")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(0, instance.length()-1);
			if(instance.endsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("_") && likeString.endsWith("%")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length()-1);
			instance = instance.substring(1, instance.length());
			if(instance.startsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.startsWith("%")){
			likeString = likeString.substring(1, likeString.length());
			if(instance.endsWith(likeString))
				return new Cell(6, "True");
		} else if(likeString.endsWith("%")){
			likeString = likeString.substring(0, likeString.length()-1);
			if(instance.startsWith(likeString))
				return new Cell(6, "True");
		}else if(likeString.startsWith("_")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(1, likeString.length());
			instance = instance.substring(1, instance.length());
			if(instance.equals(likeString))
				return new Cell(6, "True");
		} else if(likeString.endsWith("_")){
			if(instance.length() < 1)
				return new Cell(6, "False");
			likeString = likeString.substring(0, likeString.length()-1);
			instance = instance.substring(0, instance.length()-1);
			if(instance.equals(likeString))
				return new Cell(6, "True");
		}
		return new Cell(6, "False");
	}
}
