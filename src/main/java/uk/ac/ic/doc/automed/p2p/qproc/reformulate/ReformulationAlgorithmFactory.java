package uk.ac.ic.doc.automed.p2p.qproc.reformulate;

import uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider;
import uk.ac.evmerel.dcs.automed.qproc.reformulate.NewGAVQueryReformulationProvider;

/**
 * The query reformulation algorithms offered to the SMR query processor. The first is the
 * default.
 */
public class ReformulationAlgorithmFactory {

	/**
	 * Index 0 is the default, so a new algorithm goes at the end to keep the default unchanged.
	 */
	public static Class[] algorithms = {GAVQueryReformulationProvider.class, NewGAVQueryReformulationProvider.class};
}
