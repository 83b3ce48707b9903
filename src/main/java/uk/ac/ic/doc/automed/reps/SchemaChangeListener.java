/*
 * Declares one callback per SchemaChangeEvent kind; the event constructor ensures the delta is a
 * SchemaObject for the three object kinds and a Schema otherwise.
 */
package uk.ac.ic.doc.automed.reps;

/**
 * Listens to the changes of one schema (Schema.addSchemaChangeListener).
 */
public interface SchemaChangeListener {
    void objectAdded(SchemaChangeEvent sce);
    void objectRemoved(SchemaChangeEvent sce);
    void objectChanged(SchemaChangeEvent sce);
    void schemaChanged(SchemaChangeEvent sce);
    void transformationAdded(SchemaChangeEvent sce);
    void transformationRemoved(SchemaChangeEvent sce);
    void schemaRemoved(SchemaChangeEvent sce);
}
