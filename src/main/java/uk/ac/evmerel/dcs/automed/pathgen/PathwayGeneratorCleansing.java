/*
 * Accepts cleansing transformation elements but applies none: every call throws
 * NotImplementedException, which perform passes to its caller.
 */
package uk.ac.evmerel.dcs.automed.pathgen;

import org.w3c.dom.Element;

import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.Schema;

public class PathwayGeneratorCleansing {
	protected Schema applyTransformation(
			Schema s, 
			Element transformation,
			boolean justChecking) 
	throws Exception 
	{
		throw new NotImplementedException();
	}


}
