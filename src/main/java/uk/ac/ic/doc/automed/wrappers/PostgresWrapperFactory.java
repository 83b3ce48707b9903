package uk.ac.ic.doc.automed.wrappers;

import uk.ac.evmerel.dcs.automed.wrappers.BBKPostgresWrapper;

/**
 * SQL factory for PostgreSQL sources: tables of the "public" schema.
 */
public class PostgresWrapperFactory extends SQLWrapperFactory {

	public PostgresWrapperFactory() {
	}

	protected AutoMedWrapper newAutoMedWrapper() {
		// Every wrapper this factory makes is a BBKPostgresWrapper.
		return new BBKPostgresWrapper();
	}

	public String getDefaultSchemaName(AutoMedWrapper wrapper) {
		// The wrapper argument is ignored; the result is the same for every source.
		return "public";
	}
}
