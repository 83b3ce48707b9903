/*
 * Plans a keyword query over the DHT-based peer network by walking a query tree. The init peer
 * sends the query to the peer of each node from getLeafParents. Each peer matches candidate schema
 * graphs along its query edges and passes the shared QueryPlannerResult to its parent's peer, or
 * back to the query peer at the root. plan() sets up the per-query state and then calls
 * executeInit on the init peer or execute on a forwarded visit; per-node Timer threads wait for
 * child results before postExecute forwards upward. Registered message handlers answer result,
 * filtered-lookup, coverage-statistics and top-k mapping requests, each only for the message id
 * held in myMsgID.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ow.dht.DHT;
import ow.id.ID;
import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.MessageHandler;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.QProcToolKit;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.operator.GraphMatcher;
import uk.ac.ic.doc.automed.p2p.qproc.operator.Match;
import uk.ac.ic.doc.automed.p2p.qproc.operator.ObjectMatcher;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.son.dht.QueryFilter;
import uk.ac.ic.doc.automed.p2p.son.dht.messaging.Tag;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.p2p.util.matcher.IQLStringMatcher;
import uk.ac.ic.doc.automed.p2p.util.matcher.TextMatcher;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.cache.ObjectCache;
import uk.ac.ic.doc.automed.util.graph.impl.DNode;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * Base implementation class of the main algorithm for processing queries.
 * <p>
 * The algorithm is partially distributed: planning starts at the init peer,
 * that is the peer where the query is entered, and is forwarded along the
 * query tree. Each peer matches the candidate schema objects of the query
 * edges of its sub-tree and forwards the result to its parent peer or,
 * at the root, to the query peer.
 */
public class QPlannerMain  implements QPlannerAlgorithmRecursive
{
    /** The result of the query planning algorithms */
    protected QueryPlannerResult myQPlannerResult;

    /** instance id */
    protected long instanceID;

    /** debug section of the query processor */
    protected static final transient int section = 20;
    /**
     * Debug flags for section 20, read at construction and refreshed by initDebug and by the
     * message handlers before they log.
     */
    protected transient boolean debug = Debugger.isDebugInfo(section);
    protected transient boolean debugDetailed = Debugger.isDebugDetailed(section);
    protected transient boolean debugAll = Debugger.isDebugAll(section);
    /**
     * Static, so every planner instance shares one listener list; fireEvent notifies all of them
     * and clear() empties it for every instance.
     */
    protected static List eventHandlers = new LinkedList();
    protected transient ObjectCache objCache;

    /**
     * Static counter that the constructor increments before copying it into instanceID, so the
     * first instance gets id 1.
     */
    private static transient long instanceCount = 0;
    /**
     * Created lazily by match() the first time type matching is needed; the graph matcher on the
     * next line is likewise created once on first use.
     */
    private transient Match  objMatcher;
    private transient Match matcher;
    /**
     * Whole-query timer started by executeInit on the init peer; handleResult merges incoming
     * results only while it is still running.
     */
    protected transient Timer timer;
    /**
     * Per-keyword-node timers keyed by Node; execute treats a node with an entry as already
     * visited, and postExecute removes the entry.
     */
    private transient Map timers = new HashMap();
    /**
     * Maps a keyword Node to the collection of schema graphs found for it, filled by gmatch and by
     * execute from child peers, so later matching can skip an index lookup.
     */
    private transient Map lookUpCache;
    protected transient ExecutorService threadPool;
    private static final transient String BANNER_START = "\n******************* START *************************";
    private static final transient String BANNER_END = "--------------------END --------------------------------";
    static private final transient String line = "----------------------------------------------------";

    private AppContext cxt;
    private Indexer indexer;
    /**
     * Query message id this planner answers; the first call to plan or lookUpWithFilter sets it,
     * isMyMessage compares incoming ids to it, and clear() resets it.
     */
    private Object myMsgID;

    /**
     * Constructor with the application context.
     *
     * @param cxt the application context.
     */
    public QPlannerMain(AppContext cxt)
    {
        // The static counter is bumped before it is read, so instanceID is unique among instances
        // created in this JVM.
        this.instanceCount++;
        this.instanceID = instanceCount;
        this.cxt = cxt;
        // The indexer from the context serves both the local lookups (retrieveLocal) and the
        // network lookups (retrieve) made during matching.
        indexer = (Indexer)cxt.getComponent(Indexer.class);
        objCache = ObjectCache.getInstance();
        if (eventHandlers==null) eventHandlers = new LinkedList();
        lookUpCache = new HashMap();
    }

    /**
     * Get the name of the query planner.
     *
     * @return the class name
     */
    public static String getName()
    {
        return "QPlannerMain";
    }

    protected void initDebug(RuntimeParameters params)
    {
        // Section defaults to 20 and level to 1 when the parameters are missing. For example,
        // qproc.debug.section=20 and qproc.debug.level=3 set section 20 to level 3; non-numeric
        // values make Integer.parseInt throw NumberFormatException.
        int ds = 0;
        int dl = 0;
        String debugSection = params.getStringParameter("qproc.debug.section");
        if (debugSection==null)
            ds = section;
        else
            ds = Integer.parseInt(debugSection);
        String dlevel = params.getStringParameter("qproc.debug.level");
        if (dlevel!=null)
            dl = Integer.parseInt(dlevel);
        else dl = 1;
        Debugger.setSectionDebugLevel(ds,dl);
        // The flags are re-read for section 20 whatever section ds was configured.
        this.debug = Debugger.isDebugInfo(section);
        debugDetailed = Debugger.isDebugDetailed(section);
        debugAll = Debugger.isDebugAll(section);
    }

    private void init(RuntimeParameters params)
    {
        // One cached thread pool per instance, created on the first init and reused by gmatch and
        // handle_LUP_WFILTER.
        if (threadPool==null)
            threadPool = Executors.newCachedThreadPool();
        if (objCache!=null)
        {
            // setup cache policy for the objects ... extensional functionality
            // that is used in the SMR algorithms.
            try
            {
                // The object cache mode is set only when the mode is positive and a handler class
                // is named; the handler is built through its public no-argument constructor.
                int objCacheMode = params.getIntParameter("qproc.smr.cache.object");
                String objHandlerCls = params.getStringParameter("qproc.smr.cache.objecthandler");
                if (objCacheMode>0&&objHandlerCls!=null)
                {
                    Class objHandler = Class.forName(objHandlerCls);
                    Constructor c = objHandler.getConstructor();
                    objCache.setMode(ObjectCache.MODE_OBJECT,new Integer(objCacheMode),c.newInstance());
                }
                int mappingCacheMode = params.getIntParameter("qproc.smr.cache.mapping");
                // myQPlannerResult is already set here, because plan and lookUpWithFilter both
                // create it before calling init.
                Object storageHandler = myQPlannerResult.getMappingContainer();
                if (mappingCacheMode>0)
                    objCache.setMode(ObjectCache.MODE_MAPPING,new Integer(mappingCacheMode),storageHandler);
            }
            catch (Exception ex)
            {
                if (Debugger.isDebugError(section))
                    System.err.println("Error initialising query planner main: " + ex.getMessage());
            }
        }
        // The result, fetch-mapping and coverage-stats handlers are registered with the DHT on
        // every init, that is on each new query set on this instance.
        addKQueryResultHandler();
        addFetchMappingHandler();
        addGetCoverageStatsHandler();
    }


    private QueryPlannerResult plan(ID key, RuntimeParameters params) throws QProcException
    {
        // Delegates with no query graph; this is the overload the background task in
        // handle_LUP_WFILTER calls.
        return plan(key,null,params);
    }

    /**
     * The main query planning method.
     *
     * @param key the DHT key of the current node, or null on the init peer.
     * @param query the query graph.
     * @param params runtime parameters.
     * @return the query plan
     */
    public QueryPlannerResult plan(ID key,
                                   Graph query,
                                   RuntimeParameters params) throws QProcException
    {
        DHT dht = (DHT)cxt.getPeer().getDHTProtocol();
        // Debug settings are re-applied from the parameters on every call, so each message can
        // change the logging level.
        initDebug(params);
        String msgID = (String)params.getParameter("qproc.query.mesg.id");
        String qid = query.getID()+"";
        IDAddressPair initPeer = (IDAddressPair)params.getParameter("qproc.query.peer");
        // Only the first call stores the message id; later calls for other messages keep the
        // original id that isMyMessage compares against.
        if (this.myMsgID==null)
            this.myMsgID = msgID;
        if (Debugger.isDebugInfo(section))
        {
            Logger.debugInfo(BANNER_START);
            System.out.println("msgid = " + this.myMsgID);
            if (debugDetailed)
                Logger.debugDetailed(
                    "\nPlanner: " + this.getClass().getName() +
                    "\nQuery id: " + qid +
                    "\nInstanceID: " + instanceID +
                    "\nInit peer: " + initPeer +
                    "\nThis peer: " + dht.getSelfIDAddressPair());
        }
        boolean setQuery = false;
        //check if the query plan given by param exists memory
        if (myQPlannerResult!=null&&!qid.equals(myQPlannerResult.getQueryID()+""))
        {
            myQPlannerResult.clear(true); //remove any references that might cause memory problems
            setQuery = true;
        }
        else if (myQPlannerResult==null)
        {
            myQPlannerResult = new QueryPlannerResult();
            setQuery = true;
        }
        if (setQuery)
        {
            // The graph is stored in the parameters so it travels with forwarded messages;
            // lookUpWithFilter rebuilds the result from this same entry on a remote peer.
            params.setParameter("qproc.query.graph",query);
            String qpeer = params.getStringParameter("qproc.query.peername");
            myQPlannerResult.setParameters(params);
            myQPlannerResult.setQueryGraph(query,qpeer,true);
            // init must follow setParameters, because its mapping-cache setup reads the result's
            // mapping container.
            init(params);
            myQPlannerResult.getAccounting().start();
        }
        // A non-null key marks a forwarded visit, whose incoming result is carried in the
        // parameters and merged by execute; a null key starts planning on the init peer.
        if (key!=null) //if key==null, then this is the first message i.e local query processing
        {
            QueryPlannerResult qpresult = (QueryPlannerResult)params.getParameter("qproc.planner.result");
            this.execute(qpresult);
        }
        else this.executeInit(params);
        if (debug)
            Logger.debugInfo(BANNER_END);
        // The same shared result object is returned, which later messages keep updating.
        return myQPlannerResult;
    }

    private void executeInit(RuntimeParameters params)
    {
        AutoMedDHTImpl dht = (AutoMedDHTImpl)cxt.getPeer().getDHTProtocol();
        // Recording this peer as the query peer is what lets postExecute recognise the init peer
        // and lets the root peer return its result here.
        IDAddressPair initPeer = dht.getSelfIDAddressPair();
        params.setParameter("qproc.query.peer",initPeer);
        Graph graph = myQPlannerResult.getQueryGraph();
        // The TTL parameter is in seconds, so resultTTL=30 gives a 30000 ms limit for the
        // whole-query timer.
        long ttl = 1000 * params.getIntParameter("qproc.planner.resultTTL");
        // This timer has no keyword node, so when it expires its run method does not call
        // postExecute; it only bounds how long handleResult accepts results.
        this.timer = new Timer();
        timer.setMaxTime(ttl);
        timer.start();
        params.setParameter("qproc.planner.result",myQPlannerResult);
        // Recursive routing defaults to "true" only when the caller has not set it.
        String recursiveStr = params.getStringParameter("qproc.option.routingRecursive");
        if (recursiveStr==null)
            params.setParameter("qproc.option.routingRecursive","true");
        // For each node from getLeafParents, the current keyword is set just before getKQuery, so
        // each request routed to the key hashed from that node's data names the node it is for.
        Collection startNodes = ((GTree)graph).getLeafParents();
        Iterator it = startNodes.iterator();
        while (it.hasNext())
        {
            Node n = (Node)it.next();
            params.setParameter("qproc.current.keyword",n);
            ID nkey = DataToolKit.getDHTID(n.getData().toString(),dht.getConfiguration().getValueEncoding());
            if (debug) Logger.debugInfo("QPlannerMain.executeInit(): forward query to node P(" + n + ")");
            dht.getKQuery(nkey,params);
        }
    }

    private void execute(QueryPlannerResult qpresult) throws QProcException
    {
        GTree qtree = (GTree)myQPlannerResult.getQueryGraph();
        RuntimeParameters rparams = qpresult.getParams();
        // The keyword node this visit is for, as set by executeInit or by a child's postExecute.
        Node knode = (Node)rparams.getParameter("qproc.current.keyword");
        boolean debug = Debugger.isDebugInfo(section);
        if (debug)
            Logger.debugInfo("execute() " + knode);
        // When arrive at a node, any data requested will be sent by the holding node
        Object lkupObjs = rparams.popRemoteParameter("qproc.smr.remote.objects");
        if (lkupObjs != null) //the query plan arrives at this peer.
        {
            //update lookup cache: the parameter qproc.smr.remote.objects is set
            //as a remote parameter then node queried is the remote node i.e. knode here
            Node remoteNode = (Node)rparams.popRemoteParameter("qproc.current.keyword");
            this.lookUpCache.put(remoteNode,lkupObjs);
        }
        Timer timer = (Timer)timers.get(knode);
        // With no timer for knode this is its first visit; a timer that exists means this message
        // is a further result from one of its non-leaf children.
        if (timer==null) //then this is the first visit for knode. Otherwise it must be one of the child nodes
        {
            timer = new Timer(knode);
            timers.put(knode,timer);
            // Leaf-child edges are matched first, before waiting for any non-leaf child.
            this.preExecute(knode); // starts processing if all direct children nodes are leaves
            // Three cases follow. With no non-leaf children the node finishes at once. With one,
            // the incoming result is merged and the node finishes. With two or more, a timer waits
            // for the children.
            int maxreqcounter = qtree.getNoneLeafChildCount(knode);
            if (maxreqcounter>0) //has non leaf children
            {
                if (maxreqcounter>1) //if only one child, then it should be completed therefore progressed
                {
                    if (debug) Logger.debugInfo("setting up timer for sub-tree at "+knode);
                    // The TTL is split evenly across tree levels: resultTTL=30 and depth 3 give
                    // 30000/3 = 10000 ms for this sub-tree. The request counter is set to the
                    // number of non-leaf children, so for 2 the timer ends after 2 counted results
                    // or 10 s, then calls postExecute.
                    long ttl = 1000 * rparams.getIntParameter("qproc.planner.resultTTL");
                    int treedepth = qtree.getDepth();
                    long myttl = ttl/treedepth;
                    timer.setMaxTime(myttl);
                    timer.setMaxReqCounter(new Integer(maxreqcounter));
                    timer.start();
                }
                else // only one child, progress processing, updating from qpresult is necessary
                {
                    updateResult(qpresult,myQPlannerResult,-1,true);
                    this.postExecute(knode);
                }
            }
            else this.postExecute(knode);
        }
        else if (!timer.isStopped()) //no timeout error
        {
            //update cached schemes because timer is still running
            updateResult(qpresult,myQPlannerResult,-1,true);
            // Each later result, merged while the timer runs, moves the timer one step closer to
            // its request limit.
            timer.updateReqCounter();
        }
        else if (this.debugDetailed)
            Logger.debugError("Time-out error for new result for node " + knode);
    }

    private void updateResult(QueryPlannerResult source, QueryPlannerResult target, int topK, boolean memOnly)
    {
        // Does nothing if either side is null. Edge-to-peer entries and accounting are always
        // carried over; mappings are carried over only when the source holds them in memory.
        if (source==null||target==null)
            return;
        boolean transferMappings = source.isMemory();
        target.addEdges2Peer(source.getEdges2Peer());
        source.copyAccounting(target);
        // Every caller in this class passes -1 for topK, and memOnly is passed through unchanged.
        if (transferMappings)
            target.addMappings(source,topK,memOnly);
    }

    protected void gmatch(final Node n,final Collection kedges, final Graph qgraph) throws QProcException
    {
        // Find the candidate schema of a query node n (source node) and for each
        // candidate schema perform matching with each compatible schema related
        // to the directly connected keyword in the query graph.
        final AutoMedDHTImpl dht = (AutoMedDHTImpl)cxt.getPeer().getDHTProtocol();
        final IDAddressPair myAddress = dht.getSelfIDAddressPair();
        // The parameters come from the shared result, not from the caller, so all edges of this
        // call use the query peer's settings.
        final RuntimeParameters params = myQPlannerResult.getParams(); /* source peer params */
        GTree qtree = (GTree)qgraph;
        Object tmp = qtree.getMetadata();
        // Without range metadata on the tree an empty map is used, so rg and every target range
        // come out null.
        final Map Ranges = (tmp!=null)?(Map)tmp:new HashMap();
        final KRange rg = (KRange)Ranges.get(n);
        tmp = this.lookUpCache.get(n); // Used for with-out filter
        final String ns = n.getData().toString();
        // Source graphs come from lookUpCache when present, otherwise from the local index. A null
        // lookup is stored too, but because get then returns null, the next call retrieves again.
        final Collection ngraphs = (tmp!=null)?(Collection)tmp:indexer.retrieveLocal(ns,rg,params);
        if (tmp==null)
            this.lookUpCache.put(n,ngraphs);
        final boolean isCacheMapping = this.objCache.isReadOn(ObjectCache.MODE_MAPPING);
        if (debugDetailed)
            Logger.debugInfo(line+"\ngmatch(" + n + ")\n peer: " + myAddress.getAddress() +
                    "\n cache mapping: " +isCacheMapping+"\n"+
            line);
		if (ngraphs!=null)
        {
			// Holds one Future per query edge; the loop after submission polls them until all are
			// done.
			Stack tasks = new Stack();
			for (Iterator cnit = kedges.iterator(); cnit.hasNext();)
			{
                final Edge e = (Edge)cnit.next();
                // One matching task per edge runs on the thread pool; the tasks share
                // myQPlannerResult, lookUpCache and the source graphs ngraphs.
                tasks.add(threadPool.submit(new Callable() {
                    public Object call()
                    {
                        boolean hasMapping = false;
                        Collection csets = null;
                        Collection mappings = new ArrayList();//used only if filter is on
                        if (debug) Logger.debugInfo("Processing k-edge: " + e);
                        final Node nn = e.getTarget();
                        Collection cachedMapping = null;
                        //check if object mapping is cached for the remote objects at nn as well
                        Object[] args = null;
                        // The key pairs the edge with args, an out-array that the cache read fills
                        // with the cached edge id and query id, which are read back below.
                        if (isCacheMapping)
                        {
                            args = new Object[2];
                            Object[] keyArr = new Object[]{e,args};
                            cachedMapping = (Collection)objCache.read(ObjectCache.MODE_MAPPING,keyArr,null);
                        }
                        if (cachedMapping!=null)
                        {
                            hasMapping = true;
                            myQPlannerResult.addMappings(e,cachedMapping,true);
                            String ceid = null;
                            String cqid = null;
                            if (args[0]!=null)
                                ceid = args[0].toString();
                            if (args[1]!=null)
                                cqid = args[1].toString();
                            if (ceid==null||cqid==null)
                                throw new InconsistentException("Could not retrieve cached edge and/or query from cache");
                            if (debug)
                                Logger.debugInfo("Found result in cache for edge " +
                                                 e+" from cached (edge,query) = "+ceid+","+cqid);
                            // The edge-to-peer entry records the edge, the cached edge and query
                            // ids, and this peer's address, so coverage sets and mappings can
                            // later be requested from this peer.
                            Object[] keyarr = new Object[]{e,ceid,cqid,myAddress};
                            csets = myQPlannerResult.getCoverageSets(e);
                            myQPlannerResult.setEdge2Peer(keyarr,csets);
                        }
                        else
                        {
                            if (debug&&isCacheMapping)
                                Logger.debugInfo("Not found mappings in cache, perform matching...");
                            prematching();
                            // Graphs cached for the target node, put there by execute from a
                            // child's remote parameters, allow purely local matching.
                            Collection nngraphs = (Collection)lookUpCache.get(nn);
                            if (nngraphs!=null)  // reuse the cached look-up for nn
                            {
                                try
                                {
                                    boolean hm = match(n,ngraphs,nn,nngraphs,params,myQPlannerResult);
                                    if (!hasMapping)
                                        hasMapping = hm;
                                }
                                catch (Exception ex)
                                {
                                    System.err.println("Failed to match");
                                    ex.printStackTrace();
                                }
                            }
                            else
                            {
                                // retrieve target node schemes whose k-node is
                                // directly connected to n
                                String kstr = nn.getData().toString();
                                KRange qrg = (KRange)Ranges.get(nn);
                                ID childKey = DataToolKit.getDHTID(kstr,dht.getConfiguration().getValueEncoding());
                                try {
                                    // The condition reduces to "rg set or qrg unset". Network
                                    // retrieval with local matching is used unless the target node
                                    // has a range and the source does not. For example, rg null
                                    // and qrg set sends a filtered lookup to the target's peer
                                    // instead.
                                    if ((qrg!=null&&rg!=null)||qrg==null)
                                    {
                                        Collection rr = indexer.retrieve(kstr,qrg,params,true,56);
                                        nngraphs = rr;
                                        if (debugAll)
                                        {
                                            Logger.debugDetailed("Look up for: "+kstr+" -> \n "+rr);
                                        }
                                        if (nngraphs!=null)
                                        {
                                            boolean hm = match(n,ngraphs,nn,nngraphs,params,myQPlannerResult);
                                            if (!hasMapping)
                                                hasMapping = hm;
                                        }
                                    }
                                    else  {//  send message to peer for child node for further matching
                                        // The copy names the target node as current keyword and
                                        // carries the source node and its graphs as remote
                                        // parameters; handle_LUP_WFILTER on the target's peer pops
                                        // both to run the match there.
                                        RuntimeParameters paramCopy = params.shallowCopy(new String[]{"qproc.current.keyword"});
                                        paramCopy.setParameter("qproc.current.keyword",nn);
                                        //set remote parameter because these objects may not be constants
                                        paramCopy.setRemoteParameter("qproc.current.keyword",n);
                                        // set remote objects used for cache
                                        paramCopy.setRemoteParameter("qproc.smr.remote.objects",ngraphs);
                                        if (debugDetailed)
                                            Logger.debugDetailed("look-up with-filter for pairs (" + n +"," + nn + ")");
                                        boolean cs = paramCopy.getBooleanParameter("qproc.option.filterCaseSensitive");
                                        boolean optFilter = paramCopy.getBooleanParameter("qproc.option.filterObjects");
                                        // A QueryFilter is sent only when object filtering is on
                                        // and the target node has a range; the first element of
                                        // the reply is the remote peer's QueryPlannerResult.
                                        Serializable[] result = (Serializable[])dht.route(
                                                childKey,true,Tag.LUP_WFILTER,
                                                Tag.LUP_WFILTER_REPLY,
                                                optFilter&&qrg!=null?new QueryFilter(nn,qrg,cs):null,
                                                paramCopy);
                                        if (result!=null)
                                        {
                                             QueryPlannerResult resobj = (QueryPlannerResult)result[0];
                                             if (resobj!=null)
                                             {
                                                 // Mappings are taken from the reply only when it
                                                 // holds some and is not disk-only, but hasMapping is
                                                 // set whenever a result object comes back.
                                                 if (resobj.hasMapping()
                                                     &&!resobj.isDiskOnly())
                                                    mappings.addAll(resobj.getMappings(e));
                                                 if (!hasMapping)
                                                     hasMapping = true;
                                                // merge the query plan result cache
                                                updateResult(resobj,myQPlannerResult,-1,true);
                                             }
                                        }
                                    }
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                            if (hasMapping)
                            {
                                // Unlike the cached case, the key uses this edge's own id and the
                                // current query id.
                                Object[] keyarr = new Object[]{e,e.getID()+"",
                                                               myQPlannerResult.
                                        getQueryID()+"",myAddress};
                                csets = myQPlannerResult.getCoverageSets(e);
                                myQPlannerResult.setEdge2Peer(keyarr,csets);
                            }
                            else if (debugDetailed)
                                Logger.debugDetailed("Found no mappings for edge: "+e);
                        }
                        if (debugDetailed)
                            Logger.debugDetailed("(QPlannerMain) coverage sets: \n" +csets);
                        return null;
                    }
                }));
			}
            // wait until all matching tasks have finished
            while (!tasks.isEmpty())
            {
                // Removing a finished future and stepping i back keeps the index on the next
                // element. The caller blocks, polling every 200 ms, until every edge task has
                // finished.
                for (int i=0;i<tasks.size();i++)
                {
                    Future t = (Future)tasks.get(i);
                    if (t.isDone())
                    {
                        tasks.remove(i);
                        i--;
                    }
                }
                try
                {
                    Thread.sleep(200);
                }
                catch (Exception ex)
                {}
            }
        }
        else System.out.println("Found no metadata for " + n + " that satisfy the query");
    }

    private void prematching()
    {
    }

    protected boolean match(Node n,
    			Collection ngraphs, /* source schemes */
    			Node nj,
    			Collection njgraphs, /* target schemes */
    			RuntimeParameters params,
    			QueryPlannerResult qpresult) throws AutoMedException
    {
		if (debug) System.out.println("match(" + n + "," + nj + ")");
        String myPeer = DataToolKit.getPeerName();
        String method = "match()";
        // The accounting start time is paired with the add call at the end, which records the time
        // spent in this match under this peer's name.
        long start = qpresult.getAccounting().start();
        boolean hasMapping = false;
        /*
         * Enumerate through all kgraph1 edge and find mapping onto kgraph2
         * and vice versa.
         */
        if (ngraphs!=null&&njgraphs!=null)
        {
            GTree qg = (GTree)qpresult.getQueryGraph();
            // Every mapping found is stored under this query edge between n and nj, and the edge
            // is ranked with it.
            Edge kedge = qg.getUndirectedEdge(n,nj);
            Object ntype = null;
            Object njtype = null;
            if (n instanceof DNode)
            {
                DNode nn = (DNode)n;
                ntype = nn.getSchemaObjectTypeName();
            }
            if (nj instanceof DNode)
            {
                DNode nnj = (DNode)nj;
                njtype = nnj.getSchemaObjectTypeName();
            }
            // Type matching is on when either node is a DNode with a schema object type name.
            // objMatcher then filters objects, and only an explicit false rejects one; a null
            // answer counts as a match.
            boolean matchType = (ntype!=null||njtype!=null);
            boolean cs = params.getBooleanParameter("qproc.option.filterCaseSensitive");
            TextMatcher smatcher = new IQLStringMatcher();
            smatcher.setCaseSensitivity(cs);
            boolean debug = Debugger.isDebugInfo(section);
            boolean debugDetailed = Debugger.isDebugDetailed(section);
            cxt.getPeer().getName();
            if (matcher==null)
                matcher = new GraphMatcher(cxt);
            if (matchType&&objMatcher==null)
                objMatcher = new ObjectMatcher(cxt);
            int maxLength = -1;
            boolean candKey = false;
            ObjectMapping omap = null;
            Edge e = null;
            Edge je = null;
            HDMObject so = null;
            HDMObject to = null;
            for (Iterator sit = ngraphs.iterator(); sit.hasNext();)
            {
                HDMGraph g = (HDMGraph)sit.next();
                if (debugDetailed) System.out.print("source: " + g.getName());
                // Look for mapping edges of type k-2-o that connect a source k-node to source object node o
                Collection medges = g.getK2OMapEdge(n); /* Get the source mapping edge */
                // A source graph without a k-2-o edge for n aborts the whole match with an
                // exception rather than skipping that graph.
                if (medges==null)
                    throw new InconsistentException("Could not process matching because no k-2-o mapping edge was found for node " + n);
                for (Iterator meit = medges.iterator(); meit.hasNext();)
                {
                    /* Get the source mapping edge */
                    e = (Edge)meit.next();
                    so = (HDMObject)g.getK2O(e);
                    if (matchType) //then try to match types
                    {
                        Boolean ok = (Boolean)objMatcher.perform(n,so);
                        if (ok!=null&&!ok) continue; //no match
                    }
                    // Every source object is paired with every target object of graphs in the same
                    // schema. For example, 2 source objects and 3 target objects give up to 6
                    // matcher calls, and each non-empty ObjectMapping is added.
                    for (Iterator sitj = njgraphs.iterator(); sitj.hasNext();)
                    {
                        HDMGraph gj = (HDMGraph)sitj.next();
                        if (debugDetailed)
                            System.out.println(" -> target: "+gj.getName());
                        Collection jmedges = gj.getK2OMapEdge(nj);
                        boolean sameSchema = g.isSameSchema(gj);
                        if (sameSchema)
                        {
                            // Iterate through all target mapping edge
                            for (Iterator jmeit = jmedges.iterator(); jmeit.hasNext();)
                            {
                                je = (Edge)jmeit.next();
                                to = (HDMObject)gj.getK2O(je); //this could be cached
                                 if (matchType) //then try to match types
                                {
                                    Boolean ok = (Boolean)objMatcher.perform(nj,to);
                                    if (ok!=null&&!ok) continue; //no match
                                }
                                if (debugDetailed)
                                    Logger.debugDetailed("find mappings between "+so+","+to);
                                omap = new ObjectMapping(g.getPeer(), g.getSchemaName());
                                // The matcher fills omap in place; an empty map means these two
                                // objects do not correspond and nothing is recorded.
                                matcher.perform(so, to,g, omap, -1, false);
                                if (!omap.isEmpty())
                                {
                                    omap.setSourceObj(so);
                                    omap.setTargetObj(to);
                                    omap.addMetadata(so,g.getMetadata(so));
                                    omap.addMetadata(to,g.getMetadata(to));
                                    // Ranking updates this mapping against the query edge before
                                    // it is stored in the result.
                                    QProcToolKit.rankEdge(qg,kedge,omap);//updates this mapping
                                    if (!hasMapping)
                                        hasMapping = true;
                                    if (debugDetailed)
                                        Logger.debugDetailed("mapping: " + omap);
                                    qpresult.addMapping(kedge,omap);
                                }
                            }
                        }
                    }
                }
            }
        } else
        {
            // Missing lookups on either side are only reported, so the method returns false
            // without matching.
            if (ngraphs==null)
                System.err.println("no lookup for " + n);
            if (njgraphs==null)
                System.err.println("no lookup for " + nj);
        }
        qpresult.getAccounting().add(start,myPeer,"match()");
		return hasMapping;
    }

    public Object[] handleResult(Object result) throws QProcException
    {
        // Runs on the query peer when a KQUERY_RESULT arrives. It relies on the timer that
        // executeInit created, so it applies only to a planner that started planning on this peer.
        this.debugDetailed = Debugger.isDebugDetailed(section);
        if (this.debugDetailed)
            System.out.println("QPlannerMain.handleResult()");
        RuntimeParameters params = (RuntimeParameters)result;
        QueryPlannerResult qpresult = null;
        if (params!=null)
            qpresult = (QueryPlannerResult)params.getParameter("qproc.planner.result");
        // Results that arrive after the whole-query timer has stopped are not merged, though
        // listeners are still notified below.
        if(!this.timer.isStopped()&&qpresult!=null)
            this.updateResult(qpresult,this.myQPlannerResult,-1,false);
        // Listeners get event 6 with the shared result, and notifyAll wakes any thread waiting on
        // this planner's monitor for the result.
        synchronized(this)
        {
            myQPlannerResult.setParameters(params);
            this.fireEvent(6,myQPlannerResult);
            this.notifyAll();
        }
        return null;
    }

    /**
     * Matches the edges from the given k-node to its leaf children before
     * the rest of the sub-tree is processed.
     *
     * @param knode the node of the query tree K being processed
     */
    protected void preExecute(Node knode)
    {
        GTree qtree = (GTree)myQPlannerResult.getQueryGraph();
        DHT dht = (DHT)cxt.getPeer().getDHTProtocol();
        IDAddressPair myAddress = dht.getSelfIDAddressPair();
        boolean debug = Debugger.isDebugInfo(section);
        if (debug)
            Logger.debugInfo("pre-execute() " + knode);
        try
        {
            // Only edges to leaf children are matched here; edges to non-leaf children wait until
            // postExecute, when their peers' graphs are in lookUpCache.
            List ledges = qtree.getLeafChildEdges(knode);
            if (ledges!=null)
            {
                if (debug)
                    Logger.debugInfo("processing " + ledges.size() + " child leaf k-nodes...");
                gmatch(knode,ledges,qtree);
            }
        }
        catch (QProcException ex)
        {
            // The error is logged and not propagated, so execute still goes on to set up the
            // node's timer or finish it.
            Logger.debugError("Error occured while processing sub-tree("+knode+") at peer "+myAddress);
            ex.printStackTrace();
        }
    }

    /**
     * After the sub-tree K rooted at knode is processed: on the init peer the
     * result is marked as processed; otherwise the result is forwarded to the
     * query peer if knode has no parent, or to the peer of the parent node.
     *
     * @param knode the node of the query tree K being processed
     */
    protected synchronized void postExecute(Node knode) throws QProcException
    {
        // Synchronized because the node's Timer thread and incoming message threads can both reach
        // this method.
        boolean debug = Debugger.isDebugInfo(section);
        if (debug)
            Logger.debugInfo("post-execute() " + knode);
        RuntimeParameters params = myQPlannerResult.getParams();
        AutoMedDHTImpl dht = (AutoMedDHTImpl)cxt.getPeer().getDHTProtocol();
        IDAddressPair myAddress = dht.getSelfIDAddressPair();
        IDAddressPair initPeer = (IDAddressPair)params.getParameter("qproc.query.peer");
        // On the init peer the node is only marked as processed; no non-leaf edges are matched and
        // nothing is forwarded.
        if (myAddress.equals(initPeer))
            myQPlannerResult.setIsProcessed(true);
        else
        {
            GTree qtree = (GTree)myQPlannerResult.getQueryGraph();
            // Non-leaf child edges are matched now, using the graphs that execute cached from each
            // child's remote parameters.
            List nledges = qtree.getNoneLeafChildEdges(knode);
            if (nledges!=null)
                gmatch(knode,nledges,qtree);
            params.setParameter("qproc.planner.result",myQPlannerResult);
            Node parent = qtree.getParent(knode);
            if (parent==null)
            {   /* knode is the root of the query tree */
                if (debug) Logger.debugInfo("Finished local processing. Forwarding result to query peer...");
                // The root node's peer returns the whole result to the query peer, whose
                // KQUERY_RESULT handler passes it to handleResult.
                dht.forwardResult(initPeer,params);
            }
            else
            {
                KRange rg = (KRange)qtree.getMetadata(knode);
                String ns = knode.getData().toString();
                // This node's local graphs and the node itself travel as remote parameters, and
                // the parent's execute pops them into its lookUpCache to match the edge to this
                // node.
                Collection ngraphs = indexer.retrieveLocal(ns,rg,params);
                if (ngraphs!=null)
                {
                    params.setRemoteParameter("qproc.smr.remote.objects",ngraphs);
                    params.setRemoteParameter("qproc.current.keyword",knode);
                }
                if (debug) Logger.debugInfo("Finished local processing. Forwarding result to parent peer...");
                params.setParameter("qproc.current.keyword",parent);
                // The parent's keyword is hashed to its DHT key, and the query is sent on with the
                // result in the parameters.
                ID pkey = DataToolKit.getDHTID(parent.getData().toString(),dht.getConfiguration().getValueEncoding());
                dht.getKQuery(pkey,params);
            }
        }
        // Removing the timer lets a later visit to this node start afresh. clear() stops it and
        // drops its node, so its run method does not call postExecute a second time.
        Timer t = (Timer)this.timers.remove(knode);
        if (t!=null)
            t.clear();
    }

    /**
     * Thread that waits in 500 ms steps until maxTime passes, it is stopped, or reqCount reaches
     * maxReqCounter. It then marks itself stopped and calls postExecute for its node, if it still
     * has one.
     */
    class Timer extends Thread
    {
        /**
         * Null means no request limit, and updateReqCounter then does nothing.
         */
        private Integer maxReqCounter = null;
        private int reqCount = 0;
        private Node knode;
        private long maxTime;
        boolean timerStopped = false;
        long interval = 500;

        public Timer() {}
        public Timer(Node knode)
        {
            this.knode = knode;
        }

        public void setMaxTime(long maxTime)
        {
            this.maxTime = maxTime;
        }

        public void setStop(boolean tf)
        {
            timerStopped = tf;
        }

        public boolean isStop()
        {
            return this.timerStopped;
        }

        public void clear()
        {
            this.setStop(true);
            this.knode = null;
        }

        /**
         * execute passes an Integer, which is unboxed here and boxed again into the field.
         */
        public void setMaxReqCounter(int maxReqCounter)
        {
            this.maxReqCounter = maxReqCounter;
        }

        public void updateReqCounter()
        {
            if (this.maxReqCounter != null)
                this.reqCount++;
        }

        public void run()
        {
            // wait until the time is up, the timer is stopped or all expected requests arrived
            for (int count = 1; interval*count<maxTime&&!this.isStop(); count++)
            {
                try
                {
                    if (this.maxReqCounter!=null&&this.reqCount>=this.maxReqCounter.intValue())
                        break;
                    Thread.sleep(interval);
                }
                catch (Exception ex)
                {}
            }
            this.setStop(true);
            try
            {
                // The node is null for the whole-query timer and after clear(), so neither calls
                // postExecute.
                if (this.knode!=null)
                    QPlannerMain.this.postExecute(knode);
            }
            catch (AutoMedException ex)
            {
                ex.printStackTrace();
            }
        }

        public boolean isStopped()
        {
            return this.timerStopped;
        }
    }

    public void addEventHandler(P2PListener listener)
    {
        // Duplicate listeners are skipped using equals, via contains.
        if (!this.eventHandlers.contains(listener))
            eventHandlers.add(listener);
    }

    public void fireEvent(int event, Object data)
    {
        // Listeners receive the event number as a string, followed by the data.
        Object[] dataObj = new Object[] {(event + ""), data};
        try
        {
            // An exception from one listener is caught outside the loop, so the listeners after it
            // are not notified for that event.
            for (Iterator eit = eventHandlers.iterator(); eit.hasNext();)
            {
                P2PListener l = (P2PListener)eit.next();
                l.handleEvent(this, dataObj);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void clear()
    {
        // The listener list is static, so this clears the listeners of every planner instance, not
        // just this one.
        eventHandlers.clear();
        if (myQPlannerResult!=null)
        {
            myQPlannerResult.clear();
            myQPlannerResult=null;
        }
        if (this.lookUpCache!=null)
            this.lookUpCache.clear();
        timers.clear();
        // Resetting the message id lets the next plan or lookUpWithFilter call adopt a new query's
        // id.
        myMsgID=null;
    }

    public boolean isIConfigBPF(RuntimeParameters params)
    {
        String iopname = params.getStringParameter("qproc.option.topMapping");
        // True only for the exact string "true"; a missing value, "TRUE" or anything else gives
        // false.
        return (iopname!=null)?iopname.equals("true")?true:false:false;
    }

    private boolean isMyMessage(RuntimeParameters params)
    {
        String msgID = (String)params.getParameter("qproc.query.mesg.id");
        boolean forMe = false;
        // A missing id on either side counts as not mine, so messages reaching a planner without
        // an id are ignored.
        if (msgID!=null&&this.myMsgID!=null)
            forMe = msgID.equals(this.myMsgID);
        return forMe;
    }

    private void addKQueryResultHandler()
    {
        final AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
        MessageHandler qResultHandler = new MessageHandler()
        {
            public Message process(Message msg)
            {
                // The result message carries the parameters as its first element; messages for
                // other queries get no reply.
                Serializable[] contents = (Serializable[]) msg.getContents();
                RuntimeParameters params = (RuntimeParameters) contents[0];
                if (!isMyMessage(params))
                    return null;
                debug = Debugger.isDebugInfo(section);
                debugDetailed = Debugger.isDebugDetailed(section);
                if  (debug)
                {
                    Logger.debugInfo("QPlannerMain.handleQueryResult: received query result message \n" + msg);
                    if (debugDetailed) Logger.debugDetailed("parameters:\n"+params);
                }
                try
                {
                    // Failures are logged so the handler still returns normally to the DHT.
                    handleResult(params);
                }
                catch (Exception ex)
                {
                    Logger.error("Failed to process result for query ");
                    ex.printStackTrace();
                }
                return null;
            }
        };
        dht.addMessageHandler(qResultHandler, Tag.KQUERY_RESULT);
    }

    /**
     * Answers a LUP_WFILTER message, which the DHT hands to the planner of its message id. A
     * planner made for it (on the peer of a child keyword) first takes the message's query.
     */
    public Message lookUpWithFilter(Message msg)
    {
        final AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
                // The first element is the DHT key and the second is an array whose first element
                // holds the parameters.
                Serializable[] contents = (Serializable[]) msg.getContents();
                final ID key = (ID) contents[0];
                final RuntimeParameters params = (RuntimeParameters)
                        (((Serializable[]) contents[1])[0]);
                // A planner with no message id adopts this message's query: it builds a result
                // from the graph stored under qproc.query.graph and runs init, so the id check
                // below then passes.
                if (this.myMsgID==null)
                {
                    this.myMsgID = params.getParameter("qproc.query.mesg.id");
                    myQPlannerResult = new QueryPlannerResult();
                    myQPlannerResult.setParameters(params);
                    myQPlannerResult.setQueryGraph((Graph)params.getParameter("qproc.query.graph"),
                                                   params.getStringParameter("qproc.query.peername"),true);
                    init(params);
                }
                if (!isMyMessage(params))
                    return null;
                System.out.println(
                        "QPlannerMain.lookupWithFilter() received " +
                        " message: \n" + msg);
                Serializable result = null;
                try
                {
                    QueryPlannerResult qpresult = (QueryPlannerResult)params.getParameter("qproc.planner.result");
                    // Called with forward false, so no background planning starts and the match
                    // runs only for the requested edge.
                    result = (Serializable)handle_LUP_WFILTER(key,
                        qpresult,
                             params,false);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
                // A reply is always sent; its payload is null when matching failed with an
                // exception.
                Message reply = new Message(dht.getSelfIDAddressPair(),
                                            Tag.LUP_WFILTER_REPLY.getNumber(),
                                            new Serializable[]
                                            {
                                            result});
                return reply;
    }

    protected Serializable handle_LUP_WFILTER(final ID key,
                                            final QueryPlannerResult qpresult,
                                            final RuntimeParameters params,
                                            boolean forward) throws
            AutoMedException
    {
        this.debug = Debugger.isDebugInfo(section);
        AutoMedDHTImpl dht = (AutoMedDHTImpl)cxt.getPeer().getDHTProtocol();
        if (this.debug)
            Logger.debugInfo("QPlannerMain.handle_LUP_WFILTER");
        // When forwarding, planning continues in the background on a cloned copy of the
        // parameters, so the match below does not see its changes.
        if (forward)
        {
            this.threadPool.submit(
                    new Callable()
            {
                public Object call()
                {
                    RuntimeParameters paramscopy = (RuntimeParameters)
                            params.clone();
                    try
                    {
                        plan(key,paramscopy);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    return null;
                }
            });
        }
        IDAddressPair myAddress = dht.getSelfIDAddressPair();
        GTree qtree = (GTree)myQPlannerResult.getQueryGraph();
        Map Ranges = qtree.getMetadata();
        if (Ranges==null)
            Ranges = new HashMap();
        Node currentNode = (Node)params.getParameter("qproc.current.keyword");
        // Popping returns the source node and its graphs that the requesting peer's gmatch
        // attached as remote parameters.
        Node remoteNode = (Node)params.popRemoteParameter("qproc.current.keyword");
        if (debug)
            Logger.debugInfo("match(" + remoteNode + "," + currentNode + ")");
        System.out.println("query tree: " + qtree);
        Edge e = qtree.getUndirectedEdge(remoteNode,currentNode);
        Collection remoteObjects = (Collection)
                params.popRemoteParameter("qproc.smr.remote.objects");
        // Extensional functionality
        // check if there are cached mappings
        Collection cachedMapping = null;
        Object[] args = null;
        // The same edge-keyed cache lookup as in gmatch, with args filled by the cache with the
        // cached edge id and query id.
        if (objCache.isCacheMapping())
        {
            args = new Object[2];
            Object[] keyArr = new Object[]
                              {e, args};
            cachedMapping = (Collection)objCache.read(ObjectCache.MODE_MAPPING,
                    keyArr,
                    null);
        }
        String ceid = null;
        String cqid = null;
        Collection csets = null;
        boolean hasMapping = false;
        if (cachedMapping!=null)
        {
            if (debug)
                System.out.println("Found result in cache for edge " + e +
                                   " -> using it");
            myQPlannerResult.addMappings(e,cachedMapping,true);
            ceid = args[0]!=null?args[0].toString():null;
            cqid = args[1]!=null?args[1].toString():null;
            // A cache hit without both ids is treated as inconsistent and aborts with an
            // exception.
            if (ceid==null||cqid==null)
                throw new InconsistentException(
                        "Could not retrieve cached edge and/or query from cache");
            csets = myQPlannerResult.getCoverageSets(e);
            Object[] keyarr = new Object[]
                              {e, ceid, cqid, myAddress};
            myQPlannerResult.setEdge2Peer(keyarr,csets);
            hasMapping = true;
        }
        else
        {
            // ====================================
            // Local Schema Matching
            // ====================================
            KRange rg = (KRange)Ranges.get(currentNode);
            String ns = currentNode.getData().toString();
            // This peer's local schemes for the target node are matched against the source graphs
            // received from the requesting peer.
            Collection nschemes = indexer.retrieveLocal(ns,rg,params);
            if (nschemes!=null)
            {
                prematching();
                boolean hm = match(remoteNode,remoteObjects,currentNode,
                                   nschemes,
                                   params,
                                   myQPlannerResult);
                if (!hasMapping)
                    hasMapping = hm;
                if (hasMapping)
                {
                    csets = myQPlannerResult.getCoverageSets(e);
                    Object[] keyarr =
                            new Object[]
                            {e, e.getID()+"", myQPlannerResult.getQueryID()+"",
                            myAddress};
                    myQPlannerResult.setEdge2Peer(keyarr,csets);
                }
            }
        }
        // The whole local result is returned; the requesting gmatch merges it and reads the
        // mappings for its edge.
        return myQPlannerResult;
    }

    public Object getCoverageSetStats(
            final RuntimeParameters params, Object dhtIDAddress)
    {
        AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
        ID targetID = ((IDAddressPair)dhtIDAddress).getID();
        // Routes a GET_COVERAGESETSSTATS request to the peer's DHT id and returns the first
        // element of the reply, or null when there is no reply.
        Serializable[] result = (Serializable[])dht.route(targetID, true,
                Tag.GET_COVERAGESETSSTATS, Tag.GET_COVERAGESETSSTATS_REPLY,
                null, params);
        Object answer = null;
        if (result != null)
            answer = result[0];
        return answer;
    }

    private void addGetCoverageStatsHandler()
    {
        final AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
        MessageHandler handler = new MessageHandler()
        {
            public Message process(Message msg)
            {
                Serializable[] contents = (Serializable[]) msg.getContents();
                RuntimeParameters params = (RuntimeParameters)
                                           (((Serializable[]) contents[1])[0]);
                if (!isMyMessage(params))
                    return null;
                debug = Debugger.isDebugInfo(section);
                debugDetailed = Debugger.isDebugDetailed(
                        section);
                if (debug) Logger.debugInfo(
                        "QPlannerMain() received get-coverage-stats message \n" +
                        msg);
                if (debugDetailed) Logger.debugDetailed(
                        "coverage-stats parameters=\n" + params);
                // The single-argument overload answers from this peer's own result.
                Serializable result = (Serializable)getCoverageSetStats(params);
                Message reply = new Message(dht.getSelfIDAddressPair(),
                                            Tag.GET_COVERAGESETSSTATS_REPLY.
                                            getNumber(),
                                            new Serializable[]
                                            {
                                            result});
                return reply;
            }
        };
        dht.addMessageHandler(handler, Tag.GET_COVERAGESETSSTATS);
    }

    /**
     * Collects the coverage sets of the requested query edges.
     *
     * @param params holds in "qproc.query.edge" a collection of Object[]
     * whose first element is the edge.
     *
     * @return the coverage sets by edge, or null if none was found
     */
    private Map getCoverageSetStats(RuntimeParameters params)
    {
        // Needs a result from an earlier planning run on this peer, and at least one edge entry in
        // the request.
        if (this.myQPlannerResult==null)
            throw new InconsistentException("Query planner has not been run on peer!");
        Collection edges = (Collection)params.getParameter("qproc.query.edge");
        String qpeer = (String)params.getParameter("qproc.query.peername");
        if (qpeer==null)
            qpeer = this.myQPlannerResult.getQueryPeer();
        if (edges==null)
            throw new InconsistentException("Expecting an edge but none was specified");
        Map resultMap = new HashMap();
        // Only edges that have coverage sets appear. For example, a request for 3 edges where one
        // has coverage sets returns a map of one entry; when none have them, the method returns
        // null.
        for (Iterator eit = edges.iterator();eit.hasNext();)
        {
            Object[] earr = (Object[])eit.next();
            Edge e = (Edge)earr[0];
            Collection c = this.myQPlannerResult.getCoverageSets(e);
            if (c!=null)
                resultMap.put(e,c);
        }
        return (!resultMap.isEmpty()? resultMap:null);
    }

    public Object fetchMappings(Object dhtIDAndAddress, RuntimeParameters params)
    {
        ID targetID = ((IDAddressPair)dhtIDAndAddress).getID();
        AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
        // Sends a FETCH_MAPPINGS request to the peer that holds the mappings and returns the first
        // element of its reply, or null.
        Serializable[] result = (Serializable[])dht.route(targetID, true,
                Tag.FETCH_MAPPINGS, Tag.FETCH_MAPPINGS_REPLY,
                null, params);
        Object answer = null;
        if (result != null)
            answer = result[0];
        return answer;
    }

    private void addFetchMappingHandler()
    {
        final AutoMedDHTImpl dht = (AutoMedDHTImpl)this.cxt.getPeer()
                .getDHTProtocol();
        MessageHandler handler = new MessageHandler()
        {
            public Message process(Message msg)
            {
                Serializable[] contents = (Serializable[]) msg.getContents();
                RuntimeParameters params = (RuntimeParameters)
                        (((Serializable[]) contents[1])[0]);
                if (!isMyMessage(params))
                    return null;
                if (debug)
                    Logger.debugInfo("QPlannerMain() Received top-k message \n" + msg);
                String msgID = (String)params.getParameter("qproc.query.mesg.id");
                if (debugDetailed)
                    Logger.debugDetailed(" top-k mapping details:\n msgID="+msgID+",params=\n" + params);
                // The single-argument overload reads the requested coverage sets and sizes from
                // the parameters and collects the top-k mappings locally.
                Serializable result = (Serializable)fetchMappings(params);
                Message reply = new Message(dht.getSelfIDAddressPair(),
                                            Tag.FETCH_MAPPINGS_REPLY.getNumber(),
                                            new Serializable[]
                                            {result});
                return reply;
            }
        };
        dht.addMessageHandler(handler, Tag.FETCH_MAPPINGS);
    }

    private Map fetchMappings(RuntimeParameters params)
    {
        // Keys are Object[] of {edge, cached edge id string}; values are collections of {coverage
        // set id, Integer size} tuples.
        Map peerFetchMap = (Map)params.getParameter(
                "qproc.mappings");
        String qpeer = (String)params.getParameter("qproc.query.peername");
        String qid = this.myQPlannerResult.getQueryID()+"";
        if (Debugger.isDebugInfo(section))
            System.out.println(
                "QPlannerMain.fetchMappings(): \n query id: "+qid+"\n query peer "+qpeer);
        Map resultMap = new HashMap();
        try
        {
            long eid=0;
            Object[] fetchResult;
            Collection fetchSet = null;
            for (Iterator it = peerFetchMap.keySet().iterator(); it.hasNext(); )
            {
                Object[] earr = (Object[])it.next();
                Edge e = (Edge)earr[0];
                String ceid = (String)earr[1];
                fetchSet = (Collection)peerFetchMap.get(earr);
                // The result collection is created reflectively with the same class as the
                // request's, so that class needs an accessible no-argument constructor.
                Collection fetchResultSet = (Collection)fetchSet.getClass().newInstance();
                // The cached edge id, when present, overrides the edge's own id. For example, a
                // cached id of "42" makes the fetch use edge id 42 for this edge.
                if (ceid==null)
                    eid = e.getID();
                else
                    eid = Long.parseLong(ceid);
                for (Iterator fit=fetchSet.iterator();fit.hasNext();)
                {
                    Object[] fetchTuple = (Object[])fit.next();
                    String csetid = (String)fetchTuple[0];
                    Integer fetchSize = (Integer)fetchTuple[1];
                    Collection mcol = null;
                    // The top fetchSize mappings for each coverage set are paired with its id in
                    // the reply.
                    mcol = myQPlannerResult.getMappingsTopK(e,eid,qid,qpeer,csetid,fetchSize);
                    fetchResult = new Object[]{csetid,mcol};
                    fetchResultSet.add(fetchResult);
                }
                if (!fetchResultSet.isEmpty())
                    resultMap.put(e,fetchResultSet);
            }
        }
        catch (Exception ex)
        {
            if (Debugger.isDebugError(section))
            {
                System.err.println("QPlannerMain.fetchMappings(): failed to fetch mappings ");
                ex.printStackTrace();
            }
        }
        return (!resultMap.isEmpty()? resultMap:null);
    }
}
