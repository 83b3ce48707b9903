package uk.ac.ic.doc.automed.reps;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * One object of a schema: an instance of a construct, identified by its OBID, with a scheme
 * that lists names and references to other schema objects. An object is made in one schema and
 * kept by every schema a transformation derives from it while it is not deleted, contracted or
 * renamed; getSchema() is the schema it was made in.
 * <p>
 * The scheme is written <code>&lt;&lt;a,b&gt;&gt;</code>, showing the key positions of the
 * construct's scheme (all positions when none is a key). The short form writes a referenced
 * object with one shown element by its name and any other as its nested scheme; the long form
 * writes every referenced object as its nested scheme. Both are the bare scheme form of
 * qproc.iql.SchemeInfo.
 */
public class SchemaObject implements Positionable, Comparable {
	/**
	 * One instance per OBID. Every constructor registers itself here, so load hands back the same
	 * instance until forget or clearCache drops it.
	 */
	private static final Map objects = new HashMap(); // obid -> SchemaObject
	/**
	 * Transient objects take OBIDs -1, -2, -3 and so on, and never get an STR row; the position
	 * methods test for a negative OBID to skip the STR.
	 */
	private static int nextTransientOBID = -1;

	private final int obid;
	private int sid;
	private final Construct construct;
	private final int tid;
	private final Object[] scheme;
	private final int[] positions;
	private Schema transientSchema;
	private Schema heldFrom; // the schema that last handed the object out
	private Color fgColor, bgColor, txtColor;

	private SchemaObject(int obid, int sid, Construct construct, int tid, Object[] scheme, int[] positions) {
		this.obid = obid;
		this.sid = sid;
		this.construct = construct;
		this.tid = tid;
		this.scheme = scheme;
		this.positions = positions;
		synchronized (objects) {
			objects.put(new Integer(obid), this);
		}
	}

	/**
	 * Checks a scheme against the construct and stores the new object in schema s.
	 */
	static SchemaObject create(Schema s, Construct c, int tid, Object[] scheme) throws TypeMismatchException {
		// The scheme is matched first, so a scheme that does not fit throws before any OBID is
		// taken or anything is stored.
		int[] pos = matchScheme(c, scheme);
		if (s.isTransient()) {
			SchemaObject so;
			synchronized (objects) {
				// The counter is decremented under the same lock, so two threads cannot take the
				// same transient OBID.
				so = new SchemaObject(nextTransientOBID--, s.getSID(), c, tid, (Object[]) scheme.clone(), pos);
			}
			so.transientSchema = s;
			return so;
		}
		// The STR row holds a referenced object as its OBID and any other element as text. A
		// nested array is stored as its <<...>> string.
		Object[] stored = new Object[scheme.length];
		for (int i = 0; i < scheme.length; i++)
			stored[i] = scheme[i] instanceof SchemaObject ? (Object) new Integer(((SchemaObject) scheme[i]).obid)
					: elementText(scheme[i]);
		try {
			int obid = STR.createSchemaObject(s.getSID(), c.getCID(), tid, stored);
			// The object keeps a copy of the caller's array, so later writes to that array do not
			// change its scheme.
			return new SchemaObject(obid, s.getSID(), c, tid, (Object[]) scheme.clone(), pos);
		} catch (Exception e) {
			throw new InconsistentException("Unable to store a " + c.getName() + " object in schema " + s.getName(), e);
		}
	}

	/** A plain scheme element as stored: nested arrays keep their scheme form. */
	private static String elementText(Object o) {
		if (o instanceof Object[]) {
			Object[] a = (Object[]) o;
			StringBuffer sb = new StringBuffer("<<");
			for (int i = 0; i < a.length; i++)
				sb.append(i > 0 ? "," : "").append(a[i] instanceof SchemaObject
						? ((SchemaObject) a[i]).getSchemeNamesString() : elementText(a[i]));
			return sb.append(">>").toString();
		}
		return String.valueOf(o);
	}

	/**
	 * The construct scheme position each of n elements fills, or TypeMismatchException when n is
	 * outside the construct's bounds. A position takes as many elements as it can while the
	 * later positions still get their least.
	 */
	static int[] positions(Construct c, int n) throws TypeMismatchException {
		// Worked example: bounds (1,1), (0,0) and (1,1) with n = 4. Position 0 takes min(1, 4-0-1)
		// = 1. Position 1 is unbounded and takes min(MAX, 4-1-1) = 2. Position 2 takes min(1, 4-3)
		// = 1. The result is [0,1,1,2].
		ConstructScheme[] cs = c.getScheme();
		int[] pos = new int[n];
		// A construct with no scheme positions puts every element at position 0 and accepts any
		// length.
		if (cs.length == 0)
			return pos;
		int idx = 0;
		for (int p = 0; p < cs.length; p++) {
			int minAfter = 0;
			for (int q = p + 1; q < cs.length; q++)
				minAfter += cs[q].getLowerBound();
			// An upper bound of 0 means the position is unbounded.
			int upper = cs[p].getUpperBound() == 0 ? Integer.MAX_VALUE : cs[p].getUpperBound();
			int count = Math.min(upper, n - idx - minAfter);
			// The count can be negative when n is smaller than the sum of the later lower bounds;
			// that case also counts as too few.
			if (count < cs[p].getLowerBound())
				throw new TypeMismatchException("A scheme of " + n + " elements has too few elements for construct " + c.getName());
			for (int k = 0; k < count; k++)
				pos[idx++] = p;
		}
		// Elements remain after every position has taken its upper bound.
		if (idx < n)
			throw new TypeMismatchException("A scheme of " + n + " elements has too many elements for construct " + c.getName());
		return pos;
	}

	/**
	 * The construct scheme position of each element, or TypeMismatchException when the scheme
	 * does not fit the construct: too few or too many elements, a reference where a name is
	 * expected or the other way round. A construct without scheme positions takes any scheme.
	 */
	static int[] matchScheme(Construct c, Object[] scheme) throws TypeMismatchException {
		ConstructScheme[] cs = c.getScheme();
		int[] pos = positions(c, scheme.length);
		// The cs.length test stops cs[pos[i]] from indexing an empty array when the construct has
		// no positions.
		for (int i = 0; i < scheme.length && cs.length > 0; i++) {
			boolean ref = scheme[i] instanceof SchemaObject;
			int type = cs[pos[i]].getType();
			// Null fails at every position. A constraint position takes either a name or a
			// reference.
			if (scheme[i] == null || (type == Construct.SCHEME_REFERENCE && !ref)
					|| (type != Construct.SCHEME_REFERENCE && type != Construct.SCHEME_CONSTRAINT && ref))
				throw new TypeMismatchException("Element " + (i + 1) + " of scheme " + getSchemeNamesString(scheme)
						+ (type == Construct.SCHEME_REFERENCE ? " must be a schema object" : " must be a name")
						+ " for construct " + c.getName());
		}
		return pos;
	}

	/** Reads an object from the STR; its referenced objects are read first. */
	static SchemaObject load(int obid) throws NotFoundException {
		synchronized (objects) {
			SchemaObject so = (SchemaObject) objects.get(new Integer(obid));
			if (so != null)
				return so;
		}
		try {
			Object[] row = STR.getSchemaObjectRow(obid);
			if (row == null)
				throw new NotFoundException("No schema object with obid " + obid + " in the STR");
			// Row layout: [1] the SID, [2] the CID, [3] the TID.
			int cid = ((Number) row[2]).intValue();
			Construct c = Construct.getConstruct(cid);
			if (c == null)
				throw new NotFoundException("Construct " + cid + " of schema object " + obid + " is not in the MDR");
			List rows = STR.getScheme(obid);
			Object[] scheme = new Object[rows.size()];
			for (int i = 0; i < scheme.length; i++) {
				Object[] r = (Object[]) rows.get(i);
				// A scheme row holds a name in r[0] or a referenced OBID in r[1]. Referenced
				// objects are loaded first, through the cache, before this object is registered.
				scheme[i] = r[1] != null ? (Object) load(((Number) r[1]).intValue()) : r[0];
			}
			int[] pos;
			try {
				pos = matchScheme(c, scheme);
			} catch (TypeMismatchException e) {
				pos = new int[scheme.length];
			}
			return new SchemaObject(obid, ((Number) row[1]).intValue(), c, ((Number) row[3]).intValue(), scheme, pos);
		} catch (NotFoundException e) {
			throw e;
		} catch (Exception e) {
			throw new NotFoundException("Unable to read schema object " + obid, e);
		}
	}

	static void clearCache() {
		synchronized (objects) {
			objects.clear();
		}
	}

	static void forget(int obid) {
		synchronized (objects) {
			objects.remove(new Integer(obid));
		}
	}

	public static SchemaObject getSchemaObject(int obid) throws NotFoundException {
		return load(obid);
	}

	/** The object of that OBID, null when there is none. */
	public static SchemaObject getKnownSchemaObject(int obid) {
		// Any failure, including an STR read error, gives null here.
		try {
			return load(obid);
		} catch (NotFoundException e) {
			return null;
		}
	}

	public int getOBID() {
		return obid;
	}

	public Construct getConstruct() {
		return construct;
	}

	public Construct getConstructType() {
		return construct;
	}

	/** The schema the object was made in. */
	public Schema getSchema() {
		// A transient object has no STR schema row, so the schema it was made in is kept directly.
		if (transientSchema != null)
			return transientSchema;
		try {
			return Schema.getSchema(sid);
		} catch (Exception e) {
			throw new InconsistentException("Schema " + sid + " of schema object " + obid + " not found", e);
		}
	}

	int getSID() {
		return sid;
	}

	/** The object passes to schema sid when the schema it was made in is retracted. */
	void setSID(int sid) {
		this.sid = sid;
	}

	/** The id of the object's type in the type hierarchy of its construct's model, 0 for none. */
	public int getSchemaObjectType() {
		return tid;
	}

	/** The name of the object's type; "anyHdmType" when it has none. */
	public String getSchemaObjectTypeName() {
		String name = null;
		if (tid != 0 && construct.getModel() != null && construct.getModel().getTypeHierarchy() != null)
			name = construct.getModel().getTypeHierarchy().getTypeName(tid);
		return name == null ? "anyHdmType" : name;
	}

	/** The scheme: names and referenced schema objects. */
	public Object[] getSchemeDefinition() {
		// Only the array is copied; the referenced SchemaObjects are shared.
		return (Object[]) scheme.clone();
	}

	/** The referenced schema objects, in scheme order. */
	public SchemaObject[] getReferencedSchemaObjects() {
		List result = new ArrayList();
		for (int i = 0; i < scheme.length; i++)
			if (scheme[i] instanceof SchemaObject)
				result.add(scheme[i]);
		return (SchemaObject[]) result.toArray(new SchemaObject[result.size()]);
	}

	/**
	 * One Scheme per scheme element, with the HDM type of the position it fills: a reference
	 * element refers to the object it names, a name element to this object (whose name it is).
	 */
	public Scheme[] getSchemeObjects() {
		ConstructScheme[] cs = construct.getScheme();
		Scheme[] result = new Scheme[scheme.length];
		for (int i = 0; i < scheme.length; i++)
			result[i] = new Scheme(scheme[i] instanceof SchemaObject ? (SchemaObject) scheme[i] : this,
					cs.length == 0 ? 0 : cs[positions[i]].getHDMType());
		return result;
	}

	/** True when this object is referenced by the scheme of so. */
	public boolean appearsInSchemeOf(SchemaObject so) {
		for (int i = 0; i < so.scheme.length; i++)
			if (so.scheme[i] == this)
				return true;
		return false;
	}

	/** Marks the object as held from schema s, the schema its dependents are looked up in. */
	void setHeldFrom(Schema s) {
		heldFrom = s;
	}

	/**
	 * The objects that reference this one in the schema the object was last read from (the one it
	 * was made in until a schema hands it out).
	 */
	public SchemaObject[] getDependentSchemaObjects() {
		return getDependentSchemaObjects(null);
	}

	public SchemaObject[] getDependentSchemaObjects(Construct c) {
		// Before any schema has handed the object out, dependents are looked up in the schema it
		// was made in.
		return (heldFrom != null ? heldFrom : getSchema()).getDependentSchemaObjects(this, c);
	}

	// ------------------------------------------------------------------ scheme names

	/** Whether element i is shown in the scheme string: the key positions, or all when none is a key. */
	private static boolean shown(Construct c, int[] positions, int i) {
		ConstructScheme[] cs = c.getScheme();
		if (cs.length == 0)
			return true;
		boolean anyKey = false;
		for (int p = 0; p < cs.length; p++)
			anyKey |= cs[p].isKey();
		return !anyKey || cs[positions[i]].isKey();
	}

	private static List shownElements(Construct c, Object[] scheme, int[] positions) {
		List result = new ArrayList();
		for (int i = 0; i < scheme.length; i++)
			if (shown(c, positions, i))
				result.add(scheme[i]);
		return result;
	}

	private List shownElements() {
		return shownElements(construct, scheme, positions);
	}

	/** The names of the scheme; a referenced object gives the array of its own scheme names. */
	public Object[] getSchemeNames() {
		return getSchemeNames(true);
	}

	/**
	 * @param nested true: a referenced object as the array of its scheme names; false: as its
	 *               short scheme string
	 */
	public Object[] getSchemeNames(boolean nested) {
		Object[] result = new Object[scheme.length];
		for (int i = 0; i < scheme.length; i++) {
			if (scheme[i] instanceof SchemaObject)
				result[i] = nested ? (Object) ((SchemaObject) scheme[i]).getSchemeNames(true)
						: ((SchemaObject) scheme[i]).getSchemeNamesString(true);
			else
				result[i] = scheme[i];
		}
		return result;
	}

	private String inner(boolean isShort) {
		return inner(shownElements(), isShort);
	}

	private static String inner(List shown, boolean isShort) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < shown.size(); i++) {
			Object o = shown.get(i);
			sb.append(i > 0 ? "," : "");
			if (o instanceof SchemaObject) {
				SchemaObject ref = (SchemaObject) o;
				// Example: a scheme whose shown elements are a reference to an object with the
				// single shown name person, followed by the name age. Short form: <<person,age>>.
				// Long form: <<<<person>>,age>>.
				if (isShort && ref.shownElements().size() == 1)
					sb.append(ref.inner(true));
				else
					sb.append("<<").append(ref.inner(isShort)).append(">>");
			} else {
				sb.append(elementText(o));
			}
		}
		return sb.toString();
	}

	/** The short scheme string an object of construct c with that scheme would have. */
	static String getSchemeNamesString(Construct c, Object[] scheme) throws TypeMismatchException {
		// This throws TypeMismatchException when the scheme does not fit c, instead of falling
		// back.
		return "<<" + inner(shownElements(c, scheme, matchScheme(c, scheme)), true) + ">>";
	}

	/** The short scheme string. */
	public String getSchemeNamesString() {
		return getSchemeNamesString(true);
	}

	/** @param isShort true: the short scheme string; false: the long one */
	public String getSchemeNamesString(boolean isShort) {
		return "<<" + inner(isShort) + ">>";
	}

	/** The short scheme string of a scheme given as names and schema objects, all shown. */
	public static String getSchemeNamesString(Object[] scheme) {
		// With no construct there are no key positions to filter on, so every element is shown.
		return "<<" + inner(Arrays.asList(scheme), true) + ">>";
	}

	/** The first name among the shown elements of the scheme (the object's own name). */
	public String getValue() {
		// Fallback order: the first shown name, then the first name anywhere in the scheme, then
		// the short scheme without brackets when every element is a reference.
		List shown = shownElements();
		for (int i = 0; i < shown.size(); i++)
			if (!(shown.get(i) instanceof SchemaObject))
				return elementText(shown.get(i));
		for (int i = 0; i < scheme.length; i++)
			if (!(scheme[i] instanceof SchemaObject))
				return elementText(scheme[i]);
		return inner(true);
	}

	/** The short scheme without its brackets. */
	public String getLabel() {
		return inner(true);
	}

	/** Does nothing; the label of a schema object is its scheme. */
	public void setLabel(String label) {
	}

	public int compareTo(Object o) {
		int other = ((SchemaObject) o).obid;
		// Ordering is by OBID, so negative transient OBIDs sort before all others. Comparing
		// instead of subtracting avoids int overflow. A non-SchemaObject argument throws
		// ClassCastException.
		return obid < other ? -1 : obid == other ? 0 : 1;
	}

	public String toString() {
		return getSchemeNamesString();
	}

	// ------------------------------------------------------------------ Positionable

	private int position(String column) {
		// A transient object has no STR row: its positions read as 0 and writes are ignored.
		if (obid < 0)
			return 0;
		try {
			return STR.getSchemaObjectPosition(sid, obid, column);
		} catch (Exception e) {
			throw new InconsistentException("Unable to read " + column + " of schema object " + obid, e);
		}
	}

	private void setPosition(String column, int value) {
		if (obid < 0)
			return;
		try {
			STR.setSchemaObjectPosition(sid, obid, column, value);
		} catch (Exception e) {
			throw new InconsistentException("Unable to set " + column + " of schema object " + obid, e);
		}
	}

	public int getXPos() { return position("xpos"); }
	public int getYPos() { return position("ypos"); }
	public void setXPos(int x) { setPosition("xpos", x); }
	public void setYPos(int y) { setPosition("ypos", y); }
	/**
	 * These are two separate STR writes; if the y write fails, the new x stays stored.
	 */
	public void setPosition(int x, int y) {
		setXPos(x);
		setYPos(y);
	}
	public void setAbsolutePosition(int x, int y) { setPosition(x, y); }
	public Point getPosition() { return new Point(getXPos(), getYPos()); }
	public Point getAbsolutePosition() { return getPosition(); }
	public Positionable getPositionedRelativeTo() { return null; }
	public int getLabelXPos() { return position("lblxpos"); }
	public int getLabelYPos() { return position("lblypos"); }
	public Point getLabelPosition() { return new Point(getLabelXPos(), getLabelYPos()); }
	public void setLabelXPos(int x) { setPosition("lblxpos", x); }
	public void setLabelYPos(int y) { setPosition("lblypos", y); }
	public void setLabelPosition(int x, int y) {
		setLabelXPos(x);
		setLabelYPos(y);
	}

	/** Colours default to the construct's. */
	public Color getForegroundColor() { return fgColor != null ? fgColor : construct.getForegroundColor(); }
	public void setForegroundColor(Color c) { fgColor = c; }
	public Color getBackgroundColor() { return bgColor != null ? bgColor : construct.getBackgroundColor(); }
	public void setBackgroundColor(Color c) { bgColor = c; }
	public Color getTextColor() { return txtColor != null ? txtColor : construct.getTextColor(); }
	public void setTextColor(Color c) { txtColor = c; }
	public Object getRepObject() { return this; }
}
