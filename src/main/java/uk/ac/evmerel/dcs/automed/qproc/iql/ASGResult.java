package uk.ac.evmerel.dcs.automed.qproc.iql;

import java.util.List;
import java.util.NoSuchElementException;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;

/**
 * The items of the value of a query prepared by
 * {@link QueryProcessor#processIncrementally}. The query is evaluated when the first item is
 * asked for; the items are then given one at a time.
 */
public class ASGResult {

	private final QueryProcessor qp;
	private List items;
	private int next = 0;

	public ASGResult(QueryProcessor qp) {
		this.qp = qp;
	}

	public boolean hasNext() throws QProcException {
		// The query is evaluated only on the first call; later calls reuse the cached items, so
		// the processor's current query should not change between calls.
		if (items == null) {
			qp.evaluateCurrentQuery();
			Cell v = qp.getCurrentQuery().root();
			if (!v.representsCollection())
				throw new TypeException("The query gave " + v + ", which is no collection");
			// Any collection form counts: a list, bag or set value gives its items in list order.
			items = ASG.fromASGCollection(v);
		}
		return next < items.size();
	}

	public Object next() throws QProcException {
		if (!hasNext())
			throw new NoSuchElementException();
		// The index moves forward only after the item is read, so items come in list order and
		// each comes once.
		return items.get(next++);
	}

	/** The annotated query. */
	public ASG getQuery() {
		return qp.getQuery(4);
	}
}
