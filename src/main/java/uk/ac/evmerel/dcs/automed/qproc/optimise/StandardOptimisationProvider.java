/*
 * Optimises a query graph by running four rewrite passes in a fixed order, repeating whole rounds
 * until one round leaves the query unchanged. All passes get the same source schemas before the
 * loop starts.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.ChooseOptimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.CollectionOperatorReorganiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.SQLWrapperSKJOptimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.UnnestOptimiser;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Runs the standard passes (unnesting, choose resolution, regrouping of collection operators,
 * straight key joins over SQL sources) until none changes the query.
 */
public class StandardOptimisationProvider implements QueryOptimisationProvider {

	private boolean valueBased = false;

	public StandardOptimisationProvider() {
	}

	public String getName() {
		return StandardOptimisationProvider.class.getName();
	}

	public void optimise(ASG g, Schema[] sources, QueryProcessorConfiguration qpc) throws QueryOptimisationException {
		// New pass objects are built on each call, each holding this provider.
		Optimiser[] passes = new Optimiser[] { new UnnestOptimiser(this), new ChooseOptimiser(this),
				new CollectionOperatorReorganiser(this), new SQLWrapperSKJOptimiser(this) };
		for (int i = 0; i < passes.length; i++)
			passes[i].setTargets(sources);
		// The loop ends only after a full round in which every pass returns false; a change made
		// by any pass brings another round of all four.
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = 0; i < passes.length; i++)
				changed |= passes[i].optimise(g.root(), qpc);
		}
	}

	public void setValueBasedOptimisation(boolean valueBasedOpt) {
		valueBased = valueBasedOpt;
	}

	public boolean getValueBasedOptimisation() {
		return valueBased;
	}
}
