// Stand-in for the Protege 3 OWL API class of this name, which no registry serves: one reasoner
// log message and the resource it is about.
package edu.stanford.smi.protegex.owl.inference.protegeowl.log;

import edu.stanford.smi.protegex.owl.model.RDFResource;

public class ReasonerLogRecord {

    final RDFResource cause;
    final String message;

    ReasonerLogRecord(RDFResource cause, String message) {
        this.cause = cause;
        this.message = message;
    }

    public String toString() {
        return (cause == null ? "" : cause.getBrowserText() + ": ") + message;
    }
}
