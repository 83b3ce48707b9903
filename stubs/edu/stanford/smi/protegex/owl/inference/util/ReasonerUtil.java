// Stand-in for the Protege 3 OWL API class of this name, which no registry serves.
package edu.stanford.smi.protegex.owl.inference.util;

import java.util.Collection;

import edu.stanford.smi.protegex.owl.model.OWLModel;

public class ReasonerUtil {

    private static final ReasonerUtil INSTANCE = new ReasonerUtil();

    public static ReasonerUtil getInstance() {
        return INSTANCE;
    }

    /** The individuals of the model. */
    public Collection getIndividuals(OWLModel model) {
        return model.getUserDefinedRDFIndividuals(true);
    }
}
