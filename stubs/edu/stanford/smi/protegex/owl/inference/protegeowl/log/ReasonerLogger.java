// Stand-in for the Protege 3 OWL API class of this name, which no registry serves: posts reasoner
// log records as java.util.logging warnings.
package edu.stanford.smi.protegex.owl.inference.protegeowl.log;

import java.util.logging.Logger;

public class ReasonerLogger {

    private static final ReasonerLogger INSTANCE = new ReasonerLogger();
    private static final Logger LOG = Logger.getLogger(ReasonerLogger.class.getName());

    public static ReasonerLogger getInstance() {
        return INSTANCE;
    }

    public void postLogRecord(ReasonerLogRecord record) {
        LOG.warning(record.toString());
    }
}
