/*
 * Publishes schema graphs to the DHT as XML strings and reads them back as HDMGraph objects.
 * Indexing turns a Schema into an HDMGraph, may attach each node's value range as metadata,
 * serialises the graph with toXMLDocument and puts the string under a SHA-1 key. That key comes
 * from a node keyword, a schema name or a Bloom filter of keywords. Retrieval fetches the stored
 * values and rebuilds graphs from the XML. parseHDMGraph handles one value and parseHDMGraphs
 * merges values by schema name; materialised lookups also write graphs into a lazily opened
 * persistent object cache. indexMetadata reads the ranges from such a document and loads them into
 * per-peer B+ tree files. The singleton instance, the Bloom filter and the object cache are static
 * and shared by every caller.
 */
package uk.ac.ic.doc.automed.p2p.son.index;

import NET.sourceforge.BplusJ.BplusJ.ITreeIndex;

import com.sleepycat.bind.serial.SerialBinding;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ow.dht.DHT;
import ow.dht.ValueInfo;
import ow.id.ID;
import ow.id.IDAddressPair;

import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.operator.KQueryParser;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.p2p.son.SMRControllerChord;
import uk.ac.ic.doc.automed.p2p.son.SMRException;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.p2p.util.IQLToolKit;
import uk.ac.ic.doc.automed.p2p.util.SchemaToolKit;
import uk.ac.ic.doc.automed.p2p.util.XmlHandler;
import uk.ac.ic.doc.automed.p2p.util.index.BPlusTreeIndexer;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.cache.ObjectCache;
import uk.ac.ic.doc.automed.util.cache.StorageHandler;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;
import uk.ac.ic.doc.automed.util.hash.BloomFilter;
import uk.ac.ic.doc.automed.util.persist.PersistentDB;
import uk.ac.ic.doc.automed.util.persist.PersistentDBController;

/**
 * Indexes schema graphs and their value ranges in the DHT and retrieves them again.
 */
public class Indexer {

    /**
     * Debug section number for the Debugger level checks in this class; toXMLDocument checks its
     * own local section 20 instead.
     */
    private static final int section = 11;
    
    /**
     * These flags are read once when the class loads; indexMetadata later reassigns debugError and
     * debugDetailed, both to level 8.
     */
    private static boolean debug = Debugger.atSectionDebugLevel(section, 1);
    private static boolean debugError = Debugger.atSectionDebugLevel(section, 8);
    private static boolean debugDetailed = Debugger.atSectionDebugLevel(section, 8);
    
    /**
     * One filter is shared by indexSchema and retrieveSchema, and each use re-initialises it with
     * a new keyword set before building a key.
     */
    private static BloomFilter bfilter;
    
    private AppContext cxt;
    
    /**
     * Created on the first getInstance call and kept for the life of the class.
     */
    private static Indexer instance = null;

    /**
     * Stays null until a materialised retrieve finds a matching graph and calls initObjectCache;
     * retrieveLocalCache returns null until then.
     */
    private static ObjectCache objCache;

    /**
     * Private so that instances come only from getInstance; it also registers the new instance
     * with the given context.
     */
    private Indexer(AppContext cxt) {
        super();
        this.cxt = cxt;      
        cxt.registerComponent(this);

    }
    
    /**
     * Only the context passed on the first call is stored, so later calls return the same instance
     * and ignore their argument.
     */
    public static Indexer getInstance(AppContext cxt){
        if (instance == null)
            instance = new Indexer(cxt);
        return instance;
    }
    
    /**
     * Yields one keyword per schema object, in getSchemaObjects order, with duplicates kept. Each
     * object's scheme name string is split on "_" and the last piece is kept, so pieces ["a", "b",
     * "c"] give keyword "c".
     */
    public static Collection getKeywords(Schema s){
        Collection keywords = new LinkedList();
        SchemaObject[] objects = s.getSchemaObjects();
        for (int i = 0; i < objects.length; i++) {
            SchemaObject so = objects[i];
            String soName = so.getSchemeNamesString(true);
            String[] nameItems = IQLToolKit.splitHDMString(soName, "_", false, false);
            String kw = nameItems[nameItems.length - 1];
            keywords.add(kw);
        }
        return keywords;
    }
    
    /**
     * Stores the whole graph as one XML value under a single string key, serialised with feature 0
     * so stemming is off and no per-node keywords are added.
     */
    public void indexGraph(String key, HDMGraph g) throws SMRException{
        int feature = 0;        
        Document doc = toXMLDocument(g, feature);
        String docXML = XmlHandler.asString(doc);        
        index(key, docXML);
    }
        
    /**
     * Puts the value under a ready-made ID with the shared TTL; any failure from the DHT is
     * wrapped in an SMRException.
     */
    public void index(ID key, Serializable obj) throws SMRException{        
        try {
            DHT dht = cxt.getPeer().getDHTProtocol();
            dht.put(key, obj, (long) TTL);
        } catch(Exception ex)
        {
            throw new SMRException("Failed to index object", ex);
        }
    }
    
    /**
     * Hashes the key's bytes, encoded with the DHT's configured value encoding, into a SHA-1 ID.
     * The private retrieve derives the ID in the same way, so a string indexed here is found again
     * by the same string.
     */
    public void index(String key, Serializable obj) throws SMRException{        
        
        try {
            DHT dht = cxt.getPeer().getDHTProtocol();
            ID id = ID.getSHA1BasedID(key.getBytes(dht.getConfiguration().getValueEncoding()));
            dht.put(id, obj, (long) TTL);
        } catch(Exception ex)
        {
            // The exception message includes the whole value, which for graphs is the full XML
            // document.
            throw new SMRException("Failed to index object: \n" + obj, ex);
        }
    }
    
    /**
     * Uses the AutoMed DHT's keyword lookup, which takes a range, parameters and a blocking flag,
     * and merges the returned values by schema name. Returns null when the DHT returns null, and
     * also when parseHDMGraphs finds nothing to merge.
     */
    public Collection retrieve(String key, Object range, RuntimeParameters params, boolean blocking, int feature){
        Collection result = null;
        AutoMedDHTImpl dht = cxt.getPeer().getDHTProtocol();        
        Collection vals = dht.get(key, range, params, blocking);  
        if (vals != null){
            result = parseHDMGraphs(vals);                   
        }
        return result;                
    }
    
    /**
     * Looks only at values held by this peer. With parameters present, the boolean
     * "qproc.option.filterObjects" decides whether the range reaches the local filter. Without
     * that option, all subgraphs stored for the key come back and the range only appears in the
     * debug log.
     */
    public Collection retrieveLocal(String key, Object range, RuntimeParameters params){
        boolean optFilter = false;
        if (params != null){
            optFilter = params.getBooleanParameter("qproc.option.filterObjects");
        }
        Collection result = null;
        if (Debugger.isDebugDetailed(section)){
            Logger.debugDetailed("Begin lookup with these parameters: \nKeyword: " + key + 
                                "\nRanges: " + (range != null ? range : "null") + 
                                "\nRequest type: ");
        }
        
        AutoMedDHTImpl dht = cxt.getPeer().getDHTProtocol();
        Collection smrItems = null;
        if (optFilter)                
            smrItems = dht.getValueLocallyFiltered(key, range, params);
        else
            smrItems = dht.getValueLocallyFiltered(key, null, params);//get all subgraphs.        
        // A null from the local lookup gives a null result rather than an empty collection.
        if (smrItems != null){
            result = parseHDMGraphs(smrItems);                                     
        }
        
        return result;
    }
    
    /**
     * The same cache mode is used to write graphs in retrieve, to configure the cache in
     * initObjectCache and to read in retrieveLocalCache.
     */
    private static final int OBJECT_CACHE_MODE = ObjectCache.getModeRandom();
    /**
     * Name of the persistent database that backs the object cache for materialised graphs.
     */
    private static final String CACHE_FILE = "graphstore.dat";
    /**
     * Every put in this class uses this lifetime from SMRControllerChord.
     */
    public static final long TTL = SMRControllerChord.TTL;
    
    /**
     * Values of an optional type element that parseHDMGraphs and parseMetadata read to choose
     * which parts of a document to load. toXMLDocument writes no type element, so documents built
     * here take the null-type path and every part is read.
     */
    public static final String TYPE_KNODE = "knode";
    public static final String TYPE_NODE_OBJECT = "node";
    public static final String TYPE_LOCATION = "loc";
    
    /**
     * The XML layout is a root element holding a schema element, then nodes, edges and
     * constraints, each holding object elements.
     */
    public static final String ELEMENT_ROOT = "root";
    public static final String ELEMENT_SCHEMA = "schema";    
    public static final String ELEMENT_EDGES = "edges";
    public static final String ELEMENT_NODES = "nodes";
    public static final String ELEMENT_CONSTRAINTS = "constraints";
    public static final String ELEMENT_OBJECT = "object";
    public static final String ELEMENT_PATHWAY = "pathway";
    public static final String ELEMENT_TYPE = "type";
    
    /**
     * Attribute names on the schema element (name, model, peer) and on node object elements (name,
     * dtype, range, k2node).
     */
    public static final String ATTRIB_NAME = "name";
    public static final String ATTRIB_MODEL = "model";
    public static final String ATTRIB_PEER = "peer";
    public static final String ATTRIB_POS = "pos";
    public static final String ATTRIB_DATATYPE = "dtype";
    /**
     * Holds the text form of a node's KRange metadata, which KQueryParser.parseKExpression turns
     * back into a KRange when the document is parsed.
     */
    public static final String ATTRIB_RANGE = "range";//range: element in metadata.
    /**
     * Names the keyword node linked to an object; only one such name is written and read per
     * object.
     */
    public static final String ATTRIB_K2NODE = "k2node";
    public static final String FK_EDGE = "fk_edge";
    
    /**
     * EMPTY is what getAttribute returns for a missing k2node attribute, so comparing with it
     * skips objects that have no keyword node.
     */
    protected static final String NULL = "null";
    protected static final String EMPTY = "";
    
    /**
     * Looks up a raw key with no node, schema or peer filter, so every graph stored under the key
     * is returned.
     */
    public Collection retrieveByKey(String key, boolean materialised) throws SMRException{
        return retrieve(key, null, null, null, materialised);
    }
    
    
    /**
     * The key is the keyword derived from the scheme string. A graph is kept only if it contains
     * that object and the object has dependent edge objects.
     */
    public Collection retrieve(String nodeScheme, boolean materialised) throws SMRException{
        String key = getIndexKeyFromSchemeString(nodeScheme);
        return retrieve(key, nodeScheme, null, null, materialised);
    }
    
    /**
     * As the two-argument form, but parseHDMGraph also drops graphs whose schema and peer
     * attributes do not both match the given names.
     */
    public Collection retrieve(String nodeScheme, String schemaName, String peerName, boolean materialised) throws SMRException{
        String key = getIndexKeyFromSchemeString(nodeScheme);
        return retrieve(key, nodeScheme, schemaName, peerName, materialised);
                
    }
    
    /**
     * Each stored value is parsed on its own, not merged. With materialised set, each matching
     * graph is written to the object cache under its name and only the name is returned. Returns
     * null when the DHT has nothing for the key and an empty list when values exist but none
     * match.
     */
    private Collection retrieve(String key, String nodeScheme, String schemaName, String peerName, boolean materialised) throws SMRException{        
        Collection result = null;
        
        try{
            DHT dht = cxt.getPeer().getDHTProtocol();
            ID id = ID.getSHA1BasedID(key.getBytes(dht.getConfiguration().getValueEncoding()));
            Collection vals = dht.get(id);
            if (vals != null) {                
                result = new LinkedList();
                boolean contains = false;
                HDMGraph g = null;
                HDMObject o = null;
                Iterator it = vals.iterator();
                while(it.hasNext()){
                    ValueInfo ritem = (ValueInfo) it.next();
                    if (ritem != null){
                        // parseHDMGraph returns null for a schema or peer mismatch; a parse
                        // failure can instead return a partly built graph.
                        g = parseHDMGraph(ritem.getValue(), schemaName, peerName); 
                        if (g != null){
                            if (nodeScheme != null){
                                o = g.getObject(nodeScheme);
                                // The object counts as present only if it has dependent objects of
                                // type "edge", the same test indexGraph uses to pick keywords.
                                contains = o != null && g.getDependentObjects(o, edge) != null;
                            }
                            if (nodeScheme ==  null || contains){
                                if(materialised) {
                                    String gname = g.getName();
                                    // The cache is opened only on the first materialised match, so
                                    // a lookup that matches nothing leaves it unopened.
                                    if (objCache==null) {
                                        initObjectCache(CACHE_FILE, false);
                                    }
                                    objCache.write(OBJECT_CACHE_MODE, gname, g);
                                    result.add(g.getName());
                                }
                                else {
                                    result.add(g);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception ex){
            // Any failure, whether hashing, DHT access, parsing or cache writes, becomes an
            // SMRException that names the key.
            throw new SMRException("Failed to retrieve graphs for keyword: " + key, ex);
        }
        return result;
    }
    
    /**
     * Opens the named database in the shared environment path, or creates it when it does not
     * exist; duplicateAllowed only matters at creation. It then points the shared ObjectCache at
     * the database through an adapter and stores the cache in the static field as well as
     * returning it.
     */
    private static ObjectCache initObjectCache(String fileName, boolean duplicateAllowed) throws Exception {
        boolean readOnly = false;
	PersistentDBController pdbc = null;        
        pdbc = PersistentDBController.getInstance(PersistentDBController.DB_ENV_FILE_PATH, readOnly);            
        // The binding serialises values through the controller's class catalog, so every stored
        // value must be Serializable.
        SerialBinding cob = new SerialBinding(pdbc.getClassCatalog(), Serializable.class);
        PersistentDB _pdb = pdbc.getDB(fileName, cob);
        if(_pdb==null) {
                System.out.println("Creating a persistent db for "+fileName);
                _pdb = pdbc.createDB(fileName, duplicateAllowed, cob);
        }
        objCache = ObjectCache.getInstance();
        final PersistentDB pdb = _pdb;
        // The adapter turns every key into its toString form before reaching the database. put and
        // remove return null instead of a previous value, and removeAll ignores its argument and
        // clears the whole database.
        StorageHandler chandler = new StorageHandler(){
            public Object put(Object key, Object value){
                pdb.put(key.toString(), value);
                return null;
            }
            public void removeAll(Object key) {
                    pdb.removeAll();
            }
            public Object remove(Object key) {
                    pdb.remove(key.toString());
                    return null;
            }
            public Object get(Object key) {
                    return pdb.get(key.toString());
            }                
        };
        objCache.setMode(OBJECT_CACHE_MODE, ObjectCache.STATE_CACHE, chandler);
        return objCache;
    }
    
    /**
     * Reads with the same mode used for writing, so a key is a graph name written by a
     * materialised retrieve.
     */
    public Object retrieveLocalCache(Object key) {
        if(objCache!=null) {
                return objCache.read(OBJECT_CACHE_MODE, key, null);
        }
        return null;
    }    
    
    /**
     * Breaks the schema down into its nodal neighbourhoods and indexes each of them.
     * 
     * @param schema
     * @param globalName
     * @param excludeSchemas
     * @param feature
     * @throws uk.ac.ic.doc.automed.p2p.son.SMRException
     */
    public void indexSchemaByNeighbourhoods(Schema schema, String globalName, String[] excludeSchemas, int feature) throws SMRException{
        // The graph is built with this peer's name, so indexed documents record which peer
        // published them.
        String peerName = cxt.getPeer().getName();
        HDMGraph inputGraph = SchemaToolKit.getHDMGraph(schema, peerName);
        // A given globalName replaces the schema's own name in every neighbourhood document, and
        // so also in the schema name used later for merging and filtering.
        if (globalName != null)//override global name.
            inputGraph.setSchemaName(globalName);
        // A schema with no nodal object indexes nothing.
        SchemaObjectI n = SchemaToolKit.getFirstNodalObject(inputGraph);
        // One stack is passed to every recursive call, so constraint state recorded while building
        // one neighbourhood is visible to the rest.
        Stack processedConstraints = new Stack();
        if (n != null){
            indexSchemaNeighbourhoodGraph(n, inputGraph, schema, excludeSchemas, feature, processedConstraints);
        }
    }
    
    /**
     * Depth-first algorithm to process the schema's "neighbourhoods".
     * 
     * @param n
     * @param inputGraph
     * @param inputSchema
     * @param excludeSchemas
     * @param feature
     * @param processedConstraints
     */
    private void indexSchemaNeighbourhoodGraph(SchemaObjectI n, SchemaI inputGraph, Schema inputSchema, String[] excludeSchemas, int feature, Stack processedConstraints){
        
        // Every exception is caught and logged here. A failure in one neighbourhood stops only the
        // recursion below it, and the caller's loop goes on with its other hops.
        try {
            // Bit 4 of feature is the stemming flag; here it only produces a log line, and feature
            // is passed on unchanged.
            boolean stemming = ((feature & 4) == 4);//stemming feature bit
            if (stemming && debugDetailed){
                Logger.debugDetailed("stemming is on");
            }
            
            
            HDMGraph hg = null;
            
            // getNeighbourhoodGraph fills connectedHops with the objects to recurse from;
            // processedNodes is new for each neighbourhood.
            Set connectedHops = new HashSet();
            Stack processedNodes = new Stack();            
            String peer = cxt.getPeer().getName();
            
            hg = (HDMGraph) SchemaToolKit.getNeighbourhoodGraph(n, inputGraph, peer, processedNodes, connectedHops, processedConstraints);
            
            if (hg != null){                
                // Metadata must be attached before indexGraph so the ranges are written into the
                // XML as range attributes.
                extractMetadata(inputSchema, hg, excludeSchemas);
                indexGraph(hg, feature);
                SchemaObjectI son = null;
                if (!connectedHops.isEmpty()){
                    Iterator sit = connectedHops.iterator();
                    while(sit.hasNext()){
                        son = (SchemaObjectI) sit.next();
                        // Depth-first recursion: each hop's neighbourhood, and its hops in turn,
                        // are indexed before the next hop at this level. Recursion ends only where
                        // getNeighbourhoodGraph returns null or no hops.
                        indexSchemaNeighbourhoodGraph(son, inputGraph, inputSchema, excludeSchemas, feature, processedConstraints);
                    }
                    connectedHops.clear();
                }
            }
                            
        } catch (Exception ex) {
            
            Logger.debugError("Failed to create schema metadata: " + ex.getMessage());
            ex.printStackTrace();
            
        }
        
    }
    
    /**
     * Variant for an already built graph: no metadata is extracted and exceptions are not caught,
     * so the first failing neighbourhood ends the whole walk with an SMRException.
     */
    public void indexSchemaByNeighbourhoods(SchemaI inputGraph, int feature) throws SMRException{
        SchemaObjectI n = SchemaToolKit.getFirstNodalObject(inputGraph);
        Stack processedConstraints = new Stack();
        if (n != null){
            indexSchemaNeighbourhoodGraph(n, inputGraph, feature,  processedConstraints);
        }
    }
    
    /**
     * Same depth-first walk as the Schema variant, but without range metadata, so documents from
     * it carry no range attributes.
     */
    private void indexSchemaNeighbourhoodGraph(SchemaObjectI n, SchemaI inputGraph, int feature, Stack processedConstraints) throws SMRException{

        HDMGraph hg = null;
        
        Set connectedHops = new HashSet();
        Stack processedNodes = new Stack();            
        String peer = cxt.getPeer().getName();
        
        hg = (HDMGraph) SchemaToolKit.getNeighbourhoodGraph(n, inputGraph, peer, processedNodes, connectedHops, processedConstraints);
        
        if (hg != null){             
                    
            // Level 8 of this section prints each neighbourhood before it is indexed.
            if (Debugger.atSectionDebugLevel(section, 8)){
                System.out.println("neighbourhood(" + n + "):\n" + hg);
            }
            
            indexGraph(hg, feature);
            
            SchemaObjectI son = null;
            if (!connectedHops.isEmpty()){
                Iterator sit = connectedHops.iterator();
                while(sit.hasNext()){
                    son = (SchemaObjectI) sit.next();
                    indexSchemaNeighbourhoodGraph(son, inputGraph, feature, processedConstraints);
                }
                connectedHops.clear();
            }
            
        }            
    }    
    
    /**
     * Indexes one graph under a keyword for each node that has dependent edges. Each such node
     * gets a keyword node linked to it, then the whole graph is serialised once and the same XML
     * is put under every distinct keyword. For example, nodes with keywords "a" and "b" give two
     * puts of identical XML, while nodes without edges give no key and no k2node attribute.
     */
    private void indexGraph(HDMGraph g, int feature) throws SMRException{        
        boolean debugDetailed = Debugger.isDebugDetailed(section);
        Set keywords = new HashSet();
        List nodes = g.getNodes();
        String s = null;
        HDMObject n = null;
        Node knode = null;
        HDMObject e = null;
        Collection dedges = null;
        Iterator it = nodes.iterator();
        while(it.hasNext()){//get nodes.
            n = (HDMObject) it.next();            
            dedges = g.getDependentObjects(n, edge);            
            if (dedges != null){
                s = getIndexKeyFromObject(n);
                // A set, so two nodes that give the same keyword lead to a single put.
                keywords.add(s);//Add object name to index key collection. 
                knode = new Node(s);
                g.addKNode(knode);
                
                // Only the first dependent edge is taken.
                e = (HDMObject) dedges.iterator().next();//assume no complex queries AT ALL.                
                
                e.indexOf(n);                
                g.addK2ONode(knode, n);
            }
        }
        // Serialising after the keyword links are added writes each object's k2node attribute into
        // the document.
        Document doc = toXMLDocument(g, feature);
        String xml = XmlHandler.asString(doc);
        if (debugDetailed){
            System.out.println("indexGraph() g = \n" + g);
        }
        Iterator it1 = keywords.iterator();
        while(it1.hasNext()){
            s = (String) it1.next();
            if (debugDetailed){
                System.out.println("keyword = " + s);
            }
            index(s, xml);
        }        
    }
    
    /**
     * Uses the scheme names string with the false flag, while getKeywords uses true.
     */
    public String getIndexKeyFromObject(SchemaObjectI o){ 
        return getIndexKeyFromSchemeString(o.getSchemeNamesString(false));
    }
    
    /**
     * Strings starting with "<<" are treated as scheme strings and reduced to their keyword; any
     * other string is returned unchanged as a keyword.
     */
    public String getKeyword(String o){   
        String ob = "<<";
        if (o.startsWith(ob))//is scheme.. get index key/keyword
        {
            return getIndexKeyFromSchemeString(o);
        }
        else{
            return o;
        }
    }
    
    /**
     * Indexing and lookup both derive keys here, which keeps stored keys and lookup keys
     * consistent.
     */
    private String getIndexKeyFromSchemeString(String schemeStr){
        return DataToolKit.getKeywordFromObjectName(schemeStr);
    }
    
    /**
     * Feature 0, so the stemming bit is off for this serialisation.
     */
    public String getXMLFromGraph(HDMGraph g){
        int feature = 0;
        Document doc = toXMLDocument(g, feature);
        String docXML = XmlHandler.asString(doc);
        return docXML;
    }
    
    /**
     * Stores the whole schema graph under the schema's name, with no range metadata and no keyword
     * nodes, since neither extractMetadata nor indexGraph runs here.
     */
    public void indexSchemaByName(Schema hdmSchema, int feature) throws SMRException{
            String peerName = cxt.getPeer().getName();            
            HDMGraph schemaGraph = SchemaToolKit.getHDMGraph(hdmSchema, peerName);                        
            String docXML = getXMLFromGraph(schemaGraph);
            String sname = hdmSchema.getName();
            index(sname, docXML);
    }
    
    /**
     * Indexes under node keywords with no excluded schemas and feature 0.
     */
    public void indexSchema(Schema hdmSchema) throws SMRException{
        indexSchema(hdmSchema, hdmSchema.getName(), null, 0);
    }
    
    /**
     * Wraps a call to {@link #indexSchema(Schema, String, String[], int, Set)} 
     * with a null indexKeywords.
     * 
     * @param hdmSchema
     * @param schemaName
     * @param excludes
     * @param feature
     * @throws uk.ac.ic.doc.automed.p2p.son.SMRException
     */
    public void indexSchema(Schema hdmSchema, String schemaName, String[] excludes, int feature) throws SMRException{
        indexSchema(hdmSchema, schemaName, excludes, feature, null);
    }

    /**
     * Indexes a schema graph.
     * 
     * <p>
     * If indexKeywords is null, the graph is indexed under the keyword of 
     * each of its nodes. 
     * <p>
     * Otherwise the whole schema graph is indexed under a key built from 
     * a Bloom filter of the given keywords.
     * 
     * @param hdmSchema
     * @param schemaName
     * @param excludes
     * @param feature
     * @param indexKeywords
     * @throws SMRException
     */
    public void indexSchema(Schema hdmSchema, String schemaName, String[] excludes, int feature, Set indexKeywords) throws SMRException{
        if (schemaName == null){
            schemaName = hdmSchema.getName();
        }
        String peerName = cxt.getPeer().getName();            
        HDMGraph schemaGraph = SchemaToolKit.getHDMGraph(hdmSchema, peerName);    
        
        
        // Ranges are attached before either branch, so both the Bloom-keyed and the keyword-keyed
        // documents carry them.
        extractMetadata(hdmSchema, schemaGraph, excludes);
        
        // With keywords given, the whole graph goes under one key built from the keyword set. It
        // is serialised with feature 0, so the feature argument has no effect on this branch.
        if (indexKeywords != null){  
            String docXML = getXMLFromGraph(schemaGraph);
            if (bfilter == null) bfilter = new BloomFilter();
            bfilter.init(indexKeywords);
            String hex = bfilter.toHexString();
            // retrieveSchema builds its key from the filter's hex string and size in the same way,
            // so a lookup with the same keyword set reaches this value.
            ID key = ID.getID(hex, bfilter.getSize());         
            index(key, docXML);
        }
        else{
            indexGraph(schemaGraph, feature);
        }
    }
    
    /**
     * Attaches the value ranges of the graph's nodes to the graph as metadata.
     * @param inputSchema
     * @param inputGraph
     * @param excludeSchemas
     */
    private void extractMetadata(Schema inputSchema, HDMGraph inputGraph, String[] excludeSchemas){        
        // Each node's range is computed against the schema and, when exclusions are given, against
        // the data source schemas not excluded. Without exclusions the target array stays null.
        // Nodes whose range is null get no metadata and so no range attribute in the XML.
        Collection nodes = inputGraph.getNodes();
        KRange kr;
        Schema[] targetSchemas = null;
        
        if (excludeSchemas != null){
            targetSchemas = SchemaToolKit.getDataSourceSchemasNotIn(inputSchema, excludeSchemas);
        }        
        Iterator nit = nodes.iterator();
        SchemaObjectI so;
        while(nit.hasNext()){
            so = (SchemaObjectI) nit.next();            
            kr = DataToolKit.getSchemaObjectKRangeExtended(so, inputSchema, targetSchemas);
            if (kr != null){
                inputGraph.addMetadata(so, kr);
            }
        }
    }
    
    /**
     * Rebuilds the Bloom-filter key from the keyword set as indexSchema does, then fetches and
     * merges the stored graphs. Only a set that sets the same filter bits as the indexed set
     * reaches the value; the result is null if nothing is found.
     */
    public Collection retrieveSchema(Set keywords) throws SMRException{
        DHT dht = cxt.getPeer().getDHTProtocol();
        if (bfilter == null) bfilter = new BloomFilter();
        bfilter.init(keywords);
        String hex = bfilter.toHexString();
        ID key = ID.getID(hex, bfilter.getSize());
        Collection result = null;
        try{
            Collection vals = dht.get(key);
            if (vals != null){
                result = parseHDMGraphs(vals);
            }
            
        }catch(Exception ex){
            throw new SMRException("Failed to get schemas for keywords: " + keywords, ex);
        }
        
        return result;
    }
    
    protected static String constraint = "constraint";
    /**
     * Dependent-object type passed to getDependentObjects when picking keyword nodes and when
     * checking that an object is present.
     */
    protected static String edge = "edge";
    
    /**
     * Writes the schema name, model and peer, then one object element per node with its type name,
     * its range metadata if any and its first keyword node. Edge and constraint objects follow by
     * name only. If any step throws, the error is logged and the document is returned without a
     * root, because the root is attached last.
     */
    private Document toXMLDocument(HDMGraph g, int feature){
        // The local section shadows the class field, so detailed logging here follows section 20.
        int section = 20;
        boolean debugDetailed = Debugger.isDebugDetailed(section);
        boolean stemming = ((feature & 4) == 4);//stemming feature bit
        if (stemming && debugDetailed){
            Logger.debugDetailed("stemming is on");
        }
        
        Iterator nit = g.nodeIterator(); 
        Iterator eit = g.edgeIterator();
        
        Collection cons = g.getConstraints();       

        Document doc = XmlHandler.newDocument();

        try {
            // Every document is written with model "hdm"; parseMetadata passes this value into the
            // SchemeInfo it builds.
            String modelName = "hdm";
            Element root = doc.createElement(ELEMENT_ROOT);
            
            Element eschema = doc.createElement(ELEMENT_SCHEMA);
            eschema.setAttribute(ATTRIB_NAME, g.getSchemaName());            
            eschema.setAttribute(ATTRIB_MODEL, modelName);
            eschema.setAttribute(ATTRIB_PEER, g.getPeer());
            
            root.appendChild(eschema);
            
            Element enodes = doc.createElement(ELEMENT_NODES);
            Element obj = null;
            HDMObject so = null;
            String sotype = null; 
            String name = null;
            String dtype = null;
            while(nit.hasNext()){//get nodes
                so = (HDMObject) nit.next();
                sotype = so.getConstructType();                
                name = so.getSchemeNamesString();
                
                dtype =  so.getSchemaObjectTypeName();                
                obj = doc.createElement(ELEMENT_OBJECT);
                obj.setAttribute(ATTRIB_NAME, name);
                obj.setAttribute(ATTRIB_DATATYPE, dtype);
                // The range is stored as KRange text, so parsing it back depends on KQueryParser
                // accepting that text.
                Object krange = g.getMetadata(so);
                if (krange != null){
                    obj.setAttribute(ATTRIB_RANGE, krange.toString());
                }
                // Only the first keyword node is written; the parsers rebuild exactly one link per
                // object from it.
                Collection knodes = g.getKFromO(so);
                if (knodes != null){
                    Node knode = (Node) knodes.iterator().next();
                    obj.setAttribute(ATTRIB_K2NODE, knode.getData().toString());
                }
                enodes.appendChild(obj);
            }
            root.appendChild(enodes);
            
            Element eedges = doc.createElement(ELEMENT_EDGES);
            while(eit.hasNext()){
                so = (HDMObject) eit.next();
                name = so.getSchemeNamesString();                
                
                obj = doc.createElement(ELEMENT_OBJECT);
                obj.setAttribute(ATTRIB_NAME, name);
                eedges.appendChild(obj);
            }
            root.appendChild(eedges);            
            
            // The constraints element is left out when the graph has none, and both parsers treat
            // its absence as no constraints.
            if (cons != null){
                Element econstraints = doc.createElement(ELEMENT_CONSTRAINTS);
                Iterator cit = cons.iterator();
                while(cit.hasNext()){
                    so = (HDMObject) cit.next();
                    name = so.getSchemeNamesString();
                    obj = doc.createElement(ELEMENT_OBJECT);
                    obj.setAttribute(ATTRIB_NAME, name);
                    econstraints.appendChild(obj);
                }
                root.appendChild(econstraints);
            }            
            doc.appendChild(root);

        } catch (Exception ex) {
            Logger.debugError("Failed to create schema metadata: " + ex.getMessage());
            ex.printStackTrace();
            
        }
        return doc;
    }  
    
    /**
     * Parses a single stored value into a graph. The schema and peer filter applies only when both
     * arguments are given, so with just one of them nothing is filtered. On an exception the stack
     * trace is printed and the graph built so far is returned, or null if the failure came before
     * the graph was created.
     */
    private HDMGraph parseHDMGraph(Serializable graphObj, String schema, String peer){
        HDMGraph graph = null;
        try{            
            // Values must be XML strings; anything else fails the cast and is handled by the catch
            // below.
            String itemXML = (String) graphObj;
            Document doc = XmlHandler.parseString(itemXML);
            Element root = (Element) doc.getElementsByTagName(ELEMENT_ROOT).item(0);
            Element etype = (Element) root.getElementsByTagName(ELEMENT_TYPE).item(0);
            Element eschema = (Element) root.getElementsByTagName(ELEMENT_SCHEMA).item(0);
            String schemaName = eschema.getAttribute(ATTRIB_NAME);
            String peerName = eschema.getAttribute(ATTRIB_PEER);
            if (schema != null && peer != null){
                // The names are compared exactly, so a schema renamed by a global name at indexing
                // time matches only that name.
                if (!schemaName.equals(schema) || !peerName.equals(peer)){
                    return null;
                }
            }
            graph = new HDMGraph(peerName, schemaName);
            Element nodes = (Element) root.getElementsByTagName(ELEMENT_NODES).item(0);
            Element edges = (Element) root.getElementsByTagName(ELEMENT_EDGES).item(0);
            // Searched from the document rather than the root; with a single root element this
            // finds the same element.
            Element constraints = (Element) doc.getElementsByTagName(ELEMENT_CONSTRAINTS).item(0);
            NodeList children = nodes.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                org.w3c.dom.Node n = children.item(i);
                String name = n.getNodeName();               
                if (name.equals(ELEMENT_OBJECT)){
                    Element e = (Element) n;
                    String objname = e.getAttribute(ATTRIB_NAME);
                    String dtype = e.getAttribute(ATTRIB_DATATYPE);
                    String knodestr = e.getAttribute(ATTRIB_K2NODE);
                    // The node is added first so the keyword node and the range metadata can
                    // attach to it.
                    HDMObject o = graph.addNodeObject(objname, dtype);
                    if (knodestr != null && !knodestr.equals(EMPTY)){
                        //assuming only one knode.
                        Node knode = new Node(knodestr);
                        graph.addKNode(knode);                        
                        graph.addK2ONode(knode, o);
                    }
                    String range = null;
                    if (e.hasAttribute(ATTRIB_RANGE)){                        
                        range = e.getAttribute(ATTRIB_RANGE);
                        range = range.trim();
                    }
                    // "[]" is treated as no range. A range that fails to parse is only printed,
                    // and the node stays in the graph without metadata.
                    if (range != null && !range.equals("[]")){                            
                        try {
                            KRange kr = KQueryParser.parseKExpression(range);
                            HDMObject nobj = graph.getObject(objname);                                                        
                            graph.addMetadata(nobj, kr);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            
            // A document may lack edges; then only nodes and constraints are loaded.
            if (edges != null){//Optional - if schema is/shares nodal.
                NodeList echildren = edges.getChildNodes();
                for (int i = 0; i < echildren.getLength(); i++) {
                    org.w3c.dom.Node n = echildren.item(i);
                    String name = n.getNodeName();               
                    if (name.equals(ELEMENT_OBJECT)){
                        Element e = (Element) n;
                        String objname = e.getAttribute(ATTRIB_NAME);
                        graph.addEdgeObject(objname);
                    }
                }
            }
            
            if (constraints != null)
            {
                NodeList cchildren = constraints.getChildNodes();
                for (int i = 0; i < cchildren.getLength(); i++) {
                    org.w3c.dom.Node n = cchildren.item(i);
                    String name = n.getNodeName();
                    if (name.equals(ELEMENT_OBJECT)){
                        Element e = (Element) n;
                        String objname = e.getAttribute(ATTRIB_NAME);
                        graph.addConstraintObject(objname);
                    }                    
                }
            }
            
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return graph;
    }
    
    /**
     * Parses the XML values into schema graphs; values of the same schema 
     * are merged into one graph.
     * 
     * @param valObjs
     * @return the parsed graphs, or null if there are none.
     */
    private Collection parseHDMGraphs(Collection valObjs){       
        Map graphMap = new HashMap();
        Debugger.isDebugDetailed(section);
        String schemaName = null;
        String peerName = null;
        String empty = "";
        try{
            HDMGraph graph = null;
            Iterator tit = valObjs.iterator();
            while(tit.hasNext()){
                ValueInfo ritem = (ValueInfo) tit.next();
                String itemXML = (String) ritem.getValue();
                Document doc = XmlHandler.parseString(itemXML);
                Element root = (Element) doc.getElementsByTagName(ELEMENT_ROOT).item(0);
                Element etype = (Element) root.getElementsByTagName(ELEMENT_TYPE).item(0);
                Element eschema = (Element) root.getElementsByTagName(ELEMENT_SCHEMA).item(0);
                // A missing type element gives null, which selects all sections; documents from
                // toXMLDocument take this path.
                String type = (etype != null ? etype.getAttribute(ATTRIB_NAME) : null);
                schemaName = eschema.getAttribute(ATTRIB_NAME);
                String model = eschema.getAttribute(ATTRIB_MODEL);
                peerName = eschema.getAttribute(ATTRIB_PEER);  
                String gid = schemaName;
                // Later values with the same schema name add their objects to the graph already in
                // the map.
                graph = (HDMGraph) graphMap.get(gid);                
                if (graph == null){
                    graph = new HDMGraph(peerName, schemaName);
                    graphMap.put(gid, graph);
                }
                
                Element nodes = (Element) root.getElementsByTagName(ELEMENT_NODES).item(0);
                Element edges = (Element) root.getElementsByTagName(ELEMENT_EDGES).item(0);
                Element constraints = (Element) doc.getElementsByTagName(ELEMENT_CONSTRAINTS).item(0);
                if (type == null || type.equals(TYPE_KNODE) || type.equals(TYPE_NODE_OBJECT)){
                    NodeList children = nodes.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        org.w3c.dom.Node n = children.item(i);
                        String name = n.getNodeName();               
                        if (name.equals(ELEMENT_OBJECT)){
                            Element e = (Element) n;
                            String objname = e.getAttribute(ATTRIB_NAME);
                            String dtype = e.getAttribute(ATTRIB_DATATYPE);
                            String knodestr = e.getAttribute(ATTRIB_K2NODE);
                            HDMObject o = graph.addNodeObject(objname, dtype);
                            if (knodestr != null && !knodestr.equals(EMPTY)){
                                //assuming only one knode.
                                Node knode = new Node(knodestr);
                                graph.addKNode(knode);                        
                                graph.addK2ONode(knode, o);
                            }                     
                        }
                    }       
                }
                // For loc documents the range is attached to the object found by name in the
                // merged graph, so the node must come from this or an earlier value.
                if (type == null || type.equals(TYPE_LOCATION)){
                    NodeList children = nodes.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        org.w3c.dom.Node n = children.item(i);
                        String name = n.getNodeName();               
                        if (name.equals(ELEMENT_OBJECT)){
                            Element e = (Element) n;
                            String objname = e.getAttribute(ATTRIB_NAME);
                            String range = null;
                            if (e.hasAttribute(ATTRIB_RANGE)){
                                range = e.getAttribute(ATTRIB_RANGE);
                                range = range.trim();
                            }
                            if (range != null && !range.equals("[]")){
                                try {
                                    KRange kr = KQueryParser.parseKExpression(range);
                                    HDMObject nobj = graph.getObject(objname);
                                    graph.addMetadata(nobj, kr);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }  
                    
                }
                if (type == null || type.equals(TYPE_NODE_OBJECT)){
                    if (edges != null){//Optional - if schema is/shares nodal.
                        NodeList echildren = edges.getChildNodes();
                        for (int i = 0; i < echildren.getLength(); i++) {
                            org.w3c.dom.Node n = echildren.item(i);
                            String name = n.getNodeName();               
                            if (name.equals(ELEMENT_OBJECT)){
                                Element e = (Element) n;
                                String objname = e.getAttribute(ATTRIB_NAME);
                                graph.addEdgeObject(objname);
                            }
                        }
                    }
                    if (constraints != null)
                    {
                        NodeList cchildren = constraints.getChildNodes();
                        for (int i = 0; i < cchildren.getLength(); i++) {
                            org.w3c.dom.Node n = cchildren.item(i);
                            String name = n.getNodeName();
                            if (name.equals(ELEMENT_OBJECT)){
                                Element e = (Element) n;
                                String objname = e.getAttribute(ATTRIB_NAME);
                                graph.addConstraintObject(objname);
                            }
                        }
                    }                    
                }
            }           
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Null rather than an empty set when nothing was merged, including when the first value
        // fails before any graph is created.
        if (!graphMap.isEmpty()){
            return new HashSet(graphMap.values());
        }
        else
            return null;
    }
    
    /**
     * Loads each object's range from the XML into a local B+ tree file named after the object
     * under this peer's index directory. Values map to the object name, so a range query on the
     * file yields the objects whose values fall in it. Each file is opened and shut down once per
     * object.
     */
    public void indexMetadata(Serializable val) throws SMRException{
        Map objCol = parseMetadata((String) val);
        if (objCol != null){
            // Reassigns the shared static flags, which also changes what later calls from any
            // caller log.
            debugError = Debugger.atSectionDebugLevel(section, 8);             
            debugDetailed = Debugger.atSectionDebugLevel(section, 8);
            
            Iterator oit = objCol.keySet().iterator();
            
            String cso = null;
            KRange kr = null;
            
            while(oit.hasNext()){
                cso = (String) oit.next();
                kr = (KRange) objCol.get(cso);
                IDAddressPair selfIDAddress = cxt.getPeer().getDHTProtocol().getSelfIDAddressPair();            
                // The index directory prefix comes from this peer's own address, so each peer
                // keeps separate files.
                String pname = DataToolKit.getBPlusIndexPathPrefix(selfIDAddress.getAddress());
                String fsep = System.getProperty("file.separator");
                if (kr != null){
                    if (debug){
                        Logger.debugInfo(new StringBuilder().append("AutoMedDHT Peer: ").append(selfIDAddress.getAddress().getHostname())
                                        .append("[ID: ").append(selfIDAddress).append("] \n START RANGE INDEXING ")
                                        .append("\nExtracting range from: ").append(val).toString());
                    }                    
                    String objname = cso;
                    // The file name drops the scheme context and brackets from the cleaned name
                    // and puts it under the peer directory. The value stored in the tree is the
                    // cleaned name, context included.
                    objname = DataToolKit.cleanIndexString(objname);
                    String indexName = IQLToolKit.removeSchemeContext(objname);
                    indexName = IQLToolKit.removeSchemeBackets(indexName);
                    indexName = pname + fsep + indexName; 
                    if (debugDetailed){
                        Logger.debugDetailed("Range " + kr.toString() + " --> object: " + cso);
                    }
                    // Each row is either a value list, whose element 0 holds the values, or an
                    // interval whose lower and upper bounds sit at indexes 1 and 3.
                    Object[][] rgArr = kr.getRangeAsArr();
                    if (rgArr != null){
                        // A range that is not numeric gets a string-keyed tree; a numeric one gets
                        // a long-keyed tree.
                        boolean strIndex = !kr.isNumeric();                                                
                        ITreeIndex index = null;
                        try{
                            //index kind 2 holds string keys, 1 holds long keys
                            if (strIndex)
                                index = BPlusTreeIndexer.newIndex(2, indexName, false, true);                                               
                            else
                                index = BPlusTreeIndexer.newIndex(1, indexName, true, true);                            
                                                                                    
                            for (int i = 0; i < rgArr.length; i++) {
                                Object[] rgObj = rgArr[i];
                                // Every listed value is inserted on its own, each one pointing to
                                // the object name.
                                if (kr.isValueList(rgObj)){
                                    List listOfValues = (List) rgObj[0];
                                    Iterator lit = listOfValues.iterator();
                                    while(lit.hasNext()){
                                        Object v = lit.next();
                                        if (strIndex){
                                            String vstr = (String) v;
                                            vstr = DataToolKit.cleanIndexString(vstr);
                                            BPlusTreeIndexer.insert(index, vstr, objname);
                                        }
                                        else{
                                            BPlusTreeIndexer.insert(index, ((Number) v).longValue(), objname);
                                        }                                         
                                    }
                                }
                                else{                                                                      
                                    // Only the two endpoints of a string interval are stored. A
                                    // missing bound becomes the string "null" through
                                    // concatenation.
                                    if (strIndex){
                                        String v1 = rgObj[1] + "";
                                        String v2 = rgObj[3] + "";
                                        v1 = DataToolKit.cleanIndexString(v1);
                                        v2 = DataToolKit.cleanIndexString(v2);
                                        BPlusTreeIndexer.insert(index, v1, objname);
                                        BPlusTreeIndexer.insert(index, v2, objname);
                                    }
                                    else if (rgObj[1] != null && rgObj[3] != null){
                                        Collection subRanges = DataToolKit.getSubRanges(((Number) rgObj[1]).longValue(), ((Number) rgObj[3]).longValue());                                        
                                        Iterator srit = subRanges.iterator();
                                        while(srit.hasNext()){
                                            long[] subRange = (long[]) srit.next();
                                            BPlusTreeIndexer.insert(index, subRange[0], objname);
                                            BPlusTreeIndexer.insert(index, subRange[1], objname);
                                        }                                        
                                    }
                                    else if (rgObj[1] != null){//assume left
                                        BPlusTreeIndexer.insert(index, ((Number) rgObj[1]).longValue(), objname);
                                    }
                                    else if (rgObj[3] != null){ //assume right.
                                        BPlusTreeIndexer.insert(index, ((Number) rgObj[3]).longValue(), objname);
                                    }                            
                                }
                            }
                            if (debugDetailed){
                                Logger.debugDetailed("AutoMedDHT Peer: " + selfIDAddress.getAddress().getHostname() + " END RANGE INDEXING ");
                            }
                        }
                        catch(Exception ex){
                            System.err.println("Failed to operate on index: " + indexName + " (is string: " + strIndex + "): " + ex.getMessage());
                            if (debugError){
                                ex.printStackTrace();
                            }
                        }    
                        finally{
                            // The finally block shuts the index down after both success and
                            // failure so its file is released before the next object's index
                            // opens.
                            try{
                                if (index != null)
                                     index.Shutdown();
                            }catch(Exception ex){
                                if (debugError)
                                    ex.printStackTrace();
                            }
                        }
                    }
                    else{
                        if (debug){
                            Logger.debugInfo("No range information found for object: " + cso);
                        }                    
                    }
                }
                else{
                    if (debug){
                        Logger.debugInfo("No range information found for object");
                    }
                }
            }                                                       
        }        
    }
    
    /**
     * Maps each node's full scheme string, built with SchemeInfo from the document's peer, schema,
     * model and the node type, to its parsed KRange. Only documents with no type or type loc are
     * read, and the map is null when no range parses. Only range parsing is guarded, so a document
     * without root, schema or nodes elements throws.
     */
    public Map parseMetadata(String itemXML){
            Document doc = XmlHandler.parseString(itemXML);
            Element root = (Element) doc.getElementsByTagName(ELEMENT_ROOT).item(0);
            Element eschema = (Element) root.getElementsByTagName(ELEMENT_SCHEMA).item(0);
            Element etype = (Element) root.getElementsByTagName(ELEMENT_TYPE).item(0);
            String type = (etype != null ? etype.getAttribute(ATTRIB_NAME) : null);
            String schemaName = eschema.getAttribute(ATTRIB_NAME);
            String model = eschema.getAttribute(ATTRIB_MODEL);
            String peerName = eschema.getAttribute(ATTRIB_PEER);
            
            Element nodes = (Element) root.getElementsByTagName(ELEMENT_NODES).item(0);          
            KRange kr = null;      
            Map krmap = new HashMap();
            if (type == null || type.equals(TYPE_LOCATION)){
                NodeList children = nodes.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    org.w3c.dom.Node n = children.item(i);
                    String name = n.getNodeName();              

                    if (name.equals(ELEMENT_OBJECT)){
                        Element e = (Element) n;
                        String objname = e.getAttribute(ATTRIB_NAME);
                        String range = null;
                        if (e.hasAttribute(ATTRIB_RANGE)){
                            range = e.getAttribute(ATTRIB_RANGE);
                            // Unlike the graph parsers, the range text is not trimmed here, so
                            // only an exact "[]" is skipped.
                            if (range != null && !range.equals("[]")){
                                try {                                        
                                    kr = KQueryParser.parseKExpression(range);
                                    SchemeInfo si = new SchemeInfo(peerName, schemaName, model, TYPE_NODE_OBJECT, objname, "");
                                    // Keys use the scheme names string with the true flag, and
                                    // indexMetadata later cleans these keys into index file names.
                                    krmap.put(si.getSchemeNamesString(true), kr);

                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }                    
                    }
                }            
            }            
            return (!krmap.isEmpty() ? krmap : null);
    }
}
