/*
 * Extends a standard DHT so a peer can answer keyword lookups and query-planner messages as well
 * as store and fetch values. Lookups share one path: a two-slot payload of key and tag number is
 * routed toward the key with the registered route callback, and the result is then either read
 * from a one-slot callback container or fetched by a direct message to the route's last hop.
 * prepareHandlers registers the per-tag message handlers, and several of them pass work to
 * planners from QPlannerFactory, chosen by the query message id and planner class held in the
 * RuntimeParameters. Each constructor stores itself in a static field read by getInstance and
 * getHostPort. setAppContext must run before any PUT is stored, or the indexing PUT handler throws
 * after storing.
 */
package uk.ac.ic.doc.automed.p2p.son.dht;

import java.io.IOException;
import java.io.Serializable;
import java.security.NoSuchProviderException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.dht.ByteArray;
import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.impl.DHTMessageFactory;
import ow.dht.impl.StandardDHTImpl;
import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;
import ow.messaging.MessagingAddress;
import ow.messaging.Signature;
import ow.routing.CallbackOnRoute;
import ow.routing.CallbackResultFilter;
import ow.routing.RoutingAlgorithmProvider;
import ow.routing.RoutingHop;
import ow.routing.RoutingResult;
import ow.routing.RoutingService;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.planner.P2PListener;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerAlgorithmRecursive;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerMain;
import uk.ac.ic.doc.automed.p2p.rank.distributed.DistributedPageRank;
import uk.ac.ic.doc.automed.p2p.routing.RoutingAlgorithmFactory;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.p2p.util.logging.LogThread;
import uk.ac.ic.doc.automed.p2p.util.logging.ProcessNode;
import uk.ac.ic.doc.automed.qproc.QueryMediator;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.queue.Queue;

/**
 * Overrides the inherited routing-algorithm, callback and handler hooks so routing uses the
 * project's algorithm factory and incoming tags reach the handlers below.
 */
public class AutoMedDHTImpl extends StandardDHTImpl{
    /**
     * init uses this value as the routing timeout and as the static, minimum and maximum messaging
     * timeout, so with timeout calculation off every wait uses the same fixed value.
     */
    public static final int KQUERY_TIMEOUT = 60000;
    /**
     * Assigned by every constructor, so it holds the most recently constructed instance and is
     * null until the first constructor finishes its super call.
     */
    private static AutoMedDHTImpl dhtInstance;
    final static Logger logger = Logger.getLogger("dht");
    /**
     * Holds P2PListener objects in the order they were added; created in init, which every
     * constructor path runs.
     */
    private List listeners; //TODO check if still required
    /**
     * Cached pool on which the GET_AND_FORWARD handler runs query planning, so the handler can
     * return its reply without waiting for planning to finish.
     */
    private ExecutorService threadPool;
    // debug section used for the Debugger checks of this class
    private static final int section = 20;

    public static String getName(){

        return "ADHT";
    }

    /**
     * Constructs a standard DHT service with default application ID/version.
     *
     * @param config         DHT parameters
     * @throws Exception when any required resource for the DHT is unspecified or invalid
     */
    public AutoMedDHTImpl(DHTConfiguration config, ID selfID) throws Exception {
        // Delegates with the library's all-accepting application ID and version to the
        // four-argument constructor, which runs init and assigns dhtInstance.
        this(Signature.getAllAcceptingApplicationID(),
                Signature.getAllAcceptingApplicationVersion(),
                config,selfID);
        dhtInstance = this;
    }

    /**
     * Constructs a standard DHT service with user-defined application ID/version.
     *
     * @param config             DHT parameters
     * @throws Exception when any required resource for the DHT is unspecified or invalid
     */
    public AutoMedDHTImpl(short applicationID,
                          short applicationVersion,
                          DHTConfiguration config, ID selfID)
            throws Exception {

        // init must follow super, because it writes to the inherited svcConfig and msgConfig and
        // needs them set up.
        super(applicationID, applicationVersion, config,selfID);
        init();
        dhtInstance = this;

    }

    public AutoMedDHTImpl(DHTConfiguration config, RoutingService routingSvc)  throws Exception  {

        // Uses a routing service supplied by the caller instead of building one from the
        // configuration; init still runs afterwards.
        super(config, routingSvc);
        init();
        dhtInstance = this;

    }

    public void addListener(P2PListener listener){

        // No duplicate check: a listener added twice receives each event twice.
        listeners.add(listener);
    }

    /**
     * Calls handleEvent on each listener in insertion order; the first AutoMedException stops the
     * loop, so later listeners miss that event, and the return value is always null.
     */
    public Object[] invokeListeners(Object source, Object data) throws AutoMedException{
        Iterator it = listeners.iterator();
        while(it.hasNext()){

            P2PListener l = (P2PListener)it.next();
            l.handleEvent(source,data);
        }
        return null;
    }

    /*********************************
     * EXTENDED DHT FUNCTIONS
     *********************************/
    protected RoutingAlgorithmProvider getRoutingAlgorithm(DHTConfiguration config)
            throws NoSuchProviderException {
        // Resolves the provider by the configured algorithm name through the project's
        // RoutingAlgorithmFactory; NoSuchProviderException from the factory passes through to the
        // caller.
        return RoutingAlgorithmFactory.getProvider(config.getRoutingAlgorithm());
    }

    protected byte getAlgorithmID(DHTConfiguration config)
            throws NoSuchProviderException {
        // Uses the same factory and the same configured name as getRoutingAlgorithm, so the
        // algorithm ID matches the provider chosen there.
        return RoutingAlgorithmFactory.getAlgorithmID(config.getRoutingAlgorithm());
    }


    private void init() throws AutoMedException{
        logger.fine("Initialise configuration settings...");
        svcConfig.setRoutingTimeout(KQUERY_TIMEOUT);
        // With calculation off and min, max and static all equal, no adaptive timeout can replace
        // KQUERY_TIMEOUT.
        msgConfig.setDoTimeoutCalculation(false);
        msgConfig.setStaticTimeout(KQUERY_TIMEOUT);
        msgConfig.setTimeoutMax(KQUERY_TIMEOUT);
        msgConfig.setTimeoutMin(KQUERY_TIMEOUT);
        listeners = new LinkedList();
        threadPool = Executors.newCachedThreadPool();


    }

    /**
     * Returns the last constructed instance, or null if none has been constructed yet.
     */
    public static AutoMedDHTImpl getInstance(){
        return dhtInstance;
    }

    /**
     * Null until setAppContext runs; PutAndIndexMessageHandler throws when a PUT succeeds while
     * this is still null.
     */
    private Indexer indexer;

    private AppContext cxt;
    public void setAppContext(AppContext cxt) {
        this.cxt = cxt;

        // The component is cast to Indexer, so the context must map Indexer.class to an Indexer
        // object.
        indexer = (Indexer)cxt.getComponent(Indexer.class);


    }

    public void joinDomain(MessagingAddress[] domainLevelContacts) {

        routingSvc.joinDomain(domainLevelContacts);

    }

    @Override
    public Set put(ID key, Serializable value, long ttl) throws Exception{

        // A null hashed secret is passed on to the four-argument put.
        return put(key,value,ttl,null);
    }

    @Override
    public Set put(ID key, Serializable value, long ttl, ByteArray hashedSecret) throws Exception{

        // Stores through the standard DHT; indexing happens in the PUT handler of the peer that
        // receives the value.
        return super.put(key,value,ttl,hashedSecret);
    }



    /**
     * These five tags mark messages handled at the target peer: the route callback collects no
     * local values for them, and route() sends them to the last hop as direct messages.
     */
    private boolean isKQueryType(int type){

        return type == Tag.KQUERY.getNumber() ||
                type == Tag.FETCH_MAPPINGS.getNumber() ||
                type == Tag.GET_COVERAGESETSSTATS.getNumber() ||
                type == Tag.GET_AND_FORWARD.getNumber() ||
                type == Tag.LUP_WFILTER.getNumber();
    }


    /**
     * Returns the set stored under key on the responsible peer. A QueryFilter is built only when
     * the keyword parameter is present, filterObjects is true and a range is found; for example,
     * with filterObjects false no filter is built and values come back unfiltered.
     */
    public Set get(ID key, Serializable params, final boolean blocking) {



        logger.info("---------------------------BEGIN: DHT GET --------------------------");
        // One-slot array given to the routing service; only the non-recursive branch reads slot 0
        // as the result.
        Serializable[] callbackResultContainer = new Serializable[1];


        RuntimeParameters parameters = (RuntimeParameters)params;

        boolean optFilter = false;
        boolean cs = false;
        if (parameters != null){
            optFilter = parameters.getBooleanParameter("qproc.option.filterObjects");
            cs = parameters.getBooleanParameter("qproc.option.filterCaseSensitive");
        }

        Object kw = parameters != null ? parameters.getParameter("qproc.current.keyword") : null;

        Object range = DataToolKit.getRange(parameters);

        QueryFilter qf = null;
        if(kw != null){
            qf = (optFilter && range != null) ?  new QueryFilter(kw,range,cs) : null;

        }

        // The payload layout [key, type] is what the route callback in prepareCallbacks reads; GET
        // is not a key-query type, so that callback gathers local values filtered by qf.
        Serializable[] args = new Serializable[2];
        args[0] = key;

        Integer typeI = new Integer(Tag.GET.getNumber());
        args[1] = typeI;

        // Asks for numTimesGets plus numSpareRootCandidates candidates, e.g. 1 + 2 = 3.
        RoutingResult routingRes = routingSvc.invokeCallbacksOnRoute(
                key,
                config.getNumTimesGets() + config.getNumSpareRootCandidates(),
                callbackResultContainer,
                qf, -1, args);

        logger.log(Level.FINE, "\n Peer: " + getDebugContext() + "\n Finished processing query on key: "
                + key
                + "\n Result: " + routingRes);

        Set resultSet = null;
        //fetch the query result from the target node specified by routingRes
        boolean recursiveRouting = false;
        if(parameters != null){
            recursiveRouting =
                parameters.getBooleanParameter("qproc.option.routingRecursive");
        }
        // In recursive mode the values gathered during routing are not used; a direct GET is sent
        // to the route's last hop instead.
        if(recursiveRouting){

            // The message carries the caller's params, so the GET handler at the target can
            // rebuild keyword, range and bloom-filter settings.
            Message itemRequest = new Message(getSelfIDAddressPair(), Tag.GET.getNumber(),
                    new Serializable[] {
                            key,
                            params
                          }
            );

            // Takes the last hop as the peer holding the key; the route must contain at least one
            // hop.
            RoutingHop[] hops = routingRes.getRoute();
            RoutingHop last = hops[hops.length - 1];
            MessagingAddress addr = last.getIDAddressPair().getAddress();

            try{

                // A non-blocking send leaves resultSet null, so the caller gets null.
                if(!blocking) {
                    sender.send(addr, itemRequest);
                }else{
                    Message reply = sender.sendAndReceive(addr, itemRequest);
                    // A wrong reply tag is only logged; the cast below still runs, and a reply of
                    // another shape ends in the catch with a null result.
                    if(reply.getTag() != Tag.DHT_REPLY.getNumber()){
                        logger.log(Level.WARNING, "Reply to a GET req is not DHT_REPLY: " +
                                Tag.getNameByNumber(reply.getTag())
                                + " from " + reply.getSource().getAddress());
                    }
                    Serializable[] contents = reply.getContents();
                    resultSet = (Set)contents[0];

                }
            }catch(Exception ex){
                // Any send, receive or cast failure is logged and the method returns null.
                logger.log(Level.WARNING, getDebugContext()
                        + "failed to send GET request to: "
                        + addr
                        + " due to: "
                        + ex.getMessage()
                        );
                ex.printStackTrace();
            }




        }else{
            // Non-recursive mode returns what the route callback left in the container slot.
            resultSet = (Set)callbackResultContainer[0];
        }
        logger.info("---------------------------END: DHT GET --------------------------");

        return resultSet;
    }

    /**
     * Hashes the keyword with SHA-1 over its bytes in the configured value encoding, so every peer
     * using the same encoding derives the same key. params must be non-null, as the range is
     * written into it first; encoding failure returns null.
     */
    public Collection get(String kwd, Object range, RuntimeParameters params,
                          boolean blocking) {

        boolean debugDetailed = Debugger.isDebugDetailed(section);

        //attach the keyword range to the params
        params.setParameter("qproc.current.krange", range);

        Collection result = null;
        ID key = null;
        try{
            key = ID.getSHA1BasedID(
                    kwd.getBytes(this.getConfiguration().getValueEncoding()));

        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }


        if(debugDetailed){
            uk.ac.ic.doc.automed.util.Logger.debugDetailed("Look up parameters: "
                                + "\nKeyword: " + kwd
                         + "\nRanges: " + (range != null ? range : "null")
                        );
        }

        result = get(key, params,blocking);

        return result;

    }



    /**
     * Routes toward key and then always sends GET_AND_FORWARD to the route's last hop, which
     * replies with its filtered values and starts query planning there. params must be non-null,
     * because the keyword is read from it without a check.
     */
    public Set getAndForward(ID key, Serializable params, final boolean blocking) {


         Serializable[] args = new Serializable[2];
        args[0] = key;
        //query a KEYWORD
        args[1] = Tag.KQUERY.getNumber();

        logger.info("---------------------------BEGIN: DHT GET --------------------------");
        Serializable[] callbackResultContainer = new Serializable[1];

        RuntimeParameters parameters = (RuntimeParameters)params;

        boolean optFilter = false;
        boolean cs = false;

        if (parameters != null){
            optFilter = parameters.getBooleanParameter("qproc.option.filterObjects");
            cs = parameters.getBooleanParameter("qproc.option.filterCaseSensitive");
        }

        Object kw = parameters.getParameter("qproc.current.keyword");

        QueryFilter qf = null;
        if(kw != null){
            Object range = DataToolKit.getRange(parameters);

            qf = (optFilter && range != null) ?  new QueryFilter(kw,range,cs) : null;

        }

        // Routing here only finds the target peer; the values come from the direct request.
        RoutingResult routingRes = routingSvc.invokeCallbacksOnRoute(
                key,
                config.getNumTimesGets() + config.getNumSpareRootCandidates(),
                callbackResultContainer,
                qf, -1, args);

        logger.log(Level.FINE, "\n Peer: " + getDebugContext() + "\n Finished processing query on key: "
                + key
                + "\n Result: " + routingRes);

        Set resultSet = null;
        //fetch the query result from the target node specified by routingRes


            Message itemRequest = new Message(getSelfIDAddressPair(), Tag.GET_AND_FORWARD.getNumber(),
                    new Serializable[] {
                            key,
                            params
                          }
            );

            RoutingHop[] hops = routingRes.getRoute();
            RoutingHop last = hops[hops.length - 1];
            MessagingAddress addr = last.getIDAddressPair().getAddress();

            try{

                // Non-blocking sends return null; only the blocking branch fills resultSet.
                if(!blocking) {
                    sender.send(addr, itemRequest);
                }else{
                    Message reply = sender.sendAndReceive(addr, itemRequest);
                    // A reply with another tag is only logged; contents[0] is still cast to Set.
                    if(reply.getTag() != Tag.DHT_REPLY.getNumber()){
                        logger.log(Level.WARNING, "Reply to a GET_AND_FORWARD req is not DHT_REPLY: " +
                                Tag.getNameByNumber(reply.getTag())
                                + " from " + reply.getSource().getAddress());
                    }
                    Serializable[] contents = reply.getContents();
                    resultSet = (Set)contents[0];

                }
            }catch(Exception ex){
                logger.log(Level.WARNING, getDebugContext()
                        + "failed to send GET_AND_FORWARD request to: "
                        + addr
                        + " due to: "
                        + ex.getMessage()
                        );
                ex.printStackTrace();
            }




        logger.info("---------------------------END: DHT GET --------------------------");

        return resultSet;
    }


    /**
     * Routes toward key with a KQUERY payload and sends a KQUERY message to the last hop. Logging
     * depends on the Debugger settings for this class's section, and send failures are logged only
     * when detailed debugging is on. params must be non-null, as the keyword read is unguarded.
     */
    public Set getKQuery(ID key, Serializable params, final boolean blocking) {

        Serializable[] args = new Serializable[2];
        args[0] = key;
        //query a KEYWORD
        args[1] = Tag.KQUERY.getNumber();

        boolean debug = Debugger.isDebugInfo(section);
        boolean debugDetailed = Debugger.isDebugDetailed(section);
        if(debug){
            logger.info("---------------------------BEGIN: DHT GET --------------------------\n getKQuery() blocking send = " + blocking);
        }
        Serializable[] callbackResultContainer = new Serializable[1];


        RuntimeParameters parameters = (RuntimeParameters)params;

        boolean optFilter = false;
        boolean cs = false;
        if (parameters != null){
            optFilter = parameters.getBooleanParameter("qproc.option.filterObjects");
            cs = parameters.getBooleanParameter("qproc.option.filterCaseSensitive");
        }


        Object range = DataToolKit.getRange(parameters);

        Object kw = parameters.getParameter("qproc.current.keyword");

        QueryFilter qf = null;
        if(kw != null){
            qf = (optFilter && range != null) ?  new QueryFilter(kw,range,cs) : null;

        }

        RoutingResult routingRes = routingSvc.invokeCallbacksOnRoute(
                key,
                config.getNumTimesGets() + config.getNumSpareRootCandidates(),
                callbackResultContainer,
                qf, -1, args);

        if(debugDetailed){
            logger.log(Level.FINE, "\n Peer: " + getDebugContext() + "\n Finished processing query on key: "
                + key
                + "\n Result: " + routingRes);
        }

        Set resultSet = null;
        //fetch the query result from the target node specified by routingRes


            Message itemRequest = new Message(getSelfIDAddressPair(), Tag.KQUERY.getNumber(),
                    new Serializable[] {
                            key,
                            params
                          }
            );

            RoutingHop[] hops = routingRes.getRoute();
            RoutingHop last = hops[hops.length - 1];
            MessagingAddress addr = last.getIDAddressPair().getAddress();

            try{

                if(debugDetailed){
                    System.out.println("DHT.getKQuery(): sending query to peer " + addr);
                }
                if(!blocking) {
                    sender.send(addr, itemRequest);
                }else{
                    Message reply = sender.sendAndReceive(addr, itemRequest);
                    // The expected reply tag is KQUERY_REPLY, unlike get and getAndForward, which
                    // expect DHT_REPLY.
                    if(reply.getTag() != Tag.KQUERY_REPLY.getNumber()){
                        if(debugDetailed){
                            logger.log(Level.WARNING, "Reply to a GET req is not KQUERY_REPLY: " +
                                Tag.getNameByNumber(reply.getTag())
                                + " from " + reply.getSource().getAddress());
                        }
                    }
                    Serializable[] contents = reply.getContents();
                    // The reply is read as the result set first and runtime parameters second; a
                    // reply of another shape ends in the catch and null is returned.
                    resultSet = (Set)contents[0];
                    RuntimeParameters replyParams = (RuntimeParameters)contents[1];

                }
            }catch(Exception ex){
                // Without detailed debugging, failures are swallowed silently and null is
                // returned.
                if(debugDetailed){
                    logger.log(Level.WARNING, getDebugContext()
                        + "failed to send KQUERY request to: "
                        + addr
                        + " due to: "
                        + ex.getMessage()
                        );
                    ex.printStackTrace();
                }

            }



        if(debug){
            logger.info("---------------------------END: DHT GET --------------------------");

        }
        return resultSet;
    }

    public Set getKQuery(ID key, Serializable params) {

        // Non-blocking, so this overload always returns null.
        return getKQuery(key,params,false);
    }

    @Override
    public Set get(ID key, Serializable params){

        // Defaults to a blocking call, so in recursive mode the caller waits for the target's
        // reply.
        return get(key,params,true);
    }


    /**
     * Default callback: ignores tag and filter and returns the values stored locally under the key
     * in userPayload[0].
     */
    protected CallbackOnRoute newDefaultCallbackOnRoute() {
        return (new CallbackOnRoute(){

            public Serializable process(ID target, int tag, Serializable[] userPayload,
                                        CallbackResultFilter filter, IDAddressPair lastHop, boolean onRootNode) {

                ID key = (ID) userPayload[0];

                Set localValues = getValueLocally(key);
                return (Serializable)localValues;
            }

        });
    }

    /**
     * Registers the callback used for every routed lookup in this class: key-query tags get null,
     * and other types get local values run through the routing filter when one was given.
     */
    protected void prepareCallbacks(RoutingService routingSvc) {

        final DHT outer = this;

        routingSvc.addCallbackOnRoute(new CallbackOnRoute() {
            public Serializable process(ID target, int tag, Serializable[] userPayload,
                                        CallbackResultFilter filter, IDAddressPair lastHop, boolean onRootNode) {
                ID key = (ID) userPayload[0];
                // A payload holding only the key gives type -1, which is then checked against the
                // key-query tags like any other type.
                Integer typeI = userPayload.length > 1 ? (Integer)userPayload[1] : null;
                int type = typeI != null ? typeI.intValue() : -1;
                Set result = null;
                if(!isKQueryType(type)){



                    Set localValues = getValueLocally(key);
                    if (filter != null) {
                        // filter is the QueryFilter the caller passed to invokeCallbacksOnRoute,
                        // so filtering on keyword range happens on each peer that runs this
                        // callback.
                        result = (Set) filter.filter(localValues);
                    } else {
                        result = localValues;
                    }
                }
                //key query types are processed on the root of the target ID,
                //so no local values are collected for them here
                return (Serializable) result;

            }


        });
    }

    /**
     * Receiving side of sendPageRank: contents[0] is taken as the RuntimeParameters update and
     * queued as a PageRankReceiveJob; no reply is sent.
     */
    public void addPageRankReceiverHandler(final Queue receivedQueue){
        MessageHandler handler = new MessageHandler() {

            public Message process(Message msg) {
                logger.log(Level.INFO, getDebugContext()
                        + "received PageRank \n" + msg);

                Serializable[] contents = msg.getContents();
                RuntimeParameters params = (RuntimeParameters)contents[0];
                // Queuing keeps rank processing off the message handler thread.
                receivedQueue.addJob(
                    new DistributedPageRank.PageRankReceiveJob(params)
                );

                return null;
            }
        };
        routingSvc.addMessageHandler(Tag.PAGERANK.getNumber(), handler);
    }

    /**
     * Receiving side of sendLog: contents[0] is taken as a ProcessNode and passed to the log
     * thread; no reply is sent.
     */
    public void addLogReceiverHandler(final LogThread logThread){

        MessageHandler handler = new MessageHandler() {
            public Message process(Message msg) {
                logger.log(Level.INFO, getDebugContext()
                        + "received Log \n" + msg);

                Serializable[] contents = msg.getContents();
                ProcessNode pnode =(ProcessNode)contents[0];
                logThread.receive(pnode);

                return null;
            }
        };
        routingSvc.addMessageHandler(Tag.LOG.getNumber(), handler);
    }

    /**
     * add a specialised message handler for a specialised MessageTag
     * @param handlerTag
     * @param handler
     */
    public void registerHandler(Tag handlerTag, MessageHandler handler){

        // Same effect as addMessageHandler below, with the arguments reversed.
        routingSvc.addMessageHandler(handlerTag.getNumber(),handler);
    }

    /**
     * Fire-and-forget: the peer address is built as host:port from the two arguments, and failures
     * are logged and printed, never thrown.
     */
    public void sendPageRank(String peerHost,int peerPort,Serializable updateMsg){
        Message msg = new Message(
                     getSelfIDAddressPair(),
                      Tag.PAGERANK.getNumber(),
                      new Serializable[] {
                                            updateMsg
                                          }
                    );
        try{
               MessagingAddress addr =
                       routingSvc.getMessagingProvider()
                               .getMessagingAddress(peerHost + ":" + peerPort);

                    sender.send(addr, msg);

        }catch(Exception ex){
                logger.log(Level.WARNING, getDebugContext()
                        + "failed to send remote values request to: "
                        + peerHost + ":" + peerPort
                        + " due to:"
                        + ex.getMessage());
                ex.printStackTrace();
         }

    }

    /**
     * Like sendPageRank but with the LOG tag, and failures are also written to standard error.
     */
    public void sendLog(String peerHost,int peerPort,Serializable logObj){
        Message msg = new Message(
                     getSelfIDAddressPair(),
                      Tag.LOG.getNumber(),
                      new Serializable[] {
                                            logObj
                                          }
                    );
        try{
               MessagingAddress addr =
                       routingSvc.getMessagingProvider()
                               .getMessagingAddress(peerHost + ":" + peerPort);

                    sender.send(addr, msg);

        }catch(Exception ex){
                logger.log(Level.WARNING, getDebugContext()
                        + "failed to send remote values request to: "
                        + peerHost + ":" + peerPort
                        + " due to:"
                        + ex.getMessage());
                System.err.println("failed to send remote values request to: "
                        + peerHost + ":" + peerPort
                        + " due to:"
                        + ex.getMessage());
                ex.printStackTrace();
         }
    }

    /**
     * Asks a remote peer to run query against schemaName and, when blocking, returns the ASG from
     * its reply. Only IOException is turned into QProcException; other failures propagate.
     */
    public uk.ac.evmerel.dcs.automed.qproc.iql.ASG sendQuery(
            String idAddressPair, String schemaName,
            uk.ac.evmerel.dcs.automed.qproc.iql.ASG query, RuntimeParameters params,
            boolean blocking) throws QProcException{


        // Content order schemaName, query, params must match the indexes read by the AUTOMED_QUERY
        // handler in addAutoMedQueryHandlers.
        Message msg = new Message(
                     getSelfIDAddressPair(),
                      Tag.AUTOMED_QUERY.getNumber(),
                      new Serializable[] {
                                            schemaName,
                                            query,
                                            params
                                          }
                    );
        // The peer id is host and port joined by an underscore, e.g. "hostA_4000" becomes
        // "hostA:4000"; it must contain an underscore, and a host containing one would be cut at
        // the first underscore.
        String[] items = idAddressPair.split("_");
        String peerHost = items[0];
        String peerPort = items[1];

        uk.ac.evmerel.dcs.automed.qproc.iql.ASG result = null;

        try{
               MessagingAddress addr =
                       routingSvc.getMessagingProvider()
                               .getMessagingAddress(peerHost + ":" + peerPort);


                    // Non-blocking sends return null right away.
                    if(!blocking) {
                        sender.send(addr, msg);
                    }else{
                        Message reply = sender.sendAndReceive(addr, msg);
                        // Blocking replies go through handleAutoMedQueryResult, which can throw
                        // QProcException for a failure reported by the remote peer.
                        result = handleAutoMedQueryResult(reply, idAddressPair);
                    }
        return result;


        }catch(IOException ex){
                logger.log(Level.SEVERE, getDebugContext()
                        + "Failed to send remote values request to: "
                        + peerHost + ":" + peerPort
                        + " due to:" + ex.getMessage());

                throw new QProcException("Failed to send remote values request to: "
                        + peerHost + ":" + peerPort
                        + " due to:" + ex.getMessage() , ex);

         }
    }

    /**
     * simply check the result of the Message and populate it into the result ASG
     * TODO currently no real sanity check
     * @param msg
     * @return
     * @throws QProcException
     */
    private uk.ac.evmerel.dcs.automed.qproc.iql.ASG handleAutoMedQueryResult(Message msg, String remotePeer)
                            throws QProcException{
        // A wrong tag is only logged; the content is still examined below.
        if(msg.getTag() != Tag.AUTOMED_QUERY_RESULT.getNumber()){
        logger.log(Level.WARNING, "Reply to a req is not a valid reply: " +
                Tag.getNameByNumber(msg.getTag())
                + " from " + msg.getSource().getAddress());
        }
        uk.ac.evmerel.dcs.automed.qproc.iql.ASG result = null;

        Serializable[] contents = msg.getContents();

        Serializable content = contents[0];
        // An ASG is returned as the result; a Throwable, which the remote handler sends when its
        // query fails, is rethrown as QProcException naming the peer; any other content yields
        // null.
        if(content instanceof uk.ac.evmerel.dcs.automed.qproc.iql.ASG){

            result = (uk.ac.evmerel.dcs.automed.qproc.iql.ASG)content;
        }else if(content instanceof Throwable){
            throw new QProcException("Failed to execute query on peer: "
                            + remotePeer,
                            (Exception) content);
        }

        return result;
    }

    /**
     * Registers the handler that runs AutoMed queries sent by sendQuery from other peers.
     */
    protected void addAutoMedQueryHandlers(){

        final DHT outer = this;
        MessageHandler handler = new MessageHandler(){

            public Message process(Message msg) {

                logger.log(Level.INFO, getDebugContext()
                        + "received query \n" + msg);
                //query a remote peer, use the given query and return the result query
                Serializable[] contents = msg.getContents();
                String schemaName = (String)contents[0];
                uk.ac.evmerel.dcs.automed.qproc.iql.ASG q = (uk.ac.evmerel.dcs.automed.qproc.iql.ASG)contents[1];
                RuntimeParameters params = (RuntimeParameters)contents[2];
                QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
                qpc.setRuntimeParameters(params);

                Serializable result = null;
                try{
                    // Looks up the schema by name among the schemas known on this peer and runs
                    // the query against it.
                    Schema s = Schema.getKnownSchema(schemaName);
                    QueryMediator.simpleQuery(q, s);
                    // The reply carries the same ASG object passed to simpleQuery, so whatever
                    // simpleQuery records in it goes back to the caller.
                    result = q;

                }catch(AutoMedException ex){
                    logger.log(Level.SEVERE, "Failed to process AutoMed query: "
                            + q + " due to: " + ex.getMessage())  ;
                    ex.printStackTrace();
                    // The exception itself becomes the reply payload, which the caller's
                    // handleAutoMedQueryResult turns into a QProcException.
                    result = ex;
                }

                // Returned as the handler's reply, which is what a blocking sendAndReceive in
                // sendQuery receives.
                Message reply = new Message(
                    outer.getSelfIDAddressPair(), Tag.AUTOMED_QUERY_RESULT.getNumber(),
                    new Serializable[] {
                                          result
                                        }
                                    );

                return reply;
            }

        };

        routingSvc.addMessageHandler(Tag.AUTOMED_QUERY.getNumber(), handler);
    }

    protected void prepareHandlers(RoutingService routingSvc) {

        // PUT and PUT_REPLICAS share one handler that stores values through the standard handler
        // and then indexes them.
        MessageHandler handler = new PutAndIndexMessageHandler(routingSvc);
        routingSvc.addMessageHandler(Tag.PUT.getNumber(), handler);
        routingSvc.addMessageHandler(Tag.PUT_REPLICAS.getNumber(), handler);

        handler = new StandardDHTImpl.PutValueInfoMessageHandler(this,routingSvc);
        routingSvc.addMessageHandler(Tag.PUT_VALUEINFO.getNumber(), handler);


        // GET handler reached by get() in recursive mode: filters local values by the range and
        // options in params, which must be non-null, and replies with a DHT_REPLY.
        handler = new MessageHandler() {
            public Message process(Message msg) {

                logger.log(Level.INFO, getDebugContext()
                        + "received GET message: \n" + msg);
                //query for objects with given key and ranges
                Serializable[] contents = msg.getContents();
                ID key = (ID)contents[0];

                RuntimeParameters params = (RuntimeParameters)contents[1];

                Set valueSet = getValueLocallyFiltered(key, DataToolKit.getRange(params), params);
                //reply with the result of the query
                return DHTMessageFactory.getDHTReplyMessage(getSelfIDAddressPair(), valueSet);
            }
        };

        routingSvc.addMessageHandler(Tag.GET.getNumber(), handler);

        //handler for processing the GET and forward operation
        handler = new MessageHandler() {
            public Message process(Message msg) {

                System.out.println(getDebugContext()
                        + " received GET_AND_FORWARD message: \n" + msg);
                //query for objects with given key and ranges
                Serializable[] contents = msg.getContents();
                final ID key = (ID)contents[0];

                final RuntimeParameters params = (RuntimeParameters)contents[1];

                Set valueSet = getValueLocallyFiltered(key,DataToolKit.getRange(params), params);

                // key and params are final so the task can capture them; the task runs after or
                // during the reply.
                threadPool.submit(new Callable(){

                    @Override
                    public Object call() {
                        handleQueryMessage(key,params);
                        return null;
                    }


                });

                //reply with the result of the query
                return DHTMessageFactory.getDHTReplyMessage(getSelfIDAddressPair(), valueSet);

            }
        };

        routingSvc.addMessageHandler(Tag.GET_AND_FORWARD.getNumber(), handler);

        // KQUERY handler: plans the query on the handler thread and returns no reply message.
        MessageHandler qHandler = new MessageHandler() {

            public Message process(Message msg) {

                logger.log(Level.INFO, getDebugContext()
                        + "received KQUERY message: \n" + msg);
                Serializable[] contents = msg.getContents();
                ID key = (ID)contents[0];

                RuntimeParameters params = (RuntimeParameters)contents[1];
                handleQueryMessage(key,  params);
                return null;
            }
        };


        routingSvc.addMessageHandler(Tag.KQUERY.getNumber(), qHandler);

        //LUP_WFILTER reaches the peer of a child keyword, which may hold no planner of the
        //query yet: the planner of the message id answers it, made as for KQUERY
        MessageHandler lupHandler = new MessageHandler() {

            public Message process(Message msg) {

                // route() sends its varargs payload as contents[1], so params are the first
                // element of that array.
                RuntimeParameters params = (RuntimeParameters)((Serializable[])msg.getContents()[1])[0];
                try{
                    // The planner for the message id and planner class answers the message;
                    // lookUpWithFilter's return value is the reply, and a planner error yields no
                    // reply.
                    return ((QPlannerMain)QPlannerFactory.getQPlannerRecursiveInstance(
                            (String)params.getParameter("qproc.query.mesg.id"),
                            (String)params.getParameter("qproc.planner.class"),
                            AppContext.getInstance())).lookUpWithFilter(msg);
                }catch(AutoMedException e){
                    logger.log(Level.SEVERE, "ERROR: could not run "
                        + "query planner on this peer: " + e.getMessage());
                    return null;
                }
            }
        };
        routingSvc.addMessageHandler(Tag.LUP_WFILTER.getNumber(), lupHandler);

        // KQUERY_FORWARD is planned the same way as KQUERY, on the handler thread, with no reply.
        MessageHandler msgHandler = new MessageHandler() {

            public Message process(Message msg) {

                logger.log(Level.INFO, getDebugContext()
                        + "received KQUERY_FORWARD message: \n" + msg);
                Serializable[] contents = msg.getContents();
                handleForwardKQueryMessage(contents);

                return null;
            }
        };
        routingSvc.addMessageHandler(Tag.KQUERY_FORWARD.getNumber(), msgHandler);


        //handler for KRESULT_SCHEMAS messages; it is not registered
        MessageHandler kresultHandler = new MessageHandler() {

            public Message process(Message msg) {

                logger.log(Level.INFO, getDebugContext()
                        + "received KRESULT_SCHEMAS message: \n" + msg);
                Serializable[] contents = msg.getContents();
                int replyTag = msg.getTag();
                if(replyTag == Tag.KRESULT_ERROR.getNumber()){

                }

                return null;
            }
        };


        // REMOVE and REMOVE_REPLICAS share the standard remove handler.
        handler = new RemoveMessageHandler(this,routingSvc);
        routingSvc.addMessageHandler(Tag.REMOVE.getNumber(), handler);
        routingSvc.addMessageHandler(Tag.REMOVE_REPLICAS.getNumber(), handler);

        handler = new MessageHandler() {
            public Message process(Message msg) {
                // when a transfer is requested by a newly joined peer; all
                // entries this peer is not responsible for will be
                // transferred to the requesting peer
                Map valueMap = AutoMedDHTImpl.this.
                        getValueLocallyToBeTransferredTo(msg.getSource()
                        .getID());
                // The values go back as a separate PUT_VALUEINFO message, not as this handler's
                // return value, which is null.
                MessagingAddress src = msg.getSource().getAddress();

                Message putValueInfoMsg = DHTMessageFactory
                        .getPutValueInfoMessage(getSelfIDAddressPair(), valueMap);
                try {
                    AutoMedDHTImpl.this.sender.send(src, putValueInfoMsg);
                } catch (IOException e) {
                    // On a send failure the request is only logged.
                    logger.log(Level.WARNING, getDebugContext() +
                            "failed to send a PUT_VALUEINFO msg: " + src);
                }
                return null;
            }
        };
        routingSvc.addMessageHandler(Tag.REQ_TRANSFER.getNumber(), handler);

        // Registered last, after the standard DHT tags.
        addAutoMedQueryHandlers();
    }

    public void addMessageHandler(MessageHandler handler, final Tag tag){

        routingSvc.addMessageHandler(tag.getNumber(),handler);
    }

   /**
    * Builds a message tagged DHT_REPLY, the tag get() and getAndForward() check blocking replies
    * against.
    */
   public static Message getDHTReplyMessage(IDAddressPair src,
                                             Serializable... payload) {
        int tag = Tag.DHT_REPLY.getNumber();
        return new Message(src, tag, payload);
    }

    /**
     * Returns the values stored locally under the SHA-1 ID of keyable, derived as get(String, ...)
     * derives it, so both find the same entry; null if encoding fails.
     */
    public Set getValueLocallyFiltered(String keyable, Object rg, RuntimeParameters params){

        ID key = null;
        try{
            key = ID.getSHA1BasedID(
                    keyable.getBytes(this.getConfiguration().getValueEncoding()));
            return getValueLocally(key);

        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }

    }

    /**
     * params must be non-null, as it is read before the null check below. With no keyword or no
     * stored values, the stored set is returned unfiltered.
     */
    private Set getValueLocallyFiltered(ID key, Object rg, RuntimeParameters params) {

        Set valueSet = getValueLocally(key);
        Set result = valueSet;
        boolean remoteLogging = Boolean.parseBoolean(
             params.getStringParameter("logging.remote"));
        QueryFilter filter = null;
        boolean optFilter = true;
        boolean optBloomFilter = false;
        boolean cs = false;
        if (null != params) {
            //check whether we should pay attention to the keyword range when creating
            //the query protocol
            optFilter = params.getBooleanParameter("qproc.option.filterObjects");
            optBloomFilter = params.getBooleanParameter("qproc.option.bloomFilter");

            cs = params.getBooleanParameter("qproc.option.filterCaseSensitive");
        }
        Object kw = params.getParameter("qproc.current.keyword");
        if(kw != null && valueSet != null){

            // The range filter runs first; e.g. with filterObjects true and a range given, only
            // values matching keyword and range remain before any bloom filtering.
            if(optFilter && rg != null){
                filter = new QueryFilter(kw,rg,cs);
                result = filter.filter(valueSet);
            }else{
                result = valueSet;
            }
            //handle bloom filters, conditional on whether we have bloom filter
            //activated
            if(optBloomFilter && params != null){

                Object bfParam = params.getParameter("qproc.option.bloomFilter");
                int[] bfilter = (bfParam instanceof int[]) ? (int [])bfParam : null;
                if(bfilter != null){
                    // When no range filter was built, a filter is made from the range in params
                    // rather than the rg argument.
                    if(filter == null){

                        filter = new QueryFilter(kw,DataToolKit.getRange(params),cs);
                    }
                    result = filter.filter(result,bfilter,params);
                }
            }

        }else{
            //can not do anything, don't know which
            //keyword what kind of ranges...
            result = valueSet;
        }

        return result;
    }

    /**
     * Runs a recursive planner for key on this peer, using the query graph stored in params.
     * Planner errors are logged only; nothing goes back to the sender.
     */
    private void handleQueryMessage(ID key,RuntimeParameters params){

        AppContext cxt = AppContext.getInstance();
        try{
        String msgID = (String)params.getParameter("qproc.query.mesg.id");
        String plannerClsName = (String)params.getParameter("qproc.planner.class");
        QPlannerAlgorithmRecursive qplanner = null;

        // With a message id the planner is looked up by id and class, which lets messages of the
        // same query reach the same planner; without an id it is looked up by class alone.
        if(msgID != null){

            qplanner = QPlannerFactory.getQPlannerRecursiveInstance(
                    msgID,plannerClsName, cxt);
        }else{
            qplanner  = QPlannerFactory.getQPlannerRecursiveInstance(plannerClsName, cxt);
        }
        Graph query = (Graph)params.getParameter("qproc.query.graph");
        qplanner.plan(key, query, params);

        }catch(AutoMedException e){
            logger.log(Level.SEVERE, "ERROR: could not run "
                + "query planner on this peer: "
                + e.getMessage()
                );

            e.printStackTrace();
        }
    }

    /**
     * Same planning as handleQueryMessage, but unpacks key and params from raw message contents,
     * where contents[0] is the ID and contents[1] the parameters.
     */
    private void handleForwardKQueryMessage(Serializable[] contents){



        AppContext cxt = AppContext.getInstance();


        ID key = (ID)contents[0];

        RuntimeParameters params = (RuntimeParameters)contents[1];

        try{
        String msgID = (String)params.getParameter("qproc.query.mesg.id");
        String plannerClsName = (String)params.getParameter("qproc.planner.class");
        logger.info("AutoMedDHTImpl: RECURSIVE planner...");
        QPlannerAlgorithmRecursive qplanner = null;
        if(msgID != null){
            qplanner = QPlannerFactory.getQPlannerRecursiveInstance(
                    msgID,plannerClsName, cxt);
        }else{
            qplanner  = QPlannerFactory.getQPlannerRecursiveInstance(plannerClsName, cxt);
        }
        Graph query = (Graph)params.getParameter("qproc.query.graph");
        qplanner.plan(key, query, params);

        }catch(AutoMedException e){
            logger.log(Level.SEVERE, "ERROR: could not run "
                + "query planner on this peer: "
                + e.getMessage()
                );

            e.printStackTrace();
        }

    }

    /**
     * Sends value alone as the content under the given tag; fire-and-forget, with failures logged.
     */
    private void forwardResult(IDAddressPair peer, Serializable value,
                               final Tag tag){

        Message msg = new Message(getSelfIDAddressPair(),
                tag.getNumber(),
                new Serializable[]{  value }
            );

        MessagingAddress addr = peer.getAddress();

        try {
            logger.finest("Forwarding result to peer: "
                    + addr
                    + ":\n"
                    + value);

            this.sender.send(addr, msg);

        } catch (Exception ex) {
            logger.log(Level.WARNING, getDebugContext()
                    + "failed to send remote values request to: "
                    + addr
                    + " due to:"
                    + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * Sends contents to target as from src; blocking calls return the reply contents, and
     * non-blocking calls or failures return null.
     */
    public Serializable[] send(IDAddressPair src, IDAddressPair target, final Tag tag,
                             final boolean blocking, Serializable... contents){

        Message msg = new Message(src,
                tag.getNumber(),contents
            );

        MessagingAddress addr = target.getAddress();

        try {
            System.out.println("Forwarding result to peer: "
                    + addr
                    + ":\n"
                    + contents);

           if( !blocking) {
               this.sender.send(addr, msg);
           }else{
                Message reply = this.sender.sendAndReceive(addr, msg);
                return reply.getContents();

           }
        } catch (Exception ex) {
            logger.log(Level.WARNING, getDebugContext()
                    + "failed to send remote values request to: "
                    + addr
                    + " due to:"
                    + ex.getMessage());
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * General routed request. Key-query tags go to the route's last hop as {key, payload}, so
     * receivers find the varargs array at contents[1]; other tags return the callback container,
     * whose slot 0 holds the filtered local values.
     */
    public Serializable[] route(ID key, boolean blocking,
                                final Tag tag, final Tag tagReply,
                                QueryFilter qf, Serializable... payload){

        Serializable[] args = new Serializable[2];

        args[0] = key;
        // Wrapped as Integer because the route callback casts userPayload[1] to Integer.
        args[1] = new Integer(tag.getNumber());
        logger.info("---------------------------BEGIN: DHT GET --------------------------\n getKQuery() blocking send = " + blocking);
        Serializable[] callbackResultContainer = new Serializable[1];

        RoutingResult routingRes = routingSvc.invokeCallbacksOnRoute(
                key,
                config.getNumTimesGets() + config.getNumSpareRootCandidates(),
                callbackResultContainer,
                qf, -1, args);

        logger.log(Level.FINE, "\n Peer: " + getDebugContext() + "\n Finished routing on key: "
                + key
                + "\n Result: " + routingRes);

        Serializable[] result = null;
        //if the tag reflect a KQUERY then we should send the message
        if(isKQueryType(tag.getNumber())){
            Message itemRequest = new Message(getSelfIDAddressPair(), tag.getNumber(),
                new Serializable[] {
                        key,
                        payload
                      }
                );

            RoutingHop[] hops = routingRes.getRoute();
            RoutingHop last = hops[hops.length - 1];
            MessagingAddress addr = last.getIDAddressPair().getAddress();

            try{

                // Non-blocking key-query requests return null.
                if(!blocking) {
                    sender.send(addr, itemRequest);
                }else{
                    Message reply = sender.sendAndReceive(addr, itemRequest);
                    // A mismatch with tagReply is only logged; the reply contents are still
                    // returned.
                    if(reply.getTag() != tagReply.getNumber()){
                        logger.log(Level.WARNING, "Reply is invalid: " +
                                Tag.getNameByNumber(reply.getTag())
                                + " from " + reply.getSource().getAddress());
                    }
                    result = reply.getContents();

                }
            }catch(Exception ex){
                logger.log(Level.WARNING, getDebugContext()
                        + "failed to send request to: "
                        + addr
                        + " due to: "
                        + ex.getMessage()
                        );
                ex.printStackTrace();
            }
        }else{
                result = callbackResultContainer;
        }
        logger.info("---------------------------END: DHT GET --------------------------");
        //for kquery, the result has to be fetched from the response msg
        //for get, the result is available in the container
        return result;
    }
    public void forwardResult(IDAddressPair peer, Serializable value){

        // Sends value to peer under KQUERY_RESULT.
        this.forwardResult(peer,value,Tag.KQUERY_RESULT);
    }


    public String getDebugContext() {
        // Prefix used in this class's log messages to show which peer logged them.
        return ("Peer: " + getSelfIDAddressPair() + "\n  --> ");
    }

    private String getHostPort(){

        // Reads the address of dhtInstance, the last constructed instance, which is this one when
        // only one exists.
        IDAddressPair idAddrPair = dhtInstance.getSelfIDAddressPair();
        String host = idAddrPair.getAddress().getHostname();
        int port = idAddrPair.getAddress().getPort();
        return (host + ":" + port);
    }

    public void clear() {

        //intentionally does nothing, stored values are kept
    }

    @Override
    public void stop() {

        super.stop();

    }

    /**
     * PUT handler that stores through the standard handler, then passes each stored value to the
     * indexer. Contents are read as key, value array, ttl and hashed secret, in the order the
     * standard PUT message carries them.
     */
    protected class PutAndIndexMessageHandler extends StandardDHTImpl.PutMessageHandler {
        public PutAndIndexMessageHandler(RoutingService routingSvc) {
            super(AutoMedDHTImpl.this, routingSvc);
        }

        @Override
        public Message process(Message msg) {

            Message reply = super.process(msg);
            // Indexing runs only when the store produced a reply.
            if(reply != null){
                Serializable[] contents = msg.getContents();
                ID key = (ID) contents[0];
                if (null == indexer) {
                    // Thrown after the value has already been stored; it is unchecked, as process
                    // declares no exceptions.
                    throw new InconsistentException("No indexer was defined to handle graph metadata");
                }
                Serializable[] values = (Serializable[])contents[1];
                long ttl = (Long) contents[2];
                ByteArray hashedSecret = (ByteArray) contents[3];
                logger.log(Level.INFO, "[AutoMedDHT] " +
                        "Indexing values received for: "+ key);
                if (ttl > config.getMaximumTTL()) {
                    ttl = config.getMaximumTTL();
                } else if (ttl <= 0) {
                    ttl = 0;
                }

                try {
                    // Values are indexed in array order; an exception stops the rest of the loop,
                    // but the store's reply is still returned.
                    for (int vi = 0; vi < values.length; vi++) {
                        Serializable svalue = values[vi];
                        indexer.indexMetadata(svalue);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return reply;
        }

    }


}
