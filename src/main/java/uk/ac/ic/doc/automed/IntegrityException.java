package uk.ac.ic.doc.automed;

/**
 * A repository integrity violation: a duplicate name, removing an object still in use, a bad
 * network edge. The long form names the kind of object, the kind of violation and the object's id.
 */
public class IntegrityException extends AutoMedException {

	public IntegrityException(String msg) {
		super(msg);
	}

	/**
	 * @param msg the message
	 * @param objectType the kind of object, e.g. "Model"
	 * @param type the kind of violation (0 = already exists, 1 = does not exist or is in use)
	 * @param id the id of the object, -1 when it has none
	 */
	public IntegrityException(String msg, String objectType, int type, int id) {
		// Example: ("Duplicate name", "Model", 0, 7) gives "Duplicate name [Model, type 0, id 7]";
		// a negative id leaves out the id part.
		super(msg + " [" + objectType + ", type " + type + (id < 0 ? "" : ", id " + id) + "]");
	}
}
