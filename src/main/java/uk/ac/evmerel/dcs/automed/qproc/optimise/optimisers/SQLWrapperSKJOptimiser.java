package uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.optimise.Optimiser;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * The purpose of this class is to refactor query trees
 * involving comprehensions representing SQL SELECT statements 
 * which implement "straight key joins". A straight key join
 * is one in which the join is on the primary key of one of the 
 * tables referenced by generators. E.g.
 * <code>
 * [{x,y} | {k1,x} <- <<T1>>; {k2,y} <- <<T2>>; k1 = k2] 
 * </code>
 * can be transformed to:
 * <code>
 * [{k1,y} | {k1,x} <- <<T1>>; {k1,y} <- <<T2>>] 
 * </code>
 * Assuming column 'k' is the primary key (and also the identifier)
 * of both T1 and T2.
 * <p> 
 * Also, if T1 and T2 are used only once, we can remove T2 altogether:
 * <code>
 * [{k1,x} | {k1,x} <- <<T1>>] 
 * </code>
 * <p>
 * In this class, we also get some information about the global schema (e.g. which tables have
 * primary key constraints).
 */
public class SQLWrapperSKJOptimiser extends Optimiser {
    
    /**
     * This is set as a side effect of initialise, which optimise always calls before reading it.
     */
    private String modelName;
    
    public SQLWrapperSKJOptimiser(QueryOptimisationProvider qop) {
        super(qop);
    }
    
    /**
     * Find how many columns are in primary key for each table
     */
    private Map initialise(Schema[] schemas) {
        Map pkMap = new HashMap();
        
        // for each schema
        for(int i = 0; i < schemas.length; i++) {
            Schema s = schemas[i];
            SchemaObject[] sos = s.getSchemaObjects();
            // for each schemaobject
            for(int j = 0; j < sos.length; j++) {
                SchemaObject so = sos[j];
                // This is overwritten for every schema object, including non-key ones, so after
                // the loops it holds the model of the last object seen. optimise compares
                // generators against this value.
                this.modelName = so.getConstruct().getModel().getName();
                if (so.getConstruct().getName().equals("tuple_sql_primary_key")) {
                    Object[] o = so.getSchemeDefinition();
                    // The table key is o[1]'s text cut just before its second comma, with ">>"
                    // appended. For example, "<<t,c1,c2>>" becomes "<<t,c1" + ">>" = "<<t,c1>>".
                    // If the text has fewer than two commas, indexOf returns -1 and substring
                    // throws StringIndexOutOfBoundsException.
                    String tableName = o[1].toString().substring(0,o[1].toString().indexOf(',',o[1].toString().indexOf(',')+1))+">>";
                    String peerName = "";
                    // The key has the same colon-separated layout as the scheme names string that
                    // simplify looks up in pkMap. peerName is always empty, so every key starts
                    // with "::".
                    tableName = ":"+peerName+":"+s.getName()+":"+this.modelName+":"+"tuple_sql_table"+":"+tableName+":";
                    // The primary key column count is the definition length minus two. For
                    // example, a 5-element definition records 3 key columns.
                    pkMap.put(tableName,new Integer(o.length - 2));
                    logger.fine("[SKJ] model "+modelName+" used for construct "+so.getSchemeNamesString(true));
                }
            }
        }
        logger.fine("[SKJ] modelName: "+modelName);
        logger.fine("[SKJ] pkMap in constructor: "+pkMap);
        return pkMap;
    }
    

    /**
     * Simplify by looking for earlier generators and corresponding filters which
     * imply that a later generator can be removed
     * @param comp
     * @param compList
     * @param head
     * @param pkMap
     */
    private boolean simplify(Cell comp, List compList, Cell head, Map pkMap) {
        // hadEffect reports whether any generator was removed, which tells optimise to run again.
        logger.fine("[SKJ] Considering: "+new ASG(comp));
        boolean hadEffect = false;
        
        // try "simplification by generator removal" first
        ListIterator invCIt1 = compList.listIterator(compList.size());
        // indC2 is decremented before each previous(), so it always equals the list index of c2.
        int indC2 = compList.size();
        Set fIndexes = new HashSet();
        while(invCIt1.hasPrevious()) {
            indC2--;
            Cell c2 = (Cell) invCIt1.previous();
            // if comp item is a generator on a relation or view (i.e. relational table)
            if (c2.l().r().representsGenerator() && c2.l().r().r().isScheme()) {
                logger.finer("   [SKJ] c2.l.r: "+new ASG(c2.l().r())+", position "+indC2);
                    
                // Only earlier positions are searched, so c1 always precedes c2.
                int indC1 = getOtherComp(c2, compList, indC2);
                if (indC1 == -1) {
                    continue;
                }
                Cell c1 = (Cell) compList.get(indC1);
                logger.finer("   [SKJ] c1.l.r: "+new ASG(c1.l().r())+", position "+indC1);
                
                // get table name of c1's generator
                String tableName = ((SchemeInfo) c1.l().r().r().data()).getSchemeNamesString(true);
                logger.finer("   [SKJ] tableName: "+tableName);
                logger.finer("   [SKJ] pkMap: "+pkMap);
                
                // get number of columns in primary key from pkMap
                int pkNum = 1;
                // A table with no primary key entry is treated as having a single key column.
                if (pkMap.get(tableName) != null) {
                    pkNum = ((Integer) pkMap.get(tableName)).intValue();
                }

                // gather variables for c1 and c2
                List c1Vars = new LinkedList();
                List c2Vars = new LinkedList();
                boolean c1HasConst = gatherTupleVars(c1.l().r().l(),c1Vars);
                boolean c2HasConst = gatherTupleVars(c2.l().r().l(),c2Vars);
                
                // if c1's and c2's tuple body does not contain constant values,
                // and there exist pkNum equality filters between corresponding columns
                // only then we can remove a generator
                
                // look for the corresponding filters with pkNum pairs of variables
                fIndexes.clear();
                ListIterator invCIt2 = compList.listIterator(compList.size());
                int fNum = 0;
                int fInd = compList.size();
                boolean foundFilters = false;
                while(invCIt2.hasPrevious()) {
                    fInd--;
                    Cell compItem = (Cell) invCIt2.previous();
                    Cell f = compItem.l().r();
                    if (f.representsFunction("(=)", 2)) {
                        logger.finest("      [SKJ] Filter: "+new ASG(f));
                        Cell arg1 = f.l().r();
                        Cell arg2 = f.r();
                        if (arg1.isVarOrSysVar() && arg2.isVarOrSysVar()) {
                            String v1 = arg1.text();
                            String v2 = arg2.text();
                            if (c1Vars.contains(v1) && c2Vars.contains(v2) && c1Vars.indexOf(v1) == c2Vars.indexOf(v2) && c1Vars.indexOf(v1) < pkNum) {
                                fNum++;
                                fIndexes.add(new Integer(fInd));
                                logger.finer("   [SKJ] Filter to remove: "+new ASG(compItem)+", position: "+fInd);
                                if (fNum==pkNum) {
                                    foundFilters = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Removing the later generator c2 is tried first. c1 is removed only if c2's
                // variables are still referenced elsewhere.
                if (foundFilters && !c1HasConst && !c2HasConst) {
                    if (!c2HasConst) {
                        // try to remove c2
                        if (!containsRefdVars(comp,indC2,indC1,fIndexes)) {
                            logger.finer("   [SKJ] Gen to remove: "+new ASG(c2.l().r())+", position: "+indC2);
                            // update head with variables
                            updateHeadVars(c2Vars, c1Vars, head);
                            // remove filters and generator, from the last position down
                            List toRemove = new LinkedList(fIndexes);
                            toRemove.add(new Integer(indC2));
                            Collections.sort(toRemove, Collections.reverseOrder());
                            Iterator fIndIt = toRemove.iterator();
                            while (fIndIt.hasNext()) {
                                removeCompItem(comp, ((Integer) fIndIt.next()).intValue());
                            }
                            hadEffect = true;
                            // After c2 is removed, skip trying c1 for this pair.
                            continue;
                        }
                    }
                    if (!c1HasConst) {
                        // if not, try to remove c1 instead
                        if (!containsRefdVars(comp,indC1,indC2,fIndexes)) {
                            logger.finer("   [SKJ] Found comp: "+new ASG(c1.l().r())+", position: "+indC1);
                            // update head with variables
                            updateHeadVars(c1Vars, c2Vars, head);
                            // remove filters and generator, from the last position down
                            List toRemove = new LinkedList(fIndexes);
                            toRemove.add(new Integer(indC1));
                            Collections.sort(toRemove, Collections.reverseOrder());
                            Iterator fIndIt = toRemove.iterator();
                            while (fIndIt.hasNext()) {
                                removeCompItem(comp, ((Integer) fIndIt.next()).intValue());
                            }
                            hadEffect = true;
                        }
                    }
                }
            }
        }
        return hadEffect;
    }
    
    /**
     * For a given head expression, replace all occurrences of variables in c1Vars
     * with the corresponding (same position) variable in c2Vars.
     * @param c1Vars
     * @param c2Vars
     * @param head 
     */
    private void updateHeadVars(List c1Vars, List c2Vars, Cell head) {
        // first gather head variables
        List headVars = new LinkedList();
        gatherTupleVars(head,headVars);
        // check if variables from c1 exist in head (use equals)
        Iterator hit = headVars.iterator();
        Set overlapVars = new HashSet();
        while (hit.hasNext()) {
            String hVar = (String) hit.next();
            if (c1Vars.contains(hVar)) {
                overlapVars.add(hVar);
            } else {
                logger.finer("   [SKJ] "+hVar+" not in "+c1Vars);
            }
        }
        // if there are any, replace them in head
        if (overlapVars.size()>0) {
            logger.finer("   [SKJ] Need to update head vars: "+overlapVars);
            Iterator it = overlapVars.iterator();
            while (it.hasNext()) {
                String var = (String) it.next();
                // Variables correspond by position. With first list [k2,y], second list [k1,x] and
                // head {k2,y}, the head becomes {k1,x}. Note that simplify passes the generator
                // being removed as the first list.
                String eVar = c2Vars.get(c1Vars.indexOf(var)).toString();
                replaceVarInHead(var,eVar,head);
            }
        }
    }

    private void replaceVarInHead(String var, String eVar, Cell c) {
        if (c == null) {
            return;
        }
        if (c.isVarOrSysVar() && c.text().equals(var)) {
            c.setData(eVar);
            // system variables start with '$'
            if (eVar.startsWith("$")) {
                c.setTag(10);
            } else {
                c.setTag(7);
            }
        } else {
            replaceVarInHead(var,eVar,c.l());
            replaceVarInHead(var,eVar,c.r());
        }
    }
    
    /**
     * Add the variables found in tuple to s.
     * Return true if constants found
     * @param c
     * @param s
     */
    private boolean gatherTupleVars(Cell c, List s) {
        if (c == null) {
            return false;
        }
        // variable found
        if (c.isVarOrSysVar()) {
            s.add(c.text());
            return false;
        }
        // constant found
        if (c.isConstant()) {
            return true;
        }
        // The || short-circuits, so once a constant turns up on the left the right subtree is
        // never visited. When this returns true, s may hold only some of the tuple's variables.
        return gatherTupleVars(c.l(),s) || gatherTupleVars(c.r(),s);
    }
    
    /**
     * Return true if compItem at position ind1 contains variables which
     * are referenced in any comp items after ind1, excluding ind2 and
     * all the indexes in fInds.
     * @param comp
     * @param ind1
     * @param ind2
     * @param fInds
     */
    private boolean containsRefdVars(Cell comp, int ind1, int ind2, Set fInds) {
        // get tuple variables for generator at position ind1
        Cell cItem = comp;
        // Comp items are chained through r(), so index ind1 is reached by ind1 steps, with the
        // head at the end of the chain.
        for (int i=0; i<ind1; i++) {
            cItem = cItem.r();
        }
        Cell pat = cItem.l().r().l().r();
        List patVars = new LinkedList();
        gatherTupleVars(pat, patVars);

        // now go through remaining comp items
        Set dontCheck = new HashSet();
        dontCheck.addAll(fInds);
        dontCheck.add(new Integer(ind2));
        Cell k = cItem.r();
        int tempIndex = ind1 + 1;
        boolean containsRefdVars = false;
        // The loop stops at the head, which is not a comprehension, so head variables are not
        // checked here. updateHeadVars rewrites them instead.
        while (k.representsComprehension()) {
            if (dontCheck.contains(new Integer(tempIndex))) {
                tempIndex++;
                k = k.r();
                continue;
            }
            
            // find variables in comp items
            Cell item = k.l().r();
            // case 1: item is a relation generator
            if (item.representsGenerator()) {
                List tVars = new LinkedList();
                gatherTupleVars(pat, tVars);
                if (test(patVars,tVars)) {
                    containsRefdVars = true;
                }
            } else {
                // case 2: other item
                List tVars = new LinkedList();
                gatherVars(item, tVars);
                if (test(patVars,tVars)) {
                    containsRefdVars = true;
                }
            }
            tempIndex++;
            k = k.r();
        }
        return containsRefdVars;
    }
    
    /**
     * Return the list of variables (not necessarily tuple variables) 
     * in a cell, until a comprehension is found.
     * @param c
     * @param vars 
     */
    private void gatherVars(Cell c, List vars) {
        // Stopping at a nested comprehension means variables inside it are never collected.
        if (c == null || c.representsComprehension()) {
            return;
        }
        if (c.isVarOrSysVar()) {
            vars.add(c.text());
        } else {
            gatherVars(c.l(),vars);
            gatherVars(c.r(),vars);
        }
    }
    
    /**
     * Return true if any of the variables in l2 is also
     * in l1.
     * @param l1
     * @param l2
     */
    private boolean test(List l1, List l2) {
        Iterator l2it = l2.iterator();
        while (l2it.hasNext()) {
            String s2 = l2it.next().toString();
            if (l1.contains(s2)) {
                logger.fine("      [SKJ] Referenced variable "+s2+" detected.");
                return true;
            }
        }
        return false;
    }
    
    /**
     * Remove from comp the comp item at position "index"
     * @param comp
     * @param index 
     */
    private void removeCompItem(Cell comp, int index) {
        logger.finer("   [SKJ] Index: "+index);
        if (index == 0) {
            logger.finer("   [SKJ] Before: "+new ASG(comp));
            // set to remove the comp itself
            Cell after = comp.r();
            for (int i=0; i<index; i++) {
                after = after.r();
            }
            comp.mimicThisCell(after);
            logger.finer("   [SKJ] After: "+new ASG(comp));
        } else {
            logger.finer("   [SKJ] Before: "+new ASG(comp));
            // find the comp item to be removed
            Cell removed = comp;
            for (int i=0; i<index; i++) {
                removed = removed.r();
            }
            removed.mimicThisCell(removed.r());
            logger.finer("   [SKJ] After: "+new ASG(comp));
        }
    }
    
    /**
     * Return the index of an earlier comp item that contains the same generator
     * construct.
     * @param cItem
     * @param compList
     * @param ind
     */
    private int getOtherComp(Cell cItem, List compList, int ind) {
        logger.finest("      [SKJ] Size/index: "+compList.size()+"/"+ind);
        String s = ((SchemeInfo) cItem.l().r().r().data()).getSchemeNamesString(true);
        // The scan runs backwards from ind-1, so the nearest earlier generator on the same scheme
        // is returned, or -1 if there is none.
        for (int i = ind-1; i>=0; i--) {
        Cell c = (Cell) compList.get(i);
            if (c.l().r().representsGenerator()) {
                if (c.l().r().r().isScheme()) {
                    String t = ((SchemeInfo) c.l().r().r().data()).getSchemeNamesString(true);
                    if (s.equals(t)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public boolean optimise(Cell c, QueryProcessorConfiguration qpc) throws QueryOptimisationException {
        
        /*
         * Check if this optimiser can be applied
         */
        if (this.targets == null || this.targets.length == 0) {
            //Optimiser should be bypassed, as no targets defined
            logger.finest("[SKJ] Optimiser bypassed, no target schemas defined.");
            return false;
        }
        
        /*
         * Obtain/compute any global schema related info used by this optimiser
         */
        Map pkMap = initialise(this.targets);
        
        
        /*
         * Do optimisation
         */
        if (c == null) return false;
        
        // at comprehension level
        if (c.representsComprehension()) {
        
            // A) Collect comprehension items in a list.
            logger.finest("[SKJ] Considering comprehension "+new ASG(c));
            Cell compitem = c;
            List compList = new LinkedList();
            List genList = new LinkedList();
            List eqList = new LinkedList();
            Map relOccursMap = new HashMap();
            // The comprehension is a right-nested chain: each item's l().r() is either a generator
            // or a filter, and the loop ends at the head.
            while (compitem.representsComprehension()) {
                logger.finest("  [SKJ] Considering comp item " + new ASG(compitem));
                compList.add(compitem);
                Cell genOrFil = compitem.l().r();
                if (genOrFil.representsGenerator()) {
                    Cell genBody = genOrFil.r();
                    if (genBody.isScheme()) {
                        // Only generators whose model matches the model found by initialise are
                        // counted as relational tables.
                        if (((SchemeInfo)genBody.data()).getModelName().equals(modelName)) {
                            genList.add(compitem);
                            String relString = ((SchemeInfo)genBody.data()).getSchemeNamesString(true);
                            if (relOccursMap.containsKey(relString)) {
                                Integer i = (Integer) relOccursMap.get(relString);
                                i = new Integer(i.intValue()+1);
                                relOccursMap.put(relString,i);
                            } else {
                                relOccursMap.put(relString,new Integer(1));
                            }
                        } else {
                            logger.finest("      [SKJ] not relational: "+((SchemeInfo)genBody.data()).getModelName());
                        }
                    } else {
                        logger.finest("      [SKJ] not a scheme: "+new ASG(genBody));
                    }
                } else {
                    if (genOrFil.representsFunction("(=)",2)) {
                        eqList.add(compitem);
                    }
                }
                compitem = compitem.r();
            }
            // at the end, compitem is at head
            Cell head = compitem;
            
            // B) Simplify
            if (genList.size() > 1) {
                if (simplify(c,compList,head,pkMap)) {
                    logger.fine("[SKJ] Simplified: "+new ASG(c));
                    // optimise again
                    this.optimise(c,qpc);
                    return true;
                } else {
                    logger.fine("[SKJ] Cannot simplify: "+new ASG(c));
                    return false;
                }
            } else {
                logger.finer("   [SKJ] GenList<=1: "+new ASG(c));
                return false;
            }
        
        } else {
            // try children one at a time
            return (this.optimise(c.l(),qpc) || this.optimise(c.r(),qpc));
        }
    }

}
