package uk.ac.ic.doc.automed.modelmanagement.matchmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Brings an HDM schema towards a target model: matches its objects to the model's constructs and
 * keeps the match objects for the generator of the target schema.
 */
public class TransformModel {

	private final Model target;
	private HashMap matchObjects = new HashMap();

	public TransformModel(Model target) {
		this.target = target;
	}

	/**
	 * Matches hdm to the target model; path receives the schemas passed through (here hdm
	 * itself). Returns the schema the target schema is to be generated from.
	 */
	public Schema autoTransform(Schema hdm, ArrayList path, int unMatched) {
		// Replaces the match objects of any earlier call.
		matchObjects = new MatchModel(target).autoMatch(hdm);
		// hdm is appended on every call, so repeated calls add it again.
		path.add(hdm);
		int left = 0;
		for (Iterator it = matchObjects.values().iterator(); it.hasNext();)
			if (!((MatchObject) it.next()).isMatched())
				left++;
		// unMatched appears only in the message and is never compared with left.
		if (left > 0)
			System.out.println(left + " of " + unMatched + " HDM objects have no construct in model "
					+ target.getName());
		// The schema is returned unchanged; only the match objects record the mapping.
		return hdm;
	}

	/** HDM schema object -> MatchObject. */
	public HashMap getMatchObjects() {
		return matchObjects;
	}
}
