package uk.ac.ic.doc.automed.modelmanagement.modelgen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.MatchObject;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.TransformModel;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.ConstructScheme;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Generates an SQL schema from an HDM schema: a node matched to a table becomes a table, each
 * unnamed edge from it to a leaf node (matched to a column) a column of that table; then the HDM
 * objects are removed.
 */
public class HDMToSQL extends HDMToHighLevel {

	public HDMToSQL(Schema sourceSchema, int features) throws NotFoundException {
		super(sourceSchema, features);
	}

	public Schema execute(TransformModel tm) throws AutoMedException {
		Map matches = tm.getMatchObjects();
		addHDMObjectsToHashTables();
		Schema s = sourceSchema;
		Map tables = new HashMap();
		// The first pass makes every table before any column, because a column references its
		// table and the match map gives no order.
		for (Iterator it = matches.values().iterator(); it.hasNext();) {
			MatchObject mo = (MatchObject) it.next();
			SchemaObject so = mo.getSchemaObject();
			Construct target = mo.getMatchedTarget();
			if (!so.getConstruct().equals(node) || target == null || target.getConstructClass() != 1)
				continue;
			// With a null table, every leftover label part of the scheme gets "public".
			Object[] scheme = scheme(target, null, so.getValue(), 0);
			Schema next = s.applyAddTransformation(target, scheme, so.getSchemeNamesString(true), null);
			SchemaObject table = Transformation.getTransformation(s, next).getSchemaObject(next);
			s = next;
			tables.put(so, table);
			extents.put(so, table.getSchemeNamesString(true));
		}
		// A single counter runs over every column of every table, in match-map order, starting at
		// 1.
		int position = 0;
		for (Iterator it = matches.values().iterator(); it.hasNext();) {
			MatchObject mo = (MatchObject) it.next();
			SchemaObject so = mo.getSchemaObject();
			Construct target = mo.getMatchedTarget();
			if (!so.getConstruct().equals(edge) || target == null || target.getConstructClass() != 2)
				continue;
			SchemaObject[] ends = so.getReferencedSchemaObjects();
			SchemaObject table = (SchemaObject) tables.get(ends[0]);
			if (table == null)
				continue;
			SchemaObject child = ends[ends.length - 1];
			String name = child.getValue();
			if (name.startsWith(ends[0].getValue() + "_"))
				name = name.substring(ends[0].getValue().length() + 1);
			Object[] scheme = scheme(target, table, name, ++position);
			Schema next = s.applyAddTransformation(target, scheme, so.getSchemeNamesString(true), null);
			SchemaObject column = Transformation.getTransformation(s, next).getSchemaObject(next);
			s = next;
			extents.put(so, column.getSchemeNamesString(true));
			// The child node's extent takes the second component of each column pair.
			extents.put(child, "[{y}|{x,y}<-" + column.getSchemeNamesString(true) + "]");
		}
		return removeHDMConstructs(s);
	}

	/**
	 * The scheme of a new object of construct c: the referenced table, the name, and for the
	 * other parts of the construct's scheme a null constraint, the type, size 0 and the position.
	 */
	private static Object[] scheme(Construct c, SchemaObject table, String name, int position) {
		ConstructScheme[] parts = c.getScheme();
		Object[] scheme = new Object[parts.length];
		// Leftover label parts are filled in this order: type, size, position. Any part beyond the
		// third gets "_". For example, the third column made receives "varchar", "0", "3".
		String[] labels = { "varchar", "0", String.valueOf(position) };
		int label = 0;
		for (int i = 0; i < parts.length; i++) {
			int t = parts[i].getType();
			// For a table, table is null, so any reference part gets null.
			if (t == Construct.SCHEME_REFERENCE)
				scheme[i] = table;
			else if (t == Construct.SCHEME_NODE_NAME || t == Construct.SCHEME_EDGE_NAME)
				scheme[i] = name;
			else if (t == Construct.SCHEME_CONSTRAINT)
				scheme[i] = "null";
			else if (table == null)
				scheme[i] = "public";
			else
				scheme[i] = label < labels.length ? labels[label++] : "_";
		}
		return scheme;
	}
}
