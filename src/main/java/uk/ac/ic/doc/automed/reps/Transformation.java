package uk.ac.ic.doc.automed.reps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;

/**
 * A primitive transformation between two schemas, stored in the STR: add, delete, extend,
 * contract, rename or ident, the object it acts on in each schema, the IQL query giving the
 * object's extent, a constraint and free properties. Seen from the schema at its other end an
 * add is a delete, an extend a contract, and the other way round.
 */
public class Transformation {
	/** The action codes the callers compare with (TML, Compose, the reformulation providers). */
	public static final int ADD = 1, DELETE = 2, RENAME = 3, EXTEND = 4, CONTRACT = 5, IDENT = 6;
	/**
	 * Indexed by action code; index 0 holds no action.
	 */
	private static final String[] ACTION_NAMES = {null, "add", "delete", "rename", "extend", "contract", "ident"};
	/** The query of an extend or contract without one. */
	public static final String VOID_ANY = "Range Void Any";

	/**
	 * One instance per TRID, so every caller of a TRID shares one object until retract drops it.
	 */
	private static final Map transformations = new HashMap(); // trid -> Transformation

	private final int trid;
	private final int fromSid, toSid;
	private final int action;
	private final int fromObid, toObid;
	private final String function;
	private final String constraint;

	private Transformation(Object[] row) {
		trid = ((Number) row[0]).intValue();
		fromSid = ((Number) row[1]).intValue();
		toSid = ((Number) row[2]).intValue();
		action = ((Number) row[3]).intValue();
		// A null OBID column becomes 0, which object() turns into "no object".
		fromObid = row[4] == null ? 0 : ((Number) row[4]).intValue();
		toObid = row[5] == null ? 0 : ((Number) row[5]).intValue();
		function = (String) row[6];
		constraint = (String) row[7];
	}

	/**
	 * Look-up and insert happen under one lock. The fields always come from the first row seen for
	 * a TRID; later rows for that TRID are ignored.
	 */
	private static Transformation get(Object[] row) {
		Integer key = new Integer(((Number) row[0]).intValue());
		synchronized (transformations) {
			Transformation t = (Transformation) transformations.get(key);
			if (t == null)
				transformations.put(key, t = new Transformation(row));
			return t;
		}
	}

	/**
	 * Stores a transformation from one schema to the next and tells the listeners of both.
	 */
	static Transformation create(Schema from, Schema to, int action, SchemaObject fromObj, SchemaObject toObj,
			String function, Object constraint) {
		try {
			int trid = STR.createTransformation(from.getSID(), to.getSID(), action,
					fromObj == null ? 0 : fromObj.getOBID(), toObj == null ? 0 : toObj.getOBID(), function,
					constraint == null ? null : constraint.toString());
			// The instance is built from the row read back from the STR, not from the arguments.
			// Each schema's listeners then get the other schema as the delta, which
			// TRANSFORMATION_ADDED requires to be a Schema.
			Transformation t = get(STR.getTransformation(trid));
			from.fireSchemaChangeEvent(SchemaChangeEvent.TRANSFORMATION_ADDED, to);
			to.fireSchemaChangeEvent(SchemaChangeEvent.TRANSFORMATION_ADDED, from);
			return t;
		} catch (Exception e) {
			throw new InconsistentException("Unable to store the " + ACTION_NAMES[action] + " transformation from "
					+ from.getName() + " to " + to.getName(), e);
		}
	}

	/**
	 * Records that two schemas have the same objects; SchemasNotIdenticalException when they
	 * differ.
	 */
	public static Transformation createIdentTransformation(Schema from, Schema to, String function, Object constraint)
			throws SchemasNotIdenticalException {
		// The check runs before anything is stored, so schemas that differ leave no transformation
		// behind.
		Schema.checkIdentical(from, to);
		return create(from, to, IDENT, null, null, function, constraint);
	}

	/** The transformations that start or end at a schema. */
	static Transformation[] getTransformations(Schema s) {
		try {
			List rows = STR.getTransformations(s.getSID());
			Transformation[] result = new Transformation[rows.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = get((Object[]) rows.get(i));
			return result;
		} catch (Exception e) {
			throw new InconsistentException("Unable to read the transformations of schema " + s.getName(), e);
		}
	}

	/** The transformation between two schemas, in either direction. */
	public static Transformation getTransformation(Schema a, Schema b) throws NotFoundException {
		Transformation t = getKnownTransformation(a, b);
		if (t == null)
			throw new NotFoundException("No transformation between schemas " + a.getName() + " and " + b.getName());
		return t;
	}

	/** The transformation between two schemas, null when there is none. */
	public static Transformation getKnownTransformation(Schema a, Schema b) {
		// Only a's transformations are searched, and the first one joining a and b in either
		// direction wins.
		Transformation[] ts = a.getTransformations();
		for (int i = 0; i < ts.length; i++)
			if ((ts[i].fromSid == a.getSID() && ts[i].toSid == b.getSID())
					|| (ts[i].toSid == a.getSID() && ts[i].fromSid == b.getSID()))
				return ts[i];
		return null;
	}

	/** The transformations that act on the object of that OBID. */
	public static Transformation[] getTransformationsToObject(int obid) throws NotFoundException {
		try {
			List rows = STR.getTransformationsToObject(obid);
			Transformation[] result = new Transformation[rows.size()];
			for (int i = 0; i < result.length; i++)
				result[i] = get((Object[]) rows.get(i));
			return result;
		} catch (Exception e) {
			throw new NotFoundException("Unable to read the transformations of object " + obid, e);
		}
	}

	private Schema schema(int sid) {
		try {
			return Schema.getSchema(sid);
		} catch (NotFoundException e) {
			throw new InconsistentException("Schema " + sid + " of transformation " + trid + " not found", e);
		}
	}

	public Schema getFromSchema() {
		return schema(fromSid);
	}

	public Schema getToSchema() {
		return schema(toSid);
	}

	/** The schema it starts from and the schema it leads to. */
	public Schema[] getSchemas() {
		return new Schema[] {getFromSchema(), getToSchema()};
	}

	public Schema getOtherSchema(Schema s) {
		// Any s other than the from schema gets the from schema back, including a schema at
		// neither end.
		return s.getSID() == fromSid ? getToSchema() : getFromSchema();
	}

	/**
	 * Rename and ident are their own reverse.
	 */
	private static int reverse(int action) {
		switch (action) {
		case ADD: return DELETE;
		case DELETE: return ADD;
		case EXTEND: return CONTRACT;
		case CONTRACT: return EXTEND;
		}
		return action;
	}

	public String getActionName() {
		return ACTION_NAMES[action];
	}

	/** The action taken going from s to the other schema. */
	public int getActionFrom(Schema s) {
		if (s.getSID() == fromSid)
			return action;
		if (s.getSID() == toSid)
			return reverse(action);
		throw new InconsistentException("Schema " + s.getName() + " is not an end of transformation " + trid);
	}

	public String getActionNameFrom(Schema s) {
		return ACTION_NAMES[getActionFrom(s)];
	}

	/** The action taken going from the other schema to s. */
	public int getActionTo(Schema s) throws NotFoundException {
		if (s.getSID() == toSid)
			return action;
		if (s.getSID() == fromSid)
			return reverse(action);
		throw new NotFoundException("Schema " + s.getName() + " is not an end of transformation " + trid);
	}

	private SchemaObject object(int obid) throws NotFoundException {
		return obid == 0 ? null : SchemaObject.getSchemaObject(obid);
	}

	/**
	 * The object acted on, as it is in schema s; for an add, extend, delete or contract the object
	 * of the end that has it.
	 */
	public SchemaObject getSchemaObject(Schema s) throws NotFoundException {
		// Example: an add from S1 to S2 stores only toObid. Asked from S1, the first choice is 0,
		// so the object of S2 is returned.
		int first = s.getSID() == fromSid ? fromObid : toObid;
		return object(first != 0 ? first : fromObid != 0 ? fromObid : toObid);
	}

	public SchemaObject getKnownSchemaObject(Schema s) throws NotFoundException {
		return getSchemaObject(s);
	}

	/**
	 * The objects the transformation acts on: the old and the new object of a rename, the object
	 * added or removed by any other step, none for an ident.
	 */
	public SchemaObject[] getReferencedSchemaObjects() {
		try {
			List result = new ArrayList();
			if (fromObid != 0)
				result.add(object(fromObid));
			if (toObid != 0)
				result.add(object(toObid));
			return (SchemaObject[]) result.toArray(new SchemaObject[result.size()]);
		} catch (NotFoundException e) {
			throw new InconsistentException("Object of transformation " + trid + " not found", e);
		}
	}

	/** The objects acted on and every object their schemes reference, directly or not. */
	public SchemaObject[] getAllReferencedSchemaObjects() {
		Set result = new LinkedHashSet();
		try {
			// object(0) gives null, which addReferenced ignores, so a missing end adds nothing.
			addReferenced(object(fromObid), result);
			addReferenced(object(toObid), result);
		} catch (NotFoundException e) {
			throw new InconsistentException("Object of transformation " + trid + " not found", e);
		}
		return (SchemaObject[]) result.toArray(new SchemaObject[result.size()]);
	}

	private static void addReferenced(SchemaObject so, Set result) {
		// Set.add returns false for an object already visited, which stops repeated and cyclic
		// walks. The LinkedHashSet keeps the objects in visit order.
		if (so == null || !result.add(so))
			return;
		SchemaObject[] refs = so.getReferencedSchemaObjects();
		for (int i = 0; i < refs.length; i++)
			addReferenced(refs[i], result);
	}

	/**
	 * Removes the transformation from the repository and tells the listeners of both schemas.
	 */
	public void retract() {
		// Both schemas are looked up before removal so their listeners can still be told
		// afterwards.
		Schema from = getFromSchema(), to = getToSchema();
		try {
			STR.removeTransformation(trid);
		} catch (Exception e) {
			throw new InconsistentException("Unable to remove transformation " + trid, e);
		}
		// The cached instance is dropped only after the STR removal succeeds; a failed removal
		// leaves the cache as it was.
		synchronized (transformations) {
			transformations.remove(new Integer(trid));
		}
		from.fireSchemaChangeEvent(SchemaChangeEvent.TRANSFORMATION_REMOVED, to);
		to.fireSchemaChangeEvent(SchemaChangeEvent.TRANSFORMATION_REMOVED, from);
	}

	/** The IQL query of the transformation, null for a rename or ident. */
	public String getFunction() throws NotFoundException {
		// This returns the query read when the instance was first built; it is not re-read from
		// the STR.
		return function;
	}

	public String getConstraint() throws NotFoundException {
		return constraint;
	}

	public String getProperty(String name) throws NotFoundException {
		try {
			return STR.getTransformationProperty(trid, name);
		} catch (NotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new NotFoundException("Unable to read property " + name + " of transformation " + trid, e);
		}
	}

	public void setProperty(String name, String value) {
		try {
			STR.setTransformationProperty(trid, name, value);
		} catch (Exception e) {
			throw new InconsistentException("Unable to set property " + name + " of transformation " + trid, e);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getActionName());
		try {
			// object(0) gives null, so an add or delete prints whichever end has the object.
			SchemaObject from = object(fromObid), to = object(toObid);
			if (action == RENAME)
				sb.append("(").append(from).append(",").append(to).append(")");
			else if (from != null || to != null)
				sb.append("(").append(from != null ? from : to).append(function == null ? "" : "," + function).append(")");
			else
				sb.append("(").append(getFromSchema().getName()).append(",").append(getToSchema().getName()).append(")");
		} catch (NotFoundException e) {
			sb.append("(?)");
		}
		return sb.toString();
	}

	/** For the TransformationAbstraction of a pathway. */
	Map describe() {
		Map m = new HashMap();
		m.put("from", getFromSchema().getName());
		m.put("to", getToSchema().getName());
		m.put("action", getActionName());
		try {
			// The to object is preferred, so for a rename both "scheme" and "newScheme" come from
			// the new object.
			SchemaObject so = object(toObid != 0 ? toObid : fromObid);
			if (so != null) {
				m.put("construct", so.getConstruct().getName());
				m.put("scheme", so.getSchemeNamesString());
			}
			if (action == RENAME)
				m.put("newScheme", object(toObid).getSchemeNamesString());
		} catch (NotFoundException e) {
			throw new InconsistentException("Object of transformation " + trid + " not found", e);
		}
		if (function != null)
			m.put("function", function);
		return m;
	}
}
