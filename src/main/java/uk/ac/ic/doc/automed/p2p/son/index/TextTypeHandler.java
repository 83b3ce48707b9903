package uk.ac.ic.doc.automed.p2p.son.index;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import p2p.index.IndexEntry;
import p2p.index.Query;
import p2p.index.Type;
import p2p.index.events.SearchListener;

import pgrid.interfaces.index.DefaultTypeHandler;

public class TextTypeHandler extends DefaultTypeHandler {

	public TextTypeHandler(Type type) {
		super(type);
	}
	
	/**
	 * Local search with substring matching for exact queries
	 * and prefix-wise range matching otherwise.
	 */
	@Override
	public void handleLocalSearch(Query query,SearchListener listener) {
		Vector result = new Vector();
		Collection items = mIndex.getLocalIndexEntries();
		
		// Converts the bounds taken from the query into UpperCase
		String lower = query.getLowerBound().toUpperCase();
		String higher= query.getHigherBound().toUpperCase();
		
		System.out.println("Query: lower = "+lower + "; upper = "+higher);
		
		// Measure whether the query is exact
		boolean equal = lower.equals(higher);
		
		int lowerLenght = lower.length();
		int higherLenght = higher.length();
		
		Iterator it = items.iterator();
		while (it.hasNext()) {
			IndexEntry item = (IndexEntry) it.next();
			// Dropping IFs related different IndexTypes
			if (!(item.getType().equals(query.getType())))
				continue;
			
			// Entry data must be a String, or the cast throws ClassCastException.
			String data = ((String) (item.getData())).toUpperCase();
			
			int dataLenght = data.length();
			
			if (equal) {
				// if query is an exact value
				if (data.indexOf(lower) != -1)
					result.add(item);
			} else {
				// Perform a lexicographic comparison among the specified strings
				int compareMinLen = Math.min(dataLenght, lowerLenght);
				int compareMaxLen = Math.min(dataLenght, higherLenght);

				if (lower.substring(0, compareMinLen).compareTo(data.substring(0, compareMinLen)) <= 0
						&& higher.substring(0, compareMaxLen).compareTo(data.substring(0, compareMaxLen)) >= 0)
					result.add(item);
			}
		}

		// The listener gets exactly one callback per query, either results or no results.
		if (result.size() > 0)
			listener.newSearchResult(query.getGUID(), result);
		else
			listener.noResultsFound(query.getGUID());
	}
}
