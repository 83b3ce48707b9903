/*
 * Function table that registers the three OWL builtins under the IQL names that queries call, such
 * as generatePairingTuple.
 */
package uk.ac.evmerel.dcs.automed.owl;

import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;

/**
 * This class stores the OWL-specific IQL functions
 */
public class OWLFunctionTable extends FunctionTable {

    public OWLFunctionTable() {
        try {
            addFunction("generateEnumeration", new GenerateEnumeration());

            addFunction("generatePairingTuple", new GeneratePairingTuple());
            
            addFunction("generateTruncatedTuple", new GenerateTrancatedTuple());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
