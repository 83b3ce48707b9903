/*
 * Runs an AutoMed peer on top of the DHT shell base class. It builds one option set (shell and
 * network options plus peer options), turns argument arrays or comma-separated option streams into
 * CommandLine objects with the GNU parser, and picks a P2P workflow class from the "aT" value,
 * optionally executing it. The workflow made by startApp is kept in wf, and getDHT and
 * getCommandLine read it. So init, which calls both, throws InconsistentException unless a
 * workflow has been set first. The two-argument readP2POptions throws here, so
 * getWorkflowInstanceByID only works when a subclass overrides it.
 */
package uk.ac.ic.doc.automed.p2p.apps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ow.dht.DHT;
import ow.messaging.util.AccessController;
import ow.tool.dhtshell.Main;
import ow.tool.dhtshell.XmlRpcDHTServer;
import ow.tool.dhtshell.commands.ClearCommand;
import ow.tool.dhtshell.commands.HaltCommand;
import ow.tool.dhtshell.commands.HelpCommand;
import ow.tool.dhtshell.commands.InitCommand;
import ow.tool.dhtshell.commands.PutCommand;
import ow.tool.dhtshell.commands.QuitCommand;
import ow.tool.dhtshell.commands.RemoveCommand;
import ow.tool.dhtshell.commands.ResumeCommand;
import ow.tool.dhtshell.commands.StatusCommand;
import ow.tool.dhtshell.commands.SuspendCommand;
import ow.tool.util.shellframework.Shell;
import ow.tool.util.shellframework.ShellServer;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.commands.ClearState;
import uk.ac.ic.doc.automed.p2p.commands.GetCommand;
import uk.ac.ic.doc.automed.p2p.commands.HistoryCommand;
import uk.ac.ic.doc.automed.p2p.commands.LocaldataCommand;
import uk.ac.ic.doc.automed.p2p.commands.QueryCommand;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflow;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflowBibTex;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflowDSP;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflowSQL;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflowUser;
import uk.ac.ic.doc.automed.p2p.workflow.P2PWorkflowXML;
import uk.ac.ic.doc.automed.reps.IllegalOperationException;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * A generic P2P application to be instantiated by the AppFactory.
 */
public class MainApp extends Main{
		
	/**
	 * Set only by startApp; it stays null until then, and getDHT and getCommandLine throw while it
	 * is null.
	 */
	private P2PWorkflow wf;
	
	/**
	 * Command classes handed to the ShellServer in init; the DHT shell's own commands are mixed
	 * with the P2P ones.
	 */
	private static final Class[] COMMANDS = {
		InitCommand.class,
		GetCommand.class,
        PutCommand.class, 
        RemoveCommand.class, 
        LocaldataCommand.class, 
        StatusCommand.class,
        HelpCommand.class, 
        QuitCommand.class,
        HaltCommand.class, 
        ClearCommand.class, 
        SuspendCommand.class, 
        ResumeCommand.class,
        QueryCommand.class, 
        HistoryCommand.class,
        ClearState.class
	};
	
	/**
	 * Matched with case-sensitive equals against the "aT" option value in newWorkflowInstance.
	 */
	public static final String TYPE_DSP="dsp";
	public static final String TYPE_SIMPLE="simple";
	public static final String TYPE_BIBTEX="bibtex";
	public static final String TYPE_SQL="sql";
	public static final String TYPE_XML="xml";
	public static final String TYPE_USER="user";
		
	/* (non-Javadoc)
	 * @see ow.tool.dhtshell.Main#getDHTOptions()
	 */
	protected Options getDHTOptions(){
		// Starts from the base class's initial options and adds the network and shell options that
		// init reads back: 'p', 'A', 'n' and 'x'.
		Options o = getInitialOptions();
		  
        o.addOption("s", "selfaddress", true, "self IP address");
        o.addOption("N", "no-upnp", false, "disable UPnP address port mapping");
        o.addOption("p", "port", true, "port number");
        o.addOption("A", "acl", true, "access control list file");
        o.addOption("n", "disablestdin", false, "disable standard input");
        // When set, init starts an XML-RPC server on the DHT contact port plus one.
        o.addOption("x","xmlrpc",false,"invoke an XML-RPC server");
        return o;
	}
	
	/**
	 * Get command line options for AutoMed P2P system
	 */
	public Options getCmdOptions(){
		// Adds the peer options, each of which takes an argument; "aT" selects the workflow class
		// and "aW" is parsed as an integer by SimpleWorkflow.execute.
		Options allOpts = getDHTOptions();
		//add some specific options for P2P systems
		allOpts.addOption("aPid", "peerid", true, "peer id");
        allOpts.addOption("aD", "debug", true, "AutoMed debug arguments (equivalent to -d)");
        allOpts.addOption("aC", "repcfgfile", true, "data source configuration file");
        allOpts.addOption("aF", "p2pcfgfile", true, "P2P configuration file");
        allOpts.addOption("aT", "wftype", true, "work flow type: "+TYPE_DSP+" | "+TYPE_SIMPLE);
        allOpts.addOption("aW", "wfeatures", true, "an integer to indicate the workflow features");
        allOpts.addOption("aH", "hostName", true, "automed peer address");
        allOpts.addOption("aN", "peerDesc", true, "peer description");
        allOpts.addOption(new Option("aPS", "publicSchema", true, "public schema"));
        allOpts.addOption(new Option("aDS", "dataSourceName", true, "the name of the data source (e.g. file name or database name)"));
        allOpts.addOption("peerURL", "peerURL", true, "automed peer URL");
        allOpts.addOption("peerName","peerName",true, "automed peer name");
        allOpts.addOption("dhtPort","dhtPort",true,"automed peer DHT port");
        
        return allOpts;
	}
	
	/**
	 * Prints one line per option, showing only the short name, its required flag and its
	 * description.
	 */
	protected void printHelp(){	
		Options options = this.getCmdOptions();
		Collection opts = options.getOptions();
		String colon = ": ";
		String dash = "-";
		String nl="\n";
        StringBuffer sb = new StringBuffer("Usage: "+this.getClass().getSimpleName()+" <Options>");
        sb.append("\n").append("Options:").append("\n");
		Iterator oit = opts.iterator();
		while(oit.hasNext()){
			Option opt = (Option)oit.next();
			sb.append(dash).append(opt.getOpt()).append(" (required="+opt.isRequired()+") ").append(colon).append(opt.getDescription()).append(nl);
		}
        System.out.println(sb.toString());
	}
	
	/**
	 * Start the App standing-alone (i.e. not as a part of Test App)
	 * @param pid
	 * @throws Exception
	 */
	public void startApp(String pid) 
	throws Exception{
		// Builds and executes the workflow, and stores it in wf so that the shell methods can
		// reach its DHT and command line.
		wf = this.getWorkflowInstanceByID(pid,true);
	}
	
	/**
	 * Get the P2P workflow for the peer with the given ID, using the
	 * options returned by readP2POptions for that peer.
	 * 
	 * @param pid the peer id
	 * @param execute whether to execute the workflow
	 * @return P2PWorkflow
	 * @throws AutoMedException
	 */
	public P2PWorkflow getWorkflowInstanceByID(String pid,boolean execute)
	throws AutoMedException{
		// Rejects a null id before any options are read.
		if(pid==null)
			throw new InconsistentException("A peer ID must be provided as an argument!");
		P2PWorkflow wf = null;
		Options opts = getCmdOptions();
		// Any failure, including the NotImplementedException from the base readP2POptions or an
		// error during execution, is rethrown as a single "Failed to parse arguments"
		// AutoMedException.
		try{
			CommandLine cmd =readP2POptions(opts,pid);
			wf = getWorkflowInstance(cmd,execute);
		}catch(Exception ex){
			throw new AutoMedException("Failed to parse arguments ",ex);
		}
		return wf;
	}
	
	/**
	 * Get a workflow without an existing peer.
	 * @param cmd  - the command line containing the processing type
	 * @param execute whether to execute the workflow
	 * @return P2PWorkflow
	 * @throws AutoMedException
	 */
	public static P2PWorkflow getWorkflowInstance(CommandLine cmd,boolean execute)
	throws AutoMedException
	{
		// A null peer means that no existing peer is given; SimpleWorkflow, for one, creates its
		// own peer on execute.
		return getWorkflowInstance(null,cmd,execute);
	}
	
	/**
	 * Get a workflow from the given arguments without executing it.
	 * odht and dsType are not used; the type is taken from args.
	 * @param p
	 * @param odht
	 * @param dsType
	 * @param args
	 * @return
	 * @throws IllegalOperationException
	 */
	public P2PWorkflow getWorkflowInstance(Peer p,AutoMedDHTImpl odht,String dsType,String...args)
	throws IllegalOperationException{
		P2PWorkflow wf = null;
		// Never executes the workflow, and a parse failure comes back as null rather than as an
		// exception, because the overload called here catches it.
		wf = getWorkflowInstance(p, args, false);
		return wf;
	}
	
	public P2PWorkflow getWorkflowInstance(Peer peer,String[] args,boolean execute){
		// Parse or construction errors are printed and null is returned, so callers must check for
		// null.
		try{
			Options opts = getCmdOptions();
			CommandLine cmd = parseArgs(opts,args);
			return getWorkflowInstance(peer,cmd,execute);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 
	 * @param peer
	 * @param cmd
	 * @param execute
	 * @return
	 * @throws AutoMedException
	 */
	protected static P2PWorkflow getWorkflowInstance(Peer peer,CommandLine cmd,boolean execute)
	throws AutoMedException
	{
		P2PWorkflow wf = null;
		// A missing "aT" gives null here, which the next method rejects with an AutoMedException.
		String dsType = cmd.getOptionValue("aT");
		wf = getWorkflowInstance(peer,dsType,cmd,execute);
		return wf;
	}
	
	/**
	 * 
	 * @param peer
	 * @param dsType
	 * @param cmd
	 * @param execute
	 * @return
	 * @throws AutoMedException
	 */
	public static P2PWorkflow getWorkflowInstance(Peer peer,String dsType,CommandLine cmd,boolean execute)
	throws AutoMedException
	{
		P2PWorkflow wf = null;
		if(dsType==null)
			throw new AutoMedException("workflow type is not specified.");
		wf = newWorkflowInstance(dsType,peer,cmd);
		// The workflow is otherwise returned only constructed, with no steps run.
		if(execute)
			wf.execute();
		return wf;
	}
	/**
	 * Instantiate a workflow of the given type
	 * => new workflow types need to be added here
	 * @param dsType
	 * @param peer
	 * @param cmd
	 * @return P2PWorkflow of given type, or null for an unknown type
	 */
	private static P2PWorkflow newWorkflowInstance(String dsType,Peer peer,CommandLine cmd){
		P2PWorkflow wf = null;
		// The caller has already excluded a null type; any type string not matched below leaves wf
		// null.
		if(dsType.equals(TYPE_SIMPLE))
			wf=new SimpleWorkflow(peer,cmd);
		else if (dsType.equals(TYPE_BIBTEX))
			wf=new P2PWorkflowBibTex(peer,cmd);
		else if (dsType.equals(TYPE_SQL))
			wf=new P2PWorkflowSQL(peer,cmd);
		else if (dsType.equals(TYPE_XML))
			wf=new P2PWorkflowXML(peer,cmd);
		else if(dsType.equals(TYPE_DSP))
			wf=new P2PWorkflowDSP(peer,cmd);
		else if (dsType.equals(TYPE_USER))
			wf=new P2PWorkflowUser(peer,cmd);
		return wf;
	}
	
	public void startShell(){
		// The empty argument array is enough because init ignores its args and reads options from
		// the workflow's command line.
		super.start(new String[0]);
	}
		
	protected Shell init(String[] args, BufferedReader in, PrintStream out, boolean interactive) {
        int shellPort = -1;
        AccessController ac = null;
        boolean disableStdin = false;
        boolean invokeXMLRPCServer = false;
        
        mainThread = Thread.currentThread();

        // Both calls throw InconsistentException if no workflow has been set yet.
        CommandLine cmd = this.getCommandLine();
        DHT dht = this.getDHT();
        Shell stdioShell = null;
        
        // With a null DHT, no server is set up and null is returned.
        if (dht != null) {
        	String optVal=cmd.getOptionValue('p');
            if (optVal != null) {
                // A non-numeric "-p" value throws NumberFormatException, which is not caught here.
                shellPort = Integer.parseInt(optVal);
            }
            optVal = cmd.getOptionValue("A");
            if (optVal != null) {
                try{
                    // A file that cannot be read gives no shell: the error is printed and null is
                    // returned.
                    ac = new AccessController(optVal);
                }catch(IOException e){
                    System.err.println("An Exception thrown:");
                    e.printStackTrace();
                    return null;
                }
            }
            if(cmd.hasOption('n')){
            	disableStdin = true;
            }
            
            if(cmd.hasOption('x')) {
            	invokeXMLRPCServer = true;
            }
            
            XmlRpcDHTServer rpcServer = null;
            if (invokeXMLRPCServer) {
	            rpcServer = new XmlRpcDHTServer(dht);
	            // The XML-RPC port sits next to the DHT port; for example, a contact port of 3997
	            // gives 3998.
	            int xmlrpcPort = dht.getConfiguration().getContactPort() + 1;
	            try {
					String url = rpcServer.start(xmlrpcPort, 100);
					System.out.println("Web and XML-RPC server: "+ url);
	            } catch (Exception e) {
	            	// If the server fails to start, init gives up and returns null, so no shell is
	            	// made.
	            	System.err.println("Failed to start a web server.");
	            	e.printStackTrace();
	                return null;
	            }
            }
            
            // This app and any RPC server are registered as interruptibles, so the shell server
            // can stop them.
            ShellServer shellServ = new ShellServer(COMMANDS, dht, shellPort, ac);
            shellServ.addInterruptible(this);
            if (rpcServer != null) {
            	shellServ.addInterruptible(rpcServer);
            }
            // With stdin disabled, the thread sleeps for Long.MAX_VALUE milliseconds until it is
            // interrupted; stdioShell stays null, so null is returned.
            if (disableStdin) {
            	try{
            		Thread.sleep(Long.MAX_VALUE);
            	}catch(InterruptedException e){
            	}
            }else {
                stdioShell = new Shell(in, out, shellServ, dht, interactive);
            }
        }

        return stdioShell;
    }
	
	
    /**
     * Get the instance of DHT which the P2PWorkflow refers to 
     * @return DHT
     */
	public DHT getDHT(){
		if(wf!=null)
			return wf.getDHT();
		// Reached whenever startApp has not run or did not set a workflow.
		throw new InconsistentException("DHT protocol has not been initialised");
	}
	
	/**
	 * Get access to the commandline
	 * @return
	 */
	public CommandLine getCommandLine(){
		if(wf!=null)
			return wf.getCommandLine();
		throw new InconsistentException("DHT Peer has not been initialised");
	}
	
	/**
     * A dummy workflow
     *
     */
    protected static class SimpleWorkflow extends P2PWorkflow{
    	public SimpleWorkflow(Peer peer,CommandLine cmd) {
			super(peer,cmd);
		}
    	
    	public Peer execute()
        throws AutoMedException{
    		System.out.println(this.getOptionsString());
    		System.out.println ("\n====================================================\n");
    		// Without a peer, the first call only creates one and returns it without running any
    		// numbered step.
    		if(this.peer==null){
    			this.peer = this.createPeer();
    			System.out.println ("Initialised peer "+this.peer.getName()+""+ "\n====================================================\n");
    		}else{
	    		// For example, aW=1 becomes 0 and aW=3 stays 3. A missing "aW" makes parseInt
	    		// throw NumberFormatException.
	    		int execCode = Integer.parseInt(cmd.getOptionValue("aW")); //the first code is initialisation
	    		if(execCode==1)execCode--;
	    		super.execute(execCode);
    		}
    		return peer;
    	}
    	
    	/**
    	 * Returns null, as do extendSchema and transformToHDM below, so this workflow produces no
    	 * schema.
    	 */
    	protected Schema wrapSchema() throws AutoMedException {
    		return null;
    	}
		
			protected Schema extendSchema(Schema s)
			throws AutoMedException {
				return null;
			}

			protected Schema transformToHDM(Schema s)
			throws AutoMedException {
				return null;
			}
    	
    }
    
	/**
	 * Uses GNU Parser to parse a set of arguments into a CLI
	 * @param opts
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public CommandLine parseArgs(Options opts,String[] args)
    throws Exception{
        // A ParseException for an unknown option or a missing value propagates to the caller.
        CommandLineParser parser = new GnuParser();     
        CommandLine cmd = parser.parse(opts,args);    
        return cmd;
	}
	
	/**
	 * Read one command line per data line of a comma-separated stream whose
	 * first line names the options. Only data lines numbered start..end are read
	 * (a negative bound means unbounded); values of matching existingOpts
	 * override those in the stream.
	 * @param existingOpts - options whose values take precedence
	 * @param opts - available options
	 * @param start
	 * @param end
	 * @param fin
	 * @return array of command lines, or null if none were read
	 * @throws AutoMedException
	 */
    public CommandLine[] parseArgs(Option[] existingOpts,Options opts,int start,int end,InputStream fin)
	throws AutoMedException{
        // Template from the header line: option names at even indices and null at odd ones. It
        // stays null until the header has been read.
        List lNamedArgs = null;
        List cmds = new ArrayList();
        
        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(fin));
	        String line = null;
	        // Counts the header fields before the first one starting with "+"; every column from
	        // there on is a positional argument.
	        int numFields=0;
	        // Counts data lines only (the header is not counted). It is incremented for every data
	        // line, whether or not that line is in range.
	        int lineno = 0;
	        while((line = br.readLine())!=null){
	            String[] namedArgs = null;
	            String[] unnamedArgs = null;
	        	String[] fields = Util.split(line,",");
	        	int flen = fields.length;
	        	if(lNamedArgs==null){
	        		lNamedArgs = new ArrayList();
	        		for(int i=0;i<flen;i++){		
	        			String field =  fields[i];
	        			// For example, the header "-aPid,-aT,+extra" gives numFields 2.
	        			if(field.startsWith("+"))break; //the remaining fields are unnamed arguments
	        			numFields++;
	        		}
	        		// Layout is name, value, name, value and so on; the values are filled in from
	        		// each data line.
	        		namedArgs = new String[numFields*2];
	        		for(int i=0;i<numFields;i++){		
	        			String field =  fields[i];
	        			namedArgs[i*2]=field;
	        		}
	        		Collections.addAll(lNamedArgs,namedArgs);
	        	}else{
	        		// A fresh array is made for each row so that values from the previous row
	        		// cannot carry over.
	        		namedArgs = new String[numFields*2];
	        		for(int i=0;i<numFields;i++){
	        			String field =  (String)lNamedArgs.get(i*2);
	        			namedArgs[i*2]=field;
	        		}
	        		boolean toread=true;
	        		if(start>=0)toread=lineno>=start;
	        		if(toread && end>=0)toread=lineno<=end;
	        		if(toread){
		        		for(int i=0;i<numFields;i++){
		        			// A row shorter than numFields throws ArrayIndexOutOfBoundsException
		        			// here, which the outer catch wraps.
		        			String fval = fields[i];
		        			// A literal "null" cell leaves the value null, so the whole pair is
		        			// dropped below, even if existingOpts has a value for it.
		        			if(!fval.equals("null")){
			        			String fname = namedArgs[i*2];
			        			boolean found=false;
			        			if(existingOpts!=null){
				        			for(int oi=0;oi<existingOpts.length;oi++){
				        				Option o = existingOpts[oi];
				        				String val = o.getValue();
				        				String oname = "-"+o.getOpt();
				        				// A column named "-aT" matches an existing option whose
				        				// short name is "aT"; that option's value wins, and if it
				        				// has none, the file value is kept.
				        				if(oname.equals(fname)){
				        					if(val!=null)
				        						namedArgs[i*2+1] = val;
				        					else
				        						namedArgs[i*2+1] = fval;
				        					found=true;
				        					break;
				        				}
				        			}
			        			}
			        			if(!found)	namedArgs[i*2+1] = fval;
		        			}
		        		}
		        		//HETEROGENEITY
		        		if(flen>numFields){
		        			unnamedArgs = new String[flen-numFields];
		        			for(int i=0;i<(flen-numFields);i++){
		        				String fval = fields[numFields+i];
		        				if(!fval.equals("null"))
		        					unnamedArgs[i]=fval;
		        			}
		        		}
		        		//Go through, collect args, and parse to produce CLI
		        		List larray = new ArrayList(); 
		        		Collections.addAll(larray,namedArgs);
		        		// A pair with a null value is removed entirely, and an empty value removes
		        		// only itself, leaving a bare flag. For example, [-aT, sql, -x, "", -aW,
		        		// null] becomes [-aT, sql, -x]. After a removal, the index is stepped back
		        		// so the next name is read correctly.
		        		for(int i=0;i<larray.size();i=i+2){
		        			int argIndex=i;
		        			int valIndex=i+1;
		        			Object val = larray.get(valIndex);
		        			if(val==null){
		        				larray.remove(argIndex);
		        				larray.remove(argIndex);
		        				i=i-2;
		        			}else if(val.equals("")){
		        				larray.remove(valIndex);
		        				i--;
		        			}
		        		}
		        		if(unnamedArgs!=null){
			        		for(int i=0;i<unnamedArgs.length;i++){
			        			String arg = unnamedArgs[i];
			        			if(arg!=null)
			        				larray.add(arg); //add as unnamed
			        		}
		        		}
		        		namedArgs = new String[larray.size()];
		        		larray.toArray(namedArgs);
		        		CommandLine cmd = null;
		        		CommandLineParser parser = new GnuParser();
		                try {
		                    // One bad row aborts the whole read instead of being skipped.
		                    cmd = parser.parse(opts,namedArgs);  
		                    cmds.add(cmd);
		                } catch (ParseException e) {
		                    throw new AutoMedException("There is an invalid option.",e);
		                }
					}
	        		lineno++; //count the data lines
	        	}
	        }	        	       
        }catch(Exception ex){
        	// Wraps every failure, including the AutoMedException thrown for a bad row just above.
        	throw new AutoMedException("Failed to read P2P options for range: "+start+","+end+" from file input stream",ex);
        }
        CommandLine[] pcmds = null;
        // Returns null rather than an empty array when no row was parsed.
        if(!cmds.isEmpty()){
	        pcmds = new CommandLine[cmds.size()];
	        cmds.toArray(pcmds);
        }
        return pcmds;
	}

    public CommandLine readP2POptions(Options existingOpts,String pid)
    throws AutoMedException{
    	// The stream overload below does the parsing once a subclass supplies an InputStream.
    	throw new NotImplementedException("Must be implemented by sub-classes to open a resource file to read options");
    }
    
    /**
     * Util method to read P2P CLI options from a Stream
     * @param existingOpts
     * @param pid
     * @param fin
     * @return
     * @throws AutoMedException
     */
    protected CommandLine readP2POptions(Options existingOpts,String pid,InputStream fin)
    throws AutoMedException{
        // First holds the header template; once the matching row is found, it is replaced by that
        // row's argument list.
        String[] namedArgs = null;
        String[] unnamedArgs = null;
        try{
            BufferedReader br = new BufferedReader(new InputStreamReader(fin));
	        String line = null;
	        int numFields=0;
	        while((line = br.readLine())!=null){
	        	String[] fields = Util.split(line,",");
	        	int flen = fields.length;
	        	if(namedArgs==null){
	        		for(int i=0;i<flen;i++){		
	        			String field =  fields[i];
	        			if(field.startsWith("+"))break; //the remaining fields are unnamed arguments
	        			numFields++;
	        		}
	        		namedArgs = new String[numFields*2];
	        		for(int i=0;i<numFields;i++){		
	        			String field =  fields[i];
	        			namedArgs[i*2]=field;
	        		}
	        	}
	        	else{
	        		// A row is chosen when its first cell equals pid, and only the first such row
	        		// is used. That cell also becomes the value of the first named column.
	        		String fpid = fields[0];
	        		if(fpid.equals(pid)){
		        		for(int i=0;i<numFields;i++){
		        			String fval = fields[i];
		        			// A "null" cell leaves the slot null, so that pair is removed by the
		        			// filtering loop below.
		        			if(!fval.equals("null")){
			        			namedArgs[i*2+1] = fval;
		        			}
		        		}
		        		//HETEROGENEITY
		        		if(flen>numFields){
		        			unnamedArgs = new String[flen-numFields];
		        			for(int i=0;i<(flen-numFields);i++){
		        				String fval = fields[numFields+i];
		        				if(!fval.equals("null"))
		        					unnamedArgs[i]=fval;
		        			}
		        		}
		        		List larray = new ArrayList(); 
		        		Collections.addAll(larray,namedArgs);
		        		for(int i=0;i<larray.size();i=i+2){
		        			int argIndex=i;
		        			int valIndex=i+1;
		        			Object val = larray.get(valIndex);
		        			if(val==null){
		        				larray.remove(argIndex);
		        				larray.remove(argIndex);
		        				i=i-2;
		        			}else if(val.equals("")){
		        				larray.remove(valIndex);
		        				i--;
		        			}
		        		}
		        		if(unnamedArgs!=null){
			        		for(int i=0;i<unnamedArgs.length;i++){
			        			String arg = unnamedArgs[i];
			        			if(arg!=null)
			        				larray.add(arg); //add as unnamed
			        		}
		        		}
		        		namedArgs = new String[larray.size()];
		        		larray.toArray(namedArgs);
		        		// Stops at the first match, so later rows with the same id are ignored.
		        		break;
					}
	        	}
	        }	 

        }catch(Exception ex){
        	throw new AutoMedException("Failed to read P2P options for peer "+pid+" from file input stream",ex);
        }
        CommandLine cmd = null;
        // An empty stream leaves namedArgs null, so null is returned. If no row matches, the
        // header template of names with null values is what gets parsed.
        if(namedArgs!=null){
	        // Copies the given options into a new Options set before parsing.
	        Options opts = new Options();
	        Collection optCol = existingOpts.getOptions();
	        Iterator oit = optCol.iterator();
	        while(oit.hasNext()){
	        	opts.addOption((Option)oit.next());
	        }
	        CommandLineParser parser = new GnuParser();
	        try {
	            cmd = parser.parse(opts,namedArgs);      
	        } catch (ParseException e) {
	            throw new AutoMedException("There is an invalid option.",e);
	        }
        }
        return cmd;
    }
    
    /**
     * Runs the base class start with the raw arguments; init then needs a workflow in wf.
     */
    public static void main(String[] args){
		MainApp app = new MainApp();
		app.start(args);
	}
		
}
