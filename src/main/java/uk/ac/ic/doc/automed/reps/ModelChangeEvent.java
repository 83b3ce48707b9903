/*
 * Carries an event type and the Positionable it concerns, checked on construction: construct types
 * need a Construct delta and model types a Model delta, and any other type or pairing throws
 * InconsistentException. Model uses it for both its per-model and collection-wide events.
 */
package uk.ac.ic.doc.automed.reps;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.editor.Positionable;

/**
 * A <code>ModelChangeEvent</code> describes a change to a model, to one of
 * its constructs, or to the collection of models.
 */

public class ModelChangeEvent{
	/**
	 * Type codes 1 to 6, matched by the constructor's switch and by Model's fire methods.
	 */
	public static final int CONSTRUCT_ADDED=1;
	public static final int CONSTRUCT_REMOVED=2;
	public static final int CONSTRUCT_CHANGED=3;
	public static final int MODEL_ADDED=4;
	public static final int MODEL_REMOVED=5;
	public static final int MODEL_CHANGED=6;
	private int type;
	private Positionable delta;

	public ModelChangeEvent(int type, Positionable delta) throws InconsistentException
	{
		switch(type){
		case CONSTRUCT_ADDED:
		case CONSTRUCT_REMOVED:
		case CONSTRUCT_CHANGED:
			if(!(delta instanceof Construct)) throw new InconsistentException("Type of ModelChangeEvent is add/remove Construct but delta given in constructor is of class "+delta.getClass().getName());
			break;
		case MODEL_ADDED:
		case MODEL_REMOVED:
			if(!(delta instanceof Model)) throw new InconsistentException("Type of ModelChangeEvent is add/remove Model but delta given in constructor is of class "+delta.getClass().getName());
			break;
		case MODEL_CHANGED:
			if(!(delta instanceof Model)) throw new InconsistentException("Type of ModelChangeEvent is schema chaged but delta given in constructor is of class "+delta.getClass().getName()+".  Should be Model.");
			break;
		default:
			throw new InconsistentException("Unrecognized ModelChangeEvent type "+type);
		} // switch
		// Fields are set only after the check passes, so every event holds a matching type and
		// delta.
		this.type=type;
		this.delta=delta;
	}

	public int getType(){
		return type;
	}

	public Object getDelta(){
		return delta;
	}
}
