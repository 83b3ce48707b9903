/*
 * Builtin IQL function that maps one list to a list of strings. From each element's trimmed string
 * form, it keeps the text after the first comma and drops the final character, so an element
 * printed as {k,v} yields v.
 */
package uk.ac.evmerel.dcs.automed.owl;

import java.util.ArrayList;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.Evaluator;
import uk.ac.evmerel.dcs.automed.qproc.functions.BuiltInFunction;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.TypeException;

public class GenerateTrancatedTuple extends BuiltInFunction {

    public GenerateTrancatedTuple() throws ParseException {
        arity = 1;

        typeList.add(new ASG("(List a) -> (List a)"));

        evaluationMeta.add(0, new String("perform"));
    }

    @Override
    public Cell perform(Cell[] args, Evaluator e)
            throws TypeException, QProcException {
        
        // Ensure that the argument has been evaluated.
        e.evaluate(args[0]);   

        // A Null argument is returned unchanged.
        if (args[0].isConstructor("Null"))
            return args[0];

        //convert asg to list
        List arg1List=ASG.fromASGCollection(args[0]);
                
        ArrayList tupleArray = null;
        
        tupleArray = new ArrayList();  
        
        for(int i=0;i<arg1List.size();i++){
                      
            String fullList=arg1List.get(i).toString().trim();
            
            System.out.println(fullList.substring(fullList.indexOf(",")+1,fullList.length()-1));
            
            // The substring starts just past the first comma and stops before the last character.
            // With no comma, indexOf gives -1, so only the last character is cut.
            tupleArray.add (new Cell(13,fullList.substring(fullList.indexOf(",")+1,fullList.length()-1)));
        }
        
        // The extracted strings keep the order of the input list.
        ASG g = ASG.toASGCollection(tupleArray, "List");

        return g.root();
    }
}
