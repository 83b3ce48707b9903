// Stand-in for the Protege 3 OWL API class of this name, which no registry serves: reasoner
// warnings are logged, not treated as errors.
package edu.stanford.smi.protegex.owl.inference.util;

public class ReasonerPreferences {

    private static final ReasonerPreferences INSTANCE = new ReasonerPreferences();

    public static ReasonerPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * This stub always gives false, unlike Protege 3, where this is a user preference that can be
     * switched on.
     */
    public boolean isWarningAsErrors() {
        return false;
    }
}
