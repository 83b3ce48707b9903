/*
 * Evaluates queries across peers in both directions: outgoing queries go to peers that implement a
 * schema, either to one peer or to several in parallel, and the replies' result maps and
 * visited-peer paths are merged. Incoming "ask"/"query" messages reach
 * executeQuery(AbstractMessage) through a listener registered at construction; it detects loops
 * and repeats, may forward the query further, evaluates it locally through the mediator and
 * records this peer's result under its name. Runtime parameters carry the query id, path, result
 * map, remaining result time-to-live and send timestamp, and each hop subtracts the elapsed time
 * from the TTL. A shared object cache maps query id to message id so that a repeated pair is
 * answered with an empty result.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.QueryResultDescription;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.MalformedMessageException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerProcessDescription;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.qproc.QueryMediator;
import uk.ac.ic.doc.automed.util.DateUtil;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.SetUtil;
import uk.ac.ic.doc.automed.util.cache.ObjectCache;

/**
 * Implements the query evaluation protocol
 */

public class QEP {

	/**
	 * Single instance created on the first getQEPInstance call; the peer passed to later calls is
	 * ignored.
	 */
	private  static QEP _qep = null;

	private AutoMedPeer _mainPeer;
	private ExecutorService brokerService;
	/**
	 * Holds query id to message id entries, written by cacheQuery and read by isInCache.
	 */
	private ObjectCache _qcache;

	/**
	 * Registering the listener here means incoming queries are answered as soon as the instance
	 * exists.
	 */
	private QEP(AutoMedPeer mainPeer) {

		_mainPeer = mainPeer;
		_qcache = ObjectCache.getInstance(); 

		registerPeerHandlers();
	}

	/**
	 * The first call creates the instance and registers its handler; every later call returns that
	 * same instance.
	 */
	public static QEP getQEPInstance(AutoMedPeer mainPeer) {
		if (_qep == null)
			_qep = new QEP(mainPeer);

		return _qep;
	}

	/**
	 * Submits the query to each broker peer on its own thread and merges every reply into the
	 * result map and path held in params. It returns a query-result message for the request, and
	 * throws only when no result was gathered and every broker threw.
	 */
	protected AbstractMessage sendGroupQuery(AbstractMessage request, String query,
			String schema, RuntimeParameters params, Collection brokerPeers) 
					throws CommunicationException, AutoMedException {
		
		AbstractMessage reply = null;
		Map replyContent = new HashMap();
		// Existing result map and path are reused so earlier results and visited peers are kept;
		// missing ones are created and stored so each thread's sendQuery sees the same path list.
		Map replyResult = (Map) params.getParameter("qproc.query.resultmap");
		List replyPath = (List) params.getParameter("qproc.query.path");
		if (replyResult == null) {
			replyResult = new HashMap();
			params.setParameter("qproc.query.resultmap", replyResult);
		}
		if (replyPath == null) {
			replyPath = new ArrayList();
			params.setParameter("qproc.query.path", replyPath);
		}
		
		// Final aliases let the anonymous Runnable reach the shared map and list.
		final Map result = replyResult;
		final List path = replyPath;
		
		// replyContent holds the same map and list objects, so merging into result and path also
		// fills the reply.
		replyContent.put("qproc.query.resultmap", replyResult);
		replyContent.put("qproc.query.path", replyPath);
		
		final int numBrokers = brokerPeers.size();
		// One thread per broker lets all requests run at once; an empty collection gives a pool
		// size of zero, which newFixedThreadPool rejects with IllegalArgumentException.
		final ExecutorService brokerService = Executors.newFixedThreadPool(numBrokers);
		// Single-element array so the anonymous class can increment the failure count.
		final int[] numFailed = new int[] { 0 };
		Iterator it = brokerPeers.iterator();
		while (it.hasNext()) {
			final PeerDescription pd = (PeerDescription) it.next();
			brokerService.submit(new Runnable() {
				@SuppressWarnings({ "unchecked" })
				public void run() {
					PeerProcessDescription ppd = pd.getProcessDescription();
					try {
						AbstractMessage areply = sendQuery(request, query, 
								schema, params, ppd);
						if (areply != null) {
							Map msgContent = areply.getContent();
							// Locking on the shared result map serialises merging from concurrent
							// replies, covering the path and replyContent updates too.
							synchronized (result) {
							Iterator it = msgContent.keySet().iterator();
							while (it.hasNext()) {
								String k = (String) it.next();
								Object obj = msgContent.get(k);
								if (k.equals("qproc.query.resultmap")) {
									
									// results must be added together
									Map rmap = (Map) obj;
									Iterator mit = rmap.keySet().iterator();
									while (mit.hasNext()) {
										String pname = (String) mit.next();
										String res = (String) rmap.get(pname);
										// The placeholders "null" and "[]", which executeQuery
										// records for loops, repeats and null results, are
										// dropped. Example: a reply map {A:"[]", B:"[x]"} adds
										// only B.
										if (!res.equals("null") && !res.equals("[]"))
											result.put(pname, res);
									}
								} 
								else if (k.equals("qproc.query.path")){
									// paths must be added together
									Collection rpath = (Collection) obj;
									// Union keeps each peer name once when several branches
									// visited it.
									SetUtil.unionAdd(path, rpath);
								}
								else {
									// For any other key the first reply to supply it wins.
									if (!replyContent.containsKey(k))
										replyContent.put(k, obj);
								}
							}
							}
						}
						else if (Debugger.atDebugLevel(6))
							Logger.error("Null reply received from broker peer " + pd);
					}
					catch (Exception ex) {
						if (Debugger.atDebugLevel(6))
							Logger.error("Failed to execute broker query on peer " + pd, ex);
						// Only exceptions are counted; a null reply is not a failure.
						numFailed[0]++;
					};
				}
			});
		}
		// After shutdown no tasks are accepted, and the loop polls every 100 ms until all
		// submitted tasks have finished, with no time limit.
		brokerService.shutdown();
		while(!brokerService.isTerminated()) {
			try {
				Thread.sleep(100);
			}
			catch(Exception ex) {
			}
		}
		// Example: three brokers that all throw give numFailed 3 and an exception; two throws plus
		// one null reply give an empty result message.
		if (replyResult.isEmpty()) {
			// all queries failed
			if (numFailed[0] == numBrokers)
				throw new AutoMedException("failed to execute broker query on all peers");
			
			// at least one successful query but empty result
			reply = Util.getQueryResultMessage(request, replyContent); 
		}
		else
			reply = Util.getQueryResultMessage(request, replyContent);
		
		return reply;
	}
	/**
	 * Stamps params with the query id, query, schema, send time and reduced TTL, builds an
	 * ask/query message reusing the request's id, records the id pair in the cache, and blocks for
	 * destPeer's reply.
	 */
	private AbstractMessage sendQuery(AbstractMessage request, String query, String schema, 
					RuntimeParameters params, PeerProcessDescription destPeer)
    										throws CommunicationException, AutoMedException{
		
		List path = (List) params.getParameter("qproc.query.path");
		String qid = params.getStringParameter("qproc.query.id");
		ASG asg = new ASG(query);
		String dpname = destPeer.getName();
		if (qid == null) {
			// The id is the hash of the ASG's string form; once stored in params it is reused by
			// every later hop.
			qid = "" + asg.toString().hashCode();
			params.setParameter("qproc.query.id", qid+"");
		}
		// A peer already on the path is never sent the query.
		if (path != null && path.contains(dpname)) {
			String msg = "Loop detected: not sending query " + query + " to peer " + dpname;
			System.err.println(msg);
			throw new AutoMedException(msg);
		}
		params.setParameter("qproc.query", query);
		params.setParameter("qproc.schema", schema);

		StringBuffer sb = new StringBuffer();
		long resultTTL = params.getLongParameter("qproc.cache.resultTTL");
		long tas = params.getLongParameter("qproc.time.atsend");
		sb.append("Query: " + query).append("\n")
		.append("query id: ").append(qid).append("\n")
		.append("peer: ").append(destPeer.getName()).append("\n");
		long now = DateUtil.getDateAsMillisecs();
		// Time since the previous send stamp, clamped at 0 when negative. Example: tas 1000, now
		// 1250, TTL 5000 gives dt 250 and TTL 4750.
		int dt = (int)(now - tas);
		if (dt < 0)
			dt = 0;
		// Restamping lets the receiving peer measure only this hop.
		params.setParameter("qproc.time.atsend", now+"");
		sb.append("dt: " + dt).append("\n");
		// need only update resultTTL if not an infinite duration
		if (resultTTL >= 0) {
			resultTTL -= dt;
			params.setParameter("qproc.cache.resultTTL", resultTTL+"");
		}
		sb.append("resultTTL after: " + resultTTL).append("\n");
		sb.append("numTuples: " + 
				params.getParameter("qproc.quality.num_tuples")).append("\n");

		if (Debugger.atSectionDebugLevel(20, 5))
			Logger.debug("QEP", "sendQuery()", sb.toString());

		String msgID = request.getRequestId();
		// The whole parameter map becomes the message content, so the receiver reads the same
		// keys.
		Map content = params.getParameterMap();
		AbstractMessage mesg = Util.getAskRequest(msgID, _mainPeer.getName(), dpname, "query", content);
		
		if (Debugger.atSectionDebugLevel(20, 8))
			Logger.debug("", "", new String(mesg.getBytes()));
		
		// These properties are converted only after the TTL update above, so the time-out reflects
		// the reduced value.
		Properties props = AppToolKit.getCommProperties();

		// some of the parameters are relevant to the communication layer
		convertQiToCommProps(props, params);
		MessagingService ms = new MessagingService(props);

		// Writing the entry before sending lets isInCache recognise this message and query id if
		// the query comes back here.
		cacheQuery(msgID,qid);

		AbstractMessage reply = ms.doSimpleAnonymousRequest(_mainPeer, mesg, destPeer);
		if (Debugger.atSectionDebugLevel(20, 9))
			Logger.debug("QEP", "sendQuery()", "received ASG/XML result:\n" + new String(reply.getBytes()));
		
		return reply;
	}
	
	/**
	 * Builds a fresh ask request from the parameters; its request id becomes the message id that
	 * sendQuery uses.
	 */
	public AbstractMessage 
	executeQuery(String query, String schema, QueryProcessorConfiguration qpc, PeerProcessDescription destPeer) 
			throws CommunicationException, AutoMedException{
		RuntimeParameters params = qpc.getRuntimeParameters();
		Map content = params.getParameterMap();
		String dpname = destPeer.getName();
		AbstractMessage mesg = Util.getAskRequest(_mainPeer.getName(), dpname, "query", content);
		AbstractMessage reply = sendQuery(mesg, query, schema, params, destPeer);

		return reply;


	}
	
	/**
	 * Copies a non-negative TTL into the "time_out" property, creating props when null. Example:
	 * TTL 4750 sets "4750", while a negative TTL leaves any existing time_out untouched.
	 */
	public static Properties convertQiToCommProps(Properties props, RuntimeParameters params) {

		// timeout is retrieved from resultTTL
		if (props == null) 
			props = new Properties();
		long resultTTL = params.getLongParameter("qproc.cache.resultTTL");
		if (resultTTL >= 0) {
			Logger.debug("QEP","convertQiToCommProps","QEP: comms time-out = " + resultTTL);
			props.setProperty("time_out", resultTTL+"");
		}
		return props;
	}

	/**
	 * Finds the peers implementing the schema, applies the filter, dispatches the query and
	 * returns the reply's result set.
	 */
	@SuppressWarnings("unchecked")
	public Map executeQuery(String query, String schema, QueryProcessorConfiguration qpc) 
			throws CommunicationException, AutoMedException
	{
		
		RuntimeParameters params = qpc.getRuntimeParameters();
		AutoMedPeer peer = _mainPeer;
		Peer ap = (Peer) AutoMedPeer.getAutoMedPeer();
		String filterOp = (String) params.getStringParameter("qproc.filter.op");
		Collection filterPeers = (Collection) params.getParameter("qproc.filter.peers");
		List targetPeers = null;
		if (filterOp != null) {
			if (filterOp.equals("exclude")) {
				// For "exclude" the filter peers are passed to the lookup; every other operation
				// keeps only the listed names.
				targetPeers = (List) ap.getSICP().askPeersImplementingSchema(schema, filterPeers); 
			}
			else {
				// any other filter operation keeps only the listed peers
				targetPeers = (List) ap.getSICP().askPeersImplementingSchema(schema, null);
				if (filterPeers != null && targetPeers != null) {
					// Decrementing i after a removal re-examines the element shifted into slot i.
					// Example: [A,B,C] keeping {C} removes A, then B, and leaves C.
					for (int i = 0; i < targetPeers.size(); i++) {
						PeerDescription pd = (PeerDescription) targetPeers.get(i);
						if (!filterPeers.contains(pd.getName())) {
							targetPeers.remove(i);
							i--;
						}
					}
				}
			}
		}
		else {
			targetPeers = (List) ap.getSICP().askPeersImplementingSchema(schema, null);
		}

		// With no candidate peer the call fails before any message is sent.
		if (targetPeers == null || targetPeers.isEmpty()) 
			throw new QProcException("No target peers to send the query to");
		

	
		AbstractMessage reply = null;
		String brokerQuery = (String) params.getStringParameter("qproc.query.broker");
		// Recursive routing and a single target both go to the first target only, leaving further
		// forwarding to that peer; otherwise a new request addressed to "any" is sent to all
		// targets in parallel.
		if (brokerQuery != null && brokerQuery.equals("qproc.option.routingRecursive")) {
			PeerDescription pd = (PeerDescription) targetPeers.iterator().next();
			PeerProcessDescription ppd = pd.getProcessDescription();
			reply = executeQuery(query, schema, qpc, ppd);
		}
		else if (targetPeers.size() == 1) {
			PeerDescription pd = (PeerDescription) targetPeers.iterator().next();
			PeerProcessDescription ppd = pd.getProcessDescription();
			reply = executeQuery(query, schema, qpc, ppd);
		}
		else {
			AbstractMessage request = Util.getQueryRequest(schema, query, _mainPeer.getName(), "any");
			reply = sendGroupQuery(request, query, schema, qpc.getRuntimeParameters(), targetPeers);
		}
		
		QueryResultDescription qd = new QueryResultDescription(reply);
		Map resMap = qd.getResultSet();
		
		return resMap;
	}

	/**
	 * Handles an incoming query and never throws: each exception becomes a "fail" response.
	 */
	@SuppressWarnings({ "unchecked", "unchecked" })
	public AbstractMessage executeQuery(AbstractMessage request) {
		AbstractMessage response = null;

		/*
		 * Map containing the original contents of the request and result information to append.
		 */
		Map replyContents = new HashMap();
		String pname = _mainPeer.getName();
		Peer peer = (Peer)_mainPeer;
		try{
			if (Debugger.atSectionDebugLevel(20, 5))
				Logger.debug("QEP", "executeQuery()", "received query  from peer "
						+ request.getSender() + 
							(Debugger.atSectionDebugLevel(20, 9)? ": \n" + new String(request.getBytes()) + "\n"
									: ""));

			Map content = request.getContent();
			String query = (String) content.get("qproc.query");
			String queryID = (String) content.get("qproc.query.id");
			String schemaNm = (String) content.get("qproc.schema");
			String msgID = request.getRequestId();
			List path = (List) content.get("qproc.query.path");
			String brokerQuery = (String) content.get("qproc.query.broker");
			Map resultMap = (Map) content.get("qproc.query.resultmap");
			String schemaName = (String) content.get("qproc.schema");

			if (resultMap == null) {
				resultMap = new HashMap();
				content.put("qproc.query.resultmap", resultMap);
			}
			if (path == null) {
				path = new ArrayList();
				content.put("qproc.query.path", path);
			}
			// replyContents aliases content, so entries added below to resultMap and path reach
			// the response unless a forwarded reply replaces them.
			replyContents = content;

			// A query that returns to a peer on its path gets "[]" for this peer, which
			// sendGroupQuery filters out.
			if (path.contains(pname)) {
				System.err.println("Loop detected: discard query " + query);
				resultMap.put(pname, "[]");
			}
			else if (isInCache(msgID, queryID)) {
				// The pair matches only when this peer itself sent that message id with that query
				// id, so the query has come back.
				System.err.println("Query in cache -> ignore: " + query +
						" (msgid,qid) = (" + msgID + "," + queryID + ")");
				resultMap.put(pname, "[]");
				if (!path.contains(pname))
					path.add(pname);
			}
			else {	
				// remove from cache just in case it is still there
				// (one possible reason being a too short time to live)
				_qcache.remove(queryID);

				// create an ASG
				ASG asg = new ASG(query);					
				RuntimeParameters params = RuntimeParameters.shallowCopy(content);
				
				// modify the query's time to live to take message transmission time into account
				long recvedResultTTL = params.getLongParameter("qproc.cache.resultTTL");
				int numTuples = params.getIntParameter("qproc.quality.num_tuples");
				long tas = params.getLongParameter("qproc.time.atsend");
				
				long now = DateUtil.getDateAsMillisecs();
				// Same elapsed-time clamp as in sendQuery, but here the TTL is always written
				// back, even when unchanged.
				int dt = (int)(now - tas);
				if (dt < 0)
					dt = 0;
				params.setParameter("qproc.time.atsend", now+"");
				long resultTTL = recvedResultTTL;
				// need only update resultTTL if not an infinite duration
				if (resultTTL >= 0) {
					resultTTL = recvedResultTTL - dt;
				}
				params.setParameter("qproc.cache.resultTTL", resultTTL+"");
				
				if (Debugger.atSectionDebugLevel(20, 1)) {
					StringBuffer sb = new StringBuffer();
					sb.append("Query: ").append("\n")
					.append(asg.toString()).append("\n")
					.append("query id: ").append(asg.root().getAnnotationID()).append("\n");
					sb.append("resultTTL received: " + recvedResultTTL).append("\n");
					sb.append("dt: " + dt).append("\n");
					sb.append("resultTTL updated: " + resultTTL ).append("\n");
					sb.append("numTuples " + numTuples).append("\n");
                    Logger.debug("QEP", "executeQuery()", sb.toString());
					
				}
				if (Debugger.atSectionDebugLevel(20, 8)) {
				}
				
				// record this peer on the path so the query is not forwarded back to it
				path.add(pname) ;
				// Forwarding happens only when a broker option is present. "exclude" skips path
				// and filter peers, other operations keep listed names not on the path, and no
				// operation removes only this peer.
				if (brokerQuery != null) {
					AbstractMessage reply = null;
					Collection filterPeers = (Collection) params.getParameter("qproc.filter.peers");
					List peers = new ArrayList();
					String filterOp = params.getStringParameter("qproc.filter.op");
					if (filterOp != null) {
						if (filterOp.equals("exclude")) {
							Collection excludePeers = new ArrayList();
							excludePeers.addAll(path);
							if (filterPeers != null)
								excludePeers.addAll(filterPeers);
							peers = (List) peer.getSICP().
									askPeersImplementingSchema(schemaName, excludePeers);
						}
						else {
							peers = (List) peer.getSICP().
									askPeersImplementingSchema(schemaName, null);
							for (int i = 0; i < peers.size(); i++) {
								PeerDescription pd = (PeerDescription) peers.get(i);
								String pn = pd.getName();
								if (filterPeers != null){
									if (!filterPeers.contains(pn) || path.contains(pn)){
										peers.remove(i);
										i--;
									}
								}
								else if (path.contains(pn)) {
									peers.remove(i);
									i--;
								}
							}
						}
					}
					else {
						// Peers already on the path may remain here; sendQuery's loop check
						// rejects them later.
						peers = (List)peer.getSICP().
								askPeersImplementingSchema(schemaName, null);
						for (int i = 0; i < peers.size(); i++) {
							PeerDescription pd = (PeerDescription) peers.get(i);
							String pn = pd.getName();
							if (pn.equals(pname)) {
								peers.remove(i);
								i--;
							}
						}
					}

					// An empty list becomes null so that no forwarding is attempted.
					if (peers.isEmpty())
						peers = null;
 					// Iterative routing queries all remaining peers in parallel, and any other
 					// option queries the first one. A reply that is not "fail" replaces
 					// replyContents and resultMap, so the local result joins the forwarded
 					// results.
 					if (brokerQuery.equals("qproc.option.routingIterative")) {
						// execute peers in parallel.
						if (peers != null) {
							reply = sendGroupQuery(request, query, schemaNm, params, peers);
							if (!reply.getPerformative().equals("fail")) {
								replyContents = reply.getContent();
								resultMap = (Map) replyContents.get("qproc.query.resultmap");
							}								
						}
					}
					else {
						if (peers != null) {
							PeerDescription pd = (PeerDescription) peers.iterator().next();
							PeerProcessDescription ppd = pd.getProcessDescription();
							reply = sendQuery(request, query, schemaNm, params, ppd);
							if (!reply.getPerformative().equals("fail")) {
								replyContents = reply.getContent();
								resultMap = (Map) replyContents.get("qproc.query.resultmap");
							}
						}
					}
				}
				
				// Local evaluation runs after any forwarding, whatever its outcome.
				QueryMediator.newMediator();
				QueryMediator.performQuery(asg, schemaName, params);
				
				if (asg != null) {
					if (Debugger.atSectionDebugLevel(20, 8))
						Logger.debug("QEP", "executeQuery()", "ASG result is:\n" + asg);
					// The ASG object itself, after performQuery, is stored under this peer's name.
					resultMap.put(pname, asg);
				} else {
					if (Debugger.atSectionDebugLevel(20, 8))
						Logger.debug("QEP", "executeQuery()", "Result: NULL");
					resultMap.put(pname, "null");
				}
			}

			// The response echoes the request's content (or the forwarded reply's) with the added
			// results.
			response = Util.getQueryResultMessage(request, replyContents);
			if (Debugger.atSectionDebugLevel(20, 9))
				Logger.debug("QEP", "executeQuery()", "response message:\n" + new String(response.getBytes()));				
			
		} catch (AutoMedTreeException ate) {
			Logger.error(ate);
			if (Debugger.atSectionDebugLevel(20, 1))
				System.err.println("Exception: " + ate.getMessage());
			response = Util.getUnsuccessfulMessage( request, ate.getMessage(), "fail" );
		} catch (MalformedMessageException mme){
			Logger.error(mme);
			if (Debugger.atSectionDebugLevel(20, 1))
				System.err.println("Exception: " + mme.getMessage());
			response = Util.getUnsuccessfulMessage( request, mme.getMessage(), "fail" );
		} catch( AutoMedException _ame ) {
			Logger.error(_ame);
			_ame.printStackTrace();
			if (Debugger.atSectionDebugLevel(20, 1))
				System.err.println("Exception: " + _ame.getMessage());
			response = Util.getUnsuccessfulMessage( request, _ame.getMessage(), "fail" );
		} catch( Exception e ) { 
			Logger.error(e);
			if (Debugger.atSectionDebugLevel(20, 1))
				System.err.println("Exception: " + e.getMessage());
			// Exceptions other than the ones above get a fixed message instead of their own.
			response = Util.getUnsuccessfulMessage( request, "problem with query processing","fail");
		}
		return response;
	}

	/**
	 * Returns null for messages that are not ask/query; for handled ones it serialises the
	 * response and returns the found-handler flag.
	 */
	private void registerPeerHandlers() {
		_mainPeer.addRequestListener(new AbstractRequestListener() {
			public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler) throws CommunicationException {
				try {
					AbstractMessage rMsg = Util.getMessageFromBytes(dataReceived);
					if (!rMsg.getPerformative().equals("ask") || !rMsg.getContext().equals("query"))
						return null;
					outputHandler.serialiseOutput(executeQuery(rMsg));
					return Constants.FOUND_NWK_HANDLER_FLAG;
				} catch (MalformedMessageException mme) {
					throw new CommunicationException("Failed to handle query message due to " + mme.getMessage(), mme);
				}
			}
		});
	}

	/**
	 * Switches the cache to STATE_CACHENEW for the write and then restores the previous state;
	 * synchronized so this switch cannot interleave with isInCache.
	 */
	private synchronized void cacheQuery(String msgID, String qID) {
		Integer oldState = _qcache.setCache(ObjectCache.STATE_CACHENEW);

		_qcache.write(qID, msgID);
		_qcache.setCache(oldState);
	}

	/**
	 * True only when the stored message id for qID equals msgID, so the same query under a
	 * different message id is not a repeat.
	 */
	private synchronized boolean isInCache(String msgID, String qID) {
		Integer old = _qcache.setCache(ObjectCache.STATE_CACHENEW);
		String _msgID = (String) _qcache.read(qID, null);
		_qcache.setCache(old);
		if (_msgID != null && _msgID.equals(msgID))
			return true;
		else
			return false;
	}
}
