/*
 * Callbacks for changes within one model, dispatched by Model.fireModelChangeEvent by type.
 */
package uk.ac.ic.doc.automed.reps;

public interface ModelChangeListener{
	void constructAdded(ModelChangeEvent sce);
	void constructRemoved(ModelChangeEvent sce);
	void constructChanged(ModelChangeEvent sce);
	void modelRemoved(ModelChangeEvent sce);
	void modelChanged(ModelChangeEvent sce);
}
