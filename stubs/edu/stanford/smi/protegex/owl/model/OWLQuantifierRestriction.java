// Stand-in for the Protege 3 OWL API type of this name, which no registry serves: only the members
// this project calls. The ontology behind it is read and answered with Apache Jena (model.impl).
package edu.stanford.smi.protegex.owl.model;

public interface OWLQuantifierRestriction extends OWLRestriction {
    RDFResource getFiller();
}
