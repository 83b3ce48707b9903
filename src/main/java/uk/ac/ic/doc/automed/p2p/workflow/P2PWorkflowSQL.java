package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.PostgresWrapperFactory;

public class P2PWorkflowSQL extends P2PWorkflow {

	protected String dbName;
	
	/**
	 * @param cmd
	 */
	public P2PWorkflowSQL(CommandLine cmd) {
		super(cmd);
	}
	
	/**
	 * @param peer
	 * @param cmd
	 */
	public P2PWorkflowSQL(Peer peer, CommandLine cmd) {
		super(peer, cmd);
		
	}

	@Override
	protected void init() {
		super.init();
		username = "admin";
		password = "secret";
		driver = "org.postgresql.Driver";
		dbName =  cmd.getOptionValue("aDS");
		if (dbName == null) dbName = host + "db";
		url = "jdbc:postgresql://localhost/" + dbName;
	}

	/*
	 * wrap the PostgreSQL database as a source schema and derive the
	 * AutoMed SQL schema from it
	 */
	@Override
	protected Schema wrapSchema() throws AutoMedException {
        // e.g. dbName "p1db" gives the source schema name "p1db_source".
        String srcSchemaName = dbName + "_source";
		
		// delete any previous schemas with this name or which are in 
		// other schemas' pathways (modelling the same data source)
        if(Schema.exists(srcSchemaName)) // the source sql schema
           Schema.retract(srcSchemaName);
		if (Schema.exists(schemaName)) // the wrapped sql schema
			Schema.retract(schemaName);
		if (Schema.exists(hdmSchemaName)) // the resulting hdm schema
			Schema.retract(hdmSchemaName);
		
		AutoMedWrapper sw = AutoMedWrapper.selectNewAutoMedWrapper(username,
				password, null, driver, url, null, new PostgresWrapperFactory());
		
		AutoMedWrapperFactory wf = sw.getAutoMedWrapperFactory();
		
		// Cleared before setting, so the value below is the only feature set.
		wf.getModelDefinition().clearFeatures();
		
		int features = 0x1f;
		
		wf.getModelDefinition().setFeatures(features);
				
		sw.getSchema(srcSchemaName);
		
		Schema sqlSchema = sw.newAutoMedSchema(schemaName);
		
		return sqlSchema;
	}

	/*
	 * extend the SQL schema with any constraints we want to add in features
	 *  
	 * we add no extra constraints so return the same schema
	 */
	@Override
	protected Schema extendSchema(Schema s) throws AutoMedException {
		return s;
	}

	/*
	 * transform the SQL schema to an equivalent HDM schema, using the
	 * wrapper features of the attached access method
	 */
	@Override
	protected Schema transformToHDM(Schema s) throws AutoMedException {
		
		// Takes the first access method of the first attached schema; an empty array at either
		// step throws. The language name carries the features, e.g. 5 gives "sql_5".
		int features = s.getAttachedSchemas(3)[0].getAccessMethods()[0].getAutoMedWrapperFactoryFeatures();
		
		HighLevelToHDM transf = new HighLevelToHDM(s);
		
		Schema hdmSchema = transf
				.highLevelToHDM("sql_"+features, 0);

		return hdmSchema;
	}

}
