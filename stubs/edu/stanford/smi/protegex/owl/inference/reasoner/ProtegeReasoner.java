// Stand-in for the Protege 3 OWL API reasoner interface of this name, which no registry serves:
// only the member this project calls.
package edu.stanford.smi.protegex.owl.inference.reasoner;

public interface ProtegeReasoner {
    void classifyTaxonomy() throws Exception;
}
