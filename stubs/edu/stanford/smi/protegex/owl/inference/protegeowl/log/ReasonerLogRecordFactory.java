// Stand-in for the Protege 3 OWL API class of this name, which no registry serves.
package edu.stanford.smi.protegex.owl.inference.protegeowl.log;

import edu.stanford.smi.protegex.owl.model.RDFResource;

public class ReasonerLogRecordFactory {

    private static final ReasonerLogRecordFactory INSTANCE = new ReasonerLogRecordFactory();

    public static ReasonerLogRecordFactory getInstance() {
        return INSTANCE;
    }

    /**
     * parent is ignored in this stub, unlike Protege 3, where the record is nested under the
     * parent record.
     */
    public ReasonerLogRecord createWarningMessageLogRecord(RDFResource cause, String message, Object parent) {
        return new ReasonerLogRecord(cause, message);
    }
}
