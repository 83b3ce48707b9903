package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.util.ArrayList;
import java.util.HashMap;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Compose 2 pathways
 */
public class Compose extends Operator {

    /**
     * The composedSchema is the only data we store in this class
     */
    Schema composedSchema = null;

    /**
     * This function build the bigger bulding resulting from the composition of the two input pathways
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @throws AutoMedException
     * @throws ClassNotFoundException
     */
    public void growthPhase(Pathway p1, Pathway p2) throws AutoMedException, ClassNotFoundException {
        // Builds composedSchema by adding every object of p2's final schema on top of p1's source
        // schema. Each extent is composed from p2's add and, where p2's query relies on it, p1's
        // add of the object it refers to. The adds in p1 are found through inputPathway, which
        // compose sets to hold only p1 before this call.
        SchemaObject targetObject = null;
        // Maps each pathway object to the object created for it in composedSchema, so that later
        // schemes can refer to the copies.
        HashMap newObjects = new HashMap();

        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();
        // sourceSchema is also the start point for shrinkingPhase and for the shortest-path search
        // in compose.
        sourceSchema = p1Schemas[0];
        composedSchema = sourceSchema;
        Transformation[] p2Transformations = p2.getTransformations();
        Schema[] p2Schemas = p2.getSchemas();

        Schema finalSchema = p2.getLastSchema();
        boolean transformationFound = false;
        SchemaObject[] fsObjects = finalSchema.getSchemaObjects();

        // for every schema object in the final schema of p2
        for (int i = 0; i < fsObjects.length; i++) {
            // define so
            SchemaObject so = fsObjects[i];

            //initialise variables
            transformationFound = false;
            String composeQuals = null;
            String composeHead = null;
            String p2filters = null;

            // Transformation j leads from p2Schemas[j] to p2Schemas[j+1], so each step reads the
            // schema on either side of it.
            for (int j = 0; j < p2Transformations.length; j++) {
                Transformation t = p2Transformations[j];

                // find the add/extend in the second pathway which generates so
                // (actions 1 and 4)
                if ((t.getActionFrom(p2Schemas[j]) == 1) ||
                        (t.getActionFrom(p2Schemas[j]) == 4)) {

                    // An added object exists only after the step, so it is looked up in
                    // p2Schemas[j+1].
                    targetObject = t.getSchemaObject(p2Schemas[j + 1]);

                    // found it
                    if (so.equals(targetObject)) {
                        transformationFound = true;
                        int constructClass = targetObject.getConstruct().getConstructClass();
                        // Objects of construct class 4 get no query, so their extent stays null
                        // further down.
                        if (constructClass != 4) {
                            // look at its transformation query
                            composeHead = getQueryHead(t);

                            String quals = getQualifiers(t);

                            if (composeHead != null) {
                                composeQuals = quals;
                                p2filters = getFilters(quals);

                                // the rule now is if the head of this mapping uses some generator
                                // not defined in P2's own generators clause add another mapping
                                // in P1 taking it back to the previous schema, and redefine
                                // the query in terms of that.

                                // get the generators of the ad-add mapping
                                String gens = getGenerators(composeQuals);
                                // get the head variable (ie @ in (@g,n)
                                String principalVar = getPrincipalVariable(composeHead, constructClass);

                                // The head's principal variable is not bound by the generators, so
                                // the qualifiers are restated against the schema that p2's add
                                // starts from.
                                if (!isPatternVariableInGens(principalVar, gens)) {
                                    // we need to redefine the qualifiers here in terms
                                    // of the schema the transformation starts from
                                    composeQuals = rewrite(p2Schemas[j], composeHead, quals);
                                }

                                // Same test again: here the head is replaced by the head of p1's
                                // add of the object the head refers to. inputPathway holds only p1
                                // at this point.
                                if (!isPatternVariableInGens(principalVar, gens)) {
                                    // we need to redefine the head here in terms
                                    // of the middle schema, using the add in p1
                                    SchemaObject s2Object = getHeadObject(constructClass, p2Schemas[j], t.getFunction());
                                    if (s2Object != null) {
                                        // find the add transformation in p1
                                        Transformation ts1tos2 = findAddTransformation(s2Object, inputPathway);
                                        composeHead = getQueryHead(ts1tos2);
                                    }
                                }

                            } else {
                                // The add transformation in P2 has no query head. We look at
                                // the other mapping in P1 and take the extent of the target

                                // find the object in P1 which generates s2Object
                                SchemaObject s2Object = getHeadObject(constructClass, p2Schemas[j], t.getFunction());
                                // With no head, the extent becomes p1's add function for the
                                // referenced object, used whole. composeQuals stays null if either
                                // lookup returns null.
                                if (s2Object != null) {
                                    Transformation ts1tos2 = findAddTransformation(s2Object, inputPathway);
                                    if (ts1tos2 != null) {
                                        composeQuals = ts1tos2.getFunction();
                                    }
                                }
                            }

                        }
                        // Only the first add or extend in p2 that produces so is used.
                        break;
                    }

                }
            }

            // if no add or extend has been found then look at the maps in P1
            if (!transformationFound) {
                for (int j = 0; j < p1Transformations.length; j++) {
                    Transformation t = p1Transformations[j];

                    // find the add/extend in the first pathway which generates so
                    if ((t.getActionFrom(p1Schemas[j]) == 1) ||
                            (t.getActionFrom(p1Schemas[j]) == 4)) {
                        // Same rule as for p2: the added object is read from the schema after step
                        // j.
                        targetObject = t.getSchemaObject(p1Schemas[j + 1]);

                        // found it
                        if (so.equals(targetObject)) {
                            if (so.getConstruct().getConstructClass() != 4) {
                                // look at its transformation query
                                composeQuals = getQualifiers(t);
                                composeHead = getQueryHead(t);
                            }
                            // Only the first add or extend in p1 that produces so is used.
                            break;
                        }


                    }
                }
            }

            String extent = null;
            // Objects of construct class 4 are added with a null extent.
            if (so.getConstruct().getConstructClass() != 4) {
                // compute old extent
                if (composeHead == null) {
                    // With no head, the whole qualifier string is used as the extent.
                    extent = composeQuals.substring(0, composeQuals.length());
                } else {
                    // Wraps head and qualifiers into one query. Head "h" and qualifiers "q" give
                    // "[{h}|q]".
                    extent = "[{" + composeHead + "}|" + composeQuals.substring(0, composeQuals.length()) + "]";
                }
            }
            Construct targetConstruct = so.getConstruct();
            Object[] targetObjectScheme = so.getSchemeDefinition();
            // A class 1 object that is already in composedSchema gets "new" put before its name,
            // so "x" becomes "newx". This keeps the add from reusing a name that is already there.
            if (targetConstruct.getConstructClass() == 1 && composedSchema.contains(so)) {
                String name = (String) targetObjectScheme[0];
                name = "new" + name;
                targetObjectScheme[0] = name;
            }

            // change the objectwhich are at the end of a transformation
            // by their last representation
            if (targetConstruct.getConstructClass() != 1) {
                // Each referenced object in the scheme is swapped for its copy added earlier in
                // this loop. An object not yet added is looked up as null, so referenced objects
                // must come before the objects that refer to them in fsObjects.
                for (int k = 0; k < targetObjectScheme.length; k++) {
                    if (targetObjectScheme[k] instanceof SchemaObject) {
                        SchemaObject newObject = (SchemaObject) newObjects.get(targetObjectScheme[k]);
                        targetObjectScheme[k] = newObject;
                    }
                }
            }

            // Each add returns a new schema, and composedSchema moves forward one step per object.
            // The steps form a chain from sourceSchema.
            Schema newSchema = composedSchema.applyAddTransformation(targetConstruct, targetObjectScheme, extent, null);

            // The single transformation between the old and new schema identifies the object just
            // added, as it exists in newSchema.
            SchemaObject newObject = Transformation.getTransformation(composedSchema, newSchema).getSchemaObject(newSchema);

            composedSchema = newSchema;
            // Keyed by so, which later objects of the final schema hold in their schemes.
            newObjects.put(so, newObject);
        }

    }

    /**
     * This function fold back the bigger building obtained by "growthPhase/2" to the correct target.
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @throws AutoMedException
     * @throws ClassNotFoundException
     */
    public void shrinkingPhase(Pathway p1, Pathway p2) throws AutoMedException, ClassNotFoundException {

        // Removes every object of the source schema from composedSchema. Each delete gets an
        // extent from the removal in p1 or, failing that, the removal in p2. The removals are
        // found through inputPathway, which compose sets to hold only p2 before this call.
        String extent;
        SchemaObject targetObject = null;
        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();

        Transformation[] p2Transformations = p2.getTransformations();
        Schema[] p2Schemas = p2.getSchemas();

        boolean transformationFound = false;
        SchemaObject[] fsObjects = sourceSchema.getSchemaObjects();

        // for every schema object in the source schema, last one first
        for (int i = fsObjects.length - 1; i >= 0; i--) {
            // define so
            SchemaObject so = fsObjects[i];

            //initialise variables
            transformationFound = false;
            String composeQuals = null;
            String composeHead = null;
            String p1filters = null;

            for (int j = 0; j < p1Transformations.length; j++) {
                Transformation t = p1Transformations[j];

                // find the delete/contract in the first pathway which removes so
                // (actions 2 and 5)
                if ((t.getActionFrom(p1Schemas[j]) == 2) ||
                        (t.getActionFrom(p1Schemas[j]) == 5)) {

                    // For a delete or contract the object exists only before the step, so it is
                    // looked up in p1Schemas[j].
                    targetObject = t.getSchemaObject(p1Schemas[j]);

                    // found it
                    if (so.equals(targetObject)) {
                        transformationFound = true;
                        if (targetObject.getConstruct().getConstructClass() != 4) {

                            int constructClass = targetObject.getConstruct().getConstructClass();

                            // look at its transformation query
                            composeHead = getQueryHead(t);

                            // The qualifiers are restated against the schema that p1's removal
                            // starts from.
                            composeQuals = shrinkRewrite(p1Schemas[j], composeHead, getQualifiers(t));

                            String gens = getGenerators(composeQuals);
                            String principalVar = getPrincipalVariable(composeHead, constructClass);

                            // If the head's principal variable is not bound by the generators, the
                            // head is taken from p2's removal of the object the head refers to.
                            if (!isPatternVariableInGens(principalVar, gens)) {
                                // we need to redefine the head here in terms
                                // of the middle schema, using the removal in p2
                                SchemaObject s2Object = getHeadObject(constructClass, p1Schemas[j], t.getFunction());
                                if (s2Object != null) {
                                    // find the removal transformation in p2
                                    Transformation ts2tos3 = findRemoveTransformation(s2Object, inputPathway);
                                    composeHead = getQueryHead(ts2tos3);
                                }
                            }

                        }
                        break;
                    }

                }
            }

            // no delete or contract found in P1, so look at the maps in P2
            if (!transformationFound) {
                for (int j = 0; j < p2Transformations.length; j++) {
                    Transformation t = p2Transformations[j];

                    // find the delete/contract in the second pathway which removes so
                    if ((t.getActionFrom(p2Schemas[j]) == 2) ||
                            (t.getActionFrom(p2Schemas[j]) == 5)) {
                        // As in p1, the removed object is read from the schema before step j.
                        targetObject = t.getSchemaObject(p2Schemas[j]);

                        // found it
                        if (so.equals(targetObject)) {
                            String tf = t.getFunction();
                            // split the function at the first | : the qualifiers are the
                            // part after it, the head is the part before it without its brackets.
                            // Note: in the case of a Nodal object there is no query
                            if (tf != null) {
                                // "[{x}|q]" gives head "x" and qualifiers "q]". With no "|",
                                // indexOf returns -1, so the qualifiers are the whole function.
                                composeQuals = tf.substring(tf.indexOf("|") + 1);
                                composeHead = getQueryHead(t);
                            }
                            break;
                        }
                    }
                }
            }

            extent = null;
            if (so.getConstruct().getConstructClass() != 4) {
                // Drops the last character of the qualifiers and closes with "]". Head "h" and
                // qualifiers "q]" give "[{h}|q]".
                extent = "[{" + composeHead + "}|" + composeQuals.substring(0, composeQuals.length() - 1) + "]";
            }

            // so belongs to the source schema. The delete needs the object with the same name in
            // composedSchema.
            targetObject = composedSchema.getSchemaObject(so.getSchemeNamesString(false));

            Schema newSchema = composedSchema.applyDeleteTransformation(targetObject, extent, null);
            composedSchema = newSchema;
        }
    }

    /**
     * This function calls two phases of compose.
     * The first phase is to grow the framework to be more global (but without transparent 
     * added/extended classes), and then to fold the framework back to the real "correct" join schemes.
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @return the new composed pathway
     * @throws AutoMedException
     * @throws ClassNotFoundException
     */
    public Pathway compose(Pathway p1, Pathway p2) throws AutoMedException, ClassNotFoundException {
        // growthPhase looks up p1's adds through inputPathway, so the list must hold p1 during
        // that phase.
        inputPathway = new ArrayList();
        inputPathway.add(p1);
        // This is the first schema of p1; growthPhase sets sourceSchema to the same start.
        sourceSchema = p1.get(0);
        targetSchema = p2.getLastSchema();
        growthPhase(p1, p2);
        // A fresh list holding only p2, so shrinkingPhase finds removals in p2 and never in p1.
        inputPathway = new ArrayList();
        inputPathway.add(p2);
        // Must run after growthPhase, which sets composedSchema.
        shrinkingPhase(p1, p2);

        // The result is the shortest route from p1's source to the final composed schema, passing
        // through the add and delete steps made above.
        Schema[] pathway = sourceSchema.findShortestPath(composedSchema);
        Pathway result = Pathway.createPathway(pathway);
        return result;
    }

    /**
     * This function fold back the bigger building obtained by "growthPhase/2" to the correct target.
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @throws AutoMedException
     * @throws ClassNotFoundException
     */
    public void oldshrinkingPhase(Pathway p1, Pathway p2) throws AutoMedException, ClassNotFoundException {

        // Removes the source objects as shrinkingPhase does. Here each extent comes from p1's
        // removal query combined with p1's add of the object that query's head refers to. Head and
        // qualifiers are joined without wrapping.
        String extent;
        SchemaObject targetObject = null;
        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();


        Transformation[] p2Transformations = p2.getTransformations();
        Schema[] p2Schemas = p2.getSchemas();

        boolean transformationFound = false;
        SchemaObject[] fsObjects = sourceSchema.getSchemaObjects();

        // for every schema object in the source schema, last one first
        for (int i = fsObjects.length - 1; i >= 0; i--) {
            // define so
            SchemaObject so = fsObjects[i];

            //initialise variables
            transformationFound = false;
            String composeQuals = null;
            String composeHead = null;
            String p1filters = null;
            String p1keyVar;

            for (int j = 0; j < p1Transformations.length; j++) {
                Transformation t = p1Transformations[j];

                // find the delete/contract in the first pathway which removes so
                // (actions 2 and 5)
                if ((t.getActionFrom(p1Schemas[j]) == 2) ||
                        (t.getActionFrom(p1Schemas[j]) == 5)) {

                    targetObject = t.getSchemaObject(p1Schemas[j]);

                    // found it
                    if (so.equals(targetObject)) {
                        transformationFound = true;
                        if (targetObject.getConstruct().getConstructClass() != 4) {

                            int constructClass = targetObject.getConstruct().getConstructClass();

                            // look at the transformation query of p1Transformations[j]

                            // Note: in the case of a Nodal object no query:
                            // @h <- Nodal

                            String tf = t.getFunction();
                            SchemaObject s1Object = null;
                            p1keyVar = null;
                            String p1head = null;
                            // check the function contains a query with a | separating
                            // the head from the qualifiers; otherwise the function
                            // names a schema object directly
                            if (tf.contains("|")) {
                                p1head = tf.substring(0, tf.indexOf("|") + 1);
                                String p1quals = getQualifiers(t);
                                p1filters = getFilters(p1quals);
                                p1keyVar = getPrincipalVariable(p1head, constructClass);
                                // find the object which the head refers to
                                s1Object = getHeadObject(constructClass, p2Schemas[0], tf);
                            } else {
                                s1Object = p2Schemas[0].getSchemaObject(tf);
                            }

                            // If no object was found, class 2 retries the lookup as class 1. Class
                            // 1 throws, as no query can be made for the object.
                            if (s1Object == null) {
                                // this is either a nodal or a link with one extent
                                if (constructClass == 2) {
                                    s1Object = getHeadObject(1, p2Schemas[0], tf);
                                } else if (constructClass == 1) {
                                    throw new AutoMedException("Nodal genId object " + so.getSchemeNamesString(true)
                                            + ": not sure what to make the query");
                                }
                            }

                            // Compute the new query using the one in P1
                            ArrayList paths = new ArrayList();
                            paths.add(p1);
                            // t now holds p1's add of s1Object. If it is null, head and qualifiers
                            // stay null.
                            t = findAddTransformation(s1Object, paths);

                            // A p1 function that only names an object has no head or filters of
                            // its own, so p2's add is then used whole.
                            if (t != null) {
                                String s1tf = t.getFunction();
                                if (s1tf.contains("|") && p1keyVar != null) {
                                    String p2head = s1tf.substring(0, s1tf.indexOf("|") + 1);
                                    // Drops the last character of the add's qualifiers. Then ";" and
                                    // p1's filters less their last ";", if there are any, and "]" are
                                    // appended. Qualifiers "g]" and filters "f;" give "g;f]".
                                    String p2quals = s1tf.substring(s1tf.indexOf("|") + 1, s1tf.length() - 1);

                                    // now compose these
                                    // (the last character of the filters is removed)
                                    composeQuals = p2quals + (p1filters.length() == 0 ? "" : ";" + p1filters.substring(0, p1filters.length() - 1)) + "]";

                                    // now change the head
                                    // if the key variable is generated then we need to preserve it
                                    String p2keyVar = getPrincipalVariable(p2head, constructClass);
                                    // A generated key keeps p1's head unchanged. Otherwise every
                                    // literal occurrence of p1's key variable in the head is
                                    // replaced by the add's key variable.
                                    if (p1keyVar.contains("generateGID")) {
                                        composeHead = p1head;
                                    } else {
                                        composeHead = p1head.replace(p1keyVar, p2keyVar);
                                    }
                                } else {
                                    // An add function with no "|" is used whole as the qualifiers,
                                    // with an empty head.
                                    composeHead = "";
                                    composeQuals = s1tf;
                                }
                            }
                        }
                        break;
                    }

                }
            }

            // no delete or contract found in P1, so look at the maps in P2
            if (!transformationFound) {
                for (int j = 0; j < p2Transformations.length; j++) {
                    Transformation t = p2Transformations[j];

                    // find the delete/contract in the second pathway which removes so
                    if ((t.getActionFrom(p2Schemas[j]) == 2) ||
                            (t.getActionFrom(p2Schemas[j]) == 5)) {
                        targetObject = t.getSchemaObject(p2Schemas[j]);

                        // found it
                        if (so.equals(targetObject)) {
                            String tf = t.getFunction();
                            // split the function at the first | : the qualifiers are the
                            // part after it, the head is the part up to and including it.
                            // Note: in the case of a Nodal object there is no query
                            if (tf != null) {
                                composeQuals = tf.substring(tf.indexOf("|") + 1);
                                composeHead = tf.substring(0, tf.indexOf("|") + 1);
                            }
                            break;
                        }
                    }
                }
            }

            extent = null;
            if (so.getConstruct().getConstructClass() != 4) {
                // Plain concatenation: head "a|" and qualifiers "b" give "a|b".
                extent = composeHead + composeQuals;
            }

            targetObject = composedSchema.getSchemaObject(so.getSchemeNamesString(false));

            Schema newSchema = composedSchema.applyDeleteTransformation(targetObject, extent, null);
            composedSchema = newSchema;
        }
    }

    /**
     * This function build the bigger bulding resulting from the composition of the two input pathways
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @throws AutoMedException
     * @throws ClassNotFoundException
     */
    public void oldgrowthPhase(Pathway p1, Pathway p2) throws AutoMedException, ClassNotFoundException {
        // Adds p2's final objects as growthPhase does. Here each extent comes from p1's add of the
        // object p2's head refers to, with p2's filters appended.
        String extent = null;
        SchemaObject targetObject = null;
        HashMap newObjects = new HashMap();

        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();
        sourceSchema = p1Schemas[0];
        composedSchema = sourceSchema;
        Transformation[] p2Transformations = p2.getTransformations();
        Schema[] p2Schemas = p2.getSchemas();

        Schema finalSchema = p2.getLastSchema();
        boolean transformationFound = false;
        SchemaObject[] fsObjects = finalSchema.getSchemaObjects();

        // for every schema object in the final schema of p2
        for (int i = 0; i < fsObjects.length; i++) {
            // define so
            SchemaObject so = fsObjects[i];

            //initialise variables
            transformationFound = false;
            String composeQuals = null;
            String composeHead = null;
            String p2filters = null;
            String p2keyVar;

            for (int j = 0; j < p2Transformations.length; j++) {
                Transformation t = p2Transformations[j];

                // find the add/extend in the second pathway which generates so
                // (actions 1 and 4)
                if ((t.getActionFrom(p2Schemas[j]) == 1) ||
                        (t.getActionFrom(p2Schemas[j]) == 4)) {

                    targetObject = t.getSchemaObject(p2Schemas[j + 1]);

                    // found it
                    if (so.equals(targetObject)) {
                        transformationFound = true;
                        int constructClass = targetObject.getConstruct().getConstructClass();
                        if (constructClass != 4) {
                            // look at its transformation query

                            // Note: in the case of a Nodal object no query:
                            // @h <- Nodal

                            String tf = t.getFunction();
                            SchemaObject s2Object = null;
                            p2keyVar = null;
                            String p2head = null;
                            // check the function contains a query with a | separating
                            // the head from the qualifiers; otherwise the function
                            // names a schema object directly
                            if (tf.contains("|")) {
                                // tf is an extend/add transformation
                                p2head = tf.substring(0, tf.indexOf("|") + 1);
                                String p2quals = getQualifiers(t);
                                p2filters = getFilters(p2quals);
                                p2keyVar = getPrincipalVariable(p2head, constructClass);
                                // find the object which the head refers to
                                s2Object = getHeadObject(constructClass, p2Schemas[0], tf);
                            } else {
                                // A function without "|" is taken as the name of an object in p2's
                                // first schema.
                                s2Object = p2Schemas[0].getSchemaObject(tf);
                            }

                            if (s2Object == null) {
                                // this is either a nodal or a link with one extent
                                if (constructClass == 2) {
                                    s2Object = getHeadObject(1, p2Schemas[0], tf);
                                } else if (constructClass == 1) {
                                    throw new AutoMedException("Nodal genId object " + so.getSchemeNamesString(true)
                                            + ": not sure what to make the query");
                                }
                            }

                            // Compute the new query using the one in P1
                            ArrayList paths = new ArrayList();
                            paths.add(p1);
                            t = findAddTransformation(s2Object, paths);

                            // A p2 function that only names an object has no head or filters of
                            // its own, so p1's add is then used whole.
                            if (t != null) {
                                String s2tf = t.getFunction();
                                if (s2tf.contains("|") && p2keyVar != null) {
                                    String p1head = s2tf.substring(0, s2tf.indexOf("|") + 1);
                                    String p1quals = s2tf.substring(s2tf.indexOf("|") + 1, s2tf.length() - 1);

                                    // now compose these
                                    // (the last character of the filters is removed)
                                    composeQuals = p1quals + (p2filters.length() == 0 ? "" : ";" + p2filters.substring(0, p2filters.length() - 1)) + "]";

                                    // now change the head
                                    // if the key variable is generated then we need to preserve it
                                    String p1keyVar = getPrincipalVariable(p1head, constructClass);
                                    // A generated key keeps p2's head unchanged. Otherwise every
                                    // literal occurrence of p2's key variable is replaced by p1's
                                    // key variable.
                                    if (p2keyVar.contains("generateGID")) {
                                        composeHead = p2head;
                                    } else {
                                        composeHead = p2head.replace(p2keyVar, p1keyVar);
                                    }
                                } else {
                                    composeHead = "";
                                    composeQuals = s2tf;
                                }
                            }
                        }
                        break;
                    }
                }
            }

            // no add or extend found in P2, so look at the maps in P1
            if (!transformationFound) {
                for (int j = 0; j < p1Transformations.length; j++) {
                    Transformation t = p1Transformations[j];

                    // find the add/extend in the first pathway which generates so
                    if ((t.getActionFrom(p1Schemas[j]) == 1) ||
                            (t.getActionFrom(p1Schemas[j]) == 4)) {
                        targetObject = t.getSchemaObject(p1Schemas[j + 1]);

                        // found it
                        if (so.equals(targetObject)) {
                            String tf = t.getFunction();
                            if (tf != null) {

                                composeQuals = tf.substring(tf.indexOf("|") + 1);
                                composeHead = tf.substring(0, tf.indexOf("|") + 1);
                            }
                            break;
                        }
                    }
                }
            }

            extent = null;
            if (so.getConstruct().getConstructClass() != 4) {
                extent = composeHead + composeQuals;
            }



            Construct targetConstruct = so.getConstruct();
            Object[] targetObjectScheme = so.getSchemeDefinition();
            // Here the scheme rewrite happens only in the else branch, so a renamed class 1 object
            // keeps its scheme entries as they are.
            if (targetConstruct.getConstructClass() == 1 && composedSchema.contains(so)) {
                String name = (String) targetObjectScheme[0];
                name = "new" + name;
                targetObjectScheme[0] = name;
            } else {
                for (int k = 0; k < targetObjectScheme.length; k++) {
                    if (targetObjectScheme[k] instanceof SchemaObject) {
                        SchemaObject newObject = (SchemaObject) newObjects.get(targetObjectScheme[k]);
                        targetObjectScheme[k] = newObject;
                    }
                }
            }

            Schema newSchema = composedSchema.applyAddTransformation(targetConstruct, targetObjectScheme, extent, null);
            SchemaObject newObject = Transformation.getTransformation(composedSchema, newSchema).getSchemaObject(newSchema);
            composedSchema = newSchema;
            newObjects.put(so, newObject);
        }

    }
}
