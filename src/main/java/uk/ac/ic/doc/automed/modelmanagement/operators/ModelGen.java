package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.util.ArrayList;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.modelmanagement.matchmodel.TransformModel;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HDMToER;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HDMToSQL;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HDMToXMLSchema;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Implements the <b> modelGen </b> operator. It has 2 parts:
 * 1. Transform the high-level schema to HDM
 * 2. Unless the target model is HDM, transform from HDM to a schema of the target model
 * (sql, er or xmlschema)
 */
public class ModelGen extends Operator {
	
	Schema hdmSchema;
	Schema transformedHDMSchema;
	int unMatched;
	
	public ModelGen() throws AutoMedException {
	}
	
	public Schema getHDMSchema() {
		return this.hdmSchema;
	}
	
	public Schema getTransformedHDMSchema() {
		return this.transformedHDMSchema;
	}
	
	@Override
	public Schema modelGen(Schema sourceSchema, String targetModelName) throws AutoMedException {
		// convert high-level to HDM
		HighLevelToHDM hltohdm = new HighLevelToHDM(sourceSchema);
		// The HDM schema is kept in a field so that getHDMSchema can return it after the call. It
		// is set even when a later step throws.
		hdmSchema = hltohdm.highLevelToHDM();
		// The name must equal "hdm" exactly, case included. Any other name must be an existing
		// model, or an AutoMedException is thrown.
		if (targetModelName.equals("hdm")) {
			return hdmSchema;
		}
		else if (Model.exists(targetModelName)) {
			Model targetModel = Model.getModel(targetModelName);
			// Instantiate a TransformModel object and call its autoTransform() method to transform the HDM schema
			TransformModel mm = new TransformModel(targetModel);
			ArrayList path = new ArrayList();
			// The object count seeds unMatched; an HDM schema with 12 objects starts at 12.
			unMatched = hdmSchema.getSchemaObjects().length;
			transformedHDMSchema = mm.autoTransform(hdmSchema, path, unMatched);
			// Branches match by prefix, so any model name beginning with "sql" takes this branch.
			if (targetModelName.startsWith("sql")) {
				HDMToSQL hdmToSQL = new HDMToSQL(transformedHDMSchema, 30);			
				targetSchema = hdmToSQL.execute(mm);
			}
			else if (targetModelName.startsWith("er")) {
				HDMToER hdmToER = new HDMToER(transformedHDMSchema, 0);			
				targetSchema = hdmToER.execute(mm);
			}
			else if (targetModelName.startsWith("xmlschema")) {
				HDMToXMLSchema hdmToXML = new HDMToXMLSchema(transformedHDMSchema, 0);			
				targetSchema = hdmToXML.execute(mm);
			}
			// A name that begins with none of the three prefixes returns whatever targetSchema
			// already held.
			return targetSchema;
		}
		else {
			throw new AutoMedException("Model "+targetModelName+"Does not exist");			
		}
	}
}
