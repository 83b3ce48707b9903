// Stand-in for the Protege 3 OWL API type of this name, which no registry serves: only the members
// this project calls. The ontology behind it is read and answered with Apache Jena (model.impl).
package edu.stanford.smi.protegex.owl.model;

import java.util.Collection;
import edu.stanford.smi.protege.model.Instance;

public interface RDFResource extends Instance {
    String getURI();
    String getNamespace();
    String getLocalName();
    String getPrefixedName();
    String getBrowserText();
    Collection getRDFTypes();
    Collection getRDFProperties();
    Collection getPropertyValues(RDFProperty property);
    Object getPropertyValue(RDFProperty property);
}
