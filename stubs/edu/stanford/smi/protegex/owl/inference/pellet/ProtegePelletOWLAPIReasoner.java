// Stand-in for the Protege 3 OWL API reasoner class of this name, which no registry serves. No
// Pellet here: the taxonomy is classified with Apache Jena's OWL rule reasoner, and the inferred
// superclasses are then answered by OWLNamedClass.getInferredSuperclasses().
package edu.stanford.smi.protegex.owl.inference.pellet;

import edu.stanford.smi.protegex.owl.inference.reasoner.ProtegeReasoner;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.impl.JenaOWLModel;

public class ProtegePelletOWLAPIReasoner implements ProtegeReasoner {

    private final OWLModel model;

    public ProtegePelletOWLAPIReasoner(OWLModel model) {
        this.model = model;
    }

    public void classifyTaxonomy() {
        ((JenaOWLModel) model).classify();
    }
}
