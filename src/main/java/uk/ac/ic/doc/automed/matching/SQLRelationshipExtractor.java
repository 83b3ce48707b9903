package uk.ac.ic.doc.automed.matching;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.matching.relationships.Disjointness;
import uk.ac.ic.doc.automed.matching.relationships.SemanticRelationship;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Relationships over the tables and columns of two relational schemas. The non-atomic input holds
 * the table pairs and the column pairs compared with their keys (column edges); the atomic input
 * holds the column pairs compared on their values alone. The result lists the table pairs, then
 * one relationship per column pair: the one of its edges where both were found, else the one of its
 * values. A column edge cannot share key-value pairs with another when their tables are disjoint,
 * so such an edge relationship conflicts with the tables' and its pair is dropped.
 */
public class SQLRelationshipExtractor extends RelationshipExtractor {

  public SchemaElementPairRelationship[] getRelationships() throws MatchException {
    ArrayList tables = new ArrayList();
    // Keyed by pair. Elements compare by schema object alone and pairs compare in either order, so
    // an edge pair equals the atomic pair of the same two columns.
    Map columns = new LinkedHashMap();
    for (int i = 0; i < atomic.length; i++)
      columns.put(atomic[i], atomic[i]);
    ArrayList edges = new ArrayList();
    for (int i = 0; i < nonAtomic.length; i++) {
      // A pair is a table pair when its first element is a table; the second element is not
      // checked.
      if (isTable(nonAtomic[i].getFirstElement()))
        tables.add(nonAtomic[i]);
      else
        edges.add(nonAtomic[i]);
    }
    for (int i = 0; i < edges.size(); i++) {
      SchemaElementPairRelationship edge = (SchemaElementPairRelationship) edges.get(i);
      // Removed first, so a dropped edge leaves neither its own relationship nor the one found on
      // values. The put below then adds the edge at the end of the insertion order.
      columns.remove(edge);
      SemanticRelationship tablesRel = getTablesRelationship(tables, edge);
      // Disjoint tables with a non-disjoint edge conflict, and the column pair is dropped. When
      // the tables have no relationship (null), the edge is kept.
      if (tablesRel == Disjointness.INSTANCE && edge.getRelationship() != Disjointness.INSTANCE)
        continue;
      columns.put(edge, edge);
    }
    ArrayList result = new ArrayList();
    // Table pairs are deduplicated with order-free pair equality, so (a,b) and (b,a) are listed
    // once.
    for (int i = 0; i < tables.size(); i++)
      if (!result.contains(tables.get(i)))
        result.add(tables.get(i));
    result.addAll(columns.values());
    return (SchemaElementPairRelationship[]) result.toArray(new SchemaElementPairRelationship[0]);
  }

  /** A table is a nodal object, one whose scheme refers to no other object. */
  private static boolean isTable(SchemaElement e) {
    // Decides whether a pair counts as a table pair (first element) or a column edge.
    return e.getSchemaObject().getReferencedSchemaObjects().length == 0;
  }

  /** The relationship found between the tables of a column pair, or null. */
  private static SemanticRelationship getTablesRelationship(ArrayList tables, SchemaElementPair columns) {
    SchemaObject[] a = columns.getFirstElement().getSchemaObject().getReferencedSchemaObjects();
    SchemaObject[] b = columns.getSecondElement().getSchemaObject().getReferencedSchemaObjects();
    // A column that refers to no object has no table to compare with.
    if (a.length == 0 || b.length == 0)
      return null;
    // indexOf uses pair equality, so the order of the two tables in the stored pair does not
    // matter.
    SchemaElementPair key = new SchemaElementPair(SchemaElement.getElement(a[0], false), SchemaElement.getElement(b[0], false));
    int index = tables.indexOf(key);
    return index < 0 ? null : ((SchemaElementPairRelationship) tables.get(index)).getRelationship();
  }
}
