package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Schema;

public class P2PWorkflowUser   extends P2PWorkflow {

	protected String dbName;
	
	/**
	 * @param cmd
	 */
	public P2PWorkflowUser(CommandLine cmd) {
		super(cmd);
	}
	
	/**
	 * @param peer
	 * @param cmd
	 */
	public P2PWorkflowUser(Peer peer, CommandLine cmd) {
		super(peer, cmd);
		
	}

	@Override
	protected void init() {
		super.init();
	}

	
	@Override
	protected Schema wrapSchema() throws AutoMedException {
		
		// wrapSchemaTool returns the source schema at index 0 and the AutoMed schema at index 1.
		// The other schema names are derived from the latter, e.g. "lib" gives "extlib", "hdmlib"
		// and "PSlib".
		Schema [] schemas = wrapSchemaTool();
		
		Schema srcSchema = null, amSchema = null;
		
		if(schemas != null){
			srcSchema = schemas[0];
			amSchema = schemas[1];
			
			schemaName = amSchema.getName();
			extSchemaName = "ext" + schemaName;
			hdmSchemaName = "hdm" + schemaName;
			publicSchemaName = "PS" + schemaName;
			
		}else{
			// Without a wrapped schema, all names are cleared and null is returned.
			schemaName = null;
			extSchemaName = null;
			hdmSchemaName = null;
			publicSchemaName = null;
		}
		
		return amSchema;
	}

	
	/*
	 * extend SQL schema with any constraints we want to add in features
	 *  
	 * we add no extra constraints so return the same schema
	 */
	@Override
	protected Schema extendSchema(Schema s) throws AutoMedException {
		return s;
	}

	
	/*
	 * transform the wrapped schema to an equivalent HDM schema, choosing
	 * the modelling language from the wrapper of the attached access method
	 */
	@Override
	protected Schema transformToHDM(Schema s) throws AutoMedException {
		
		AccessMethod am = s.getAttachedSchemas(3)[0].getAccessMethods()[0];
		
		int features = am.getAutoMedWrapperFactoryFeatures();
		
		HighLevelToHDM transf = new HighLevelToHDM(s);
		
		String wrapper = am.getWrapper();
		String lang = null;
		// Matched by substring of the wrapper name. SQL and Postgres wrappers both map to
		// "sql_<features>". If none matches, lang stays null and is passed on as is.
		if(wrapper.indexOf("SQLWrapper") > -1)
			lang = "sql_"+features;
		else if(wrapper.indexOf("PostgresWrapper") > -1)
			lang = "sql_"+features;
		else if(wrapper.indexOf("XMLSchemaWrapper") > -1)
			lang = "xmlschema";
		else if(wrapper.indexOf("BibTeXWrapper") > -1)
			lang = "bibtex";
		
		System.out.println("before transformation: ");
		s.listSchema();
		
		Schema hdmSchema = transf.highLevelToHDM(lang, 0);
		
		System.out.println("after transformation: ");
		hdmSchema.listSchema();
		
		return hdmSchema;
	}
}
