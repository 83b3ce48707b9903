package uk.ac.ic.doc.automed.p2p.son;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.CommandLine;

import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;
import ow.dht.ValueInfo;
import ow.id.ID;
import ow.messaging.util.MessagingUtility;

import uk.ac.evmerel.dcs.automed.qproc.QProcFormatter;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.cache.ObjectCache;

/**
 * SMR based on a Chord DHT
 * 
 * @see uk.ac.ic.doc.automed.p2p.son.SMRController
 */
public class SMRControllerChord implements SMRController {

    /**
     * The one instance shared by both getInstance methods. Whichever runs first creates it, and
     * shutdown clears it.
     */
    private static SMRControllerChord smr;

    private static Logger logger = Logger.getLogger("dht");

    public static final int ID_SIZE = 20;

    public static final String MSG_TRANSPORT = "UDP";

    public static final int PORT = 3997;

    public static final String ROUTING_STYLE = "Iterative";

    public static final String ALGORITHM = "Chord";

    public static final long TIME_OUT = 2000;

    public static final String HOME_DIR = AppToolKit.TMP_DIR;

    public static final String WORK_DIR = HOME_DIR + AppToolKit.FSEP + "dht";

    public static final String INITIAL_CONTACT = "localhost:3997";

    public static final String SELF_HOST = "localhost";

    public static final String STAT_COLLECTOR_ADDR = "localhost:8100";

    public static final String DIRECTORY_TYPE = "BerkeleyDB";

    /**
     * Time-to-live equal to 1 day.
     */
    private static final int TTL_DAY = 86400000;

    /**
     * Time-to-live which is used for putting data in SMR: one year.
     * TODO: Think about the proper value of TTL for data saved in the SMR repository!!!!!!!!!!!!!!!
     */
    public static final long TTL = 365L * TTL_DAY;

    private Peer peer;

    private AutoMedDHTImpl dht;

    private Properties props;

    private ObjectCache objCache;

    /**
     * The constructor which is created with an AutoMedPeer and a DHT
     * object.
     *
     * @param p the AutoMedPeer this SMR is connected to
     * @param dht the DHT object.
     * @param props properties
     * @throws SMRInitException
     */
    SMRControllerChord(AutoMedPeer p, DHT dht, Properties props) throws SMRInitException {
	this.peer = (Peer) p;

	this.props = props;
	if (props == null)
	    props = new Properties();

	// Only AutoMedDHTImpl is accepted, and any other DHT implementation fails this cast.
	this.dht = (AutoMedDHTImpl) dht;

	objCache = ObjectCache.getInstance();
    }

    /**
     * The constructor for SMR using Chord network.
     *
     * @param peerID
     *                source of unique ID for this peer
     * @param selfHost
     *                an optional hostname to use for this peer
     * @param selfPort
     *                an optional port number to use for this peer
     * @param p
     * @param props
     *                optional properties. Recognised properties are: 
     *                <ul>
     *                <li>'smr.msg.transport', values: {UDP|TCP}
     *                <li>'smr.routing.syle', value style: {'Recursive'|'Iterative'}
     *                <li>'smr.dht.algorithm', values: {'Chord'}
     *                <li>'smr.timeout', a long integer, in milliseconds
     *                <li>'smr.upnp.nat.traversal', values {'true'|'false'}
     *                <li>'smr.initial.contact', format: hostname:port
     *                </ul>
     * @throws SMRInitException
     */
    public SMRControllerChord(Object peerID, String selfHost, int selfPort, AutoMedPeer p,
                    Properties props) throws SMRInitException {
	peer = (Peer) p;
	this.props = props;

	objCache = ObjectCache.getInstance();

	ID myID = null;

	if (peerID == null) {
	    throw new SMRInitException("You must specify a peer id");
	}

	// Integer ids become a numeric ID of ID_SIZE bytes. Strings are hashed with SHA-1 over their
	// platform-default bytes. Any other object is hashed from its hashCode. ID_SIZE of 20 bytes
	// matches the SHA-1 digest length.
	if (peerID instanceof Integer) {
	    myID = ID.getID(BigInteger.valueOf(((Integer) peerID).intValue()), ID_SIZE);
	} else if (peerID instanceof String) {
	    myID = ID.getSHA1BasedID(((String) peerID).getBytes());
	} else {
	    myID = ID.getHashcodeBasedID(peerID, ID_SIZE);
	}

	if (Debugger.atSectionDebugLevel(3, 5)) {
	    uk.ac.ic.doc.automed.util.Logger.debug("SMRControllerChord", "<init>", "Creating a new Chord-based SMR for " + peerID + " (" + myID + ") ");
	}

	if (props == null)
	    props = new Properties();

	// Property names must be spelled exactly as here, including "smr.routing.syle".
	String transport = props.getProperty("smr.msg.transport", MSG_TRANSPORT);
	String rttype = props.getProperty("smr.routing.syle", ROUTING_STYLE);
	String algoName = props.getProperty("smr.dht.algorithm", ALGORITHM);
	String toutStr = props.getProperty("smr.timeout", String.valueOf(TIME_OUT));
	// With no initial contact the node does not join through anyone and starts its own overlay.
	String contact = props.getProperty("smr.initial.contact", null);

	long tout = -1;
	if (toutStr != null) {
	    tout = Integer.parseInt(toutStr);
	}

	init(myID, transport, rttype, algoName, selfHost, selfPort, contact, tout, props);
    } // SMR

    private void init(ID selfID, String transport, String rttype, String algoName,
                    String selfHost, int selfPort, String initialContact, long timeout, Properties props)
                    throws SMRInitException {
	try {
	    DHTConfiguration config = DHTFactory.getDefaultConfiguration();
	    config.setRoutingStyle(rttype);
	    config.setRoutingAlgorithm(algoName);
	    config.setMessagingTransport(transport);

	    // An unknown class name throws here and is reported as SMRInitException, like every other
	    // failure in this method.
	    String valueClassName = props.getProperty("smr.value.class", null);
	    if (valueClassName != null) {
		Class vcls = Class.forName(valueClassName);
		config.setValueClass(vcls);
	    }

	    String workDir = props.getProperty("smr.workdir", WORK_DIR);
	    String fsep = System.getProperty("file.separator");
	    // The working directory is per host. For example, selfHost "peerA" gives <workDir>/peerA,
	    // and a null selfHost gives <workDir>/nodeTest.
	    String nodeDir = workDir + fsep + ((selfHost != null) ? selfHost : "nodeTest");
	    config.setWorkingDirectory(nodeDir);
	    config.setDirectoryType(DIRECTORY_TYPE);
	    // Logging is set up before the DHT is created, so records from its construction already
	    // reach the log file.
	    initLogging(nodeDir, selfHost);
	    if (selfHost != null)
		config.setSelfAddress(selfHost);
	    if (selfPort > 0)
		config.setSelfPort(selfPort);
	    String natStr = props.getProperty("smr.upnp.nat.traversal", null);
	    boolean nat = false;
	    if (natStr != null) {
		nat = Boolean.parseBoolean(natStr);
	    }
	    config.setDoUPnPNATTraversal(nat);

	    if (timeout > 0) {
		config.setMaximumTTL(timeout);
	    }
	    // TODO: I need to clarify the TTL...
	    config.setDefaultTTL(TTL);
	    config.setMaximumTTL(TTL);

	    short appID = 1;
	    short appVer = 0;
	    config.setImplementationName(AutoMedDHTImpl.getName());

	    dht = (AutoMedDHTImpl) DHTFactory.getDHT(appID, appVer, config, selfID);

	    // Optional stat collector
	    String statAddress = props.getProperty("smr.stat.collector.address", null);
	    if (statAddress != null) {
		// The address is expected as "host:port".
		MessagingUtility.HostAndPort statsHostAndPort = MessagingUtility
		    .parseHostnameAndPort(statAddress);

		dht.setStatCollectorAddress(statsHostAndPort.getHostName(),
		                            statsHostAndPort.getPort());
	    }

	    // Join through the initial contact, if any
	    String joinHostName = null;
	    int joinPort = -1;

	    if (initialContact != null) {
		if (Debugger.atSectionDebugLevel(3, 5)) {
		    uk.ac.ic.doc.automed.util.Logger.debug("SMRControllerChord", "<init>", "Joining through contact: "
		                    + initialContact);
		}
		dht.joinOverlay(initialContact, PORT);
	    }

	    StringBuffer sb = new StringBuffer();
	    sb.append("DHT has been initialised with configuration:").append("\n");
	    sb.append("  app ID, version:   ").append(appID + ":" + appVer).append("\n");
	    sb.append("  DHT implementation:   ").append(
	                    config.getImplementationName() + ": " + dht.getClass().getName()).append("\n");
	    sb.append("  hostname:port:     " + dht.getSelfIDAddressPair().getAddress()).append("\n");
	    sb.append("  transport type:    " + config.getMessagingTransport()).append("\n");
	    sb.append("  routing algorithm: " + config.getRoutingAlgorithm()).append("\n");
	    sb.append("  routing style:     " + config.getRoutingStyle()).append("\n");
	    sb.append("  directory type:    " + config.getDirectoryType()).append("\n");
	    sb.append("  working directory: " + config.getWorkingDirectory()).append("\n");
	    sb.append("  initial contact: " + (initialContact != null ? initialContact : "Nil")).append("\n");
	    sb.append("  stat collector: " + statAddress).append("\n");
	    logger.info("SMRControllerChord.<init>:\n" + sb.toString());
	    if (Debugger.atSectionDebugLevel(3, 5))
		uk.ac.ic.doc.automed.util.Logger.debug("SMRControllerChord", "init()", sb.toString());
	} catch (Exception e) {
	    throw new SMRInitException("Failed to obtain a DHT object.", e);
	}
    }

    /**
     * Initialising the logging directory for DHT
     */
    protected static void initLogging(String logDir, String hostName) throws IOException {
    	String[] logNames = { "routing", "messaging", "dht", "directory", "id" };
    	String fsep = System.getProperty("file.separator");

    	File f = new File(logDir);
    	if (!f.exists()) {
    		boolean mkdir = f.mkdirs();
    		// A failed mkdirs is only printed. Opening the FileHandler in the missing directory
    		// then throws IOException.
    		if (!mkdir) {
    			System.out.println("Failed to create the logging director: " + logDir);
    		}
    	}

    	String fname = "dht_" + hostName + ".log";
    	// One appending handler is shared by all five loggers. With a null hostName the file is
    	// "dht_null.log".
    	FileHandler fh = new FileHandler(logDir + fsep + fname, true);
    	fh.setFormatter(new QProcFormatter());
    	for (int i = 0; i < logNames.length; i++) {
    		Logger logger = Logger.getLogger(logNames[i]);
    		// Records go only to the file and not to parent handlers such as the console.
    		logger.setUseParentHandlers(false);
    		logger.addHandler(fh);
    		logger.setLevel(Level.FINEST);
    	}
    }

    /**
     * Puts multiple key/value pairs into DHT
     *
     * @param keyableItems A map containing key/value pairs.
     * @throws SMRException
     */
    private void insert(Map keyableItems) throws SMRException {
    	if (dht == null) {
    		throw new SMRException("DHT service has not been initialised!");
    	}

    	// Kept outside the loop so the error message names the entry that failed.
    	String kstr = null;
    	Serializable val = null;

    	try {
    		// Entries are put one at a time with no rollback, so if one fails, the entries before
    		// it stay stored. Keys must be Strings and values Serializable, or the cast fails and
    		// is reported as an SMRException.
    		for (Iterator it = keyableItems.entrySet().iterator(); it.hasNext();) {
    			Map.Entry e = (Map.Entry) it.next();
    			kstr = (String) e.getKey();
    			// To provide a safe and efficient conversion of the strings into
    			// keys!
    			ID target = ID.getSHA1BasedID(kstr.getBytes(), ID_SIZE);
    			val = (Serializable) e.getValue();
    			dht.put(target, val, TTL);
    		}
    	} catch (Exception e) {
    		throw new SMRException("Failed to put object [" + kstr + "," + val + "] " +
    			"in the SMR repository", e);
    	}

    }

    /**
     * Gets an instance of the SMR manager
     *
     * @param pid
     *                source of unique ID for this peer
     * @param selfHost
     *                an optional hostname to use for this peer
     * @param selfPort
     *                an optional port number to use for this peer
     * @param peer
     *                the AutoMedPeer who instantiated this SMR
     * @param props
     *                application specific properties
     * @return the singleton instance of the SMRControllerChord
     * @throws SMRInitException
     *                 A SMRInitException will be thrown if this method
     *                 encounters any error during initialising the SMR object.
     */
    public static SMRControllerChord getInstance(Object pid, String selfHost, int selfPort,
                    AutoMedPeer peer, Properties props) throws SMRInitException {
	// While an instance exists, the arguments of later calls are ignored and the existing instance
	// is returned.
	if (smr == null) {
	    smr = new SMRControllerChord(pid, selfHost, selfPort, peer, props);
	}
	return smr;
    }

    /**
     * Gets an instance of an SMR which is connected to the specified {@link DHT}
     * object and {@link AutoMedPeer} object.
     *
     * @param peer
     *                the AutoMedPeer this SMR is to be connected to
     * @param dht
     *                the DHT object this SMR is to be connected to
     * @param props
     *                application configuration parameters.
     * @return the singleton instance of the SMRControllerChord
     * @throws SMRInitException
     */
    public static SMRControllerChord getInstance(AutoMedPeer peer, DHT dht, Properties props)
                    throws SMRInitException {
	if (smr == null) {
	    smr = new SMRControllerChord(peer, dht, props);
	}
	return smr;
    }

    /**
     * Puts a value into DHT.
     *
     * @param keyable
     *                a string used as the key
     * @param value
     *                an arbitrary object
     * @return hexadecimal key string for this object
     * @throws SMRException
     * @see uk.ac.ic.doc.automed.p2p.son.SMRController#put(java.lang.String,
     *      java.io.Serializable)
     */
    public String put(String keyable, Serializable value) throws SMRException {
	return put(dht, keyable, value);
    }

    /**
     * Puts a value into Chord-based DHT. This is a generic static method for use by objects other than this SMR.
     *
     * @param dht dht object
     * @param keyable
     *                a string used as the key
     * @param value
     *                an arbitrary object
     * @return hexadecimal key string for this object
     * @throws SMRException
     * @see uk.ac.ic.doc.automed.p2p.son.SMRController#put(java.lang.String,
     *      java.io.Serializable)
     */
    public static String put(DHT dht, String keyable, Serializable value) throws SMRException {
	try {
	    // With no DHT this returns null without storing anything, rather than throwing.
	    if (dht == null) {
		System.out.println("DHT object is not initialised!");
		return null;
	    }

	    // The key is the SHA-1 of keyable encoded with the DHT's value encoding. get derives its
	    // key the same way, and the two must stay identical or stored values cannot be found
	    // again.
	    ID key = ID.getSHA1BasedID(keyable.getBytes(dht.getConfiguration()
		    .getValueEncoding()));
	    dht.put(key, value, TTL);
	    return key.toString();
	} catch (Exception e) {
	    throw new SMRException("Failed to put object [" + keyable + "," + value + "] " +
	    		"in the SMR repository", e);
	}
    }

    /**
     * Gets all values retrieved by keyable from the DHT.
     *
     * @param keyable
     *                string used as the key
     * @param listener
     *                listener for asynchronous callback. Not used
     * @return collection of result values
     * @throws SMRException
     * @see SMRControllerChord#get(String, Object, boolean)
     */
    public Collection get(String keyable, Object listener) throws SMRException {
	return get(keyable, listener, false);
    }

    /**
     * Retrieves all items retrieved by keyable from the DHT.
     *
     * @param keyable
     *                string used as the key
     * @param listener
     *                listener for asynchronous callback. Not used
     * @param raw
     *                a flag indicating whether to return raw values. If false
     *                then only return values
     * @return collection of result values (empty if key does not exist)
     * @throws SMRException
     */
    public Collection get(String keyable, Object listener, boolean raw) throws SMRException {
	try {
	    // Same key derivation as put, so a value stored under a string is read back with that
	    // string.
	    ID key = ID.getSHA1BasedID(keyable.getBytes(dht.getConfiguration()
		    .getValueEncoding()));
	    Set items = dht.get(key);
	    if (raw) {
		return items;
	    } else {
		// A HashSet collapses equal values into one, and null ValueInfo entries are skipped. With
		// raw set, the set from the DHT is returned unchanged.
		Collection ritems = new HashSet();
		if (items != null) {
		    for (Iterator it = items.iterator(); it.hasNext();) {
			ValueInfo ritem = (ValueInfo) it.next();
			if (ritem != null)
			    ritems.add(ritem.getValue());
			    }
		}
		return ritems;
	    }
	} catch (UnsupportedEncodingException ex) {
	    throw new SMRException("Failed to generate key from " + keyable, ex);
	}
    }

    /**
     * Returns an object containing properties used to initiate this SMR.
     *
     * @return properties used to initialise SMR
     */
    public Properties getProperties() {
	return props;
    }

    /**
     * This implementation of query always throws a NotImplementedException.
     *
     * @see uk.ac.ic.doc.automed.p2p.son.SMRController#query(java.lang.String,
     *      java.lang.String, java.lang.Object)
     */
    public void query(String typeName, String query, Object listener) throws SMRException {
	throw new NotImplementedException("This method is not used in Chord");
    }

    /**
     * Display current node status.
     *
     * @param out the stream receiving the routing information.
     */
    public void displayStatus(OutputStream out) {
	if (dht != null) {
	    // A PrintStream receives one println. Other streams get raw bytes in the platform default
	    // charset and are flushed, and write errors are printed, not thrown. Nothing is written
	    // when there is no DHT.
	    if (out instanceof PrintStream) {
		PrintStream ps = (PrintStream) out;
		ps.println("STATUS REPORT:\n--------------" + "\nID and address:" + dht.getSelfIDAddressPair() +
                		"\nRouting: " + "\n" + dht.getRoutingTableString() + "\nLast key: " + dht.getLastKeyString());
	    } else {
	    	try {
	    		out.write(new String("STATUS REPORT:\n--------------").getBytes());
	    		out.write(new String("\nID and address:" + dht.getSelfIDAddressPair()).getBytes());
	    		out.write(new String("\nRouting: " + "\n" + dht.getRoutingTableString()).getBytes());
	    		out.write(new String("\nLast key: " + dht.getLastKeyString()).getBytes());
	    		out.flush();
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }
	}
    }

    /**
     * Gets the AutoMedPeer who instantiated this SMR.
     *
     * @return the AutoMedPeer who instantiated this SMR.
     */
    public AutoMedPeer getPeer() {
	return peer;
    }

    /**
     * Generate a default DHTConfiguration object
     *
     * @param p2pcfg p2p configuration
     * @param cmd command line
     * @return DHTConfiguration
     */
    public static DHTConfiguration getDefaultEmulatorConfiguration(AppToolKit.NodeConfig p2pcfg, CommandLine cmd) {
	String routingStyle = ROUTING_STYLE;
	String protocol = MSG_TRANSPORT;

	try {
	    routingStyle = p2pcfg.getProperty("routingStyle", ROUTING_STYLE);
	    protocol = p2pcfg.getCommProtocol();
	} catch (AutoMedException ex) {
	    ex.printStackTrace();
	}
	protocol = protocol.toUpperCase();

	DHTConfiguration config = DHTFactory.getDefaultConfiguration();
	config.setRoutingStyle(routingStyle);
	config.setRoutingAlgorithm(ALGORITHM);

	config.setMessagingTransport(protocol);
	
	// The -s option holds host:port, and only the host part is used. For example, "node1:3997"
	// gives "node1".
	String selfHostPort = cmd.getOptionValue('s');
    String selfHost = null;
    if (selfHostPort != null) {
    	selfHost = Util.split(selfHostPort, ":")[0];
    }
    String peerName = DataToolKit.getPeerName();

	String workDir = WORK_DIR;
	String fsep = System.getProperty("file.separator");
	// Here the directory is named after the peer name, while the log file is named after the -s
	// host when one is given.
	String nodeDir = workDir + fsep + ((peerName != null) ? peerName : "nodeTest");
	config.setWorkingDirectory(nodeDir);

	config.setDirectoryType(DIRECTORY_TYPE);
	try {
	    // A logging failure is printed and the configuration is still returned.
	    initLogging(nodeDir, ((selfHost == null) ? peerName : selfHost));
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

	// TODO: I need to clarify the TTL
	config.setDefaultTTL(TTL);
	config.setMaximumTTL(TTL);

       	config.setImplementationName(AutoMedDHTImpl.getName());

	return config;
    }

    /**
     * Stops this SMR by shutting down the underlying dht
     *
     * @see uk.ac.ic.doc.automed.p2p.son.SMRController#shutdown()
     */
    public void shutdown() {
	if (dht != null) {
	    dht.stop();
	    // The singleton is cleared only when a DHT exists. After that, the next getInstance builds
	    // a new controller, and isConnected returns false on any old instance.
	    smr = null;
	}
    }

    /**
     * Checks if this SMR is connected with an {@link DHT} object.
     *
     * @return true/false
     */
    public boolean isConnected() {
	return smr != null && dht != null;
    }

    /**
     * Gets the address of this Peer
     *
     * @return the address of this peer, or null if the DHT is not set
     * @see uk.ac.ic.doc.automed.p2p.son.SMRController#getAddress()
     */
    public String getAddress() {
	// Returns null when no DHT is set.
	if (dht != null) {
	    return dht.getSelfIDAddressPair().getAddress().toString();
		}
	return null;
	}

}
