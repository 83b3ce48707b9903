package uk.ac.ic.doc.automed.modelmanagement.matchmodel;

import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * How one object of an HDM schema is matched to a construct of a target model.
 */
public class MatchObject {

	private final SchemaObject so;
	/**
	 * Set separately from target; MatchModel keeps it true exactly when target is not null.
	 */
	private boolean matched = false;
	private Construct target;

	public MatchObject(SchemaObject so) {
		this.so = so;
	}

	public SchemaObject getSchemaObject() {
		return so;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatchedTarget(Construct target) {
		this.target = target;
	}

	public Construct getMatchedTarget() {
		return target;
	}
}
