package uk.ac.ic.doc.automed.wrappers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.TypeHierarchy;

/**
 * Factory for BibTeX files, described in the model "bibtex": an entry type is an entry
 * (<code>&lt;&lt;article&gt;&gt;</code>, nodal) and each field used by entries of that type a
 * field of it (<code>&lt;&lt;article,title&gt;&gt;</code>, link-nodal).
 */
public class BibTeXWrapperFactory extends AutoMedWrapperFactory {

	/** The bibtex model: constructs entry and field, all values strings. */
	static class BibTeXModelDef extends ModelDef {

		BibTeXModelDef() {
			setModelBaseName("bibtex");
		}

		public String[] getFeatureNames() {
			return empty;
		}

		public void createModel() throws InconsistentException {
			try {
				if (Model.exists(modelName))
					return;
				Model bib = Model.createModel(modelName);
				Construct entry = bib.createConstruct("entry", 1, true);
				entry.addNodeNameScheme();
				Construct field = bib.createConstruct("field", 2, true);
				field.addReferenceScheme(entry);
				field.addNodeNameScheme();
				TypeHierarchy th = bib.getTypeHierarchy();
				th.addTypeToHierarchy("anyBibType", null, "anyHdmType");
				th.addTypeToHierarchy("string", "anyBibType", "string");
			} catch (Exception e) {
				throw new InconsistentException("Failed to create the bibtex model", e);
			}
		}

		public void createAutoMedModel() throws InconsistentException {
			createModel();
		}
	}

	private Construct entry, field;

	public BibTeXWrapperFactory() {
		modelDef = new BibTeXModelDef();
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		return new BibTeXWrapper();
	}

	public Model getModel() {
		Model m = getAutoMedModel();
		try {
			entry = m.getConstruct("entry");
			field = m.getConstruct("field");
		} catch (Exception e) {
			throw new InconsistentException("Constructs missing from the bibtex model", e);
		}
		return m;
	}

	protected void populateSchema(AutoMedWrapper wrapper) throws DataSourceException {
		getModel();
		List entries = ((BibTeXWrapper) wrapper).getEntries();
		Map types = new LinkedHashMap();
		try {
			Schema s = wrapper.getSchema();
			for (int i = 0; i < entries.size(); i++) {
				Map e = (Map) entries.get(i);
				String type = (String) e.get("type");
				SchemaObject typeSO = (SchemaObject) types.get(type);
				if (typeSO == null) {
					typeSO = s.createSchemaObject(entry, new Object[] { type });
					types.put(type, typeSO);
				}
				for (Iterator it = e.keySet().iterator(); it.hasNext();) {
					String f = (String) it.next();
					if (!f.equals("type") && !f.equals("key") && !s.contains("<<" + type + "," + f + ">>"))
						s.createSchemaObject(field, new Object[] { typeSO, f });
				}
			}
		} catch (Exception e) {
			throw new DataSourceException("Cannot build the schema of " + wrapper.getURL(), e);
		}
	}
}
