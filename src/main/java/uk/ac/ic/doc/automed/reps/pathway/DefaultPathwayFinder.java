package uk.ac.ic.doc.automed.reps.pathway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Searches breadth-first over schemas, treating each transformation as a link usable in either
 * direction through getOtherSchema.
 */
public class DefaultPathwayFinder implements PathwayFinder{
    private PathwayFinderConfiguration _pfc;
    
    public void setConfiguration(PathwayFinderConfiguration pfc){
        _pfc=pfc;
    }
    
    public Schema[] findShortestPath(Schema source, Schema target){
        Logger.debug("DefaultPathwayFinder", "findShortestPath()",
                "from schema: "+source.getName()
                +" to schema: "+target.getName(),
                20, 8);
        // pathHeads holds one search level, so the first level that contains the target gives a
        // path with the fewest transformations.
        List pathHeads=new ArrayList();
        pathHeads.add(source);
        //map from a schema S->A, where A was the schema that lead to S
        Map history=new HashMap();
        // The source maps to null, which ends the backward walk; that is why visited schemas are
        // tested with containsKey rather than get.
        history.put(source, null);
        while (!pathHeads.isEmpty()){
            //first check if we've managed to make it to the target
            Iterator i=pathHeads.iterator();
            while (i.hasNext()){
                Schema s=(Schema)i.next();
                // Schemas are compared by identity, not equals.
                if (s==target){
                    //we've made it - now we must work out
                    //the best route to get here.
                    List path=new ArrayList();
                    // Walks history from the target back to the source, then fills the array in
                    // reverse so it runs source first and target last; source == target gives a
                    // one-element array.
                    Object c=s;
                    while (c!=null){
                        path.add(c);
                        c=history.get(c);
                    }
                    Schema[] schemaPath=new Schema[path.size()];
                    int k=path.size()-1;
                    Iterator j=path.iterator();
                    while (j.hasNext()){
                        schemaPath[k]=(Schema)j.next();
                        k--;
                    }
                    return schemaPath;
                }
            }
            //now build a new set of pathheads
            List newPathHeads=new ArrayList();
            i=pathHeads.iterator();
            while (i.hasNext()){
                Schema s=(Schema)i.next();
                Transformation[] t=s.getTransformations();
                for (int j=0;j<t.length;j++){
                    Schema n=t[j].getOtherSchema(s);
                    // Each schema is recorded once, with the first schema that reached it, so
                    // cycles in the transformation graph end the search instead of looping.
                    if (!history.containsKey(n)){
                        newPathHeads.add(n);
                        history.put(n, s);
                    }
                }
            }
            pathHeads=newPathHeads;
        }
        //no path found, oops
        return null;
    }
    
    public List findAllPaths(Schema source, Schema target){
        Logger.debug("DefaultPathwayFinder", "findAllPaths()",
                "from schema: "+source.getName()
                +" to schema: "+target.getName(),
                20, 8);
        List pathHeads=new ArrayList();
        pathHeads.add(source);
        //map from a schema S->A, where A was the schema that lead to S
        Map history=new HashMap();
        history.put(source, null);
        List pathways = new ArrayList();
        // Each schema enters history once, so the target is reached at most once and the list
        // holds at most one pathway; the list is empty when the target is unreachable.
        while (!pathHeads.isEmpty()){
            //first check if we've managed to make it to the target
            Iterator i=pathHeads.iterator();
            while (i.hasNext()){
                Schema s=(Schema)i.next();
                if (s==target){
                    //we've made it - now we must work out
                    //the best route to get here.
                    List path=new ArrayList();
                    Object c=s;
                    while (c!=null){
                        path.add(c);
                        c=history.get(c);
                    }
                    Schema[] schemaPath=new Schema[path.size()];
                    int k=path.size()-1;
                    Iterator j=path.iterator();
                    while (j.hasNext()){
                        schemaPath[k]=(Schema)j.next();
                        k--;
                    }
                    pathways.add(Pathway.createPathway(schemaPath));
                }
            }
            //now build a new set of pathheads
            List newPathHeads=new ArrayList();
            i=pathHeads.iterator();
            while (i.hasNext()){
                Schema s=(Schema)i.next();
                Transformation[] t=s.getTransformations();
                for (int j=0;j<t.length;j++){
                    Schema n=t[j].getOtherSchema(s);
                    if (!history.containsKey(n)){
                        newPathHeads.add(n);
                        history.put(n, s);
                    }
                }
            }
            pathHeads=newPathHeads;
        }
        return pathways;
    }
}
