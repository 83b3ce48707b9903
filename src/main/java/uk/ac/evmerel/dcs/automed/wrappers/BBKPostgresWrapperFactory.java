/*
 * Creates BBKPostgresWrapper instances and gives every wrapper the Postgres schema name public as
 * its default.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

public class BBKPostgresWrapperFactory extends BBKSQLWrapperFactory{
	@Override
	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		return "public";
	}
	 @Override
	 protected AutoMedWrapper newAutoMedWrapper() {
		    return new BBKPostgresWrapper();
	}

}
