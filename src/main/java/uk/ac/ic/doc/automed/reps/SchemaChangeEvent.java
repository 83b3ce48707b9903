package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * A <code>SchemaChangeEvent</code> describes a change to a schema: an object added, removed or
 * changed (delta: the SchemaObject), the schema itself changed or removed (delta: the Schema), or
 * a transformation added or removed (delta: the schema at the other end).
 */
public class SchemaChangeEvent {
	/**
	 * These distinct codes select the listener method in Schema's fire method.
	 */
	public static final int OBJECT_ADDED = 1;
	public static final int OBJECT_REMOVED = 2;
	public static final int OBJECT_CHANGED = 3;
	public static final int SCHEMA_CHANGED = 4;
	public static final int TRANSFORMATION_ADDED = 5;
	public static final int TRANSFORMATION_REMOVED = 6;
	public static final int SCHEMA_REMOVED = 7;
	private int type;
	private Object delta;

	/**
	 * The delta's class is checked against the type before any field is set, so a listener may
	 * cast getDelta() to SchemaObject for codes 1 to 3 and to Schema for codes 4 to 7. A null
	 * delta fails both instanceof tests and throws.
	 */
	public SchemaChangeEvent(int type, Object delta) throws InconsistentException {
		switch (type) {
		case OBJECT_ADDED:
		case OBJECT_REMOVED:
		case OBJECT_CHANGED:
			if (!(delta instanceof SchemaObject))
				throw new InconsistentException("Type of SchemaChangeEvent is an object event but delta is " + delta);
			break;
		case SCHEMA_CHANGED:
		case TRANSFORMATION_ADDED:
		case TRANSFORMATION_REMOVED:
		case SCHEMA_REMOVED:
			if (!(delta instanceof Schema))
				throw new InconsistentException("Type of SchemaChangeEvent is a schema event but delta is " + delta);
			break;
		// Any code outside 1 to 7 is refused here, so getType() always returns one of the
		// constants above.
		default:
			throw new InconsistentException("Unrecognized SchemaChangeEvent type " + type);
		}
		this.type = type;
		this.delta = delta;
	}

	public int getType() {
		return type;
	}

	public Object getDelta() {
		return delta;
	}
}
