package uk.ac.ic.doc.automed.p2p.workflow;

import org.apache.commons.cli.CommandLine;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.modelmanagement.modelgen.HighLevelToHDM;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.BibTeXWrapperFactory;

/**
 * Basic P2P workflow for a BibTex bibliography data source
 */
public class P2PWorkflowBibTex extends P2PWorkflow
{

	/**
	 * Constructor for compliance with Main
	 * @param cmd
	 */
	public P2PWorkflowBibTex(CommandLine cmd)
	{
		super(cmd);
	}
	
	/**
	 * Constructor
	 * @param peer
	 */
	public P2PWorkflowBibTex(Peer peer, CommandLine cmd)
	{
		super(peer,cmd);
	}

	/**
	 * super.init() must run first because url below depends on host.
	 */
	protected void init()
	{
		super.init();
		driver="uk.ac.ic.doc.automed.wrappers.BibTeXWrapper";
		
		String fname = cmd.getOptionValue("aDS");
		if (fname != null)
			url="file:"+path+fname;
		else
			url="file:"+path+host+".bib";
	}


	/**
	 * Wrap the BibTex data source, removing any previously created schemas first
	 * @return
	 * @throws AutoMedException
	 */
	protected Schema wrapSchema() 
	throws AutoMedException
	{
		// delete schemas ..if they exist
		if(Schema.exists(publicSchemaName))
			Schema.retract(publicSchemaName);
		// All four derived names are retracted, so wrapping starts without leftovers from an
		// earlier run.
		if(Schema.exists(hdmSchemaName))
			Schema.retract(hdmSchemaName);
		if(Schema.exists(extSchemaName))
			Schema.retract(extSchemaName);
		if(Schema.exists(schemaName))
			Schema.retract(schemaName);
		
		BibTeXWrapperFactory wf = new BibTeXWrapperFactory();
		AutoMedWrapper wrapper = 
			AutoMedWrapper.selectNewAutoMedWrapper(username,password,null,driver,url,schemaName,wf);
		Schema schema = wrapper.newAutoMedSchema(schemaName);
		// The schema listing is printed only at the given debug levels.
		if (Debugger.atSectionDebugLevel(7, 8))
			schema.listSchema();
		return schema;
	
	}


	/**
	 * Extend the named schema with IQL queries (none for BibTex) 
	 * <br>This is just a pass through
	 * @param s
	 * @return extended schema
	 * @throws AutoMedException
	 */
	protected Schema extendSchema(Schema s) 
	throws AutoMedException 
	{
		// Returns the same object, so execute() leaves the wrapped schema's name unchanged.
		return s;
	}
	
	
	/**
	 * Convert (part of) the given schema to HDM format (high-level -> LAV) 
	 * @param s  BibTex schema 
	 * @return
	 */
	protected Schema transformToHDM(Schema s) 
	throws AutoMedException
	{
		HighLevelToHDM transf = new HighLevelToHDM(s);
		Schema hdmSchema = transf.highLevelToHDM("bibtex", 0);

		return hdmSchema;
	}


}
