/*
 * Holds the outcome of planning one k-query: its query graph, the mappings found for each k-edge,
 * the peers and coverage sets that cover those edges, and timing statistics. Mappings go into a
 * SQLableMap whose inner MappingStorageHandler writes them as serialized objects into relational
 * tables; getGraphObjects reads them back. setQueryGraph with store set must run before any
 * mapping reaches the handler, because saving the graph fills nodeEdgeIDMap with the database row
 * ids that mapping rows refer to. CoverageSet instances track per-edge fetch sizes for top-k
 * retrieval. The static peerCache is shared by every instance in the JVM and is written out with
 * each serialized instance.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.util.matcher.IQLStringMatcher;
import uk.ac.ic.doc.automed.p2p.util.matcher.StringMatcher;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.ArrayKeyMap;
import uk.ac.ic.doc.automed.util.ArrayObjectList;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.NumberToolkit;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.SQLMapEntry;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/* Map kedge to mapping graphs */
/* Also caches information about peers having been contacted to retrieve mappings from */
public class QueryPlannerResult implements Serializable {
	

	private static final long serialVersionUID = 389278167000052001L;
	/**
	 * The constructor appends the running instance counter to this, so toString gives
	 * QueryPlannerResult1, QueryPlannerResult2 and so on.
	 */
	private String name = "QueryPlannerResult";
	/**
	 * Key passed to every Debugger level check in this file, nested classes included, so one
	 * setting controls all of their console output.
	 */
	private final static int section = 20;
	
	/* query HDM graph - could be a sub graph derived from user query */
	private Graph qGraph;
	/**
	 * Mapping container keyed by k-edge or by key arrays; writes reach the database through
	 * MappingStorageHandler unless a put is flagged memory-only.
	 */
	private SQLableMap jMap;
	private transient Map seenIDs;

	/**
	 * Replaced wholesale by setCoverageSets; transient, so a deserialized instance starts with
	 * none.
	 */
	private transient List coverageSets;
	private transient Map schemaEdgeMap;
	private transient Map schemaMap;
	private transient Map edgeMaps;
	/**
	 * Maps each Node and Edge of the saved query graph to the row id the database generated for
	 * it. saveQueryGraph fills it, and insertMapping and select depend on it. Being transient, it
	 * is empty after deserialization, so isQuerySaved reports false and mapping inserts are
	 * refused.
	 */
	private transient Map nodeEdgeIDMap;
	
	private static final transient StringMatcher smatcher = new IQLStringMatcher();
	
	/* QueryPlannerResult has access to QueryMid-delegates' cache */
	/* it should not contain a reference to them though because */
	/* it needs to be serializable */
	private static Map peerCache;
	/**
	 * Keys are Object arrays; getEdgesByPeer reads them as edge, coverage, query and peer at
	 * positions 0 to 3. resetCoverageSets expects each value to be a list of CoverageSet objects.
	 */
	private ArrayKeyMap e2P;
	
	private RuntimeParameters params;
	
	/* this cannot be set as static. Every QueryPlannerResult instance must have its own */
	/* Why? The selected schema bears the HDMGraph implementation knowledge */
	/* instance specific*/
	private transient Schema schema = null;
	/**
	 * The Schema itself is transient, so this name is kept so that getSelectedSchema can look the
	 * schema up again after deserialization.
	 */
	private String schemaName;
	
	private boolean processed = false;
	private List queryMappings;
	private QueryMapping currMapping;
	
	/**
	 * Static and bumped by each constructor call, so numbering continues across all instances in
	 * the JVM.
	 */
	private static int IDCOUNTER = 0;
	
	private String qpeer;
	
	private static final String HDM_PREFIX = "HDM_";
	
	public QueryPlannerResult() {
		++IDCOUNTER;
		this.name += IDCOUNTER;
		
		// The handler is a non-static inner class, so its inserts and selects read this instance's
		// nodeEdgeIDMap and query id.
		SQLMapEntry storageHandler = new MappingStorageHandler();
		jMap = new  SQLableMap("kedgemap<"+(System.currentTimeMillis())+">", storageHandler, 2);
		
		// Created only by the first constructor call; every later instance reuses the same map.
		if (peerCache==null) peerCache = new HashMap();
		
		this.queryMappings = new ArrayList();
		
		e2P = new ArrayKeyMap(0);
	}
	
	public void setParameters(RuntimeParameters params) {
		this.params = params;
	}
	
	/**
	 * Passing store as true persists the graph and fills nodeEdgeIDMap, which must happen before
	 * mappings are put into jMap for storage.
	 */
	public void setQueryGraph(Graph qGraph, String qpeer, boolean store) {
		this.qGraph = qGraph;
		this.qpeer = qpeer;
		if (store)
			this.saveQueryGraph();
	}
	
	public boolean isQuerySaved(){
		// True once saveQueryGraph has recorded at least one node or edge; a graph with no nodes
		// and no edges still reads as unsaved.
		return (nodeEdgeIDMap!=null&&!nodeEdgeIDMap.isEmpty());
	}
	// save query
	private void saveQueryGraph() {
		// Deletes any earlier record of the same query id and peer first, so saving again replaces
		// it rather than duplicating it. All nodes are inserted before any edge because each edge
		// row refers to the generated row ids of its two nodes, which are looked up in
		// nodeEdgeIDMap.
		long kqid = this.qGraph.getID();
		String q;
		Vector v = null;
		
		// The numeric query id is concatenated into the SQL, while the peer name is bound as a
		// parameter.
		q = "select * from m_kquery where kqid="+kqid+" and pname=?";
		v = (Vector)getSQL(q, new String[]{qpeer});
		if (v!=null&&!v.isEmpty()) {
			q = "delete from m_kquery where kqid="+kqid+" and pname=?";
			updateSQL(q, false, new String[]{qpeer});
			if (Debugger.isDebugDetailed(section))
				System.out.println("removed query and its mappings "+kqid);
		}

		// Cleared before refilling so row ids from a previously saved graph cannot be used for the
		// new one.
		if (nodeEdgeIDMap==null)
			nodeEdgeIDMap = new HashMap();
		else nodeEdgeIDMap.clear();
		
		q = "insert into m_kquery(kqid,pname) values("+kqid+",?)";
		updateSQL(q, true, new String[]{qpeer});
		
		if (Debugger.isDebugDetailed(section))
			System.out.println("saved query "+kqid);
		
		// store nodes and edges
		Collection edges = qGraph.getEdges();
		Collection nodes = qGraph.getNodes();
		// for nodes
		for (Iterator it=nodes.iterator(); it.hasNext();) {
			Node n = (Node)it.next();
			// The node's KRange metadata is stored as text; a node without one gets an empty
			// string, wrapped by escapeIQL like any other range.
			KRange nrg = (KRange)qGraph.getMetadata(n);
			String rg = (nrg!=null) ? nrg.toString() : "";
			String nn = n.getData().toString();
			long nid = n.getID();
			q = "insert into m_knode values(DEFAULT,"+
				nid+",?,"+kqid+", ?,"+escapeIQL(rg)+")";
			if (Debugger.isDebugAll(section))
				System.out.println("insert k-node:\n"+q);
			// The node label and the peer are bound as parameters. The range is embedded as a
			// dollar-quoted literal instead.
			updateSQL(q, false, new String[]{nn, qpeer});
			// Reads the sequence's last_value as the id of the row just inserted, so the insert
			// and this read must not be separated by another insert using the same sequence.
			int nrid = getLastSeqID("knid_seq");
			nodeEdgeIDMap.put(n, new Integer(nrid));
		}
		
		// for edges
		Iterator it = edges.iterator();
		while(it.hasNext()) {
			Edge e = (Edge)it.next();
			Node sn = e.getSource();
			Node tn = e.getTarget();
			long eid = e.getID();
			
			// Both endpoints must be among the graph's nodes; otherwise the lookup yields null and
			// unboxing throws a NullPointerException.
			int sknid = ((Integer)nodeEdgeIDMap.get(sn)).intValue();
			int tknid = ((Integer)nodeEdgeIDMap.get(tn)).intValue();

			q = "insert into m_kedge values(DEFAULT,"+eid+","+
			sknid+","+tknid+","+kqid+", ?)";
			
			updateSQL(q, false, new String[]{qpeer});
			int erid = getLastSeqID("keid_seq");
			
			nodeEdgeIDMap.put(e, new Integer(erid));
		}
	}
	
	/* this is a superficial check */
	public boolean isQueryComplete(QueryMapping qmap) {
		// Only counts are compared: a mapping covering any three edges of a three-edge query
		// counts as complete, whichever edges they are. Null mappings or null edge collections
		// give false.
		if (qmap!=null) {
			Collection ce = qmap.getCoveredEdges();
			Collection qce = getQueryGraph().getEdges();
			if (ce!=null && qce!=null) {
				return (ce.size()==qce.size());
			}
		}
		return false;
	}
		
	public void setEdge2Peer(Object key, Object value){
		e2P.put(key, value);
	}
	
	/**
	 * Groups the e2P keys by their fourth element, the peer. Each group collects arrays of {edge,
	 * coverage string, query string}. For example, keys [e1,c,q,p1] and [e2,c,q,p1] give p1 mapped
	 * to two such arrays. Returns null rather than an empty map when e2P is empty.
	 */
	public Map getEdgesByPeer() {
		Map m = new HashMap();
		
		for (Iterator it=e2P.keySet().iterator(); it.hasNext();) {
			Object[] kobjects = (Object[])it.next();
			Edge e = (Edge)kobjects[0];
			Object ce = kobjects[1];
			if (ce!=null) ce = ce.toString();
			Object cq = kobjects[2];
			if (cq!=null) cq = cq.toString();
			Object p = kobjects[3];
			Collection c = (Collection)m.get(p);
			if (c==null) {
				c = new ArrayObjectList(0);
				m.put(p, c);
			}
			Object v[] = {e, ce, cq};
			if (!c.contains(e)) c.add(v);
		}
		return (m.isEmpty()? null : m);
	}
	
	public Map getEdges2Peer() {
		// Returns the live map, so changes made by the caller alter this result's coverage state.
		return e2P;
	}
	
	public void addEdges2Peer(Map e2P) {
		this.e2P.putAll(e2P);
	}
	
	public void addQueryMapping(QueryMapping qmapping) {
		queryMappings.add(qmapping);
	}
	
	public void addQueryMappings(Collection qmappings) {
		queryMappings.addAll(qmappings);
	}
	
	public QueryMapping getCurrentQueryMapping() {
		return currMapping;
	}
	
	public void setCurrentQueryMapping(QueryMapping qmap) {
		currMapping = qmap;
	}
	
	public List getQueryMappings() {
		return queryMappings;
	}
	
	//TODO check for id of a string type AND int type
	public QueryMapping getQueryMapping(String qid) {
		// Linear scan that returns the first mapping whose label equals qid, or null when none
		// matches.
		if (!queryMappings.isEmpty()) {
			for (Iterator it=queryMappings.iterator(); it.hasNext(); ) {
				QueryMapping qmap = (QueryMapping)it.next();
				if (qmap.getLabel().equals(qid)) return qmap;
			}
		}
		return null;
	}
	
	public boolean isProcessed() {
		return processed;
	}
	
	public void setIsProcessed(boolean processed) {
		this.processed = processed;
	}
	
	public Graph getQueryGraph() {
		return qGraph;
	}
	
	public int getQueryID() {
		// Yields 0 while no query graph is set, and that 0 then appears in SQL built from the
		// query id.
		if (qGraph!=null)
			return qGraph.getID();
		return 0;
	}
	
	public String getQueryPeer() {
		return qpeer;
	}
	
	public Map getJoinMap() {
		return jMap;
	}
	
	public boolean isEmpty() {
		boolean empty = true;
		// Counts as empty only when jMap holds nothing and e2P does not cover every query edge
		// either.
		empty = (jMap==null||jMap.isEmpty());
		if (empty) empty = !isCoveringQuery();
		
		return empty;
	}
	
	/** TODO Rename to getJoinMap() **/
	public Map getMappings() {
		return jMap;
	}
	
	public boolean isMemory() {
		return (jMap != null && jMap.isMemory());
	}
	
	public boolean isDiskOnly() {
		return (jMap != null && jMap.isDiskOnly());
	}
	
	public boolean isMemoryOnly() {
		// True when the map has no disk part, which differs from isMemory, which may also be true
		// for a map that is kept in both places.
		return (jMap != null && !jMap.isDisk());
	}
	
	//TODO Make this comply with scheme
	public void setSelectedSchema(Schema s) {
		// Only the name is kept when a null schema is passed, so a later getSelectedSchema may
		// still reload the previous schema by that name.
		schema = s;
		if (s!=null)
			schemaName = s.getName();
	}
	
	public Schema getSelectedSchema() {
		// Lazily restores the transient schema from its name. It stays null if no schema of that
		// name is currently known.
		if (schema==null && schemaName!=null) {
			if (Schema.exists(schemaName))
				schema = Schema.getKnownSchema(schemaName);
		}
		return schema;
	}
	
	public void addCoveredEdge(Edge e){
		// The third argument is the memory-only flag, as in addMappings. The edge becomes a key
		// with a null value, which makes isCoveringEdge true without writing anything to the
		// database.
		jMap.put(e, null, true);
	}
	
	public void addMapping(Edge e, HDMGraph g) {
		jMap.put(e, g);
	}
	
	public void addMappings(Object key, Collection omappings){
		addMappings(key, omappings, false);
	}
	
	/* retries the put until no concurrent modification interferes */
	public void addMappings(Object key, Collection omappings, boolean memOnly){
		// Repeats the put until it completes without a ConcurrentModificationException, sleeping
		// 100 ms between attempts. Any other exception propagates at once, and the loop never ends
		// if that exception keeps recurring.
		while (true) {
			try {
				jMap.put(key, omappings, memOnly);
				break;
			}catch(ConcurrentModificationException ex){
				try {Thread.sleep(100L);}catch(Exception e){}
			}
		}
	}
	
	/* @param memOnly specifies whether this result is to be kept only in memory or not
	 * It may for example be a list that was modified in memory and could not be fully
	 * persisted into the underlying storage structure */
	public void addMappings(QueryPlannerResult qpresult, int topK, boolean memOnly) {
		
		if (Debugger.isDebugInfo(section)) {
			System.out.println("QueryPlannerResult.addMappings()");
			if (Debugger.isDebugDetailed(section))
				System.out.println("topK= "+topK+"; memOnly: "+memOnly);
		}

		// A topK of zero or less copies every entry of the other result's mapping container into
		// this one, using the given memOnly flag.
		if (topK<=0) {
			Map m = qpresult.getMappings();
			if (m!=null) {
				if (Debugger.isDebugInfo(section))
					System.out.println("QPlannerResult: transfered ALL mappings for keys: "+m.keySet());
				jMap.putAll(m, memOnly);
			}
			return;
		} 
		
		throw new NotImplementedException("Not yet implemented!");
	}
	
	/**
	 * Looks up the k-node mapping row for the object and mapping id first. Then, for each peer key
	 * in lm, it makes sure a peer row and a peer-schema row exist and adds a location row carrying
	 * that peer's KRange. It returns early with an error message if the k-node mapping row has not
	 * yet been stored.
	 */
	public void addPeerLocations(HDMObject eo, boolean source, int mid, Map lm) {
		String schema = null;
		String peer = null;
		String valSum = null;
		String qtemp = "insert into m_location values(DEFAULT,";
		String pstemp = "insert into m_pschema values(DEFAULT,";
		
		String q = null;
		
		// Caches peer-schema ids by peer for the duration of this call only, so each peer needs at
		// most one lookup or insert.
		Map pmap = new HashMap();
		Integer sid = null;
		Integer knmapid = null;
		
		knmapid = getK2OMappingID(eo, mid, source);
		
		if (knmapid == null) {
			System.err.println("Could not save peer locations for mapping " +
					mid + " because no k-node mappings with object "+eo+" were found " +
					"in the database. It must have been created before calling this method.");
			return;
		}
		
		schema = eo.getSchema();
		Iterator lit = lm.keySet().iterator();
		
		while(lit.hasNext()) {
			/**retrieve the locations**/
			peer = (String)lit.next();
			
			KRange kr = (KRange)lm.get(peer);
			
			// Check whether peer already exists, if not create it
			Vector v = (Vector)getSQL("select * from m_peer where name=?", new String[]{peer});
			// getSQL returns null for an empty result, so null here means the peer has no row yet.
			if (v == null)
				updateSQL("insert into m_peer values(?)", true, new String[]{peer});
			
			valSum = kr.toString();
			
			/**find peer-schema ID from temporary cache**/
			sid = (Integer)pmap.get(peer);
			
			/**find peer-schema ID from database**/
			if (sid==null) {
				sid = getPSchemaID(schema,peer);
				
				if (sid==null) {
					q = "insert into m_pschema values(DEFAULT,?,?)";
					updateSQL(q, false, new String[]{peer, schema});
					// The new association's id is taken from psaid_seq, the sequence behind
					// m_pschema's DEFAULT key.
					sid = getLastSeqID("psaid_seq");
				}
				pmap.put(peer, sid);
			}
			
			/** add a record at the mapping location table **/
			q = "insert into m_location values(DEFAULT,"
						+sid+","+knmapid+","+escapeIQL(valSum)+")";
			// Links the peer-schema association and the k-node mapping with the peer's range,
			// stored as a dollar-quoted literal.
			putSQL(q, false);
		}
	}

	/**
	 * Returns the first column of the first matching row, or null when no association exists or
	 * the query fails.
	 */
	private Integer getPSchemaID(String sname, String pname) {
		String q = "select pschemaid from m_pschema where sname=? and pname=?";
		List result = (List)getSQL(q, new String[]{sname, pname});
		Integer sid = null;
		if (result!=null) {
			sid = (Integer)((List)result.get(0)).get(0);
		}
		return sid;
	}
	
	/* Locate and return the kross-node mappings associated with the supplied object, mapping id and nodes */
	private Integer getK2OMappingID(HDMObject o, int mid, boolean source) {
		
		/* what about SPECIAL CHARACTERS? */
		String schemeDef = o.getSchemeNamesString(false);
		
		// The source flag picks which side of m_object_mapping to join, either the source or the
		// target k-node and object columns. The object's scheme string is bound as the only
		// parameter, and the first row's id is returned.
		String q = "select kn.knmapid from m_knodemap as kn, m_object as ob, m_object_mapping as om where "+
					((source)? "kn.knid=om.sknid and kn.obid=om.sobid " : "kn.knid=om.tknid and kn.obid=om.tobid " )+
					" and om.mid="+mid+
					" and kn.obid=ob.obid and ob.scheme=?";
		
		if (Debugger.isDebugDetailed(section))
			System.out.println("getK2OMappingID(): "+q);
		
		List result = (List)getSQL(q, new String[]{schemeDef});
		Integer id = null;
		if (result!=null) {
			id = (Integer)((List)result.get(0)).get(0);
		}
		return id;
	}

	private int getLastSeqID(String sequence) {
		// Returns the sequence's last_value, or 0 when no row comes back or the query fails.
		String q = "select last_value from "+sequence;
		List result = (List)getSQL(q);
		int r = 0;
		if (result!=null) {
			r = ((Number)((List)result.get(0)).get(0)).intValue();
		}
		return r;
	}
	
	public Map getPeerLocations(HDMObject o, String schema) {
		
		System.err.println("FIX getPeerLocations()");
		Map m = null;
		
		return m;
	}
	
	
	public Set keySet() {
		if (jMap!=null)
			return jMap.keySet();
		else return null;
	}

	/** k-edge, its k-query's qid, query's peer, rank **/
	public Collection getMappings(Object kedge, Object qid, String peerName, int startRID, int topK) {
		// Matches mappings through the k-edge's graph id together with the query id, with the peer
		// name bound. Results are deserialized into a TreeSet, so the stored mapping objects must
		// be mutually comparable. Returns null rather than an empty set.
		Set m = new TreeSet();
		
		if (kedge==null || qid==null)
			throw new InconsistentException("Both k-edge and k-query id must be specified!");
		String eid = null;
		if (kedge instanceof Edge) //this is an edge
			eid = String.valueOf(((Edge)kedge).getID());
		else eid = kedge.toString();
		
		if (eid==null || qid==null)
			throw new InconsistentException("Not enough parameters to identify a k-query");
		
		String sql = "select t1.* from m_mapping t1, m_kedge t2 where t1.keid=t2.rid and t2.keid="+
						eid+" and t2.kqid="+qid+" and pname=?";
		System.out.println(sql);
		{
			Collection result = getGraphObjects(sql, new String[]{peerName});
			if (result!=null)
				m.addAll(result);
		}
		
		return ((!m.isEmpty()) ? m : null);
	}
	
	public Collection getMappings(Edge kedge) {
		// Builds the three-part key of edge, query id and query peer that
		// MappingStorageHandler.select expects, asking from row 0 with a topK of -1.
		Object[] key = {kedge, new Integer(getQueryID()), getQueryPeer()};
		return getMappings(key, 0, -1);
	}
	
	private Collection getMappings(Object[] key, int startRID, int topK) {
		Collection c;
		if (jMap!=null) {
			c = new TreeSet();
			// The map fills c in place; an empty result is turned into null.
			jMap.get(key, startRID, topK, c);
			return (!c.isEmpty()) ? c : null;
		}
		return null;
	}
		
	public void removeMappings(Object key) {
		jMap.remove(key);
	}
	
	/** remove all mappings from cache, not from dbase **/
	public void removeMappings() {
		// Does nothing while no query graph is set.
		if (qGraph!=null) {
			List edges = qGraph.getEdges();
			for(Iterator it=edges.iterator();it.hasNext();) {
				Edge e = (Edge)it.next();
				removeMappings(e);
			}
		}
	}
	
	public void removeAllMappings(Object key) {
		jMap.removeAll(key);
	}
	
	/* for each coverage set a limited fetchsize is used */
	/* any data size> will be fetched when it becomes necessary only. */
	/* coverage set should not be confused to a coverage. */
	/* No guarantee that the end results is the top-k mappings */
	/* Such a guarantee can result from any guarantee that fetchSize is <= to the */
	/* first top value of the ranks sourced from a definite source */
	public Collection getMappingsTopK(Edge e, long eid, String kqid, String qpeer, String csetid, int fetchSize) {
		// The coverage-set id has the form "schema peer", as built by getCoverageSetID, and is
		// split on a space into those two fields. It therefore needs at least two space-separated
		// parts, and a schema name containing a space would shift them. For example, "S1 peerA"
		// with fetchSize 5 returns up to the five highest-ranked mappings of the edge whose
		// coverage includes the S1 schema on peerA.
		boolean debug = Debugger.isDebugInfo(section);
		boolean debugDetailed = Debugger.isDebugDetailed(section);
		
		if (eid<=0 || kqid==null || qpeer==null || csetid==null)
			throw new InconsistentException("Not enough parameters specified");
		
		String[] nameelements = csetid.split(" ");
		String csetschema = nameelements[0];
		String csetpeer = nameelements[1];
		
		if (debug) {
			StringBuffer sb = new StringBuffer("QueryPlannerResult.getMappingsTopK()");
			sb.append("\n kedge: "+ eid +"\n kqid: "+kqid+"\n qpeer: "+qpeer+
					"\n coverage set: "+csetid+"\n fetchSize: "+fetchSize);
			System.out.println(sb.toString());
		}
		String sql = "select t1.* from m_mapping t1, m_kedge t2, m_scoverage t3, m_pschema t4 where "+
						"t1.keid=t2.rid and t2.keid="+ eid +" and t2.kqid="+kqid+" and t2.pname=?"+
						" and t1.rid=t3.mappingid and t3.pschemaid=t4.pschemaid and "+
						"t4.pname=? and t4.sname=?"+ 
						" order by t1.rank desc limit "+fetchSize;
		if (Debugger.isDebugDetailed(section))
			System.out.println("top-k mappings query: \n"+sql);
		Collection m = getGraphObjects(sql, new String[]{qpeer, csetpeer, csetschema});
		
		if (debugDetailed) {
			int num = (m!=null)? m.size() : 0;
			System.out.println("Retrieved " + num + " mappings for (edge,coverage-set)=("+eid+","+csetid);
		}

		return (m!=null && !m.isEmpty() ? m : null);
	}
	
	/** retrieve mappings which involve schemas from the supplied schema,
	 *  i.e target and or source schemas
	 *  @param kedge
	 *  @param mid which is either the target or source schema. If it is the
	 *  source schema, it is assumed that the target one is in Stmp **/
	//TODO The m_mapping has changed
	public Collection getMappings(Edge kedge, String mid) {
		int qid = this.getQueryID();
		int eid = (int)kedge.getID();

		Collection c = new TreeSet();
		String sql =	"";
		
		return c;
	}
	
	/** Retrieve mapping such that both the source and the target are supported by the supplied
	 * schemas from the respective peers. A PSA is defined by the peer-schema association
	 * @param sourceObj
	 * @param sourceSchema
	 * @param sourcePeer
	 * @param targetObj
	 * @param targetSchema
	 * @param targetPeer 
	 * @returns Collection of mappings **/
	public Collection getMappings(String sourceObj, String sourceSchema, String sourcePeer, String targetObj, String targetSchema, String targetPeer) {

		throw new NotImplementedException("Not implemented yet!!");	
	}
	
	public Collection getCachedMappings(Edge e){
		// Null unless edgeMaps has been set and holds an EdgeMap for this edge.
		if (edgeMaps!=null) {
			EdgeMap em = (EdgeMap)edgeMaps.get(e);
			if (em!=null)
				return em.mappings;
		}
		return null;
	}
	
	public void cacheMappings(Edge e, Collection mappings) {
		// Only updates an EdgeMap that already exists; it never creates one for a new edge.
		if (edgeMaps!=null) {
			EdgeMap em = (EdgeMap)edgeMaps.get(e);
			if (em!=null)
				em.mappings = mappings;
		}
	}
	
	/**
	 * Per-edge holder of an object-to-schema map, a schema-to-peer map and a cached mapping
	 * collection; contains checks object names against the first map's keys.
	 */
	public static class EdgeMap {
		transient Map objSchemaMap;
		transient Map schemaPeerMap;
		transient Collection mappings;
		
		public EdgeMap() {
			objSchemaMap = new HashMap();
			schemaPeerMap = new HashMap();
		}
		
		public Map getObjSchemaMap(){
			return objSchemaMap;
		}
		
		public Map getSchemaPeerMap() {
			return schemaPeerMap;
		}
		
		public boolean contains(String objName) {
			return objSchemaMap.containsKey(objName);
		}
		
		public Collection getMappings() {
			return mappings;
		}
		
	}
	
	public Map getSchemaImplementation() {
		System.err.println("Implement KQueryAnalysisTool.getSchemaImplementation()");
		return null;
	}

	/** the planner "may" have found a mapping for the key, not necessarily a covering one **/
	public boolean isCoveringQuery() {
		// True only when every k-edge of the query graph is a key in e2P. It is false with no
		// graph, and true for a graph whose edge collection is null or empty.
		boolean ic = true;
		if (qGraph!=null) {
			Collection kedges = qGraph.getEdges();
			if (kedges!=null) {
				Iterator it = kedges.iterator();
				while (it.hasNext())
					if (!e2P.containsKey(it.next())){
						ic = false;
						break;
					}
			}
		}
		else ic = false;
		return ic;
	}
	
	public boolean isCoveringEdge(Edge e) {
		boolean covered = false;
		// jMap entries include edges marked through addCoveredEdge, so either source of coverage
		// counts.
		covered = (jMap.containsKey(e) || e2P.containsKey(e));
		return (covered);
	}
	
	public boolean hasMapping() {
		return (!jMap.isEmpty());
	}
	
	public Object getParameter(String paramName) {
		return ((params!=null)? params.getParameter(paramName) : null);
	}
	
	public RuntimeParameters getParams() {
		return params;
	}
	
	public Map getPeerCache(){
		return peerCache;
	}
	
	/**
	 * Returns the update count as a string, or null when it is negative or the statement throws.
	 * With ignoreError false the stack trace is always printed; with true only a short message is
	 * printed, plus the trace at the error debug level.
	 */
	private static Object putSQL(String sql, boolean ignoreError) {
		try {
			int res = STR.executeUpdate(sql);
			if (res < 0) return null;
			else return (res+"");
		}catch(Exception ex) {
			if (!ignoreError) ex.printStackTrace();
			else {
				System.err.println("Failed to put using sql: "+sql);
				if (Debugger.isDebugError(section))
					ex.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Serializes obj with Java serialization and binds the bytes to parameter 1, so the SQL must
	 * contain exactly one placeholder, for the blob column. Error handling and the return value
	 * follow the plain putSQL.
	 */
	private static Object putSQL(String sql, boolean ignoreError, Object obj) {
		
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bout);
			oos.writeObject(obj);
			oos.flush();
			bout.flush();
			byte[] bytes = bout.toByteArray();
		
			ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
			PreparedStatement ps = DSR.getPreparedStatement("STR", sql);
			ps.setBytes(1, bytes);
			int res = ps.executeUpdate();
			
			ps.close();oos.close();bin.close();
			
			if (res < 0) return null;
			else return (res+"");
			
		}catch(Exception ex) {
			if (!ignoreError) ex.printStackTrace();
			else {
				System.err.println("Failed to put using sql: "+sql);
				if (Debugger.isDebugError(section))
					ex.printStackTrace();
			}
		}
		return null;
	}
	
	private static Object getSQL(String sql) {
		try {
			// A null return stands both for no rows and for a failed query, so callers cannot tell
			// the two apart.
			Vector v = STR.executeQuery(sql);
			if (v.isEmpty()) return null;
			else return v;
		} catch (Exception ex) {ex.printStackTrace();}
		return null;
	}
	
	/**
	 * Binds each argument as a string to placeholders 1 to n in order and returns the rows as
	 * Vectors of column objects. Returns null on an empty result or any exception, and always
	 * closes the statement.
	 */
	private static Object getSQL(String sql, String[] args) {
		PreparedStatement ps = null;
		try {
			ps = DSR.getPreparedStatement("STR", sql);
			for (int i=0; i<args.length; i++)
				ps.setString(i+1, args[i]);
			ResultSet rs = ps.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			Vector v = new Vector();
			while (rs.next()) {
				Vector row = new Vector();
				for (int i=1; i<=cols; i++)
					row.add(rs.getObject(i));
				v.add(row);
			}
			rs.close();
			if (v.isEmpty()) return null;
			else return v;
		} catch (Exception ex) {ex.printStackTrace();}
		finally {
			if (ps!=null) try {ps.close();}catch(Exception e){}
		}
		return null;
	}
	
	/**
	 * execute returning true means the statement produced a result set, such as the select that
	 * calls deleteEdgeMapping, and that case reports "0". Otherwise the update count is returned
	 * as a string.
	 */
	private static Object updateSQL(String sql, boolean ignoreError, String[] args) {
		PreparedStatement ps = null;
		try {
			ps = DSR.getPreparedStatement("STR", sql);
			for (int i=0; i<args.length; i++)
				ps.setString(i+1, args[i]);
			int res = ps.execute() ? 0 : ps.getUpdateCount();
			if (res < 0) return null;
			else return (res+"");
		}catch(Exception ex) {
			if (!ignoreError) ex.printStackTrace();
			else {
				System.err.println("Failed to put using sql: "+sql);
				if (Debugger.isDebugError(section))
					ex.printStackTrace();
			}
		}finally {
			if (ps!=null) try {ps.close();}catch(Exception e){}
		}
		return null;
	}
	
	/**
	 * Reports false only when executeUpdate throws; the failure message is printed only at the
	 * info debug level when errors are ignored.
	 */
	private boolean removeSQL(String sql, boolean ignoreError) {
		try {
			int res = STR.executeUpdate(sql);
			if (res <= 0 ) return true;
			else return true;
		} catch (Exception ex) {
			if (!ignoreError) ex.printStackTrace();
			else if (Debugger.isDebugInfo(section))
				System.err.println("Failed to remove"+((Debugger.isDebugAll(section))? " using sql: "+ sql : ""));
		}
		return false;
	}
	
	/**
	 * Clears the per-run lists and maps that both clearTopK and resetTopK discard.
	 */
	private void clearCommon() {
		if (queryMappings!=null) queryMappings.clear();
		if (coverageSets!=null) coverageSets.clear();
		if (seenIDs!=null) seenIDs.clear();
	}
	
	public void clearTopK() {
		// Drops all edge-to-peer coverage, unlike resetTopK, which keeps it and only restores
		// fetch sizes.
		if (e2P!=null) e2P.clear();
		clearCommon();
	}
	
	public void resetTopK() {
		if (e2P!=null) resetCoverageSets();
		clearCommon();
	}
	
	/**
	 * Walks the coverage-set lists stored as e2P values, grouping sets by id. A master set
	 * restores its own fetch size from its backup and also restores any non-master sets with the
	 * same id seen before it. Non-master sets met after their master are restored by it directly.
	 * For example, with the order child A, master M, child B, all sharing one id, A is queued, M
	 * restores A and then itself, and B is restored by M.
	 */
	private void resetCoverageSets() {
		Map setMap = new HashMap();
		String setid = null;
		
		for(Iterator it=e2P.keySet().iterator(); it.hasNext();) {
			Object k = it.next();
			List cset = (List)e2P.get(k);
			if (cset != null) {
				CoverageSet masterSet = null;
				for (Iterator csit=cset.iterator(); csit.hasNext(); ) {
					CoverageSet cs = (CoverageSet)csit.next();
					setid = cs.getID();
					if (cs.isMasterSet()) {
						List csets = (List)setMap.get(setid);
						if (csets != null) {
							for (Iterator cit=csets.iterator(); cit.hasNext();) {
								CoverageSet csi = (CoverageSet)cit.next();
								cs.reset(csi);
							}
						}
						setMap.put(setid, cs);
						cs.reset(cs);
					}
					else {
						Object o = setMap.get(setid);
						if (o==null) {
							List csets = new ArrayList();
							csets.add(cs);
							setMap.put(setid, csets);
						}
						else if (o instanceof Collection) {
							((Collection)o).add(cs);
						}
						else if (o instanceof CoverageSet) {
							((CoverageSet)o).reset(cs);
						}
					}
					if (Debugger.isDebugDetailed(section))
						System.out.println("Reset coverage set <"+cs.getCoveredEdge()+","+setid+"> to "+cs.getFetchSize());
				}
			}
		}
	}
	
	public void clear(boolean alsoMappingsInRep) {
		// clearQuery runs while qGraph is still set, because it reads the query id from the graph;
		// clearing qGraph first would skip the database delete.
		if (jMap!=null) jMap.clear();
		if (alsoMappingsInRep) clearQuery();
		
		 clearTopK();
		
		currMapping = null;
		
		if (schemaEdgeMap !=null) schemaEdgeMap.clear();
		if (schemaMap!=null) schemaMap.clear();
		
		schema = null;
		params = null;
		qGraph = null;
		
		if (edgeMaps!=null) edgeMaps.clear();
	}
	
	public void clear() {
		// Also deletes the query's database record, via clear(true).
		clear(true);
	}
	
	/**
	 * Deletes the m_kquery row for this query id and peer, then clears nodeEdgeIDMap even when no
	 * graph is set. Afterwards isQuerySaved is false and insertMapping refuses to store mappings.
	 */
	public void clearQuery() {
		String sql;
		
		if (qGraph!=null) {
			String kqid = getQueryID()+"";
			String pname = getQueryPeer();
			sql = "delete from m_kquery where kqid = "+kqid+" and pname = ?";
			PreparedStatement ps = null;
			try {
				ps = DSR.getPreparedStatement("STR", sql);
				ps.setString(1, pname);
				ps.executeUpdate();
				if (Debugger.isDebugDetailed(section))
					System.out.println("removed query "+kqid);
			}catch (Exception ex) {ex.printStackTrace();}
			finally {
				if (ps!=null) try {ps.close();}catch(Exception e){}
			}
		}
		
		if (nodeEdgeIDMap!=null) {
			nodeEdgeIDMap.clear();
		}
	}
	
	public void clearAll() {
		
		if (jMap!=null) {
			// Deletes every row from each table the map reports as metadata, regardless of query
			// or peer. An error on one table is swallowed so the remaining tables are still
			// emptied.
			String[] tableNames = (String[])jMap.getMetadata();
			if (tableNames!=null) {
				for (int i=0; i<tableNames.length; i++) {
					String tbl = tableNames[i];
					String sql = "delete from "+tbl;
					try {
						STR.executeUpdate(sql);
					}catch(Exception ex){}
				}
			}
		}
	}
	
	public Map getMappingContainer() {
		return jMap;
	}
	
	public String toString() {
		return name;
	}
	
	public void setCoverageSets(Collection csets) {
		// Copies the given sets into a list owned by this object, so later changes to the caller's
		// collection do not show here.
		if (coverageSets!=null) coverageSets.clear();
		else coverageSets = new ArrayList();
		
		coverageSets.addAll(csets);
	}
	
	public Collection getCoverageSets() {
		// Returns null instead of an empty collection.
		return ((coverageSets!=null && !coverageSets.isEmpty()) ? coverageSets : null);
	}
	
	/** find  Coverage Sets for the supplied k-Edge */
	//TODO Find cluster mappings too
	public Collection getCoverageSets(Edge kedge) {
		
		// Groups the mappings stored for this k-edge and this query under the qpeer field by
		// peer-schema pair, counting rows as the fetch size. Each group becomes a non-master
		// CoverageSet with id "schema peer" and local rank 0.0. For example, if three mappings of
		// the edge are covered by schema S on peer P, the result holds a set with id "S P" and
		// fetch size 3. Returns null when no group is found.
		int qid = getQueryID();
		long eid = kedge.getID();
		
		if (Debugger.isDebugInfo(section)) {
			StringBuffer sb = new StringBuffer("QueryPlannerResult.getCoverageSets():");
			if (Debugger.isDebugDetailed(section)){
				sb.append("\n queried k-edge: "+kedge);
				sb.append("\n k-query: "+qid);
			}
			System.out.println(sb);
		}
		
		/* - join m_pschema to m_scoverage to m_mappings to m_kedge to m_kquery on proper parameters */
		/* - count(rid) because at the end each distinct schema should correspond to one fetchsize */
		String sql = 
				"select t1.pname, t1.sname, count(t3.rid) as fetchsize from m_pschema t1, "+
					"m_scoverage t2, m_mapping t3, m_kedge t4, m_kquery t5  where "+
					"t1.pschemaid = t2.pschemaid and "+
					"t2.mappingid = t3.rid and "+
					"t3.keid = t4.rid and "+
					"t4.keid = "+eid+" and "+
					"t4.kqid = t5.kqid and "+
					"t5.kqid = "+qid+" and "+
					"t5.pname=?"+
				" group by t1.pname, t1.sname";
		
		Collection csets = new ArrayList();
		
		List result = (List)getSQL(sql, new String[]{qpeer});
		String csetid = null;
		List row = null;
		String peer = null;
		String schema = null;
		CoverageSet cset = null;
		int fsize = 0;
		double csetrank = 0.0;
		
		if (result!=null) {
			for (Iterator it=result.iterator(); it.hasNext();) {
				row = (List)it.next();
				peer = (String)row.get(0);
				schema = (String)row.get(1);
				fsize = ((Number)row.get(2)).intValue();
				
				csetid = getCoverageSetID(schema, peer);
				
				cset = new CoverageSet();
				cset.setCoveredEdge(kedge);
				cset.setCoverage(csetid);
				cset.setFetchSize(new Integer(fsize));
				cset.setLocalRank(csetrank);
				
				System.out.println(cset);
				
				csets.add(cset);
			}
		}
		else System.err.println("Found no coverage sets from database "+
				"for (edge,query,qpeer) = ("+eid+","+qid+","+qpeer+")");
		
		return ((!csets.isEmpty()) ? csets : null);
	}
	
	private String getCoverageSetID(String schema, String peer) {
		// getMappingsTopK splits this id back on the space, so the order schema then peer must be
		// kept.
		return (schema+" "+peer);
	}
	
	private void writeObject(ObjectOutputStream out)
	   throws IOException {
			// Writes the static peerCache after the default fields; readObject reads in the same
			// order.
			out.defaultWriteObject();
			out.writeObject(peerCache);
	   }
	
	private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		// Merges the serialized cache into this JVM's shared peerCache instead of replacing it,
		// creating the map first if no instance has been constructed yet.
		in.defaultReadObject();
		if (peerCache==null) {
			peerCache = new HashMap();
		}
		Map pc = (Map)in.readObject();
		peerCache.putAll(pc);
	}
	
	/**
	 * SQLableMap delegates storage to this handler. Because it is an inner class, insertMapping
	 * and select use the enclosing result's nodeEdgeIDMap and query id.
	 */
	public class MappingStorageHandler implements SQLMapEntry {
		public static final long serialVersionUID = 389278167000012007L;
		private String name;
		/**
		 * Table names handed out by getMetadata.
		 */
		private final String metadata[] = {"m_object_mapping",
											"m_knodemap",
											"m_kquerydef",
											"m_pschema",
											"m_object",
											"m_schema",
											"m_peer",
											"m_kquery",
											"m_kedge",
											"m_knode",
											};
		/**
		 * Creation time in milliseconds; equals compares only this id against any SQLMapEntry.
		 */
		private long id = System.currentTimeMillis();

		public MappingStorageHandler(){
			name = "MappingEntryHandler<"+id+">";
		}
		
		public long getID() {
			return id;
		}
		
		public boolean equals(Object o) {
			if (o instanceof SQLMapEntry)
				return (id == ((SQLMapEntry)o).getID());
			return false;
		}

		/* Insert mappings for the specified k-edge and k-query */
		public Object insert(Object key, Object value) {
			// The key must be an Edge. The value may be a Collection of ObjectMapping or a single
			// ObjectMapping, and any other value stores nothing; null is always returned.
			Edge e = (Edge)key;
			int eid = (int)e.getID();
			Stack m = new Stack();
			Stack f = new Stack();
			Map nmap = new HashMap();
			Map mmap = new HashMap();
			Set pm = new HashSet();
			
			if (value instanceof Collection) {
				Collection mappings = (Collection)value;
				ObjectMapping omap;
				for (Iterator mit = mappings.iterator(); mit.hasNext();){
					omap = (ObjectMapping)mit.next();
					insertMapping(e, omap);
				}
			}
			else if (value instanceof ObjectMapping) {
				insertMapping(e, (ObjectMapping)value);
			}
			
			return null;
		}
		
		/**
		 * Inserts one m_mapping row with the mapping id, the k-edge's row id, the rank and the
		 * serialized mapping. Then, for each peer and each of its schemas in the mapping's
		 * coverage, it makes sure peer, schema and peer-schema rows exist, and links the mapping
		 * row to the association in m_scoverage.
		 */
		private void insertMapping(Edge e, ObjectMapping g) {
			
			// Mappings refer to k-edge rows, so the query graph must have been saved first through
			// setQueryGraph with store set.
			if (nodeEdgeIDMap==null || nodeEdgeIDMap.isEmpty()) throw new InconsistentException(
					"Could not save mapping for k-edge "+ e + " in query "+getQueryID()+
					" because no in-memory records of its k-nodes having been stored into db");

			String q;
			Vector v = null;
			int mid = g.getID();
			if (Debugger.isDebugDetailed(section))
				System.out.println("QueryPlannerResult.insertMapping() graph object id: "+mid);
			
			Node snode = e.getSource();
			Node tnode = e.getTarget();
			
			Integer sid = (Integer)nodeEdgeIDMap.get(snode); 
			Integer tid = (Integer)nodeEdgeIDMap.get(tnode);
			Integer eidI = (Integer)nodeEdgeIDMap.get(e);
			
			// Edge and endpoints must all come from the graph that was saved; objects from another
			// graph have no row ids here.
			if (sid==null || tid==null || eidI==null) { 
				throw new InconsistentException(
					"Could not save mapping for k-edge "+ e + " in query "+getQueryID()+
					" not ALL the k-nodes having been stored into db");
			}
			
			long sknid = sid.intValue();
			long tknid = tid.intValue();
			long eid = eidI.intValue();
			
			double rank = g.getRank();
			
			// The values list follows the table's column order, with the blob in fifth place;
			// getGraphObjects reads the blob from that same position.
			q = "insert into m_mapping values(DEFAULT,"+mid+","+eid+","+rank+",?)";
			
			putSQL(q, false, g);
			
			// The row id of the mapping just inserted, later used for its coverage rows.
			int mrid = STR.getLastSequence("mapping_seq");
			
			Map scoverage = g.getSCoverage();
			Collection peers = scoverage.keySet();
			boolean newschema = false;
			boolean newpeer = false;
			String peer = null;
			String schema = null;
			Collection schemas = null;
			for (Iterator pit=peers.iterator(); pit.hasNext();) {
				peer = (String)pit.next();
				schemas = (Collection)scoverage.get(peer);
				newpeer = false;
				
				// Check whether peer already exists, if not create it
				v = (Vector)getSQL("select * from m_peer where name=?", new String[]{peer});
				if (v == null) {
					updateSQL("insert into m_peer values(?)", true, new String[]{peer});
					newpeer = true;
				}
				
				for (Iterator sit = schemas.iterator(); sit.hasNext();) {
					schema = (String)sit.next();
					newschema = false;
					
						// Check whether schema already exists, if not create it
						v = (Vector)getSQL("select * from m_schema where sname=?", new String[]{schema});
						if (v == null) {
							updateSQL("insert into m_schema values(?)", true, new String[]{schema});
							newschema = true;
						}
					
					int spsa = -1;
					String spair = schema+";"+peer;
					
					/* true if either of the two peer or schema are new */
					boolean newSPS = newschema | newpeer;
					
					// A peer or schema created just now cannot yet have an association, so one is
					// inserted without lookup. Otherwise the lookup runs first, with an insert and
					// a second lookup only if it is missing.
					if (newSPS) {
						updateSQL("insert into m_pschema values(DEFAULT, ?,?)", true, new String[]{peer, schema});
						spsa = STR.getLastSequence("psaid_seq");
					}
					else {
						v = (Vector)getSQL("select pschemaid from m_pschema where pname=? and sname=?", new String[]{peer, schema});
						if (v==null) {
							updateSQL("insert into m_pschema values(DEFAULT, ?,?)", true, new String[]{peer, schema});
							v = (Vector)getSQL("select pschemaid from m_pschema where pname=? and sname=?", new String[]{peer, schema});
						}
						if (v==null)
							throw new InconsistentException("Could not find peer-schema association in db:"+spair);
						// The first column of the first row holds the association id.
						spsa = ((Integer)((Vector)v.get(0)).get(0)).intValue();
					}
					
					// The coverage insert ignores errors, so a duplicate link only logs a message.
					if (spsa > -1) {
						/* no exceptions are thrown, not sure if thrown events could be trapped in here */
						/* so log any error and check failure */
						/* will not fail if already there */
						putSQL("insert into m_scoverage values(DEFAULT,"+mrid+","+spsa+")", true);
					}
				}
			}
		}
		
		public Object selectAll(Object[] key) {
			if (Debugger.isDebugDetailed(section))
				System.out.println("QueryPlannerResult.selectAll()");
			
			System.err.println("Implement selectAll()!");
			
			return null;
		}
		
		/**
		 * The key must be an array of edge, query id and peer name; a null key returns -1 at once
		 * and a non-array key throws. An Edge is translated to its database row id through
		 * nodeEdgeIDMap, so the query must have been saved by this instance.
		 */
		public int select(Object key, int startRID,int topK, Collection m) {
			if (key == null) return -1;
			
			if (Debugger.isDebugDetailed(section))
				System.out.println("QueryPlannerResult.select()");
			
			/* key parameter is k-edge, qid and peer name */
			String eid = null;
			String qid = null;
			String pname;
			
			if (key instanceof Object[]) {
				Object[] keys = (Object[])key;
				Object eo = keys [0];
				Object qo = keys [1];
				Object po = keys [2];
				
				if (eo instanceof Edge)
					eid = ((Integer)nodeEdgeIDMap.get(eo)).toString();
				else eid = eo.toString();
				
				qid = qo.toString();
				
				pname = po.toString();
				
				if (eid==null || qid==null || pname==null)
					throw new InconsistentException("Not enough parameters to identify a k-query");
				
				// Matches the k-edge by row id, unlike the outer getMappings, which matches the
				// edge's graph id. Found mappings are added to m.
				String sql = "select t1.* from m_mapping t1, m_kedge t2 where t1.keid=t2.rid and t2.rid="+
							eid+" and t2.kqid="+qid+" and pname=?";
				
				if (Debugger.isDebugAll(section))
					System.out.println(sql);
				
				Collection result = getGraphObjects(sql, new String[]{pname});
				if (result!=null)
					m.addAll(result);
				
				return -1;
			} else throw new NotImplementedException("Key "+key+" is not supported");
			
		
		}
		
		/**
		 * Calls the database function deleteEdgeMapping with the labels of the edge's source and
		 * target nodes; failures are only logged.
		 */
		public void removeAll(Object key) {
			
			Edge e = (Edge)key;
			Object[] extraArgs = null;

			String n1 = e.getSource().getData().toString();
			String n2 = e.getTarget().getData().toString();
			
			String sql = "select deleteEdgeMapping(?,?)";

			if (Debugger.isDebugInfo(section))
				System.out.println("removed mappings for ("+n1+","+n2+") from cache");
			
			if (Debugger.isDebugAll(section))
				System.out.println("-> query: "+sql);

			updateSQL(sql, true, new String[]{n1, n2});
		}
		
		/* remove from db using k-edge -> mid mapping */
		//TODO Not sure which one to use, remove or removeAll
		public Object remove(Object key) {
			// Deletes rows by the edge's graph id; failures are suppressed apart from debug
			// output.
			Edge e = (Edge)key;
			long eid = e.getID();
			String dsql = "delete from m_object_mapping where eid="+eid;
			removeSQL(dsql, true);
			
			return null;
		}
		
		public Object getMetadata() {
			return metadata;
		}
		
		public String toString() {
			return name;
		}

	}
	
	private Collection getGraphObjects(String sql) {
		return getGraphObjects(sql, new String[0]);
	}
	
	/**
	 * Each row is a full m_mapping row, whose fifth column holds the serialized mapping written by
	 * insertMapping. Blobs that are null or empty are skipped. An exception stops processing but
	 * keeps the objects already read, and an empty outcome returns null.
	 */
	private Collection getGraphObjects(String sql, String[] args) {
		Collection result = (Collection)getSQL(sql, args);
		Collection m = new TreeSet();
			
		try {
		ByteArrayInputStream bin = null;
		ObjectInputStream ois = null;
		Object g = null;
		
		if (result!=null) {
			List r = null;
			for (Iterator it=result.iterator(); it.hasNext(); ) {
				r = (List)it.next();
				
				int mid = ((Integer)r.get(1)).intValue();
				byte[] gbytes = (byte[])r.get(4);
				if (gbytes!=null && gbytes.length>0) {
					bin = new ByteArrayInputStream(gbytes);
					ois = new ObjectInputStream(bin);
					g = ois.readObject();
					m.add(g);
				}
			}
		}
		}catch(Exception ex){ex.printStackTrace();}
		
		return ((!m.isEmpty())? m : null);
	}
		
	/**
	 * Fetch size, rank, edge and coverage are kept as RuntimeParameters entries. A master set is
	 * one on which initVectors has run. It also holds parallel vectors indexed by edge position:
	 * the edges, their current fetch sizes, their local ranks and the first fetch size recorded
	 * for each.
	 */
	public static class CoverageSet extends RuntimeParameters implements Comparable, Serializable{
		private static final long serialVersionUID = 389278167000052010L;

		/** master coverage set specific fields **/
		private Vector e; // edge
		/**
		 * Current fetch size for the edge at the same index of e, decreased by updateFetchSize.
		 */
		private Vector f; // edge fetch size
		private Vector r; // edge default rank
		/**
		 * First non-null fetch size seen per index, used by reset to restore f.
		 */
		private Vector fbak; // fetch size backup
		/**
		 * Mean of the local ranks, computed on first use of getGlobalRank and then kept.
		 */
		private Double grank; // global rank
		private String id;
		
		/** list of parameter keys **/
		private static final String EDGE = "edge";
		private static final String COVERAGE = "coverage";
		private static final String FETCH_SIZE = "fetch_size";
		private static final String LOCAL_RANK = "local_rank";
		
		
		/**
		 * Sizes every vector to the edge count, filled with nulls, then stores this set's own
		 * fetch size and rank at the position of its covered edge. That edge must be among the
		 * given edges; otherwise the index is -1 and setElementAt throws.
		 */
		public void initVectors(Collection edges) {
			e = new Vector(); e.addAll(edges); f = new Vector(); r = new Vector(); fbak = new Vector();
			for (int i=0; i<edges.size(); i++){
				f.add(null); fbak.add(null); r.add(null);
			}
			
			Object fsize = getFetchSize();
			Object rank = getLocalRank();
			int myindex = getIndex(this);
			f.setElementAt(fsize, myindex);
			r.setElementAt(rank, myindex);
			backup(myindex);
		}
		
		private int getIndex(CoverageSet cset) {
			// Position of the set's covered edge in e by equals, or -1 when it is absent.
			return e.indexOf(cset.getCoveredEdge());
		}
		
		public void setCoveredEdge(Object edge) {
			setParameter(EDGE, edge);
		}
		
		public Object getCoveredEdge() {
			return getParameter(EDGE);
		}
		
		public void setCoverage(Object schemas) {
			setParameter(COVERAGE, schemas);
		}
		
		public Object getCoverage() {
			return getParameter(COVERAGE);
		}
		
		/**
		 * On a master set the value is mirrored into f at its own index. backup keeps only the
		 * first value, so later calls leave the original in fbak.
		 */
		public void setFetchSize(Object fsize){
			setParameter(FETCH_SIZE, fsize);
			if (isMasterSet()) {
				int ind = getIndex(this);
				f.setElementAt(fsize, ind);
				backup(ind);
			}
		}
		
		/**
		 * Records a value only while the slot is still empty. For example, a fetch size of 5 set
		 * first is backed up as 5, and a later setFetchSize of 3 leaves the backup at 5.
		 */
		private void backup(int ind) {
			if (fbak.get(ind)==null) {
				Object v = f.get(ind);
				if (v!=null) {
					Object vc = NumberToolkit.cloneNumber(v);
					fbak.setElementAt(vc, ind);
				}
			}
		}
		
		/** NOT sure about this yet, might leave with cached values
		 * if can't be sure about keys **/
		private void reset(CoverageSet cset) {
			// Copies the backed-up size for cset's edge into f and into cset itself. It must be
			// called on a master set, since only masters hold fbak.
			int index = getIndex(cset);
			Object v = fbak.get(index);
			if (v!=null) {
				f.setElementAt(v, index);
				cset.setFetchSize(v);
			}
		}
		
		public Object getFetchSize() {
			return getParameter(FETCH_SIZE);
		}
		
		/**
		 * For a master set, j must be below the vector size or an InconsistentException is thrown;
		 * non-master sets return null.
		 */
		public Object getFetchSize(int j) {
			if (isMasterSet())
				if (f.size()>j)
					return f.get(j);
				else throw new InconsistentException("Coverage set instance index "+j+" is outside range");
			else
				return null;
		}
		
		/** topK mappings get merged together. Contibutions of each need to
		 * be taken into account when updating fetch sizes **/
		//TODO May be the peers=keys is not completely unique, check it!!
		public void updateFetchSize(Map vmap) {
			// vmap gives, per edge, how many results were used. This set's own size drops by its
			// edge's count, and on a master set every other edge's entry in f drops by that edge's
			// count. For example, own size 10 with vmap {me:4, e2:2} and f[e2]=6 gives an own size
			// of 6 and f[e2]=4. A master needs an entry for every edge, because a missing one
			// fails on unboxing.
			if (vmap==null) return;
			
			Edge me = (Edge)getCoveredEdge();
			int myfs = (int)NumberToolkit.parseDouble(getFetchSize());
			int csize;
			
			/* not using f vector here but must synchronize it */
			Integer ns = new Integer(myfs - (int)NumberToolkit.parseDouble(vmap.get(me)));
			if (Debugger.isDebugDetailed(section))
				System.out.println("edge "+me+"\n new size: "+ns);
			setFetchSize(ns);
			
			/* master coverage set contains all the edges so its vector (e) can be used */
			if (isMasterSet()) {
				Edge e;
				int i = 0;
				for (Iterator it=this.e.iterator();it.hasNext();) {
					e = (Edge)it.next();
					if (Debugger.isDebugDetailed(section))
						System.out.println("edge "+e.getHDMString());
					/* map must NOT be extracted in terms of peer names. That would
					 * effectively represent all edge that are on the same peer (but
					 * from different schemas) */
					Integer usize = (Integer)vmap.get(e);
					// The own slot was already updated through setFetchSize, so it is skipped here
					// to avoid subtracting twice.
					if (e.equals(me)) {
						i++; continue;
					}
					else {
						csize = (int)NumberToolkit.parseDouble(f.get(i));
						ns = new Integer(csize - usize.intValue());
						f.setElementAt(ns, i);
						if (Debugger.isDebugDetailed(section))
							System.out.println(" new size: "+ns);
						i++;
					}
				}
			}
		}
		
		/**
		 * Only initVectors assigns e, so this is true once the set has been made a master.
		 */
		public boolean isMasterSet() {
			return (e!=null);
		}
		
		public Vector getEdgeVector() {
			return e;
		}
		
		public Vector getLocalFetchSizeVector() {
			return f;
		}
		
		public Vector getLocalRankVector() {
			return r;
		}
		
		public Vector getLocalFetchSizeVectorBak(){
			return fbak;
		}
		
		/* not used if first sum() has been used and values restored to original */
		public double getFetchSizeTotal() {
			// Sums the non-null entries of f and reports null slots at the error debug level;
			// non-master sets give 0. For example, [3, null, 2] gives 5.
			if (isMasterSet()) {
				if (Debugger.isDebugInfo(section))
					System.out.println("QueryPlannerResult.getFetchSizeTotal()");
				/* don't modify collection 'f' here, values may actually be used */
				double t = 0;
				int i = 0;
				
				for (Iterator it = f.iterator(); it.hasNext();) {
					Object fso = it.next();
					if (fso!=null) {
						double d = NumberToolkit.parseDouble(fso);
						t += d;
					}
					else {
						if (Debugger.isDebugError(section))
							System.err.println("getFetchSizeTotal():  mapping set "+(i+1)+" of edge "+e.get(i)+" does not have local fetch size");
					}
					i++;
				}
				return t;
			}
			else return 0;
		}
		
		/* possible to have edges with similar fsize, could bring it down to 0 */
		/* problem when adding to existing results */
		public double getFetchSizeProduct() {
			// Multiplies only the positive entries, so a slot that has dropped to 0 does not zero
			// the product. For example, [3, 0, 2] gives 6, and if no entry is positive the result
			// stays 1. Non-master sets give 0.
			if (isMasterSet()) {
				
				if (Debugger.isDebugInfo(section))
					System.out.println("QueryPlannerResult.getFetchSizeProduct()");
				
				double p = 1;
				double fd;
				int i = 0;
				
				for (Iterator it = f.iterator(); it.hasNext();) {
					Object fso = it.next();
					if (fso!=null) {
						fd = NumberToolkit.parseDouble(fso);
						if (fd>0)
							p *= fd;
					}
					else {
						if (Debugger.isDebugError(section))
							System.err.println("getFetchSizeProduct(): "+
									"mapping set "+(i+1)+" of edge "+e.get(i)+
									" does not have local fetch size");
					}
					i++;
				}
				return p;
			}
			else return 0;
		}
		
		/**
		 * On a master set the rank is mirrored into r, but a global rank already computed is not
		 * refreshed.
		 */
		public void setLocalRank(Object rank){
			setParameter(LOCAL_RANK, rank);
			if (isMasterSet()) {
				int ind = getIndex(this);
				r.setElementAt(rank, ind);
			}
		}
		
		public Object getLocalRank() {
			return getParameter(LOCAL_RANK);
		}
		
		public Object getGlobalRank() {
			// Averages over every slot of r, with null slots adding nothing but still counted in
			// the divisor. For example, [0.8, null, 0.4] gives 1.2 / 3 = 0.4. Non-master sets
			// return null.
			if (isMasterSet() && grank==null) {
				double gr = 0.0;
				int i = 0;
				for (Iterator it=r.iterator(); it.hasNext();) {
					Object lro = it.next();
					i++;
					if (lro!=null) {
						double lr = NumberToolkit.parseDouble(lro);
						gr += lr;
					}
				}
				gr = gr / i;
				grank = new Double(gr);
			}

			return grank;
		}
		
		/* duplicates not checked */
		public void merge(CoverageSet cset) {
			// Places another set's fetch size and rank into the slot for that set's edge and
			// records its backup; only a master set accepts this.
			if (isMasterSet()) {
				int yind = getIndex(cset);

				f.setElementAt(cset.getFetchSize(), yind);
				r.setElementAt(cset.getLocalRank(), yind);
				
				backup(yind);
			}
			else System.err.println("Must be a master coverage set to merge with another coverage set");
		}
		
		/* Checks whether there are values in fetch size vector which are > 0 */
		public boolean hasMore() {
			// A master set has more to fetch while any slot of f is positive; a non-master set
			// checks its own fetch size.
			if (isMasterSet())
				for (Iterator fit = f.iterator(); fit.hasNext(); ) {
					Object fso = fit.next();
					if (fso != null) {
						double fd = NumberToolkit.parseDouble(fso);
						if (fd>0) return true;
					}
				}
			else {
				Double fs = new Double(NumberToolkit.parseDouble((getFetchSize())));
				return (fs.doubleValue()>0);
			}
			return false;
		}
		
		public String getID() {
			// Computed from the coverage value on first call and cached, so a later setCoverage
			// does not change it.
			if (id==null)
				id = getCoverage().toString();
			return id;
		}
		
		/**
		 * Two sets are equal when their ids match, regardless of edge, fetch size or rank.
		 */
		public boolean equals(Object another) {
			boolean eq = false;
			if (another != null && another instanceof CoverageSet) {
				String mid = getID();
				String yid = ((CoverageSet)another).getID();
				eq = mid.equals(yid);
			}
			return eq;
		}
		
		/**
		 * Orders by descending global rank. For example, this set at 0.6 against another at 0.9
		 * gives 1, so the higher-ranked set comes first. Equal ranks with different ids give 1, so
		 * a TreeSet keeps both. The result stays -1 when either rank is null or the argument is
		 * not a CoverageSet.
		 */
		public int compareTo(Object another) {
			int result = -1;
			CoverageSet a = null;
			if (another instanceof CoverageSet)
				a = (CoverageSet)another;

			if (a!=null) {
				Double agr = (Double)a.getGlobalRank();
				Double mgr = (Double)getGlobalRank();
				
				if (agr!=null && mgr!=null) {
					int r = mgr.compareTo(agr);
					result = -1*r;
				}
				
				if (result==0 && !equals(a))
					result = 1;
			}
			
			return result;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			if (isMasterSet()) {
				sb.append("master set\n");
				if (e != null) {
					Iterator eit = e.iterator();
					while(eit.hasNext()) {
						Edge ed = (Edge)eit.next();
						sb.append(ed.getHDMString()+";");
					}
				}
				sb.append("\n");
			}
			sb.append(super.toString());
			return sb.toString();
		}
		
	}

	/**
	 * Used by escapeIQL to write a value as a dollar-quoted SQL literal, so quotes inside it need
	 * no escaping; the value itself must not contain this marker.
	 */
	final String ESCAPE_DOLLAR = "$$";
	private String escapeIQL(String iqlStr) {
		return (ESCAPE_DOLLAR +iqlStr+ ESCAPE_DOLLAR);
	}
	
	/**
	 * Created lazily by getAccounting; copyAccounting may instead point it at another result's
	 * instance.
	 */
	private Accounting account;
	
	public Accounting getAccounting() {
		if (account==null)
			account = new Accounting();
		
		return account;
	}
	
	public void copyAccounting(QueryPlannerResult qpresult) {
		// With no accounting yet, the other result's object is shared rather than copied.
		// Otherwise its timings are merged in, and entries with the same peer and method key take
		// the other's duration.
		if (account==null)
			account = qpresult.account;
		else if (qpresult.account!=null) account.timeMap.putAll(qpresult.account.timeMap);
	}
	
	/**
	 * Inner class, so serializing an Accounting also pulls in its enclosing result.
	 */
	public class Accounting implements Serializable {
		
		private static final long serialVersionUID = 389278167000052011L;
		/**
		 * A TreeMap, so toString lists timings in key order.
		 */
		private Map timeMap;
		final String colon = ":";
		
		public Accounting() {
			timeMap = new TreeMap();
		}
		
		public long start() {
			return System.currentTimeMillis();
		}
		
		/**
		 * Stores the time elapsed since a value returned by start under "peer:method", replacing
		 * any earlier duration for that key. For example, adding 1500 ms later for peer p1 and
		 * method plan stores p1:plan as 1500.
		 */
		public void add(long startTime, Object peer, Object method) {
			long stopTime = System.currentTimeMillis();
			long duration = stopTime - startTime;
			timeMap.put(getName(peer, method), new Long(duration));
		}
		
		public Map getStatistics() {
			return timeMap;
		}
		
		/**
		 * Prints each duration in seconds, so 1500 ms appears as "p1:plan took: 1.5 secs".
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			double d; double t;
			String k;
			for (Iterator it = timeMap.keySet().iterator(); it.hasNext();) {
				k = (String)it.next();
				t = ((Number)timeMap.get(k)).doubleValue();
				d = t/1000;
				sb.append(k).append(" took: ").append(d).append(" secs \n");
			}
			return sb.toString();
		}
		
		private String getName(Object peer, Object method) {
			return peer+colon+method;
		}
	}
}
