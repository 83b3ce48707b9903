package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperFactory;

public class P2PWorkflowXML extends P2PWorkflow{
	/**
	 * @param cmd
	 */
	public P2PWorkflowXML(CommandLine cmd) {
		super(cmd);
	}
	
	/**
	 * @param peer
	 * @param cmd
	 */
	public P2PWorkflowXML(Peer peer, CommandLine cmd) {
		super(peer, cmd);
	}

	/**
	 * path and host are read only after super.init() has run. Without -aDS the file is named after
	 * the host, e.g. path "/data/" (the absolute working directory) and host "p1" give "file:/data/p1.xml".
	 */
	@Override
	protected void init() {
		super.init();
		driver = "uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper";
		String fname = cmd.getOptionValue("aDS");
		if (fname != null) url = "file:" + path + fname ;
		else url = "file:" + path + host + ".xml" ;
	}

	/*
	 * wrap the XML file containing well-formed XML data as an XML schema
	 */
	@Override
	protected Schema wrapSchema() throws AutoMedException {

		// delete any previous schemas with these names
		// or which are in other schemas' pathways (modelling the same data source)
		if (Schema.exists(schemaName))
			Schema.retract(schemaName);

		// The extended schema name is retracted too, along with the wrapped and HDM names.
		if (Schema.exists(extSchemaName))
			Schema.retract(extSchemaName);

		if (Schema.exists(hdmSchemaName))
			Schema.retract(hdmSchemaName);

		XMLSchemaWrapperFactory xwf = new XMLSchemaWrapperFactory();

		// create the XMLWrapper
		AutoMedWrapper sw = AutoMedWrapper.selectNewAutoMedWrapper(username,
				password, null, driver, url, schemaName, xwf);

		// get the schema from the XML file
		Schema schema = sw.getSchema();
	
		// The wrapped schema is listed only at these debug levels, not on every run.
		if (Debugger.atSectionDebugLevel(7,8)) {
			System.out.println("wrapped XML schema: " + schemaName);
			schema.listSchema();
		}

		return schema;
	}

	/*
	 * extend the XML schema with any constraints we want to add in features
	 * 
	 * we add no extra constraints so return the same schema
	 */
	@Override
	protected Schema extendSchema(Schema s) throws AutoMedException {
		return s;
	}

	/*	
	 * transform the XML schema to an equivalent HDM schema
	 */
	@Override
	protected Schema transformToHDM(Schema s) throws AutoMedException {

		HighLevelToHDM hltohdm = new HighLevelToHDM(s);

		// The language is fixed to "xmlschema", whatever features the access method has.
		Schema hdmSchema = hltohdm.highLevelToHDM("xmlschema", 0);
		
		return hdmSchema;
	}
}
