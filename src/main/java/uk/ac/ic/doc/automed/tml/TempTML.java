package uk.ac.ic.doc.automed.tml;

import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * The TML of an object whose scheme changed only because an object it references was changed
 * by another transformation (e.g. a column of a renamed table). It keeps that transformation's
 * action and objects as its reference strings.
 */
public class TempTML extends TML {

	private String refActionString;
	private String refFromObjName;
	private String refToObjName;

	/**
	 * @param to  the object whose reference changed
	 * @param ref the TML of the transformation that changed the referenced object
	 */
	public TempTML(SchemaObject to, TML ref) {
		super(to);
		// Read once here. Later changes to ref or to its objects are not reflected in these
		// strings.
		refActionString = ref.getActionString();
		// A ref without a from or to object leaves the matching name null.
		refFromObjName = ref.getFromObject() == null ? null : ref.getFromObject().getSchemeNamesString();
		refToObjName = ref.getToObject() == null ? null : ref.getToObject().getSchemeNamesString();
	}

	public String getRefActionString() {
		return refActionString;
	}

	public String getRefFromObjName() {
		return refFromObjName;
	}

	public String getRefToObjName() {
		return refToObjName;
	}
}
