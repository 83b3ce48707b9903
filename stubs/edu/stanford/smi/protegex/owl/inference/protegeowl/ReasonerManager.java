// Stand-in for the Protege 3 OWL API class of this name, which no registry serves: creates the
// reasoner of the class asked for over a model.
package edu.stanford.smi.protegex.owl.inference.protegeowl;

import edu.stanford.smi.protegex.owl.inference.reasoner.ProtegeReasoner;
import edu.stanford.smi.protegex.owl.model.OWLModel;

public class ReasonerManager {

    private static final ReasonerManager INSTANCE = new ReasonerManager();

    public static ReasonerManager getInstance() {
        return INSTANCE;
    }

    public ProtegeReasoner createProtegeReasoner(OWLModel model, Class reasonerClass) throws Exception {
        return (ProtegeReasoner) reasonerClass.getConstructor(OWLModel.class).newInstance(model);
    }
}
