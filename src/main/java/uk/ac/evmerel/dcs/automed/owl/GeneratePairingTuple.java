/*
 * Builtin IQL function that zips two evaluated lists of equal length, position by position, into a
 * list of two-element tuples. Each element goes in as its trimmed string form, and the second
 * element has its braces removed first.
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

public class GeneratePairingTuple extends BuiltInFunction {

    public GeneratePairingTuple() throws ParseException {
        arity = 2;

        // Parsing this signature can throw ParseException, which the constructor passes on to its
        // caller.
        typeList.add(new ASG("(List a) -> (List a) -> (List a)"));

        evaluationMeta.add(0, new String("perform"));
    }

    @Override
    public Cell perform(Cell[] args, Evaluator e)
            throws TypeException, QProcException {
        ArrayList finalResultList = null;

        // Ensure that the arguments have been evaluated.
        e.evaluate(args[0]);   //first list
        e.evaluate(args[1]);   //second list

        // Only the first list is checked for Null. A Null first argument is returned unchanged.
        if (args[0].isConstructor("Null"))
            return args[0];

        //convert asg to list
        List arg1List=ASG.fromASGCollection(args[0]);
        List arg2List=ASG.fromASGCollection(args[1]);
        
        //check the size of two input list
        if(arg1List .size()!=arg2List.size())
            throw new RuntimeException("two input length are different");
        
        ASG tupleASG=null;
        
        ArrayList tupleArray = null;
        
        finalResultList=new ArrayList();
        
        for(int i=0;i<arg1List.size();i++){
            
            tupleArray = new ArrayList();         
            
            tupleArray.add (new Cell(13,arg1List.get(i).toString().trim()));
            
            String list=arg2List.get(i).toString().trim();
            
            // Removes every brace from the second element's text, so {a,b} becomes a,b and a
            // nested value goes in as a flat string.
            if(list.contains("{")||list.contains("}")){
                
                list=list.replace("{", "");
                                
                list=list.replace("}", "");
            }
            
            tupleArray.add(new Cell(13,list));
            
            // Each pair becomes its own tuple ASG, and only its root is kept. The roots are
            // assembled into one list after the loop.
            tupleASG=ASG.toASGTuple(tupleArray);
            
            finalResultList.add(tupleASG.root());
        }
        
        ASG g = ASG.toASGList(finalResultList);

        return g.root();
    }
}
