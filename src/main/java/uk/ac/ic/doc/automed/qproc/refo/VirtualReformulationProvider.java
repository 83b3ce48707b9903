package uk.ac.ic.doc.automed.qproc.refo;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Reformulator of queries on a virtual schema whose data the peers hold: the query stays over the
 * virtual schema (its schemes are bound to it and must exist there), and the P2P query processor
 * sends its comprehensions to the peers.
 */
public class VirtualReformulationProvider extends GAVQueryReformulationProvider {

	/**
	 * The configuration is not kept; reformulate is given its own.
	 */
	public VirtualReformulationProvider(Schema sourceSchema, Schema[] targetSchemata, QueryProcessorConfiguration qpc) {
		this.sourceSchema = sourceSchema;
		this.targetSchemata = targetSchemata;
	}

	public void reformulate(ASG g, QueryProcessorConfiguration qpc) throws QueryReformulationException {
		// Walks the whole ASG from its root.
		bind(g.root());
	}

	private void bind(Cell c) throws QueryReformulationException {
		if (c == null)
			return;
		// A scheme cell ends the walk on its branch, so its children are not visited.
		if (c.isScheme()) {
			SchemeInfo si = (SchemeInfo) c.data();
			try {
				// The lookup is only a check that the scheme exists. NotFoundException becomes a
				// reformulation error.
				sourceSchema.getSchemaObject(si.getSchemeNamesString(false));
			} catch (NotFoundException e) {
				throw new QueryReformulationException("Scheme " + c + " not present in queried schema "
						+ sourceSchema.getName(), e);
			}
			// The scheme is bound to the queried schema, so the query stays over it.
			si.setSchemaName(sourceSchema.getName());
			return;
		}
		// Left branch first, then right. A null child ends that branch.
		bind(c.l());
		bind(c.r());
	}
}
