package uk.ac.evmerel.dcs.automed.evolution;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The state of one schema evolution: the derived (global) schema, the data source schemas, the
 * pathways from the sources to their union schemas and to the derived schema, and the pathway
 * describing the evolution.
 */
public interface EvolutionInterface {
	Schema getDerivedSchema();
	Schema[] getDataSourceSchemas();
	/**
	 * Each inner array is one pathway, its steps in order from its data source schema.
	 */
	Transformation[][] getPathwaysToUnionSchemas();
	Transformation[] getPathwayToDerivedSchema();
	Transformation[] getEvolutionPathway();
	int getEvolutionType();
	int getEvolvedSchemaType();
}
