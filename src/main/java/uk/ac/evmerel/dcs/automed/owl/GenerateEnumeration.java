/*
 * Builtin IQL function that turns a quoted node name, a label count and a start number into a list
 * of numbered string labels. perform evaluates all three arguments, strips the enclosing
 * characters from the name and builds one quoted label Cell for each number in the range.
 */
package uk.ac.evmerel.dcs.automed.owl;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

public class GenerateEnumeration extends BuiltInFunction {

    public GenerateEnumeration() throws ParseException {
        arity = 3;

        typeList.add(new ASG("String->Integer->Integer->(List String)"));

        evaluationMeta.add(0, new String("perform"));
    }

    @Override
    public Cell perform(Cell[] args, Evaluator e)
            throws TypeException, QProcException {

        // evaluate arguments
        e.evaluate(args[0]); // node type
        e.evaluate(args[1]); // how many labels
        e.evaluate(args[2]); // start number

        // A Null first argument is returned as the result, so no labels are built.
        if (args[0].isConstructor("Null"))
            return args[0];

        // create lables
        ArrayList list = new ArrayList();
        //remove first and last characters from string
        String s=args[0].data().toString();
        // Drops the first and last characters, so 'person' becomes person. The name needs at least
        // two characters or substring throws.
        s=s.substring(1, s.length()-1);
        long start = args[2].getInt();
        long length = args[1].getInt();

        // Numbers run from start to start+length-1. For example, start 1 and length 3 give
        // 'person_1', 'person_2' and 'person_3'. A length of zero or less gives an empty list.
        for (long i = start; i < start + length; i++) {
            Cell tag = new Cell("'" + s + "_" + new Long(i).toString() + "'");
            list.add(tag);
        }

        ASG g = ASG.toASGCollection(list, "List");

        return g.root();
    }

}
