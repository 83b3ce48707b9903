/*
 * Builds the schema of a BibTeX source in the "bibtex" model, which the nested BibTeXModelDef
 * declares. populateSchema reads the wrapper's entries as a map from entry type to that type's
 * entries. Each entry is a map keyed by field name. For each type it creates one entry object,
 * then one field object per distinct field name found in that type's entries, each referencing the
 * entry object.
 */
package uk.ac.ic.doc.automed.wrappers;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * Builds the "bibtex" schema of a BibTeX file: an entry object per entry type and a field object
 * &lt;&lt;type,field&gt;&gt; per field the entries of that type have.
 */
public class BibTeXWrapperFactory extends AutoMedWrapperFactory {

	public BibTeXWrapperFactory() {
		modelDef = new BibTeXModelDef();
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		return new BibTeXWrapper();
	}

	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		// The cast sits outside the try, so a wrapper of another class fails with
		// ClassCastException rather than DataSourceException.
		Map entries = ((BibTeXWrapper) wrapper).getEntries();
		try {
			Schema s = wrapper.getSchema();
			Model m = getModel();
			Construct entry = m.getConstruct(BibTeXModelDef.ENTRY);
			Construct field = m.getConstruct(BibTeXModelDef.FIELD);
			for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				SchemaObject t = s.createSchemaObject(entry, new Object[] { safeIQL((String) e.getKey()) });
				// Collects the field names of all entries of this type, each name once, in
				// first-seen order: entries with {author, title} and {title, year} give author,
				// title, year.
				Set names = new LinkedHashSet();
				for (Iterator fit = ((Map) e.getValue()).values().iterator(); fit.hasNext();)
					names.addAll(((Map) fit.next()).keySet());
				for (Iterator nit = names.iterator(); nit.hasNext();)
					s.createSchemaObject(field, new Object[] { t, safeIQL((String) nit.next()) });
			}
		} catch (Exception ex) {
			throw new DataSourceException("Failed to build the schema of " + wrapper.getURL(), ex);
		}
	}

	/**
	 * The "bibtex" modelling language: entry types (nodal) and their fields (link-nodal, over the
	 * entry type).
	 */
	public static class BibTeXModelDef extends ModelDef {
		public static final String MODEL_NAME = "bibtex";
		public static final String ENTRY = "entry";
		public static final String FIELD = "field";

		public BibTeXModelDef() {
			setModelBaseName(MODEL_NAME);
		}

		public String[] getFeatureNames() {
			return empty;
		}

		public void createModel() throws InconsistentException {
			try {
				Model model = Model.createModel(MODEL_NAME);
				Construct entry = model.createConstruct(ENTRY, 1, true);
				entry.addNodeNameScheme(1, 1, true);
				Construct field = model.createConstruct(FIELD, 2, false);
				// The reference to the entry is declared before the name scheme, matching the
				// {entry object, field name} arrays that populateSchema passes.
				field.addReferenceScheme(entry, 1, 0, true);
				field.addNodeNameScheme(1, 1, true);
				TypeHierarchy th = model.getTypeHierarchy();
				// anyType is added before string, which names it as its parent.
				th.addTypeToHierarchy("anyType", null, "anyHdmType");
				th.addTypeToHierarchy("string", "anyType", "string");
			} catch (Exception e) {
				throw new InconsistentException("Failed to create the bibtex model: " + e.getMessage());
			}
		}

		public void createAutoMedModel() throws InconsistentException {
			createModel();
		}
	}
}
