package uk.ac.ic.doc.automed.p2p.workflow;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;

import ow.dht.DHTConfiguration;
import ow.messaging.MessagingAddress;
import ow.tool.dhtshell.Main;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.DSRConfiguration;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.editor.WrapperToolDialog;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.qproc.QProcToolKit;
import uk.ac.ic.doc.automed.p2p.son.SMRControllerChord;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.state.PeerStateHandler;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.util.Debugger;

/**
 * Base class for workflows that create & initialise peers from the command line
 */
public abstract class P2PWorkflow extends Main
{
	
	protected String schemaName, publicSchemaName, extSchemaName, hdmSchemaName;
	protected String username,password,driver,url,host;
	
	/**
	 * Single-bit flags combined with OR and tested with masks in execute(); for example 1|2|4 = 7
	 * creates a peer, starts the DHT and wraps the local source.
	 */
	public static final int EXEC_PEER = 1;
	public static final int EXEC_DHT_PROTOCOL = 2;
	public static final int EXEC_WRAP_SCHEMA = 4;
	public static final int EXEC_EXTENT_SCHEMA = 8;
	public static final int EXEC_TRANSFORM_SCHEMA = 16;
	public static final int EXEC_PUBLISH_SCHEMA = 32;
	public static final int EXEC_PUBLISH_KEYWORDS = 64;
	public static final int EXEC_PUBLISH_METADATA = 128;
	public static final int EXEC_PUBLISH_KEYWORD_MAP = 256;
	public static final int EXEC_PUBLISH_METADATA_MAP = 512;
	public static final int EXEC_PUBLISH_PEER_LOCATION = 1024;
	public static final int EXEC_IMPLEMENT_SCHEMA = 2048;
	public static final int EXEC_JOIN_GLOBAL_NETWORK = 4096;	
	public static final int EXEC_RENAME_HDMSCHEMA = 8192;
	public static final int EXEC_PUBLISH_DATAPEER = 8380;
	public static final int EXEC_EMULATOR = 16384;
	
	protected final String line = "\n====================================================\n";
	
	protected static final String path = AppToolKit.AUTOMED_USER_DIR;
	
	protected CommandLine cmd;

	/** DHT implementation object */
	protected AutoMedDHTImpl dht;
	/** A AutoMedAI Peer */
	protected Peer peer;
	/** Pointer to application context */
	protected AppContext cxt;
	/** Pointer to indexer */
	protected Indexer indexer;

	
	/**
	 * Constructor for compliance with Main
	 */
	public P2PWorkflow(CommandLine cmd)
	{
		// With no peer, execute() creates one only if EXEC_PEER is set.
		this(null, cmd);
	}
	
	/**
	 * Constructor
	 * @param peer		an existing peer
	 */
	public P2PWorkflow(Peer peer, CommandLine cmd)
	{
		this.cmd = cmd;
		this.peer = peer;
	}

	
	/**
	 * Derives every schema name from host and the "aPS" value. For host "a" and public name "S"
	 * this gives "pa_S", "extpa_S" and "pa_HDM_S". Subclasses must call this before setting driver
	 * and url, since it sets host and resets username and password.
	 */
	protected void init()
	{
		// Falls back to "localhost" when no peer exists yet.
		if (peer != null)
			host = peer.getName();
		else
			host = "localhost";
		cxt = AppContext.getInstance(peer);
		indexer = Indexer.getInstance(cxt);
		// The DHT may still be null here when neither the peer nor the flags provided one.
		if (dht != null) dht.setAppContext(cxt);
		// Called for its side effect of setting publicSchemaName, which the names below need. If
		// "aPS" is absent, the names end in "null" through string concatenation.
		getSchemaName();
		// name for the schema wrapped from local data source
		schemaName = "p"+host+"_"+publicSchemaName;
		// name for the schema extended from the local wrapped schema
		extSchemaName = "ext"+schemaName;
		// name for the transformed HDM schema 
		hdmSchemaName =  "p"+host+"_HDM_"+publicSchemaName; 
		// set username and password properties; to avoid getting null if 
		// they are not set by the subclass
		username = "";
		password= "";
	}
	
	/**
	 * Getter for DHT
	 * @return
	 */
	public AutoMedDHTImpl getDHT()
	{
		return this.dht;
	}

	/**
	 * Getter for peer
	 * @return
	 */
	public Peer getPeer()
	{
		return this.peer;
	}
	
	/**
	 * Getter for CommandLine
	 * @return
	 */
	public CommandLine getCommandLine()
	{
		return this.cmd;
	}

	/**
	 * Create an options String
	 * @return
	 */
	protected String getOptionsString()
	{
		// One line per parsed option, as "- description: opt = value"; with no command line only
		// the header is returned.
		StringBuffer sb = new StringBuffer("Options:");
		String colon=": ", dash="- ", equal=" = ", nl="\n";
		sb.append(nl);
		if (cmd!= null)
		{
			Option[] opts = cmd.getOptions();
			for (int i = 0; i < opts.length; i++)
			{
				Option opt = opts[i];
				sb.append(dash).append(opt.getDescription()).append(colon).append(opt.getOpt())
				   .append(equal).append(opt.getValue()).append(nl);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Executes the p2p workflow in emulator mode; must be implemented by sub-classes
	 */
	public Peer executeEmu(int execCode) throws AutoMedException
	{
		// Reached from execute() when the EXEC_EMULATOR bit is set; subclasses without an emulator
		// mode fail here.
		throw new NotImplementedException("Must be implemented by sub-classes");
	}
	
	
	/**
	 * Read and executes the p2p workflow
	 * @throws AutoMedException 
	 */
	public Peer execute(int execCode) throws AutoMedException
	{
		// Order matters: the peer comes first because the DHT is taken from it, and init() runs
		// after both because host comes from the peer's name.
		System.out.println("Executing P2P workflow (features: "+execCode+")");
		System.out.println(getOptionsString());
		System.out.println(line);
	
		//1. initialise peer if necessary
		if (peer == null && (execCode & EXEC_PEER) == EXEC_PEER)
		{
			peer = createPeer();
			System.out.println("Initialised peer " + peer.getName() + "" + line);
		}
		
		// A DHT supplied by the peer takes precedence; initDHTProtocol() runs only when the peer
		// gave none.
		if (peer != null) dht = peer.getDHTProtocol(); 

		//2. initialise DHT protocol if necessary
		if (dht == null && (execCode & EXEC_DHT_PROTOCOL) == EXEC_DHT_PROTOCOL)
		{
			dht = initDHTProtocol();
			System.out.println("Initialised DHT protocol" + line);
		}
		
		// initialise peer-level variables
		this.init();
		
		Schema componentSchema = null;
		Schema extSchema = null;
		
		// rename the transformed HDM schema to be named as the original public schema
		// i.e. for only one public HDM schema at a time
		boolean renameHDMSchema = (execCode & EXEC_RENAME_HDMSCHEMA) == EXEC_RENAME_HDMSCHEMA;

		
		//3. wrap data source if necessary. By default we call wrapSchema() to wrap
		// the local data source. Subclasses can override this method if they wish to
		if ((execCode & EXEC_WRAP_SCHEMA) == EXEC_WRAP_SCHEMA)
		{
			System.out.println("Wrapping local schema " + schemaName);
			componentSchema = wrapSchema();
			System.out.println("Done "+line);
		}
	
		//4. extend schema if necessary by default we call extendSchema(Schema s)
		// to extend the schema. Subclasses can override this method if they wish to
		String extSchemaName = null;
		Schema hdmSchema = null;
		String hdmSchemaName = null;
		// These locals shadow the fields; they are read through the getters after init() has set
		// the fields.
		extSchemaName = getExtSchemaName();
		hdmSchemaName = getHDMSchemaName();
		
		if ((execCode & EXEC_EXTENT_SCHEMA) == EXEC_EXTENT_SCHEMA)
		{
			System.out.println("Extending wrapped schema " + componentSchema);
			// When wrapping was skipped, the component schema is looked up under the name returned
			// by getSchemaName().
			if(componentSchema == null)
				componentSchema = Schema.getKnownSchema(getSchemaName());
			
			// The old extended schema is retracted first so its name is free for the rename below.
			if (Schema.exists(extSchemaName))
				Schema.retract(extSchemaName);
			// An extension may return its input unchanged, as the BibTex workflow does. The rename
			// below is then skipped so the wrapped schema keeps its own name.
			extSchema = extendSchema(componentSchema);
			// the schema name which indicates that it has been modified/extended
			// but only if it is actually different from the input one
			if (extSchema!= null && !extSchema.equals(componentSchema))
			{
				// rename it
				extSchema.setName(extSchemaName);
				System.out.println("Extended: " + componentSchema.getName() 
						+ " -> " + extSchema.getName() + line);
			}
		}
		
				
		//5. transform schema to HDM if necessary
		boolean transform = (execCode & EXEC_TRANSFORM_SCHEMA) == EXEC_TRANSFORM_SCHEMA; 
		if (transform)
		{
			// If no extension ran in this pass, a stored extended schema is reused, else the
			// component schema. If both are null, the transformation is skipped.
			if (extSchema == null)
			{
				if (Schema.exists(extSchemaName))
					extSchema = Schema.getKnownSchema(extSchemaName);
				else
					extSchema = componentSchema;
			}
			if (extSchema != null)
			{
				System.out.println("Transforming to HDM..." + extSchema.getName());
				// Any earlier HDM schema is retracted so the new one can take the name.
				if (Schema.exists(hdmSchemaName))
					Schema.retract(hdmSchemaName);
				// transform the input schema to HDM format
				hdmSchema = transformToHDM(extSchema);

				if (hdmSchema != null)
				{
					// rename the transformed HDM schema to be named as the original public schema
					// i.e. for only one public HDM schema at a time
					if (renameHDMSchema)
					{
						// The public name is freed first, so only one schema ever holds it.
						if (Schema.exists(publicSchemaName))
							Schema.retract(publicSchemaName);
						hdmSchema.setName(publicSchemaName);
					}
					else
						hdmSchema.setName(hdmSchemaName);
					System.out.println("Transformed to: " + hdmSchema.getName() + line);
				}
			}
		}
	
		
		//6a. publish schema to DSP if necessary
		if ((execCode & EXEC_PUBLISH_SCHEMA) == EXEC_PUBLISH_SCHEMA)
		{
			// Without a transformation in this run, the HDM schema is reloaded: first under the
			// public name, then under the default HDM name if that lookup throws. An exception
			// from the second lookup is not caught and ends the workflow.
			if (!transform)
			{
				
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
						" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			if (hdmSchema != null)
			{
				// From here on hdmSchemaName holds the name actually used, so later steps print it
				// and implementSchema receives it; with renaming on it equals publicSchemaName.
				hdmSchemaName = hdmSchema.getName();
				if (execCode == EXEC_PUBLISH_DATAPEER)
				{
					System.out.println("Publishing schema "+hdmSchemaName+" to the global graph index");
					publishSchemaToIndex(hdmSchema);
					
				}
				else
				{
					System.out.println("Publishing schema "+hdmSchemaName+" to the DSP");
					publishSchema(hdmSchema,publicSchemaName);
				}
					System.out.println("Published schema: " + publicSchemaName + line);
			}
		}
		

		//6b. publish keywords for schema if necessary
		if ((execCode & EXEC_PUBLISH_KEYWORDS) == EXEC_PUBLISH_KEYWORDS)
		{
			System.out.println("Publishing keywords for schema..."+hdmSchemaName);
			Map kwdMap = null;
			// Each publish step repeats the same lookup on its own, so any single publish flag
			// works without the others.
			if (!transform)
			{
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
						" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			
			if (hdmSchema != null)
			{
				kwdMap = publishKeywords(hdmSchema,publicSchemaName);
				System.out.println("Published keywords"+line);
			}
		}

		//6c. publish schema metadata on schema if necessary
		// the publicSchemaName = the local name (peer-schema) used in the collaboration mapping
		if ((execCode & EXEC_PUBLISH_METADATA) == EXEC_PUBLISH_METADATA)
		{
			System.out.println("Publishing schema metadata on schema..."+hdmSchemaName);
			if (!transform)
			{
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
						" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			if (hdmSchema != null)
			{
				publishSchemaMetadata(hdmSchema,publicSchemaName);
				System.out.println("Published schema metadata"+line);
			}
		}
		

		//7. publish keyword map for schema if necessary
		if ((execCode & EXEC_PUBLISH_KEYWORD_MAP) == EXEC_PUBLISH_KEYWORD_MAP)
		{
			System.out.println("Publishing keyword map for schema..."+hdmSchemaName);
			if (!transform)
			{
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
						" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			if (hdmSchema != null)
			{
				publishKeywordMap(hdmSchema,publicSchemaName);
				System.out.println("done"+line);
			}
		}
			
//		 7. publish metadata map for schema if necessary
		if ((execCode & EXEC_PUBLISH_METADATA_MAP) == EXEC_PUBLISH_METADATA_MAP)
		{
			System.out.println("Publishing metadata map for schema..."+hdmSchemaName);
			if (!transform)
			{
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
							" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			if (hdmSchema != null)
			{
				publishMetadataMap(hdmSchema,publicSchemaName);
				System.out.println("done"+line);
			}
		}

//		 8. publish peer location map for schema if necessary
		if ((execCode & EXEC_PUBLISH_PEER_LOCATION) == EXEC_PUBLISH_PEER_LOCATION)
		{
			System.out.println("Publishing peer location map for schema..."+hdmSchemaName);
			if (!transform)
			{
				try {hdmSchema = Schema.getKnownSchema(publicSchemaName);}
				catch(Exception ex) 
				{ 
					System.err.println("Could not find schema "+ publicSchemaName +
							" in repository, trying the default hdm schema: "+hdmSchemaName);
					// cannot retrieve public schema, try using hdm schema instead
					hdmSchema = Schema.getKnownSchema(hdmSchemaName);
				}
			}
			if (hdmSchema != null)
			{
				publishPeerLocationMap(hdmSchema,publicSchemaName);
				System.out.println("done"+line);
			}
		}

		//9. implement a HDM schema as a public schema if necessary
		// the public schema = the global name (public-schema) used in the collaboration mapping
		if ((execCode & EXEC_IMPLEMENT_SCHEMA) == EXEC_IMPLEMENT_SCHEMA)
		{
			System.out.println("Implementing public schema..."+publicSchemaName);
			Schema is= implementSchema(hdmSchemaName);
			System.out.println((is !=null?"succeeded":"failed")+line);
		}

		
		//10. join global network if necessary
		if (peer != null && (execCode & EXEC_JOIN_GLOBAL_NETWORK) == EXEC_JOIN_GLOBAL_NETWORK)
		{
			joinDomain();
			System.out.println("Joined global network"+line);
		}

		return peer;
	}

	
	/**
	 * Executes P2P workflow with the execution code given in the "aW" 
	 * option argument
	 * @return the peer created
	 * @throws AutoMedException 
	 */
	public Peer execute() throws AutoMedException
	{
		// "aW" must be present and numeric; otherwise Integer.parseInt throws
		// NumberFormatException.
		String optVal = cmd.getOptionValue("aW");
		int execCode = Integer.parseInt(optVal);

		// The emulator bit sends the whole code, other bits included, to executeEmu.
		boolean emu = (execCode & EXEC_EMULATOR) == EXEC_EMULATOR;
		if (emu)
			return executeEmu(execCode);
		else
			return execute(execCode);
	}

	/**
	 * Reads the public schema name from the "aPS" option argument
	 * @return publicSchemaName
	 */
	public String getSchemaName()
	{
		// Without a command line the current field value is returned, which is null until it is
		// set.
		if (cmd != null)
		{
			publicSchemaName = cmd.getOptionValue("aPS");
		}
		return publicSchemaName;
	}

	/**
	 * Getter for extSchemaName
	 * @return extSchemaName
	 */
	public String getExtSchemaName()
	{
		return extSchemaName;
	}

	/**
	 * Getter for hdmSchemaName
	 * @return hdmSchemaName
	 */
	public String getHDMSchemaName()
	{
		// This is null until init() has run.
		String name = hdmSchemaName;
		return name;
	}

	/**
	 * Instantiate the peer if necessary; the peer's configuration must be defined by the command line
	 * @throws AutoMedException
	 */
	protected Peer createPeer() throws AutoMedException
	{
		return this.createPeerInstance();
	}
	
	/**
	 * Instantiate the peer. The peer's configuration is defined by the command line options.
	 * @throws AutoMedException
	 */
	protected Peer createPeerInstance() throws AutoMedException
	{
		String peerName = null;
		String peerDesc = null;
		String repCfgFile = null;
		String p2pcfg = null;
		String optVal = null;
		
		// Name precedence: "aH", then the host part of the "s" host:port value, then "test"
		// followed by the current time in milliseconds.
		if (cmd.hasOption("aH"))
		{
			peerName = cmd.getOptionValue("aH");
		}
		// get hostname from the host:port information
		else if (cmd.hasOption("s"))
		{
			String selfHostPort = cmd.getOptionValue("s");
			peerName = Util.split(selfHostPort, ":")[0];
		}
		else
			peerName = "test"+System.currentTimeMillis();

		optVal = cmd.getOptionValue("aN");
		if (optVal != null)
			peerDesc = optVal;
		else
			peerDesc = "Peer "+peerName;

		optVal = cmd.getOptionValue("aC");
		if (optVal != null) repCfgFile = optVal; 

		optVal = cmd.getOptionValue("aF");
		if (optVal != null) p2pcfg = optVal; 
	
		// if debugging information has been specified, set new debugging level
		optVal = cmd.getOptionValue("aD");
		if (optVal != null) 
		{
			// The level is passed as if it were a "-d <level>" argument pair.
			Debugger.setSectionDebugLevel( 
				new String[] {"-d",optVal}); 
		}
			
		Properties props = new Properties();
		props.setProperty("p2p.description",peerDesc);
		
		Peer ampeer = Peer.newPeer(peerName,new PeerStateHandler(),repCfgFile,p2pcfg,
				true, props);
		return ampeer;
	}
	
	/**
	 * Create the DHT protocol taking the information from the configuration file specified in the "aF"
	 * option argument (p2pcfg.xml if not given).
	 * @throws AutoMedException
	 */
	protected AutoMedDHTImpl initDHTProtocol() throws AutoMedException
	{
		AutoMedDHTImpl dht = null;
		String optVal = cmd.getOptionValue("aF");
		String p2pcfg = null;
		if (optVal != null) p2pcfg = optVal;
		// Falls back to "p2pcfg.xml" when "aF" is absent.
		if (p2pcfg == null) p2pcfg = "p2pcfg.xml";
	
		// The config file must be set before AppToolKit.getConfig() reads it.
		AppToolKit.setConfigFile(p2pcfg);
		DHTConfiguration config  = SMRControllerChord.getDefaultEmulatorConfiguration(AppToolKit.getConfig(),cmd);
		
		try
		{
			// The cast sits inside the try, so a wrong return type is also wrapped in
			// AutoMedException.
			dht = (AutoMedDHTImpl) super.initialize(
				(short) 1,
				(short) 0,
				"owdhtshell", cmd, config);
		}
		catch (Exception e)
		{ 
			throw new AutoMedException("Failed to initialise DHT protocol", e);
		}
			
		return dht;
	}

	
	/**
	 * Publishes the given schema to the DSP
	 * @param s
	 * @throws AutoMedException
	 */
	protected void	publishSchema(Schema s,String globalName) throws AutoMedException
	{
		// Published under the schema's local name, with globalName as the public name it maps to.
		String sname = s.getName();
		peer.getSICP().publishSchema(sname,globalName, "Schema "+sname+" from peer "+peer.getName());
	}
	
	/**
	 * Publishes the given schema to the global schema index
	 * @param s
	 * @throws AutoMedException
	 */
	protected void	publishSchemaToIndex(Schema s) throws AutoMedException
	{
		int feature = 0;
		indexer.indexSchemaByName(s,feature);
	}

	/**
	 * Publishes the schema keywords to the DSP
	 * @param s
	 * @param sname
	 * @return
	 * @throws AutoMedException
	 */
	protected Map publishKeywords(Schema s,String sname) throws AutoMedException
	{
		Map keywordMap = DataToolKit.getKeywords(s, true);
		peer.getSICP().advertiseKeywords(sname, keywordMap);
		return keywordMap;
	}

	/**
	 * Indexes the schema neighbourhoods in the global schema index for the given feature
	 * @param s
	 * @param globalName
	 * @param feature
	 * @throws AutoMedException
	 */
	protected void	publishMetadata(Schema s,String globalName,int feature) throws AutoMedException
	{
		// The global name is excluded only when it differs from the schema's own name. For global
		// "S" and schema "pa_HDM_S", excludes is {"S"}; otherwise excludes stays null.
		String[] excludes = null;
		if (globalName != null && !globalName.equals(s.getName()))
		{
			excludes = new String[] {globalName};
		}
		String sname = globalName != null? globalName : s.getName();
		indexer.indexSchemaByNeighbourhoods(s,globalName,excludes,feature);
	}

	/**
	 * Publishes the schema metadata to the global schema index
	 * @param s
	 * @param sname
	 * @throws AutoMedException
	 */
	protected void	publishSchemaMetadata(Schema s,String sname) throws AutoMedException
	{
		// The publish* wrappers differ only in the feature code passed to publishMetadata.
		int feature = 64;
		publishMetadata(s, sname, feature);
	}

	/**
	 * Publishes the schema keyword map to the global schema index
	 * @param s
	 * @param sname
	 * @throws AutoMedException
	 */
	protected void	publishKeywordMap(Schema s,String sname) throws AutoMedException
	{
		int feature = 12;
		publishMetadata(s, sname, feature);
	}
	
	/**
	 * Publishes the schema metadata map to the global schema index
	 * @param s
	 * @param sname
	 * @throws AutoMedException
	 */
	protected void	publishMetadataMap(Schema s,String sname) throws AutoMedException
	{
		int feature = 16;
		publishMetadata(s, sname, feature);
	}

	/**
	 * Publishes the schema peer location map to the global schema index
	 * @param s
	 * @param sname
	 * @throws AutoMedException
	 */
	protected void	publishPeerLocationMap(Schema s,String sname) throws AutoMedException
	{
		int feature = 32;
		publishMetadata(s, sname, feature);
	}
	
	/**
	 * Asks for and fetches domain contacts to allow this peer to access the global network
	 * and connects to all other domains
	 * @throws AutoMedException 
	 */
	protected void joinDomain() throws AutoMedException
	{
		// Needs both peer and dht; joining is only attempted from execute() when a peer exists.
		Map domainContacts = peer.getNSP().askDomainContacts();
		String myDomain = peer.getPeerConfig().getFQDomain();
		
		if(domainContacts != null)
		{
			List contactArr = new LinkedList();
			try
			{
				int i=0;
				for (Iterator dit = domainContacts.entrySet().iterator(); dit.hasNext(); )
				{
					Map.Entry e = (Map.Entry) dit.next();
					String domain = (String) e.getKey();
					List dcontacts = (List) e.getValue();
					// avoid adding contact to my own domain (this can happen
					// if I am joining the network for the first time)
					if (!domain.equalsIgnoreCase(myDomain))
					{
						// Only the first contact of each domain is used; an empty contact list
						// makes get(0) throw.
						String contact = (String) dcontacts.get(0);
						MessagingAddress msgAddr = dht.getRoutingService().getMessagingProvider().getMessagingAddress(contact);
						contactArr.add(msgAddr);
						i++;
					}
				}
			} 
			catch (UnknownHostException e)
			{
				e.printStackTrace();
			}
			if (contactArr.size()>0)
			{
			System.out.println("Joining other domains via contacts: "+contactArr);
				dht.joinDomain(
					(MessagingAddress[]) contactArr.toArray(new MessagingAddress[contactArr.size()]));		
			}
			else
				System.out.println("P2PWorkflow.joinDomain(): no other domains exist");
		}
		else
			System.out.println("P2PWorkflow.joinDomain(): no other domains exist");
	}

	/**
	 * Implement the public schema.
	 * <br>The public schema is wrapped with {@link #wrapP2PSchema(String, String)}; if the named
	 * local schema exists it is conformed to the public schema (join/merge) and the pathway
	 * is advertised, otherwise the wrapped public schema is returned.
	 * @param localSchema	name of the local schema
	 * @return the implemented public schema
	 * @throws AutoMedException
	 */
	protected Schema implementSchema(String localSchema) 
	throws AutoMedException
	{
		Schema cs = null;
		
		// Returns null when no public schema name was given.
		if (publicSchemaName == null)
			System.err.print("public schema not specified");
		else
		{
			System.out.print("public schema "+publicSchemaName+"...");
			
			// Any schema already holding the public name is replaced by a fresh wrap.
			if (Schema.exists(publicSchemaName))
			{
				Schema.retract(publicSchemaName);
			}

			Schema ps = wrapP2PSchema(publicSchemaName,null);
			if (localSchema != null && Schema.exists(localSchema))
			// this is a join/merge operation
			{
				Schema ls = Schema.getKnownSchema(localSchema);
				// see if this peer can participate in the public schema
				cs = conformSchema(ls,ps);
				// The pathway is advertised only after the local schema has been conformed.
				peer.getSICP().advertisePathway(publicSchemaName);
			}
			else // this peer is a network creator
				cs = ps;
		}
	
		return cs;
	}
	
	/**
	 * Wrap a schema as public schema from a local public-schema source
	 * @param sname 	schema name
	 * @param newName	new schema name
	 * @return
	 * @throws AutoMedException
	 */
	protected Schema wrapP2PSchema(String sname, String newName) 
	throws AutoMedException
	{
		Schema s = null;
		
		if (peer != null)
			s = peer.getSICP().wrapSchema(sname,newName,null);
		
		return s;
	}
	
	/**
	 * Wrap data source using the old Wrapper Tool
	 * @return
	 * @throws AutoMedException
	 */
	public Schema[] wrapSchemaTool() throws AutoMedException
	{
		// Switches the global DSR default configuration to the peer's file when they differ. The
		// change stays in effect after this call.
		String ecfg=DSRConfiguration.getDefaultConfigFileName(), 
			ccfg=peer!=null?peer.getDSRConfigFileName():null;
		if (ccfg != null && !ccfg.equals(ecfg))
		{
			System.out.println("wrapSchemaTool: using DSR configuration file "+ccfg);
			DSRConfiguration.setDefaultConfigFileName(ccfg);
		}
		
		// wrap local data source
		WrapperToolDialog wt = new WrapperToolDialog(null);
		wt.displayDialog(null);
		Schema source = wt.getSourceSchema();
		Schema ams = wt.getAutomedSchema();
		// Returns null when the dialog produced no source schema, else {source, AutoMed schema}.
		Schema[] schemas = source!=null?new Schema[2]:null;
		if (schemas != null)
		{ 
			schemas[0]=source;
			schemas[1]=ams;
		}
		return schemas;
	}
	
	/**
	 * Wrap the local data source
	 * @return the wrapped schema
	 */
	protected abstract Schema wrapSchema()
	throws AutoMedException;


	/**
	 * Extend the referred schema 
	 * @return extended schema
	 */
	protected abstract Schema extendSchema(Schema s)
	throws AutoMedException;

	
	/**
	 * Conform second schema to the first so that both are syntactically equivalent;
	 * if they are not identical the two schemas are merged
	 * @param s1
	 * @param s2
	 * @return
	 */
	protected Schema conformSchema(Schema s1, Schema s2) 
	throws AutoMedException
	{
		Schema newSchema = null;
		
		try
		{
			// The identity transformation is tried first. If the schemas are not identical, both
			// are merged by name in the order s1, s2.
			newSchema = s1.applyIdentTransformation(s2);
		}
		catch (SchemasNotIdenticalException ex)
		{
			System.out.println("Schema "+s1.getName()+" and "+s2.getName()
				+" are not identical, trying to merge...");
			Collection schemas = new ArrayList();
			schemas.add(s1.getName());
			schemas.add(s2.getName());
			newSchema = QProcToolKit.mergeSchemas(schemas);
		}
		return newSchema;
	}

	/**
	 * Convert (part of) the given schema to HDM format (high-level -> LAV)
	 * @param s
	 * @return
	 */
	protected abstract Schema transformToHDM(Schema s)
	throws AutoMedException;

	/**
	 * Get the persistent attributes parsed from the command line
	 * @return a Map of String->String name-value pairs
	 */
	public Map getPersistentAttributes()
	{
		// Only options whose short name starts with "a" are kept. For values {"x","y"} the stored
		// value is "y", and options without values are skipped.
		Map m = new HashMap();
		
		if (cmd!= null)
		{
			Option[] opts = cmd.getOptions();
			for (int i = 0; i < opts.length; i++)
			{
				Option opt = opts[i];
				String param = opt.getOpt();
				if (param.startsWith("a"))
				{
					String[] values =  opt.getValues();
					if (values!=null)
					{
						// we don't allow many-to-many attributes
						String paramVal = values[values.length-1];
						m.put(param,paramVal);
					}
				}
			}
		}
	
		return m;
	}

}
