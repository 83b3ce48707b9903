// Stand-in for the Protege 3 OWL API type of this name, which no registry serves: only the members
// this project calls. The ontology behind it is read and answered with Apache Jena (model.impl).
package edu.stanford.smi.protegex.owl.model;

import java.util.Collection;

public interface RDFProperty extends RDFResource {
    Collection getDomains(boolean includingSuperproperties);
    Collection getRanges(boolean includingSuperproperties);
    Collection getEquivalentProperties();
    Collection getSubproperties(boolean transitive);
    RDFProperty getInverseProperty();
    boolean isFunctional();
    boolean isObjectProperty();
    RDFSDatatype getRangeDatatype();
}
