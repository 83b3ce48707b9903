/*
 * Runs a P-Grid peer that sets up logging and data directories, starts the shared P-Grid service,
 * registers a text type handler, inserts ten demo items, joins the network, and then blocks
 * forever. Queries go through the index service, and results come back either to a given
 * SearchListener or to this object, which prints them and shows a dialog. The nested BootstrapPeer
 * runs a listening peer with the same type registered but no content.
 */
package uk.ac.ic.doc.automed.p2p.son;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

import javax.swing.JOptionPane;

import p2p.basic.GUID;
import p2p.index.Index;
import p2p.index.IndexEntry;
import p2p.index.IndexFactory;
import p2p.index.Query;
import p2p.index.Type;
import p2p.index.TypeHandler;
import p2p.index.events.SearchListener;

import pgrid.Constants;
import pgrid.interfaces.basic.PGridP2P;
import pgrid.interfaces.basic.PGridP2PFactory;
import pgrid.interfaces.index.PGridIndexFactory;
import pgrid.util.logging.FlushedStreamHandler;
import pgrid.util.logging.LogFormatter;

import uk.ac.ic.doc.automed.p2p.son.index.TextTypeHandler;
import uk.ac.ic.doc.automed.util.DateUtil;

public class PGridApp implements SearchListener {

	protected static String fsep = File.separator;
	
	/**
	 * dataDir is built from pgridDir once, at class initialisation, so later changes to pgridDir
	 * do not reach it.
	 */
	protected static String pgridDir = "/tmp/pgrid";
	protected static String dataDir =  pgridDir + fsep + "data";
	
	protected static String logFile = "pgrid";
	
	protected PGridP2PFactory p2pfac;
	protected PGridP2P pgrid;
	protected Index indexService;
	protected Type type;
    
	protected PGridIndexFactory indexFactory;
	
	
	protected PGridApp(){
	}
	
	public PGridApp(int pid) {
		this(pid, -1);
	}	

    /**
     * Order matters: createPeer sets pgrid, and indexFactory must be set before initStorage uses
     * both. Because runDaemon loops forever, this constructor never returns.
     */
    public PGridApp(int pid, int localPort) {
       /* create a new instance of p2pgrid*/
    	createPeer(pid, localPort);

    	/* start the indexing service */
    	indexFactory = PGridIndexFactory.sharedInstance(); 

    	initStorage(pid);

    	runDaemon();
    }    

    protected void createPeer(int pid){
    	createPeer(pid, -1);
    }

    
    protected void createPeer(int pid, int localPort){
    	//init logger
    	Constants.LOGGER.setUseParentHandlers(false);

    	LogFormatter logFormatter = new LogFormatter();
    	StreamHandler eHandler = new FlushedStreamHandler(System.err, logFormatter);
    	eHandler.setLevel(Level.WARNING);

    	StreamHandler outHandler = new FlushedStreamHandler(System.out, logFormatter);
    	Constants.LOGGER.addHandler(outHandler);
    	
    	/* root of the log dir */
    	Constants.LOG_DIR = pgridDir + fsep;
    	
    	// For pid 3 the log file is "pgrid3.log", under LOG_DIR.
    	String lf = logFile + pid + ".log"; 
    	Constants.initLogger(null, 3, true, lf);

    	/* set the data dir */
    	String pdir = DateUtil.getDateString();
    	// A negative pid, as from main with no arguments, uses a date string as the data
    	// subdirectory instead of the pid.
    	if (pid >= 0){
    		pdir = pid+"";
    	}
    	Constants.DATA_DIR = PGridApp.dataDir + fsep + pdir + System.getProperty("file.separator");

    	Properties properties = new Properties();

    	/*start the service*/
    	pgrid = PGridP2P.sharedInstance();

    	// LocalPort is only set for a positive port, so -1 leaves P-Grid's own default.
    	if (localPort > 0){
	    	properties.setProperty("LocalPort", localPort + "");
    	}
    	pgrid.init(properties);

    	
    }
    
    
    protected Index initStorage(int pid){
    	/* add a dummy index to the application to enable search */
    	indexService = indexFactory.createIndex(pgrid);
    	type = indexFactory.createType("DemoType");
    	TypeHandler handler = new TextTypeHandler(type);
    	indexFactory.registerTypeHandler(type, handler);
    	/* add some content */
    	Vector items = new Vector();
    	// Inserts items (pid-1)*10 up to pid*10-1; for pid 3 that is "item20" to "item29", and for
    	// pid -1 it is "item-20" to "item-11". Items are inserted before the peer joins the
    	// network.
    	for (int i = (pid-1)*10; i < pid * 10; i++){
    		IndexEntry item = indexFactory.createIndexEntry(type, "item" + i);
    		items.add(item);
    	}
    	indexService.insert(items);
    	
    	/* join the network */
    	pgrid.join();		
    	return indexService;
    }
    

    
    
    public void shutdown(){
    	if (pgrid != null){
    		pgrid = null;
    	}
    }
    
    public void doQuery(String queryStr, SearchListener listener, p2p.index.Type qtype){
    	// A null qtype falls back to the type registered in initStorage, and a null listener sends
    	// results to this object.
    	p2p.index.Type t = (qtype != null)? qtype:type;
    	Query query = indexFactory.createQuery(t, queryStr);

    	if (listener != null){
        	indexService.search(query, listener);    		
    	}else{
        	indexService.search(query, this);
    	}
    }
    
    public void doRangedQuery(String keyword, String lower, String upper, SearchListener l, p2p.index.Type qtype){
    	p2p.index.Type t = (qtype != null)? qtype:type;
    	// Lower and upper bounds are prefixed with the keyword and "~~~"; keyword "age" with
    	// bounds "10" and "20" gives the range "age~~~10" to "age~~~20".
    	String delim = "~~~";
    	String qlower = keyword + delim + lower;
    	String qupper = keyword + delim + upper;
    	Query query = indexFactory.createQuery(t, qlower, qupper);

    	if (l != null){
        	indexService.search(query, l);    		
    	}else{
        	indexService.search(query, this);
    	}
    }
    
    /**
     * Keeps the calling thread alive by sleeping in ten-second steps forever; an interrupt is
     * printed and the loop goes on.
     */
    public  void runDaemon(){
		while (true){
			try {
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }
    
    
    /**
     * Starts a listening peer whose data goes to a "boot" subdirectory and whose log file is
     * "pgridboot.log".
     */
    public static class BootstrapPeer {
    	
        public static void main(String[] argv) {
        	System.out.println( "starting P-Grid server [3.0] ..." );

        	//init logger
        	Constants.LOGGER.setUseParentHandlers(false);

        	LogFormatter logFormatter = new LogFormatter();
        	StreamHandler eHandler = new FlushedStreamHandler(System.err, logFormatter);
        	eHandler.setLevel(Level.WARNING);
        	Constants.LOGGER.addHandler(eHandler);

        	String fsep = File.separator;
            Constants.DATA_DIR = PGridApp.dataDir + fsep+"boot" + System.getProperty("file.separator");
            Constants.LOG_DIR = PGridApp.pgridDir + fsep;
            boolean verboseMode = true; int debugMode = 3;
            String lf = PGridApp.logFile + "boot.log";
            Constants.initLogger(null, debugMode, verboseMode, lf);
             
        	PGridP2P pgrid = PGridP2P.sharedInstance();

        	/*start the service with default configuration*/
        	/*this is the bootstrap peer!!!*/
        	Properties props = new Properties();
        	// StartListener is set to "true" so this peer accepts incoming connections.
        	props.setProperty("StartListener", "true");
    		pgrid.init(props);

        	/* add a dummy index to this peer */
        	/* register type */
    		IndexFactory indexFactory = PGridIndexFactory.sharedInstance();
    		indexFactory.createIndex(pgrid);
    		p2p.index.Type type = indexFactory.createType("DemoType");
        	TypeHandler handler = new TextTypeHandler(type);
        	indexFactory.registerTypeHandler(type, handler);        	
            
        	pgrid.join();
        }
    }
    
    
    
    /**
     * The optional first argument is parsed as the pid; a non-numeric value throws
     * NumberFormatException.
     */
    public static void main(String[] args) {
    	int pid = -1;
    	if (args != null){
    		if (args.length > 0)
    		pid = Integer.parseInt(args[0]);    			
    	}

        new PGridApp(pid);
    }

	/**
	 * Prints each result entry's data, one per line, then shows them in a modal dialog, which
	 * blocks this callback until it is dismissed.
	 */
	@Override
	public void newSearchResult(GUID guid, Collection results) {
    	System.out.println("Search result received:");
    	StringBuffer sb = new StringBuffer();
		Iterator it = results.iterator();
		while (it.hasNext()){
			IndexEntry item = (IndexEntry) it.next();
			sb.append((item.getData()).toString()).append("\n");
		}
    	JOptionPane.showMessageDialog(null, sb.toString(), "Search result", JOptionPane.INFORMATION_MESSAGE);

	}

	@Override
	public void noResultsFound(GUID guid) {
    	System.out.println("No results found for search.");
	}

	public void searchFailed(GUID guid) {
    	System.out.println("Search failed.");
	}

	public void searchFinished(GUID guid) {
    	System.out.println("Search finished.");
	}

	public void searchStarted(GUID guid, String message) {
    	System.out.println("Search started.");
	}
	

}
