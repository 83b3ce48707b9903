package uk.ac.ic.doc.automed.editor;

/**
 * The result of a user action started from the editor's menus: the object the action produced
 * (for example a new schema or a tool window), handed back to the caller.
 */
public class UserActionResult {
	/**
	 * Null until the action sets it. Its type depends on the action.
	 */
	private Object resultObj;

	public UserActionResult() {
	}

	public void setResultObj(Object resultObj) {
		this.resultObj = resultObj;
	}

	public Object getResultObj() {
		return resultObj;
	}
}
