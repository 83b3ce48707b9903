/*
 * Declares the IQL function generateGID for semi-structured sources by adding a generateGID
 * instance to this table.
 */
package uk.ac.ic.doc.automed.wrappers;

import uk.ac.evmerel.dcs.automed.qproc.FunctionTable;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.wrappers.ssdfunctions.generateGID;

/**
 * The IQL functions for semi-structured data sources: generateGID.
 */
public class SSDFunctionTable extends FunctionTable {

	public SSDFunctionTable() {
		try {
			addFunction("generateGID", new generateGID());
		} catch (ParseException e) {
			// generateGID's constructor parses its type signature and can throw ParseException,
			// which is rethrown here as InconsistentException.
			throw InconsistentException.newInconsistentException("Can't declare the SSD functions", e);
		}
	}
}
