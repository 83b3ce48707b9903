package uk.ac.evmerel.dcs.automed.modelmanagement;

/**
 * ModelDef of the OWL-Lite modelling language used by the OWL-Lite wrapper: the model
 * {@link OWLDLModelDef} defines (named "owllite"), whose constructs owl_class, owl_literal,
 * rdf_property, rdfs_domain, rdfs_range, rdfs_subclassof, rdfs_subpropertyof, owl_sameclassas and
 * owl_samepropertyas the wrapper fills.
 */
public class OWLLiteModelDef extends OWLDLModelDef {

	public OWLLiteModelDef() {
		super();
	}
}
