package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.editor.Positionable;
import uk.ac.ic.doc.automed.reps.pathway.DefaultPathwayFinder;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/**
 * A schema of the repository: a name, an SID, a type (0 = virtual/intermediate, 1 = stored,
 * 2 = transient copy) and its schema objects, kept in the STR and cached by name and by SID.
 * Transient schemas live only in memory. Listeners hear of objects added and of the schema
 * being removed.
 */
public class Schema implements Positionable, PersistentObject {
	public static final int VIRTUAL = 0, STORED = 1, TRANSIENT = 2;

	/**
	 * Both caches are guarded by the Schema class lock; every constructor call adds the new schema
	 * to them.
	 */
	private static final Map byName = new HashMap();
	private static final Map bySID = new HashMap();

	static {
		try {
			// Found by reflection, so reloadSchemas must stay public, static and without
			// parameters, or loading this class fails.
			DSR.addReloadHook(Schema.class.getMethod("reloadSchemas", new Class[0]));
		} catch (NoSuchMethodException e) {
			throw new InconsistentException("Schema has no reloadSchemas method", e);
		}
	}

	private int sid;
	private String name;
	private final int type;
	private final boolean isTransient;
	/** obid -> SchemaObject in creation order; read from the STR on first use. */
	private LinkedHashMap objects;
	/** Listeners of this schema; Network moves its own between networks. */
	Set schemaChangeListeners = new HashSet();

	private Schema(int sid, String name, int type, boolean isTransient) {
		this.sid = sid;
		this.name = name;
		this.type = type;
		this.isTransient = isTransient;
		synchronized (Schema.class) {
			byName.put(name, this);
			bySID.put(new Integer(sid), this);
		}
	}

	/** Forgets every cached schema and object; they are read again from the STR on next use. */
	public static synchronized void reloadSchemas() {
		byName.clear();
		bySID.clear();
		// Cached schema objects are dropped too, so no object keeps a schema that is no longer
		// cached.
		SchemaObject.clearCache();
	}

	// ------------------------------------------------------------------ creation and lookup

	/** A new stored schema; IntegrityException when the name is taken. */
	public static Schema createSchema(String name) throws IntegrityException {
		return createSchema(name, STORED);
	}

	public static synchronized Schema createSchema(String name, int type) throws IntegrityException {
		// exists also asks the STR, so a stored schema that is not yet cached still counts as
		// taken.
		if (exists(name))
			throw new IntegrityException("Schema " + name + " already exists", "Schema", 0, -1);
		try {
			// The STR returns the SID of the new row.
			return new Schema(STR.createSchema(name, type), name, type, false);
		} catch (Exception e) {
			throw new InconsistentException("Failed to create schema " + name + " in the repository", e);
		}
	}

	/** A schema kept only in memory under the given SID. */
	public static synchronized Schema createTransientSchema(int sid, String name, int type) throws AutoMedException {
		if (exists(name))
			throw new IntegrityException("Schema " + name + " already exists", "Schema", 0, sid);
		// Never written to the STR; the SID is the caller's and is only cached.
		return new Schema(sid, name, type, true);
	}

	public static synchronized boolean exists(String name) {
		return getKnownSchema(name) != null;
	}

	/** The schema of that name, or NotFoundException. */
	public static synchronized Schema getSchema(String name) throws NotFoundException {
		Schema s = (Schema) byName.get(name);
		if (s != null)
			return s;
		try {
			int sid = STR.getSchemaSID(name);
			// An SID of 0 means the STR has no schema of that name.
			if (sid != 0)
				return getSchema(sid);
		} catch (NotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new NotFoundException("Unable to read schema " + name, e);
		}
		throw new NotFoundException("Schema " + name + " not found");
	}

	public static synchronized Schema getSchema(int sid) throws NotFoundException {
		Schema s = (Schema) bySID.get(new Integer(sid));
		if (s != null)
			return s;
		Object[] row;
		try {
			row = STR.getSchemaRow(sid);
		} catch (Exception e) {
			throw new NotFoundException("Unable to read schema " + sid, e);
		}
		if (row == null)
			throw new NotFoundException("Schema with sid " + sid + " not found");
		// Row layout: index 1 holds the name and index 2 the type. The constructor caches the
		// result.
		return new Schema(sid, (String) row[1], ((Number) row[2]).intValue(), false);
	}

	/** The schema of that name, null when there is none. */
	public static Schema getKnownSchema(String name) {
		try {
			return getSchema(name);
		} catch (NotFoundException e) {
			return null;
		}
	}

	/** The schema of that SID, null when there is none. */
	public static Schema getKnownSchema(int sid) {
		try {
			return getSchema(sid);
		} catch (NotFoundException e) {
			return null;
		}
	}

	/** The names of the stored schemas, and of the transient ones in memory. */
	public static synchronized String[] getSchemaNames() {
		try {
			List names = new ArrayList();
			String[] stored = STR.getSchemaNames();
			for (int i = 0; i < stored.length; i++)
				names.add(stored[i]);
			// Stored names come only from the STR, so only transient schemas are taken from the
			// cache, and no name is listed twice.
			for (Iterator i = byName.values().iterator(); i.hasNext();) {
				Schema s = (Schema) i.next();
				if (s.isTransient)
					names.add(s.name);
			}
			return (String[]) names.toArray(new String[names.size()]);
		} catch (Exception e) {
			throw new InconsistentException("Unable to read the schema names", e);
		}
	}

	/** Removes the named schema, when there is one. */
	public static void retract(String name) {
		Schema s = getKnownSchema(name);
		if (s != null)
			s.retract();
	}

	/**
	 * Removes the schema with its transformations, access methods and the objects no other schema
	 * holds; its listeners hear of it first.
	 */
	public void retract() {
		// Listeners hear of the removal before anything is removed, so they can still read the
		// schema.
		fireSchemaChangeEvent(SchemaChangeEvent.SCHEMA_REMOVED, this);
		try {
			if (!isTransient)
				STR.removeSchema(sid);
		} catch (Exception e) {
			throw new InconsistentException("Failed to retract schema " + name, e);
		}
		synchronized (Schema.class) {
			byName.remove(name);
			bySID.remove(new Integer(sid));
		}
		if (objects != null)
			for (Iterator i = objects.keySet().iterator(); i.hasNext();) {
				// Each cached object is read again. One that the STR no longer holds, or any
				// object of a transient schema, is dropped from the object cache. One that is
				// still held gets the SID found in its row.
				int obid = ((Integer) i.next()).intValue();
				try {
					Object[] row = isTransient ? null : STR.getSchemaObjectRow(obid);
					if (row == null)
						SchemaObject.forget(obid);
					else
						((SchemaObject) objects.get(new Integer(obid))).setSID(((Number) row[1]).intValue());
				} catch (Exception e) {
					SchemaObject.forget(obid);
				}
			}
		objects = null;
	}

	boolean isTransient() {
		return isTransient;
	}

	public int getSID() {
		return sid;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setName(String newName) throws IntegrityException, NotFoundException {
		if (newName.equals(name))
			return;
		// Checked before the STR is written, so a clash leaves both the repository and the cache
		// unchanged.
		if (exists(newName))
			throw new IntegrityException("Schema " + newName + " already exists", "Schema", 0, sid);
		try {
			if (!isTransient)
				STR.setSchemaName(sid, newName);
		} catch (Exception e) {
			throw new NotFoundException("Unable to rename schema " + name, e);
		}
		// The cache follows the STR only after the STR rename has succeeded.
		synchronized (Schema.class) {
			byName.remove(name);
			name = newName;
			byName.put(name, this);
		}
		fireSchemaChangeEvent(SchemaChangeEvent.SCHEMA_CHANGED, this);
	}

	// ------------------------------------------------------------------ schema objects

	private synchronized LinkedHashMap objects() {
		// Loaded on first use. A transient schema starts empty because it has no rows.
		if (objects == null) {
			LinkedHashMap m = new LinkedHashMap();
			if (!isTransient) {
				try {
					List rows = STR.getSchemaObjects(sid);
					for (int i = 0; i < rows.size(); i++) {
						int obid = ((Number) ((Object[]) rows.get(i))[0]).intValue();
						m.put(new Integer(obid), SchemaObject.load(obid));
					}
				} catch (Exception e) {
					throw new InconsistentException("Unable to read the objects of schema " + name, e);
				}
			}
			objects = m;
		}
		return objects;
	}

	/** The id of a type (its name is the AutoMedString's text) in the construct's model, 0 when it has none. */
	static int typeId(Construct c, AutoMedType type) {
		if (type == null || c.getModel() == null || c.getModel().getTypeHierarchy() == null)
			return 0;
		return c.getModel().getTypeHierarchy().getTypeId(type.toString());
	}

	/**
	 * A new object of construct c with the given scheme. TypeMismatchException when the scheme does
	 * not fit the construct; IntegrityException when the schema has an object of that construct
	 * and scheme already or a referenced object is not in the schema.
	 */
	public SchemaObject createSchemaObject(Construct c, Object[] scheme) throws IntegrityException, TypeMismatchException {
		return createSchemaObject(c, 0, scheme);
	}

	synchronized SchemaObject createSchemaObject(Construct c, int tid, Object[] scheme)
			throws IntegrityException, TypeMismatchException {
		// The check runs before anything is created, so a rejected scheme leaves no object behind.
		checkNewObject(c, scheme, null);
		SchemaObject so = SchemaObject.create(this, c, tid, scheme);
		objects().put(new Integer(so.getOBID()), so);
		fireSchemaChangeEvent(SchemaChangeEvent.OBJECT_ADDED, so);
		return so;
	}

	/** An object kept only in memory, of the named type of the construct's model. */
	public SchemaObject createTransientSchemaObject(Construct c, AutoMedType type, Object[] scheme) throws AutoMedException {
		if (!isTransient)
			throw new IntegrityException("Schema " + name + " is not transient", "Schema", 0, sid);
		return createSchemaObject(c, typeId(c, type), scheme);
	}

	/** The objects of this schema, each marked as held from it (see SchemaObject.getDependentSchemaObjects). */
	public SchemaObject[] getSchemaObjects() {
		Map m = objects();
		SchemaObject[] all;
		// The values are copied under this object's lock, so a concurrent createSchemaObject
		// cannot disturb the copy; the marking happens outside the lock.
		synchronized (this) {
			all = (SchemaObject[]) m.values().toArray(new SchemaObject[m.size()]);
		}
		for (int i = 0; i < all.length; i++)
			all[i].setHeldFrom(this);
		return all;
	}

	/** The object whose short or long scheme, bare or in SchemeInfo's qualified form, is given. */
	private SchemaObject find(String scheme) {
		String bare = scheme.startsWith(":") ? new SchemeInfo(scheme).getSchemeNamesString(false) : scheme.trim();
		// objects of different constructs may share a scheme (a column and a constraint on it; a
		// table and the HDM node made from it): an object that is no constraint comes first, and
		// of those the newest
		SchemaObject[] all = getSchemaObjects();
		SchemaObject constraint = null;
		for (int i = all.length - 1; i >= 0; i--)
			if (all[i].getSchemeNamesString(true).equals(bare) || all[i].getSchemeNamesString(false).equals(bare)) {
				if (all[i].getConstruct().getConstructClass() != Construct.CONSTRAINT)
					return all[i];
				if (constraint == null)
					constraint = all[i];
			}
		return constraint;
	}

	/** The object of construct c with that short scheme, null when there is none. */
	private SchemaObject find(String scheme, Construct c) {
		SchemaObject[] all = getSchemaObjects();
		// The construct is matched by identity, and only the short scheme form is compared.
		for (int i = 0; i < all.length; i++)
			if (all[i].getConstruct() == c && all[i].getSchemeNamesString(true).equals(scheme))
				return all[i];
		return null;
	}

	public SchemaObject getSchemaObject(String scheme) throws NotFoundException {
		SchemaObject so = find(scheme);
		if (so == null)
			throw new NotFoundException("Schema " + name + " has no object " + scheme);
		return so;
	}

	public boolean contains(SchemaObject so) {
		return objects().containsKey(new Integer(so.getOBID()));
	}

	public boolean contains(String scheme) {
		return find(scheme) != null;
	}

	public boolean containsSchemaObject(String scheme) {
		return contains(scheme);
	}

	/** The objects of this schema whose scheme references so. */
	public SchemaObject[] getDependentSchemaObjects(SchemaObject so) {
		return getDependentSchemaObjects(so, null);
	}

	/** The objects of construct c (any construct when null) whose scheme references so. */
	public SchemaObject[] getDependentSchemaObjects(SchemaObject so, Construct c) {
		List result = new ArrayList();
		SchemaObject[] all = getSchemaObjects();
		for (int i = 0; i < all.length; i++)
			if ((c == null || all[i].getConstruct() == c) && so.appearsInSchemeOf(all[i]))
				result.add(all[i]);
		return (SchemaObject[]) result.toArray(new SchemaObject[result.size()]);
	}

	/** The objects of this schema whose scheme string no object of s has. */
	public SchemaObject[] differenceByName(Schema s) {
		List result = new ArrayList();
		SchemaObject[] all = getSchemaObjects();
		for (int i = 0; i < all.length; i++)
			if (!s.contains(all[i].getSchemeNamesString()))
				result.add(all[i]);
		return (SchemaObject[]) result.toArray(new SchemaObject[result.size()]);
	}

	/** Model name to model, for the models of the schema's objects. */
	public Map getModels() {
		Map result = new TreeMap();
		SchemaObject[] all = getSchemaObjects();
		for (int i = 0; i < all.length; i++) {
			Model m = all[i].getConstruct().getModel();
			if (m != null)
				result.put(m.getName(), m);
		}
		return result;
	}

	/** The model names, comma separated. */
	public String getModelsAsString() {
		StringBuffer sb = new StringBuffer();
		for (Iterator i = getModels().keySet().iterator(); i.hasNext();)
			sb.append(sb.length() > 0 ? "," : "").append(i.next());
		return sb.toString();
	}

	/** Prints the schema and its objects to standard output. */
	public void listSchema() {
		System.out.println("Schema " + name + " (sid " + sid + ", type " + type + ")");
		SchemaObject[] all = getSchemaObjects();
		for (int i = 0; i < all.length; i++)
			System.out.println("  " + all[i].getConstruct().getName() + " " + all[i].getSchemeNamesString());
	}

	public String toString() {
		return name;
	}

	// ------------------------------------------------------------------ transformations

	/** The transformations that start or end at this schema. */
	public Transformation[] getTransformations() {
		if (isTransient)
			return new Transformation[0];
		return Transformation.getTransformations(this);
	}

	/** The schemas of the shortest pathway from this schema to target; null when there is none. */
	public Schema[] findShortestPath(Schema target) throws IntegrityException {
		return new DefaultPathwayFinder().findShortestPath(this, target);
	}

	/** The pathways from this schema to target, each as the Schema[] of its schemas. */
	public List findAllPathways(Schema target) throws IntegrityException {
		return Pathway.findAllPathways(this, target);
	}

	/** The name of a schema derived from this one: its name without a counter, with the next free one. */
	private String nextName() {
		// A trailing "_digits" is stripped and the lowest free counter is taken. For example,
		// "uni_4" with "uni_1" taken and "uni_2" free gives "uni_2".
		String base = name.replaceFirst("_\\d+$", "");
		for (int n = 1;; n++)
			if (!exists(base + "_" + n))
				return base + "_" + n;
	}

	/** A new virtual schema holding the objects of this one, except the given ones. */
	private Schema derive(SchemaObject[] without) throws IntegrityException {
		// derive copies STR rows, which a transient schema does not have.
		if (isTransient)
			throw new IntegrityException("Schema " + name + " is transient and cannot be transformed", "Schema", 0, sid);
		Schema next = createSchema(nextName(), VIRTUAL);
		try {
			// All objects are copied first, then the excluded ones are removed from the copy.
			STR.copySchemaObjects(sid, next.sid);
			for (int i = 0; i < without.length; i++)
				STR.removeObjectFromSchema(next.sid, without[i].getOBID());
		} catch (Exception e) {
			throw new InconsistentException("Unable to copy schema " + name + " to " + next.name, e);
		}
		return next;
	}

	/** Checks that an object of that scheme can be added to this schema. */
	private void checkNewObject(Construct c, Object[] scheme, SchemaObject replaced)
			throws IntegrityException, TypeMismatchException {
		SchemaObject.matchScheme(c, scheme);
		for (int i = 0; i < scheme.length; i++)
			if (scheme[i] instanceof SchemaObject && !contains((SchemaObject) scheme[i]))
				throw new IntegrityException("Schema " + name + " does not contain " + scheme[i]
						+ ", referenced by " + SchemaObject.getSchemeNamesString(scheme), "SchemaObject", 0, -1);
		SchemaObject old = find(SchemaObject.getSchemeNamesString(c, scheme), c);
		// The object being replaced may keep its own scheme, so a rename to the current scheme
		// does not clash with itself.
		if (old != null && old != replaced)
			throw new IntegrityException("Schema " + name + " already contains " + old, "SchemaObject", 0, -1);
	}

	/** The type id of a type name in the construct's model; a new name is added to its hierarchy. */
	private static int typeIdFor(Construct c, AutoMedType type) {
		int tid = typeId(c, type);
		// An unknown type name is added to the hierarchy and looked up again. The id stays 0 when
		// the construct has no model or hierarchy.
		if (tid == 0 && type != null && c.getModel() != null && c.getModel().getTypeHierarchy() != null) {
			c.getModel().getTypeHierarchy().addTypeToHierarchy(type.toString(), null, type.toString());
			tid = typeId(c, type);
		}
		return tid;
	}

	private Schema applyGrowth(int action, Construct c, int tid, Object[] scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		// The object is checked against this schema before derive, so a rejected object creates no
		// virtual schema.
		checkNewObject(c, scheme, null);
		Schema next = derive(new SchemaObject[0]);
		SchemaObject so = next.createSchemaObject(c, tid, scheme);
		// Only EXTEND falls back to Range Void Any; an ADD with a null query keeps null.
		if (query == null && action == Transformation.EXTEND)
			query = Transformation.VOID_ANY;
		Transformation.create(this, next, action, null, so, query, constraint);
		return next;
	}

	private Schema applyShrink(int action, SchemaObject so, String query, Object constraint) throws IntegrityException {
		if (!contains(so))
			throw new IntegrityException("Schema " + name + " does not contain " + so, "SchemaObject", 0, so.getOBID());
		// Only an object that nothing in this schema references can be removed.
		SchemaObject[] deps = getDependentSchemaObjects(so);
		if (deps.length > 0)
			throw new IntegrityException("Cannot remove " + so + " from schema " + name + ": " + deps[0]
					+ " depends on it", "SchemaObject", 0, so.getOBID());
		Schema next = derive(new SchemaObject[] {so});
		if (query == null && action == Transformation.CONTRACT)
			query = Transformation.VOID_ANY;
		Transformation.create(this, next, action, so, null, query, constraint);
		return next;
	}

	/** Adds an object whose extent the IQL query gives over this schema; returns the new schema. */
	public Schema applyAddTransformation(Construct c, Object[] scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		return applyGrowth(Transformation.ADD, c, 0, scheme, query, constraint);
	}

	/** As applyAddTransformation, the object being of the named type of the construct's model. */
	public Schema applyAddTransformation(Construct c, AutoMedType type, Object[] scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		return applyGrowth(Transformation.ADD, c, typeIdFor(c, type), scheme, query, constraint);
	}

	/** Adds an object whose extent the query bounds (Range Void Any when null). */
	public Schema applyExtendTransformation(Construct c, Object[] scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		return applyGrowth(Transformation.EXTEND, c, 0, scheme, query, constraint);
	}

	/**
	 * As above, the scheme given as its string: at the construct's reference positions the items
	 * name objects of this schema.
	 */
	public Schema applyExtendTransformation(Construct c, String scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		return applyExtendTransformation(c, parseScheme(c, scheme), query, constraint);
	}

	private Object[] parseScheme(Construct c, String scheme) throws TypeMismatchException {
		String[] items = new SchemeInfo(scheme).getSchemeItems();
		int[] pos = SchemaObject.positions(c, items.length);
		ConstructScheme[] cs = c.getScheme();
		Object[] result = new Object[items.length];
		for (int i = 0; i < items.length; i++) {
			result[i] = items[i];
			if (cs.length > 0 && cs[pos[i]].getType() == Construct.SCHEME_REFERENCE) {
				String ref = items[i].startsWith("<<") ? items[i] : "<<" + items[i] + ">>";
				result[i] = find(ref);
				if (result[i] == null)
					throw new TypeMismatchException("Schema " + name + " has no object " + ref + " for scheme " + scheme);
			}
		}
		return result;
	}

	public Schema applyExtendTransformation(Construct c, AutoMedType type, Object[] scheme, String query, Object constraint)
			throws IntegrityException, TypeMismatchException {
		return applyGrowth(Transformation.EXTEND, c, typeIdFor(c, type), scheme, query, constraint);
	}

	/**
	 * Removes an object whose extent the IQL query gives over the new schema. IntegrityException
	 * when other objects reference it.
	 */
	public Schema applyDeleteTransformation(SchemaObject so, String query, Object constraint) throws IntegrityException {
		return applyShrink(Transformation.DELETE, so, query, constraint);
	}

	/** Removes an object whose extent the query bounds (Range Void Any when null). */
	public Schema applyContractTransformation(SchemaObject so, String query, Object constraint) throws IntegrityException {
		return applyShrink(Transformation.CONTRACT, so, query, constraint);
	}

	/**
	 * Gives an object a new scheme; the objects that reference it, directly or not, get the
	 * renamed object in their schemes.
	 */
	public Schema applyRenameTransformation(SchemaObject so, Object[] newScheme)
			throws IntegrityException, TypeMismatchException {
		if (!contains(so))
			throw new IntegrityException("Schema " + name + " does not contain " + so, "SchemaObject", 0, so.getOBID());
		checkNewObject(so.getConstruct(), newScheme, so);
		List changed = new ArrayList();
		changed.add(so);
		SchemaObject[] all = getSchemaObjects();
		// changed grows during the scan. One pass finds indirect dependents as long as every
		// object comes after the objects it references in getSchemaObjects order.
		for (int i = 0; i < all.length; i++)
			for (int j = 0; j < changed.size(); j++)
				if (((SchemaObject) changed.get(j)).appearsInSchemeOf(all[i]) && !changed.contains(all[i])) {
					changed.add(all[i]);
					break;
				}
		// The renamed object and all its dependents are left out of the copy and then recreated
		// with new schemes.
		Schema next = derive((SchemaObject[]) changed.toArray(new SchemaObject[changed.size()]));
		Map replaced = new HashMap();
		SchemaObject renamed = next.createSchemaObject(so.getConstruct(), so.getSchemaObjectType(), newScheme);
		replaced.put(so, renamed);
		// Index 0 is so itself. Each dependent has its references swapped for objects already
		// recreated in next.
		for (int i = 1; i < changed.size(); i++) {
			SchemaObject dep = (SchemaObject) changed.get(i);
			Object[] scheme = dep.getSchemeDefinition();
			for (int k = 0; k < scheme.length; k++)
				if (replaced.containsKey(scheme[k]))
					scheme[k] = replaced.get(scheme[k]);
			replaced.put(dep, next.createSchemaObject(dep.getConstruct(), dep.getSchemaObjectType(), scheme));
		}
		// Only the renamed object is recorded; the recreated dependents get no transformation of
		// their own.
		Transformation.create(this, next, Transformation.RENAME, so, renamed, null, null);
		return next;
	}

	/**
	 * Records that schema s has the same objects as this one; SchemasNotIdenticalException when
	 * it does not. Returns s.
	 */
	public Schema applyIdentTransformation(Schema s) throws SchemasNotIdenticalException {
		Transformation.createIdentTransformation(this, s, null, null);
		return s;
	}

	/** Two schemas are identical when they have objects of the same constructs and schemes. */
	static void checkIdentical(Schema a, Schema b) throws SchemasNotIdenticalException {
		Set sa = new HashSet(), sb = new HashSet();
		SchemaObject[] oa = a.getSchemaObjects(), ob = b.getSchemaObjects();
		// Objects are compared by construct name and scheme string, never by OBID.
		for (int i = 0; i < oa.length; i++)
			sa.add(oa[i].getConstruct().getName() + " " + oa[i].getSchemeNamesString());
		for (int i = 0; i < ob.length; i++)
			sb.add(ob[i].getConstruct().getName() + " " + ob[i].getSchemeNamesString());
		if (!sa.equals(sb)) {
			Set onlyA = new TreeSet(sa), onlyB = new TreeSet(sb);
			onlyA.removeAll(sb);
			onlyB.removeAll(sa);
			throw new SchemasNotIdenticalException("Schemas " + a.getName() + " and " + b.getName()
					+ " are not identical: only in " + a.getName() + ": " + onlyA + "; only in " + b.getName() + ": " + onlyB);
		}
	}

	/**
	 * The schemas with access methods (wrapped sources) joined to this one by transformations,
	 * this one included. directions: 1 follows transformations leaving a schema, 2 those arriving
	 * at it, 3 both.
	 */
	public Schema[] getAttachedSchemas(int directions) {
		List result = new ArrayList();
		List queue = new ArrayList();
		Set seen = new HashSet();
		queue.add(this);
		seen.add(this);
		while (!queue.isEmpty()) {
			// Breadth-first, so the schemas come out nearest first. getSubnetSchema relies on this
			// when it takes the first one.
			Schema s = (Schema) queue.remove(0);
			if (s.getAccessMethods().length > 0)
				result.add(s);
			Transformation[] t = s.getTransformations();
			for (int i = 0; i < t.length; i++) {
				boolean leaving = t[i].getFromSchema() == s;
				// Bit 1 allows leaving transformations and bit 2 arriving ones. For example,
				// directions 2 never follows a transformation whose from-schema is s.
				if ((leaving && (directions & 1) == 0) || (!leaving && (directions & 2) == 0))
					continue;
				Schema o = t[i].getOtherSchema(s);
				if (seen.add(o))
					queue.add(o);
			}
		}
		return (Schema[]) result.toArray(new Schema[result.size()]);
	}

	/** The data-source schema of this schema: itself when it has access methods, else the first attached one. */
	public Schema getSubnetSchema() {
		if (getAccessMethods().length > 0)
			return this;
		Schema[] attached = getAttachedSchemas(3);
		return attached.length > 0 ? attached[0] : this;
	}

	// ------------------------------------------------------------------ sources

	public AccessMethod[] getAccessMethods() {
		if (isTransient)
			return new AccessMethod[0];
		try {
			int[] amids = STR.getAccessMethods(sid);
			AccessMethod[] result = new AccessMethod[amids.length];
			for (int i = 0; i < amids.length; i++)
				result[i] = AccessMethod.getAccessMethod(amids[i]);
			return result;
		} catch (Exception e) {
			throw new InconsistentException("Unable to read the access methods of schema " + name, e);
		}
	}

	/** The source behind this schema, from its first access method; null when it has none. */
	public DataSource getDataSource() {
		AccessMethod[] am = getAccessMethods();
		if (am.length == 0)
			return null;
		// Only the first access method is used; any others are ignored.
		return new DataSource("", name, am[0].getURL(), am[0].getProtocol().getName(),
				am[0].getAutoMedWrapperFactoryFeatures());
	}

	// ------------------------------------------------------------------ listeners

	public boolean addSchemaChangeListener(SchemaChangeListener l) {
		synchronized (schemaChangeListeners) {
			return schemaChangeListeners.add(l);
		}
	}

	void fireSchemaChangeEvent(int eventType, Object delta) {
		SchemaChangeEvent e = new SchemaChangeEvent(eventType, delta);
		SchemaChangeListener[] ls;
		synchronized (schemaChangeListeners) {
			// Listeners are copied under the lock, so a listener may add listeners while events
			// are dispatched.
			ls = (SchemaChangeListener[]) schemaChangeListeners.toArray(new SchemaChangeListener[0]);
		}
		for (int i = 0; i < ls.length; i++) {
			// An event type not listed here reaches no listener.
			switch (eventType) {
			case SchemaChangeEvent.OBJECT_ADDED: ls[i].objectAdded(e); break;
			case SchemaChangeEvent.OBJECT_REMOVED: ls[i].objectRemoved(e); break;
			case SchemaChangeEvent.OBJECT_CHANGED: ls[i].objectChanged(e); break;
			case SchemaChangeEvent.SCHEMA_CHANGED: ls[i].schemaChanged(e); break;
			case SchemaChangeEvent.TRANSFORMATION_ADDED: ls[i].transformationAdded(e); break;
			case SchemaChangeEvent.TRANSFORMATION_REMOVED: ls[i].transformationRemoved(e); break;
			case SchemaChangeEvent.SCHEMA_REMOVED: ls[i].schemaRemoved(e); break;
			}
		}
	}

	// ------------------------------------------------------------------ PersistentObject

	public PersistentKey getKey() {
		return new PersistentKey(sid, Schema.class);
	}

	/** Name, type and the objects, each as a map of construct, model and scheme. */
	public Map getPersistentAttributes() {
		Map result = new HashMap();
		result.put("name", name);
		result.put("type", new Integer(type));
		List objs = new ArrayList();
		SchemaObject[] all = getSchemaObjects();
		for (int i = 0; i < all.length; i++) {
			Map m = new HashMap();
			m.put("obid", new Integer(all[i].getOBID()));
			m.put("construct", all[i].getConstruct().getName());
			if (all[i].getConstruct().getModel() != null)
				m.put("model", all[i].getConstruct().getModel().getName());
			m.put("scheme", all[i].getSchemeNamesString());
			objs.add(m);
		}
		result.put("schemaObjects", objs);
		return result;
	}

	// ------------------------------------------------------------------ Positionable

	private Integer property(String column) {
		// A transient schema has no stored properties: positions read as 0, colours take their
		// defaults, and a set still fires SCHEMA_CHANGED.
		if (isTransient)
			return null;
		try {
			return STR.getSchemaProperty(sid, column);
		} catch (Exception e) {
			throw new InconsistentException("Unable to read " + column + " of schema " + name, e);
		}
	}

	private void setProperty(String column, int value) {
		if (!isTransient) {
			try {
				STR.setSchemaProperty(sid, column, value);
			} catch (Exception e) {
				throw new InconsistentException("Unable to set " + column + " of schema " + name, e);
			}
		}
		fireSchemaChangeEvent(SchemaChangeEvent.SCHEMA_CHANGED, this);
	}

	private int intProperty(String column) {
		Integer v = property(column);
		return v == null ? 0 : v.intValue();
	}

	private Color colorProperty(String column, Color dflt) {
		Integer v = property(column);
		// The true flag keeps the alpha bits that getRGB stored.
		return v == null ? dflt : new Color(v.intValue(), true);
	}

	public int getXPos() { return intProperty("xpos"); }
	public int getYPos() { return intProperty("ypos"); }
	public void setXPos(int x) { setProperty("xpos", x); }
	public void setYPos(int y) { setProperty("ypos", y); }
	public void setPosition(int x, int y) {
		setXPos(x);
		setYPos(y);
	}
	public void setAbsolutePosition(int x, int y) { setPosition(x, y); }
	public Point getPosition() { return new Point(getXPos(), getYPos()); }
	public Point getAbsolutePosition() { return getPosition(); }
	public Positionable getPositionedRelativeTo() { return null; }
	public int getLabelXPos() { return intProperty("lblxpos"); }
	public int getLabelYPos() { return intProperty("lblypos"); }
	public Point getLabelPosition() { return new Point(getLabelXPos(), getLabelYPos()); }
	public void setLabelXPos(int x) { setProperty("lblxpos", x); }
	public void setLabelYPos(int y) { setProperty("lblypos", y); }
	public void setLabelPosition(int x, int y) {
		setLabelXPos(x);
		setLabelYPos(y);
	}
	public Color getForegroundColor() { return colorProperty("fg_color", Color.BLACK); }
	public void setForegroundColor(Color c) { setProperty("fg_color", c.getRGB()); }
	public Color getBackgroundColor() { return colorProperty("bg_color", Color.WHITE); }
	public void setBackgroundColor(Color c) { setProperty("bg_color", c.getRGB()); }
	public Color getTextColor() { return colorProperty("txt_color", Color.BLACK); }
	public void setTextColor(Color c) { setProperty("txt_color", c.getRGB()); }
	public String getLabel() { return name; }
	/** Does nothing; the label of a schema is its name (see setName). */
	public void setLabel(String label) { }
	public Object getRepObject() { return this; }
}
