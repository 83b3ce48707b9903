/*
 * Builds the schema of an SMRWrapper in the SMR model. It creates one root object named after the
 * url's host, then an item1 object per keyword and an item2 object per schema name in the node's
 * local metadata, each referencing the root. getLocalNames returns a TreeSet, so the names arrive
 * sorted and each appears once.
 */
package uk.ac.ic.doc.automed.wrappers;

import java.util.Iterator;

import uk.ac.ic.doc.automed.modelmanagement.modeldef.SMRModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Builds the "smr" schema of an SMRWrapper: its root, then an item1 object per keyword and an
 * item2 object per schema of the metadata the node holds.
 */
public class SMRWrapperFactory extends AutoMedWrapperFactory {

	public SMRWrapperFactory() {
		modelDef = new SMRModelDef();
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		return new SMRWrapper();
	}

	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		SMRWrapper w = (SMRWrapper) wrapper;
		try {
			Schema s = wrapper.getSchema();
			Model m = getModel();
			Construct root = m.getConstruct(SMRModelDef.MODEL_ROOT);
			Construct item1 = m.getConstruct(SMRModelDef.MODEL_SMR_ITEM_1);
			Construct item2 = m.getConstruct(SMRModelDef.MODEL_SMR_ITEM_2);
			// The root is created first because every item object's scheme references it.
			SchemaObject r = s.createSchemaObject(root, new Object[] { w.getRootName() });
			for (Iterator it = w.getLocalNames(false).iterator(); it.hasNext();)
				s.createSchemaObject(item1, new Object[] { r, safeIQL((String) it.next()) });
			for (Iterator it = w.getLocalNames(true).iterator(); it.hasNext();)
				s.createSchemaObject(item2, new Object[] { r, safeIQL((String) it.next()) });
		} catch (Exception ex) {
			// Any failure, including a failed cast or name, is wrapped here.
			throw new DataSourceException("Failed to read the SMR schema", ex);
		}
	}
}
