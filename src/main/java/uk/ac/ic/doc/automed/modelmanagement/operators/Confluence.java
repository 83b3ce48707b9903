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
 * Confluence
 *
 */
public class Confluence extends Operator {

    /** the schema built up while computing the confluence */
    Schema transformedSchema = null;
    Pathway p1;
    Pathway p2;

    /**
     * objects maps each p1 object to its copy in transformedSchema and fills as adds are replayed.
     */
    public Confluence(Pathway p1, Pathway p2) {
        this.p1 = p1;
        this.p2 = p2;
        objects = new HashMap();
    }

    /**
     * Merges p1's add of so (t) with p2's add of so. Construct class 4 returns null.
     */
    private String computeExtent(Transformation t, SchemaObject so) throws AutoMedException {
        String extent = null;

        if (so.getConstruct().getConstructClass() != 4) {
            String tf = t.getFunction();
            String head1 = tf.substring(0, tf.indexOf("|") + 1);
            String quals1 = tf.substring(tf.indexOf("|") + 1);
            String gens = getGenerators(quals1);
            String filters1 = getFilters(quals1);

            // find the add/extends of the object
            ArrayList l = new ArrayList();
            l.add(p2);
            Transformation t2 = findAddTransformation(so, l);

            String t2f = t2.getFunction();
            String head2 = t2f.substring(0, t2f.indexOf("|") + 1);
            String quals2 = t2f.substring(t2f.indexOf("|") + 1);
            String filters2 = getFilters(quals2);

            // Generators come from p1's query only. p2's filters lose their last character, and
            // "]" is appended below. For gens "g;", filters1 "f;" and filters2 "k]", quals is
            // "g;f;k" and the extent is head + "g;f;k]".
            String quals = gens + filters1 + filters2.substring(0, filters2.length() - 1);
            String head = null;

            head = head1;

            // now we need to combine the two mappings into one

            // if the first head uses a generated id then take the head of the
            // second mapping; otherwise, if the heads differ, union the two mappings
            if (so.getConstruct().getConstructClass() != 4) {
                // A generated id in p1's head gives way to p2's head. Otherwise, differing heads
                // make the extent the union of both full functions, and equal heads keep head1.
                if (head1.contains("generateGID")) {
                    head = head2;
                } else {
                    System.out.println("The other mapping has " + head2 + " for a head");
                    if (!(head1.equals(head2))) {
                        extent = tf + " union " + t2f;
                    }
                }
                if (extent == null) {
                    extent = head + quals + "]";
                }
            }

        }
        return extent;
    }

    /** This function builds the confluence pathway by replaying the transformations of p1,
     * merging each mapping with the matching one in p2
     *
     * @param p1 the first pathway 
     * @param p2 the second pathway
     * @return the confluence of p1 and p2
     * @throws AutoMedException
     */
    private Pathway createConfPathway(Pathway p1, Pathway p2) throws AutoMedException {

        // Replays p1 step by step on transformedSchema, which confluence sets to the source schema
        // first. Steps that are not add, extend, delete or contract change nothing.
        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();

        for (int i = 0; i < p1Transformations.length; i++) {
            Transformation t = p1Transformations[i];

            // add/extend (actions 1 and 4)
            if ((t.getActionFrom(p1Schemas[i]) == 1) ||
                    (t.getActionFrom(p1Schemas[i]) == 4)) {
                // the object added in p1 is combined with its add in p2

                SchemaObject so = t.getSchemaObject(p1Schemas[i + 1]);

                // look at its transformation query
                String extent = computeExtent(t, so);

                Construct targetConstruct = so.getConstruct();
                Object[] targetObjectScheme = so.getSchemeDefinition();
                // A class 1 object already in transformedSchema gets "new" put before its name, so
                // "x" becomes "newx".
                if (targetConstruct.getConstructClass() == 1 && transformedSchema.contains(so)) {
                    String name = (String) targetObjectScheme[0];
                    name = "new" + name;
                    targetObjectScheme[0] = name;
                } else {
                    for (int k = 0; k < targetObjectScheme.length; k++) {
                        if (targetObjectScheme[k] instanceof SchemaObject) {
                            // A referenced object that was not replayed keeps its own reference,
                            // as it already exists in the source schema.
                            SchemaObject newObject = (SchemaObject) objects.get(targetObjectScheme[k]);
                            if (newObject != null) {
                                targetObjectScheme[k] = newObject;
                            }
                        }
                    }
                }

                System.out.println("New extent for " + so.getSchemeNamesString(true) + " = " + extent);
                Schema newSchema = transformedSchema.applyAddTransformation(targetConstruct, targetObjectScheme, extent, null);
                SchemaObject newObject = Transformation.getTransformation(transformedSchema, newSchema).getSchemaObject(newSchema);
                transformedSchema = newSchema;
                // Keyed by the p1 object, so later schemes that refer to it resolve to the copy.
                objects.put(so, newObject);

            } else if ((t.getActionFrom(p1Schemas[i]) == 2) ||
                    (t.getActionFrom(p1Schemas[i]) == 5)) {
                // delete/contract (actions 2 and 5)

                SchemaObject so = t.getSchemaObject(p1Schemas[i]);

                // define the extent from the transformations defined in P1 and the other target

                String extent = null;

                if (so.getConstruct().getConstructClass() != 4) {
                    String tf = t.getFunction();
                    String head1 = tf.substring(0, tf.indexOf("|") + 1);
                    String quals1 = tf.substring(tf.indexOf("|") + 1);
                    String gens = getGenerators(quals1);
                    String filters1 = getFilters(quals1);

                    // find the delete/contract of the object in p2
                    ArrayList l = new ArrayList();
                    l.add(p2);
                    // The removal is looked up only in p2.
                    Transformation t2 = findRemoveTransformation(so, l);

                    String t2f = t2.getFunction();
                    String head2 = t2f.substring(0, t2f.indexOf("|") + 1);
                    String quals2 = t2f.substring(t2f.indexOf("|") + 1);
                    String filters2 = getFilters(quals2);

                    String quals = gens + filters1 + filters2;

                    // A trailing ";" is removed before "]" closes the query. "g;f;" becomes "g;f",
                    // and the extent is head + "g;f]".
                    if (quals.endsWith(";")) {
                        quals = quals.substring(0, quals.length() - 1);
                    }
                    String head = null;

                    head = head1;

                    // now we need to combine the two mappings into one

                    // if the first head uses a generated id then take the head of the
                    // second mapping; otherwise, if the heads differ, union the two mappings
                    if (so.getConstruct().getConstructClass() != 4) {
                        if (head1.contains("generateGID")) {
                            head = head2;
                        } else {
                            System.out.println("The other mapping has " + head2 + " for a head");
                            if (!(head1.equals(head2))) {
                                extent = tf + " union " + t2f;
                            }
                        }
                        if (extent == null) {
                            extent = head + quals + "]";
                        }
                    }

                }

                // The delete names so as it appears in p1's schema, not a copy from objects.
                transformedSchema = transformedSchema.applyDeleteTransformation(so, extent, null);

            }
        }

        // define a path between sourceSchema and transformed schema
        Schema[] pathway = sourceSchema.findShortestPath(transformedSchema);
        // The result is the shortest route from the source schema to the replayed schema.
        Pathway result = Pathway.createPathway(pathway);
        return result;
    }

    /** This function computes the confluence of the two pathways given to the constructor
     *
     * @return the confluence of p1 and p2
     * @throws AutoMedException
     */
    public Pathway confluence() throws AutoMedException {
        String query1 = null;
        String query2 = null;

        Transformation[] p1Transformations = p1.getTransformations();
        Schema[] p1Schemas = p1.getSchemas();
        // sourceSchema is the start of the replay and of the shortest-path search.
        sourceSchema = p1Schemas[0];

        for (int i = 0; i < p1Transformations.length; i++) {
            Transformation t = p1Transformations[i];
            query1 = t.getFunction();
            if (query1 != null) {
                query1 = query1.substring(query1.indexOf("|") + 1);
                break;
            }
        }

        String query1Filters = getFilters(query1);
        // String.replace removes every literal occurrence of the filter text from the qualifiers.
        query1 = query1.replace(query1Filters, "");

        Transformation[] p2Transformations = p2.getTransformations();
        for (int i = 0; i < p2Transformations.length; i++) {
            Transformation t = p2Transformations[i];
            query2 = t.getFunction();
            if (query2 != null) {
                query2 = query2.substring(query2.indexOf("|") + 1);
                break;
            }
        }

        String query2Filters = getFilters(query2);
        query2 = query2.replace(query2Filters, "");

        String query = null;
        if (query1.equals(query2)) {
            query = query1;
        } else {
            query = query2;
        }

        // createConfPathway applies each step to transformedSchema, so it must start at the source
        // schema.
        transformedSchema = sourceSchema;

        Pathway result = createConfPathway(p1, p2);
        return result;
    }
}
