package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.matching.relationships.Equivalence;
import uk.ac.ic.doc.automed.matching.relationships.Overlapness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.matching.relationships.Subset;
import uk.ac.ic.doc.automed.matching.relationships.Superset;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Integrates two relational schemas along the chosen relationships, each step a transformation:
 * <ol>
 * <li>naming conflicts: an object of the second schema equivalent to one of the first takes its
 * name; an object of the second schema with the name of one of the first that it is not equivalent
 * to gets the second schema's name as a suffix;</li>
 * <li>merge: each schema is extended with what only the other has, then the two are identified,
 * which gives the global schema;</li>
 * <li>structural conflicts: two tables in a subset, superset, overlap or disjoint relationship get a
 * union table in the global schema, added with the query of its extent, whose columns are the
 * union of the equivalent columns and extend the others.</li>
 * </ol>
 */
public class SQLIntegrator extends Integrator {
  protected Schema[] schemas;
  protected Schema global;
  /** Names given in resolveNamingConflicts, by the original object of the second schema. */
  protected Map names = new HashMap();

  public void setSchemas(Schema[] schemas) throws IntegratorException {
    // Exactly two schemas are accepted.
    if (schemas == null || schemas.length != 2)
      throw new IntegratorException("Two schemas are integrated");
    // Cloned, so replacing schemas[1] after renaming leaves the caller's array unchanged.
    this.schemas = (Schema[]) schemas.clone();
    global = null;
    // Reset, so the second schema is captured again from the new pair.
    secondMatched = null;
    names.clear();
  }

  /** Before the merge, the two schemas; after it, the global schema followed by them. */
  public Schema[] getSchemas() {
    if (global == null)
      return schemas;
    return new Schema[] { global, schemas[0], schemas[1] };
  }

  public void resolveNamingConflicts() throws IntegratorException, IntegrityException {
    checkSchemas();
    SchemaObject[] objects = schemas[1].getSchemaObjects();
    for (Iterator it = equivalents.iterator(); it.hasNext();) {
      SchemaElementPair pair = (SchemaElementPair) it.next();
      SchemaObject o1 = side(pair, 0), o2 = side(pair, 1);
      // Equal names need no rename.
      if (o1 != null && o2 != null && !o1.getValue().equals(o2.getValue()))
        names.put(o2, o1.getValue());
    }
    SchemaObject[] objects1 = schemas[0].getSchemaObjects();
    // Tables go in pass 0, before columns in pass 1. A column's key then uses its table's new
    // name, so for a second schema "s2", "person" becomes "person_s2" and its column key
    // "person_s2,id" no longer clashes.
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < objects.length; i++) {
        // Objects already renamed as equivalents keep that name.
        if (names.containsKey(objects[i]) || isTable(objects[i]) != (pass == 0))
          continue;
        for (int j = 0; j < objects1.length; j++)
          if (objects1[j].getConstruct().getName().equals(objects[i].getConstruct().getName())
              && key(objects1[j]).equals(key(objects[i])) && !equivalents.contains(pair(objects1[j], objects[i]))) {
            names.put(objects[i], objects[i].getValue() + "_" + schemas[1].getName());
            break;
          }
      }
    // Columns are renamed before tables, so that each object is still found by its first scheme.
    Schema current = schemas[1];
    // Each rename applies to the schema the previous one returned.
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < objects.length; i++)
        if (names.containsKey(objects[i]) && isTable(objects[i]) == (pass == 1))
          current = rename(current, objects[i], (String) names.get(objects[i]));
    // secondMatched still holds the schema before renaming, which side() relies on.
    schemas[1] = current;
  }

  public void mergeSchemas() throws IntegratorException {
    checkSchemas();
    try {
      global = mergeSchemas(identProperty, schemas);
    } catch (RuntimeException e) {
      throw new IntegratorException(e.getMessage(), e);
    }
  }

  public void resolveStructuralConflicts() throws IntegratorException, IntegrityException {
    // mergeSchemas must have run first.
    if (global == null)
      throw new IntegratorException("The schemas have not been merged");
    // Pairs are handled in this order: subsumptions, then overlaps, then disjoints. Each union is
    // added to the schema the previous one returned.
    ArrayList pairs = new ArrayList(subsumptions);
    pairs.addAll(overlaps);
    pairs.addAll(disjoints);
    for (Iterator it = pairs.iterator(); it.hasNext();) {
      SchemaElementPair pair = (SchemaElementPair) it.next();
      SchemaObject t1 = side(pair, 0), t2 = side(pair, 1);
      // Only pairs of tables are used here. Their columns are handled inside union.
      if (t1 != null && t2 != null && isTable(t1) && isTable(t2))
        global = union(global, t1, t2, getRelationship(new SchemaElementPair(SchemaElement.getElement(t1, false),
            SchemaElement.getElement(t2, false))));
    }
  }

  /**
   * Adds to s the table name1_name2 holding the union of t1 (first schema) and t2 (second schema),
   * and its columns: the union of each pair of equivalent columns, and an extended column for each
   * column without an equivalent.
   */
  protected Schema union(Schema s, SchemaObject t1, SchemaObject t2, SemanticRelationship rel)
      throws IntegratorException {
    // t2 is named as it is after renaming. t1, from the first schema, keeps its value.
    String n1 = t1.getValue(), n2 = name(t2);
    String u = n1 + "_" + n2;
    // For tables a and b: a subset of b gives "<<b>>", superset gives "<<a>>", and anything else
    // gives "<<a>> ++ <<b>>".
    String query = rel == Subset.INSTANCE ? "<<" + n2 + ">>" : rel == Superset.INSTANCE ? "<<" + n1 + ">>"
        : "<<" + n1 + ">> ++ <<" + n2 + ">>";
    try {
      // The union table is added with t1's construct.
      s = s.applyAddTransformation(t1.getConstruct(), new Object[] { u }, query, null);
      SchemaObject table = s.getSchemaObject("<<" + u + ">>");
      // t2 belongs to the second schema as it was before renaming, so its columns and their names
      // come from there.
      SchemaObject[] columns1 = columns(schemas[0], t1), columns2 = columns(t2.getSchema(), t2);
      ArrayList combinations = findRelated(columns1, columns2, Equivalence.INSTANCE, true);
      // An empty result means no pair of columns is equivalent.
      SchemaElementPair[] equivalent = combinations.isEmpty() ? new SchemaElementPair[0]
          : (SchemaElementPair[]) combinations.get(combinations.size() - 1);
      ArrayList done = new ArrayList();
      for (int i = 0; i < equivalent.length; i++) {
        SchemaObject c1 = side(equivalent[i], 0), c2 = side(equivalent[i], 1);
        // Each column takes part in at most one union column.
        if (c1 == null || c2 == null || done.contains(c1) || done.contains(c2))
          continue;
        // For example, "<<a,x>> ++ <<b,y>>". The union column keeps c1's name.
        String q = "<<" + n1 + "," + c1.getValue() + ">> ++ <<" + n2 + "," + name(c2) + ">>";
        s = s.applyAddTransformation(c1.getConstruct(), columnScheme(c1, table), q, null);
        done.add(c1);
        done.add(c2);
      }
      SchemaObject[][] sides = { columns1, columns2 };
      for (int k = 0; k < 2; k++)
        for (int i = 0; i < sides[k].length; i++) {
          SchemaObject c = sides[k][i];
          if (done.contains(c))
            continue;
          Object[] scheme = columnScheme(c, table);
          // Columns of the second table take their renamed names.
          scheme[1] = k == 0 ? c.getValue() : name(c);
          // Skipped when the union table already has a column of that name. For example, a.id and
          // b.id without an equivalence extend "a_b,id" only once.
          if (!s.containsSchemaObject("<<" + u + "," + scheme[1] + ">>"))
            s = s.applyExtendTransformation(c.getConstruct(), scheme, null, null);
        }
      return s;
    } catch (Exception e) {
      throw new IntegratorException("Can't add the union of " + n1 + " and " + n2, e);
    }
  }

  /** The scheme of column c with the union table in place of its own. */
  private static Object[] columnScheme(SchemaObject c, SchemaObject table) {
    // Cloned before scheme[0] is replaced, so c's own definition array is not written.
    Object[] scheme = (Object[]) c.getSchemeDefinition().clone();
    scheme[0] = table;
    return scheme;
  }

  /** The columns of table t in s: the link-nodal objects that refer to it. */
  private static SchemaObject[] columns(Schema s, SchemaObject t) {
    ArrayList columns = new ArrayList();
    SchemaObject[] objects = s.getSchemaObjects();
    for (int i = 0; i < objects.length; i++) {
      SchemaObject[] refs = objects[i].getReferencedSchemaObjects();
      // Only objects that refer to t and nothing else count.
      if (refs.length == 1 && refs[0].equals(t) && objects[i].getConstruct().getConstructClass() == 2)
        columns.add(objects[i]);
    }
    return (SchemaObject[]) columns.toArray(new SchemaObject[0]);
  }

  /** The name an object of the second schema has after resolveNamingConflicts. */
  protected String name(SchemaObject o) {
    String name = (String) names.get(o);
    // Objects without a new name keep their value. This includes every object of the first schema.
    return name == null ? o.getValue() : name;
  }

  /** The object of the pair's element that belongs to the given side (0 first schema, 1 second). */
  protected SchemaObject side(SchemaElementPair pair, int index) {
    // Sides are matched by schema name. The second side uses the schema before renaming, as the
    // pairs refer to its objects. Returns null when neither element belongs to that side.
    Schema s = index == 0 ? schemas[0] : secondSchemaMatched();
    for (int i = 0; i < 2; i++) {
      SchemaElement e = pair.getElement(i);
      if (e != null && e.getSchemaObject().getSchema().getName().equals(s.getName()))
        return e.getSchemaObject();
    }
    return null;
  }

  private Schema secondMatched;

  /** The second schema as it was before its objects were renamed. */
  private Schema secondSchemaMatched() {
    // Captured once, before any rename, because checkSchemas calls this first. setSchemas clears
    // it.
    if (secondMatched == null)
      secondMatched = schemas[1];
    return secondMatched;
  }

  private static SchemaElementPair pair(SchemaObject o1, SchemaObject o2) {
    return new SchemaElementPair(SchemaElement.getElement(o1, false), SchemaElement.getElement(o2, false));
  }

  /** The name of o after the renaming, under the name of its table for a column. */
  private String key(SchemaObject o) {
    SchemaObject[] refs = o.getReferencedSchemaObjects();
    // For example, column "id" of table "person" gives "person,id", and the table gives "person".
    return (refs.length == 0 ? "" : name(refs[0]) + ",") + name(o);
  }

  private static boolean isTable(SchemaObject o) {
    // A table is an object that refers to nothing.
    return o.getReferencedSchemaObjects().length == 0;
  }

  /** Renames in s the object that o was, keeping the rest of its scheme. */
  private static Schema rename(Schema s, SchemaObject o, String name) throws IntegratorException {
    try {
      // Found by o's scheme, which still matches while o's table keeps its old name.
      SchemaObject current = s.getSchemaObject(o.getSchemeNamesString(true));
      Object[] scheme = (Object[]) current.getSchemeDefinition().clone();
      // Only the first entry equal to the object's value is replaced.
      for (int i = 0; i < scheme.length; i++)
        if (current.getValue().equals(scheme[i])) {
          scheme[i] = name;
          break;
        }
      return s.applyRenameTransformation(current, scheme);
    } catch (Exception e) {
      throw new IntegratorException("Can't rename " + o + " to " + name, e);
    }
  }

  private void checkSchemas() throws IntegratorException {
    if (schemas == null)
      throw new IntegratorException("No schemas to integrate");
    // Fixes secondMatched to the second schema before anything is renamed.
    secondSchemaMatched();
  }
}
