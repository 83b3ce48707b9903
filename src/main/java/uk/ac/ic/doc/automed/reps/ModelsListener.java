/*
 * Callbacks for models added or removed, dispatched by Model.fireModelsEvent.
 */
package uk.ac.ic.doc.automed.reps;

public interface ModelsListener {
	void modelAdded(ModelChangeEvent mce);
	void modelRemoved(ModelChangeEvent mce);
}
