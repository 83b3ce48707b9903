package uk.ac.ic.doc.automed.p2p.util;

import NET.sourceforge.BplusJ.BplusJ.ITreeIndex;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.dht.DHT;
import ow.dht.ValueInfo;
import ow.id.ID;
import ow.messaging.MessagingAddress;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.IQLUtility;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.reps.SchemaObjectI;
import uk.ac.ic.doc.automed.p2p.util.index.BPlusTreeIndexer;
import uk.ac.ic.doc.automed.qproc.QueryMediator;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.db.DBAccess;
import uk.ac.ic.doc.automed.util.graph.GraphI;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMGraph;
import uk.ac.ic.doc.automed.util.graph.impl.HDMObject;
import uk.ac.ic.doc.automed.util.graph.impl.Node;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * Contains a set of methods that implement basic data manipulation
 */

public class DataToolKit {
    
    /**
     * Positions of fields in index entry tuples. VALUE_ELEMENT_POS and RANGE_ELEMENT_LOWER_POS
     * share 2, so an entry holds either a single value or a lower and upper bound at that point.
     */
    public static final int SCHEMA_ELEMENT_POS = 0;
    public static final int SOBJECT_ELEMENT_POS = 1;
    public static final int RANGE_ELEMENT_LOWER_POS = 2;
    public static final int RANGE_ELEMENT_UPPER_POS = 3;
    public static final int VALUE_ELEMENT_POS = 2;
    public static final int USAGE_ELEMENT_POS = 4;
    
    protected static Logger logger;
    static {
        logger = QProcLogger.getLogger();
    }
    private static final boolean debug = Debugger.atSectionDebugLevel(20, 1);
    private static final boolean debugDetailed = Debugger.atSectionDebugLevel(20, 8);
    /**
     * The most distinct string values a k-range may list one by one. Above it, min and max are
     * used instead.
     */
    private static final long COUNT_THRESHOLD = 10;
    
    /**
     * parseSchemeDefinition compares only the first character of each marker and skips the next
     * one, so both markers must stay two equal characters.
     */
    public static final String OPEN_SCHEME = "<<";
    public static final String CLOSE_SCHEME = ">>";
    public static final String COMMA = ",";
    
    private DataToolKit() {}
    
    /**
     * Utility method, which generates ordered sequence of schemas to traverse in a 
     * pathway that originates at the schema s.
     * @param s	schema of interest
     * @return a map relating the schemas connected by transformations 
     * following from the schema s. Each key corresponds to a schema and 
     * the value for the key is the list of schemas linked to it.
     */
    public static Map getTransformationPathway(Schema s) {
        Map schemaMap = new HashMap();
        
        try {
            // With an attached schema, only the shortest pathway to the first one is followed,
            // giving one entry per transformation.
            Schema[] sources = s.getAttachedSchemas(3);
            if (sources!=null) {
                Schema sc = sources[0];
                Pathway pw = Pathway.findShortestPathway(s, sc);
                
                Transformation[] trans = pw.getTransformations();
                for (int i=0;i<trans.length;i++) {
                    Transformation t = trans[i];
                    Schema[] tschemas = t.getSchemas();
                    Schema s1 = tschemas[0];
                    Schema s2 = tschemas[1];
                    
                    List ls = new ArrayList();
                    // The first transformation is keyed by whichever of its two schemas is s,
                    // mapping to the other one.
                    if (i==0) {
                        if (s.equals(s1)) {
                            ls.add(s2);
                            schemaMap.put(s1, ls);
                        } else {
                            ls.add(s1);
                            schemaMap.put(s2, ls);
                        }
                    } else {
                        if (schemaMap.containsValue(Collections.singletonList(s1))) {
                            ls.add(s2);
                            schemaMap.put(s1, ls);
                        } else {
                            ls.add(s1);
                            schemaMap.put(s2, ls);
                        }
                    }
                }
            } else {
                // Without attached schemas, only s is visited. Every schema on either side of its
                // transformations, s included, is added to s's list and gets an entry of its own.
                Stack processed = new Stack();
                
                processed.push(s);
                while (processed.size()>0) {
                    Schema nextSchema = (Schema) processed.pop();
                    List linkedSchemas = (List) schemaMap.get(nextSchema);
                    if (linkedSchemas==null) {
                        linkedSchemas = new ArrayList();
                        schemaMap.put(nextSchema,linkedSchemas);
                    }
                    Transformation[] st = nextSchema.getTransformations();
                    for (int i=0;i<st.length;i++) {
                        Transformation t = st[i];
                        Schema[] tschemas = t.getSchemas();
                        for (int si=0;si<tschemas.length;si++) {
                            Schema tschema = tschemas[si];
                            if (!schemaMap.containsKey(tschema)) 
                                schemaMap.put(tschema, new LinkedList());
                            linkedSchemas.add(tschema);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is printed, and the map built so far is returned.
            ex.printStackTrace();
        }
        
        return schemaMap;
    }
    
    /**
     * Returns the last part of an object scheme name.
     * Example: if the object scheme is <<Student,surname>>, the method will return surname
     * @param objFullScheme 
     * @return
     */
    public static String getObjectSchemeName(String objFullScheme) {
        String[] items = Util.split(objFullScheme, COMMA);
        String label = items[items.length-1];
        label = Util.replaceAll(label,CLOSE_SCHEME,"");
        return label.trim();
    }
    
    /**
     * Returns the object scheme name enclosed in << and >> brackets
     * @param str	The object scheme name
     */
    public static String getStandardObjectSchemaName(String str) {
        // Each bracket is added only where missing, and each is checked separately: "Student",
        // "<<Student" and "Student>>" all become "<<Student>>".
        if (str.indexOf(OPEN_SCHEME) <0 )  str = OPEN_SCHEME+str;
        if (str.indexOf(CLOSE_SCHEME) <0 ) str += CLOSE_SCHEME;
        return str;
    }
    
    /**
     * Returns an array containing the parts that compose the object scheme repreented in fullobjectscheme.
     */
    public static String[] getObjectSchemeNames(String objFullScheme) {
        objFullScheme = Util.replaceAll(objFullScheme, OPEN_SCHEME,"");
        objFullScheme = Util.replaceAll(objFullScheme, CLOSE_SCHEME,"");
        // All spaces are removed, not only outer ones, before the split on commas.
        objFullScheme = Util.replaceAll(objFullScheme, " ", "");
        objFullScheme.trim();
        String[] items = Util.split(objFullScheme, COMMA);
        return items;
    }
    
    /**
     * Returns a string representing the fully defined name of a schema object<br>
     * e.g., peer.example:uniSchema:sql:table:<<Student>>
     * @param peer	the peer name
     * @param schema	the schema name
     * @param model	the model name
     * @param soName a string representing the object scheme related to an object. This string can have
     * 				the format "<<table, field>>", for example. Note that the schemeName does not include
     * 				an escape character.
     * @param sotype	the schema object type name
     */
    public static String getSchemaObjectFullName(String peer, String schema, 
            String model, String soName, String sotype) {
        StringBuffer sb = new StringBuffer(peer.trim());
        sb.append(":").append(schema.trim()).append(":").append(model.trim());
        sb.append(":").append(sotype.trim());
        // soName is wrapped in << >> only if it holds no <<; a name already bracketed is used as
        // given. All parts are trimmed, so none may be null.
        if (soName.indexOf(OPEN_SCHEME)<0) 
            sb.append(":").append(OPEN_SCHEME).append(soName.trim()).append(CLOSE_SCHEME);
        else sb.append(":").append(soName.trim());
        
        return sb.toString();
    }
    
    /**
     * Returns a string representing the fully defined name of a schema object<br>
     * e.g., peer.example:uniSchema:sql:table:<<Student>>
     * @param peer	the peer name
     * @param so	the schema object
     */
    public static String getSchemaObjectFullName(String peer, SchemaObject so) {
        Schema schema = so.getSchema();
        String sname = schema.getName();
        String model = schema.getModelsAsString();
        return getSchemaObjectFullName(peer, sname, model, so.getSchemeNamesString(true), so.getConstruct().getName());
    }
    
    /**
     * Creates an ASG list from the items in stringables followed by the items in stringables2.
     * @param stringables	items quoted only when escapeIQL is set
     * @param stringables2	items which are always quoted
     * @param escapeIQL	Boolean value to indicate whether escape characters are needed for the ASG built
     * @return the ASG list, or null if it cannot be parsed
     */
    public static ASG createASGCollection(Object[] stringables, Collection stringables2, boolean escapeIQL) {
        // Without escapeIQL, the first group's items go in raw and must already be valid IQL
        // values. The second group is always quoted.
        String quote = (escapeIQL)? "\'":"";
        
        StringBuffer sb = new StringBuffer("[");
        for (int i=0;i<stringables.length;i++) {
            sb.append(quote).append(stringables[i].toString()).
                    append(quote).append((i<(stringables.length-1) || !stringables2.isEmpty())?",":"");
        }
        int count = 0;
        for (Iterator it = stringables2.iterator();it.hasNext();) {
            sb.append("\'").append(it.next().toString()).append("\'").append(
                    (count<(stringables2.size()-1))?",":"");
            count++;
        }
        sb.append("]");
        try {
            return new ASG(sb.toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Creates an index entry of the format {{objectname},[{ kw1, kw2, .. , kwN}]}.
     * Where no keywords are given, the entry contains [{'NULL'}].
     * 
     * @param objectName	The fully qualified name of an object
     * @param stringables	A collection of keywords
     * @param escapeIQL	Boolean value to indicate whether escape characters are needed for the ASG built
     * @return	An ASG instance representing an index entry. The entry is represented
     * 			as two level tuple structure containing an item name/title (first 
     * 			level of the tupular structure), and a set of labels/keywords 
     * 			(second level of the tupular structure)
     */
    public static ASG createASGIndexEntry(String objectName, Collection stringables, boolean escapeIQL) {
        // With keywords a and b and escapeIQL set, the text is {{name}, [{'a','b'}]}. The object
        // name is never quoted.
        StringBuffer sb = new StringBuffer("{");
        String quote = (escapeIQL)? "\'":"";
        sb.append("{").append(objectName).append("}");
        int count = 0;
        if (stringables!=null && stringables.size()>0) {
            sb.append(", [{");
            for (Iterator it = stringables.iterator();it.hasNext();) {
                Object stringable = it.next();
                sb.append(quote).append(stringable.toString()).append(
                        quote).append((count<(stringables.size()-1))?",":"");
                count++;
            }
            sb.append("}]");
        } else {
            sb.append(", [{\'NULL'}]");
        }
        
        sb.append("}");
        
        try {
            return new ASG(sb.toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Method for parsing results from a query used for retrieving information about 
     * schema objects which contain a given set of keywords.
     * @param resultSet	An ASG instance that represents the output to be expected for 
     * an ASG that represents a query for objects that contain some keywords.
     * @return	A list containing ASG instances, where each ASG instance represents an 
     * index entry (that is, a database object that contains some keywords.
     */
    public static List parseASGIndexResultSet(ASG resultSet) {
        if (resultSet==null) return null;
        
        List entries = new LinkedList();
        // Only the first element of the result list is read. If all its elements are tuples, each
        // one is an entry. At the first element that is not a tuple, the whole first element is
        // added as one entry and the scan stops, keeping any entries added before it.
        Cell root = (Cell) ASG.fromASGList(resultSet).get(0);
        
        List items = ASG.fromASGTuple(root);
        for (Iterator it = items.iterator();it.hasNext();) {
            Cell item = (Cell) it.next();
            if (item.representsTuple()>-1) entries.add(item);
            else {
                entries.add(root);
                break;
            }
        }
        
        return entries;
    }
    
    public static String cleanIndexString(String str) {
        str = str.replaceAll("\'","");
        str = str.trim();
        return str;
    }
    
    /**
     * @see createASGCollection
     */
    public static ASG createASGCollection(Collection stringables2) {
        return createASGCollection(stringables2, true);
    }
    /**
     * @see createASGCollection
     */
    public static ASG createASGCollection(Collection stringables2, boolean escapeIQL) {
        // For ["a","b"] with escaping the text is ['a','b'], and an empty collection gives [].
        StringBuffer sb = new StringBuffer("[");
        String quote = (escapeIQL)? "\'" : "";
        int count = 0;
        for (Iterator it = stringables2.iterator();it.hasNext();) {
            sb.append(quote).append(it.next().toString()).append(quote).append(
                    (count<(stringables2.size()-1))?",":"");
            count++;
        }
        sb.append("]");
        try {
            return new ASG(sb.toString());
        } catch (ParseException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * @see createASGTuple
     */
    public static String createASGTuple(Collection stringables2) {
        return createASGTuple(stringables2, true);
    }
    /**
     * Creates the string form of an ASG tuple from the items in stringables2, skipping empty strings.
     * @param stringables2
     * @param escapeIQL
     * @return the tuple string, or null if stringables2 is null or empty
     */
    public static String createASGTuple(Collection stringables2, boolean escapeIQL) {
        StringBuffer sb = null;
        String quote = (escapeIQL)? "\'" : "";
        if (stringables2!=null && stringables2.size()>0) {
            sb = new StringBuffer("{");
            
            int count = 0;
            for (Iterator it = stringables2.iterator();it.hasNext();) {
                String str = it.next().toString();
                if (!str.equals("")) {
                    sb.append((count>0)?",":"").append(quote).append(str).append(quote);
                    count++;
                }
            }
            sb.append("}");
        }
        return (sb!=null)? sb.toString() : null;
    }
    
    /**
     * Extracts an ASG element from the data object dataObj from a pre-defined
     * position pos.
     * @param dataObj an ASG object that is represented as a tuple
     * @param pos position of the element required from dataObj. This value has to be at least 0
     * and smaller than the number of elements in dataObj; otherwise, null will be returned
     * @return an ASG object representing the element found in dataObj in position pos. 
     * If pos < 0, or pos >= number of elements in dataObj, null will be returned. 
     */
    public static Cell getDataElement(ASG dataObj, int pos) {
        ArrayList cells = ASG.fromASGTuple(dataObj);
        if (pos<cells.size() && pos>=0) return (Cell) cells.get(pos);
        return null;
    }
    
    /**
     * Method that copies the elements of an array arr to a list l
     * @param arr 	The array to be copied
     * @param l The list to return as destination of the elements in arr
     */
    public static void addToList(Object[] arr, List l) {
        if (arr!=null && l!=null) {
            for (int i=0;i<arr.length;i++) {
                l.add(arr[i]);
            }
        }
    }
    
    /**
     * Method which suspends the execution of the runnable thread for 500 milli-seconds
     */
    public static void dataPause() {
        int t = 500;
        try {
            // An interrupt ends the pause early and is not passed on.
            Thread.sleep(t);
        } catch (InterruptedException ie) {
            
        }
    }
    
    /**
     * Retrieves the overlapness between the edges of the smaller of two collections of edge
     * SchemeInfo instances, where two edges overlap if their names share an element.
     * @param colEdgesA collection of edge SchemeInfo instances
     * @param colEdgesB collection of edge SchemeInfo instances
     * @return a map from each edge to the list of edges overlapping it
     */ 
    public static Map getHDMEdgeOverlapness(
            Collection colEdgesA, Collection colEdgesB) {
        Map shared = new HashMap();
        
        Collection outer = null;
        // On equal sizes, colEdgesB is used.
        if (colEdgesA.size()<colEdgesB.size()) outer = colEdgesA;
        else outer = colEdgesB;
        for (Iterator oit = outer.iterator();oit.hasNext();) {
            SchemeInfo si1 = (SchemeInfo) oit.next();
            
            for (Iterator iit = outer.iterator();iit.hasNext();) {
                SchemeInfo si2 = (SchemeInfo) iit.next();
                String n1 = si1.getSchemeNamesString(false);
                String n2 = si2.getSchemeNamesString(false);
                
                // Names are split on "_" and compared part by part, ignoring case. Each edge is
                // also compared with itself, so every edge maps at least to itself.
                String[] elements1 = n1.split("_");
                String[] elements2 = n2.split("_");
                boolean overlap = false;
                for (int i=0;i<elements1.length;i++) {
                    String e1 = elements1[i];
                    for (int j=0;j<elements2.length;j++) {
                        String e2 = elements2[j];
                        if (e2.equalsIgnoreCase(e1)) {
                            List l = (List) shared.get(si1);
                            if (l==null) l = new LinkedList();
                            l.add(si2);
                            shared.put(si1, l);
                            overlap = true;
                            // The first shared part is enough, so si2 is added once per pair.
                            break;
                        }
                    }
                    if (overlap) break;
                }
            }
        }
        
        return shared;
    }
    
    public static final String getPeerName() {
        AutoMedPeer p = AutoMedPeer.getAutoMedPeer();
        String myHost = null;
        // Without a running peer, the local canonical host name is used, or null if that lookup
        // fails.
        if (p != null)
            myHost = p.getName();
        else {
            InetAddress myIP;
            try {
                myIP = InetAddress.getLocalHost();
                myHost = myIP.getCanonicalHostName();		
            } catch (Exception e) {
                e.printStackTrace();
            }
        }        
        return myHost;
    }
    
    public static final String getQueryPeerName(Peer peer) {
        DHT dht = peer.getDHTProtocol();
        // Joins the peer name and the DHT port with "_", e.g. "p1_3997".
        String qpeer = peer.getName()+"_"+dht.getSelfIDAddressPair().getAddress().getPort();

        return qpeer;
    }
    
    public static final String getBPlusIndexPathName(MessagingAddress addr, String objName) {
        String host = addr.getHostAddress();
        String port = addr.getPort()+"";
        String pname = host+"_"+port;
        String fsep = System.getProperty("file.separator");
        pname = Util.replaceAll(pname, "/", "_");
        pname = Util.replaceAll(pname, ":", "_");
        pname = Util.replaceAll(pname, ".", "_");
        
        String indexName = pname+fsep+objName;
        return indexName;
    }
    
    public static final String getBPlusIndexPathPrefix(MessagingAddress addr) {
        String host = addr.getHostAddress();
        String port = addr.getPort()+"";
        String pname = host+"_"+port;
                
        String fsep = System.getProperty("file.separator");
        pname = Util.replaceAll(pname, "/", "_");
        pname = Util.replaceAll(pname, ":", "_");
        pname = Util.replaceAll(pname, ".", "_");
        return pname;	
    }
    
    public static String getStemming(String s) {
        String os = s;
        // Removes one trailing lowercase "s" only: "students" gives "student", and "class" gives
        // "clas".
        if (os.endsWith("s")) os = os.substring(0, os.length()-1);
        return os;
    }
    
    /**
     * Extracts a keyword from a given schema object name.
     * <strong>Important:</strong> this method assumes that the keyword that corresponds to
     * an object name is simply the last element represented in soname.
     * @param soname
     * @return
     */
    public static String getKeywordFromObjectName(String soname) {
        List elements = IQLToolKit.splitHDMSchemes(soname, true, false);
        String kws = (String) elements.get(elements.size()-1);
        String rs = getStemming(kws);
        return rs;
    }
    
    /**
     * Retrieves a mapping between keywords taken from the schema object names 
     * of a schema and the keywords related to them.
     * @param schema
     * @param asString	not used
     * @return a map where each key is a keyword and each value is the collection 
     * of keywords related to it.
     */
    public static Map getKeywords(Schema schema, boolean asString) {
        Map keywordMap = new HashMap();
        
        // Only the first model name the map yields is examined.
        String modelName = (String) schema.getModels().keySet().iterator().next();
        SchemaObject[] objects = schema.getSchemaObjects();
        for (int i=0;i<objects.length;i++) {
            SchemaObject o = objects[i];
            String name = o.getSchemeNamesString(true);
            String kw = null;
            
            Collection related = new ArrayList();
            if (modelName.equals("hdm")) {
                if (o.getConstructType().getName().equals("node")) {
                    List elements = IQLToolKit.splitHDMSchemes(name, false);
                    kw = (String) elements.get(elements.size()-1);
                    String rs = getStemming(kw);
                    related.add(rs);
                }
            } else if (modelName.equals("sql")) {
                if (o.getConstructType().getName().equals("column")) {
                    List elements = IQLToolKit.splitHDMSchemes(name, false);
                    kw = (String) elements.get(elements.size()-1);
                }
            }
            // An entry is made for hdm nodes (keyed by the stemmed name) and sql columns (keyed by
            // the column's last name element).
            if (kw!=null) {
                String k = null;
                if (related!=null && !related.isEmpty()) {
                    k = (String) related.iterator().next();
                } else k = kw;
                
                keywordMap.put(k, related);
            }
        }
        
        return keywordMap;
    }
    
    public static void printLookupResult(Collection[] result, boolean withConstraints) {
        Collection nodes = null;
        Collection kedges = null;
        Collection edges = null;
        Collection constraints = null;
        Collection locations = null;
        if (result!=null) {
            // result holds nodes, key edges, edges, then constraints only when withConstraints is
            // set, then locations. Without constraints, locations sits at index 3 and "null" is
            // printed for constraints.
            nodes = result[0];
            kedges = result[1];
            edges = result[2];
            if (withConstraints) {
                constraints = result[3];
                locations = result[4];
            } else {
                locations = result[3];
            }
            System.out.println("Nodes:\n=================");
            printCol(nodes);
            System.out.println("Key edges:\n=================");
            printCol(kedges);
            System.out.println("Edges:\n=================");
            printCol(edges);
            
            System.out.println("Constraints:\n=================");
            printCol(constraints);
            
            System.out.println("Locations:\n=================");
            printCol(locations);
        } else System.out.println("null");
    }
    
    public static void printCol(Collection col) {
        if (col!=null) {
            for (Iterator it = col.iterator();it.hasNext();) {
                Object obj = it.next();
                if (obj instanceof ASG) {
                    System.out.println(getQueryPrint((ASG) obj));
                } else System.out.println(obj+"");
                
                System.out.println("|-------------------");
            }
        } else System.out.println("null");
    }
    
    public static void printMap(Map m) {
        if (m!=null) {
            for (Iterator it = m.keySet().iterator();it.hasNext();) {
                Object k = it.next();
                Object v = m.get(k);
                
                if (v instanceof ASG) {
                    System.out.println(k+" -> ");
                    System.out.println(getQueryPrint((ASG) v));
                } else System.out.println(k+" -> "+v);
                System.out.println("|-------------------");
            }
        } else System.out.println("null");
    }
    
    /**
     * Prints the query, then its head, generators and predicates, each section only when present.
     */
    public static String getQueryPrint(ASG q) {
        StringBuffer sb = new StringBuffer();
        
        sb.append(q.toString()).append("\n");
        Cell root = q.root();
        Cell head = ASG.getHead(root);
        if (head!=null) sb.append("head: ").append("\n").append("\t").append(head.toString()).append("\n");
        List gens = ASG.getGenerators(root,false);
        if (gens!=null && !gens.isEmpty()) {
            sb.append("generators: ").append("\n");
            for (Iterator it = gens.iterator();it.hasNext();) {
                Cell g = (Cell) it.next();
                sb.append("\t").append(g.toString()).append("\n");
            }
        }
        
        List filters = ASG.getPredicates(root);
        if (filters!=null && !filters.isEmpty()) {
            sb.append("filters: ").append("\n");
            for (Iterator it = filters.iterator();it.hasNext();) {
                Cell f = (Cell) it.next();
                sb.append("\t").append(f.toString()).append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Method to get the range of an object from a given data source&#46;
     * @param so	A schema object instance
     * @param schema 	A schema defined in the AutoMed repository
     * @return	An ASG instance whose root contains a tuple with two (2) elements: 
     * 	the first being he lower extreme and the second, the upper extreme &#46;
     */
    public static ASG getRange(SchemaObject so, Schema schema) {
        StringBuffer sb = new StringBuffer();
        AutoMedType lower = null;
        AutoMedType upper = null;
        String objscheme = so.getSchemeNamesString(true);
        String oname = so.getSchemeNamesString();
        ASG minMax = null;
        
        try {
            String typeName = so.getSchemaObjectTypeName();
            // Only numeric type names get a range; other types, and any failure, give null.
            // startsWith("int") accepts "integer" but not "bigint".
            if (typeName!=null && (typeName.indexOf("Integer")>-1 || typeName.indexOf("integer")>-1 ||
                    typeName.startsWith("int") || typeName.startsWith("numeric") || typeName.startsWith("float") ||
                    typeName.startsWith("INTEGER") || typeName.startsWith("NUMERIC") || typeName.startsWith("FLOAT"))) {
                ASG q = new ASG(objscheme);
                QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
                qpc.setCacheStatus(false);
                qpc.setOptimisationState(false);
                QueryMediator.simpleQuery(q, schema);
                // The query result is read back from q itself, and an empty list gives no range.
                if (q!=null && !q.equals(ASG.emptyList())) minMax = IQLUtility.getRange(q);            
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return minMax;
    }
    
    /**
     * Utility method which extracts an indicated node from the scheme definition represented by edgeSi.
     * @param edgeSi	currently, this is of a mapped type
     * @param pos
     * @return
     */
    public static SchemeInfo extractNode(SchemeInfo edgeSi, int pos) {
        String[] items = edgeSi.getSchemeItems();
        SchemeInfo si = null;
        // A pos outside the scheme items gives null. The node keeps the edge's peer, schema, model
        // and type.
        if (items.length>pos) {
            si = new SchemeInfo(OPEN_SCHEME+items[pos]+CLOSE_SCHEME);
            si.setPeerName(edgeSi.getPeerName());
            si.setSchemaName(edgeSi.getSchemaName());
            si.setModelName(edgeSi.getModelName());
            si.setConstructName("node");
            si.setType(edgeSi.getType());
        }
        return si;
    }
    
    /**
     * @param so	SchemaObject, it represents the schema object to be parsed
     * @return	An instance of HDMObject
     */
    public static HDMObject parseSchemaObject(SchemaObject so) {
        String str = so.getSchemeNamesString(false);
        HDMObject hdmo = parseSchemeDefinition(str);
        
        return hdmo;
    }
    
    /**
     * Parses a scheme definition into an HDMObject; nested schemes enclosed in
     * << and >> are parsed recursively into nested objects.
     */
    public static HDMObject parseSchemeDefinition(String str) {
        // Text outside each << >> pair is split on commas into plain names, and each bracketed
        // part is parsed recursively. The first item found, plain or nested, becomes the object
        // itself, and later ones are added as scheme positions. For example "e,<<b,c>>" yields an
        // object named e whose first scheme position is parsed from "b,c".
        int bl = OPEN_SCHEME.length();
        String ob = OPEN_SCHEME;
        
        char cc = CLOSE_SCHEME.charAt(0);
        char co = OPEN_SCHEME.charAt(0);
        
        int bi = -1;
        int ei = -1;
        String s = null;
        
        HDMObject to = new HDMObject(null, null);
        bi = str.indexOf(ob);
        String[] items = null;
        
        int schemePos = 0;
        int lastPos  = 0;
        
        do {			
            if (bi>-1) {
                // ei is -1 only before the first nested scheme. After that, the plain text starts
                // just past the previous closing >>.
                if (ei==-1) items = str.substring(0, bi).split(COMMA);
                else items = str.substring(ei+bl, bi).split(COMMA);
                
                for (int i=0;i<items.length;i++) {
                    s = items[i].trim();
                    if (!s.equals("")) {
                        if (schemePos==0) to.setName(s);
                        else to.addSchemePos(new HDMObject(s, null,null));
                        
                        schemePos++;
                    }
                }
                
                // Bracket matching starts at depth 1 for the << at bi. Each bracket character also
                // skips the character after it, so the scan assumes brackets always come doubled
                // as << and >>.
                int count = 1;
                for (int i=(bi+bl);i<str.length();i++) {
                    char c = str.charAt(i);
                    
                    if (c==OPEN_SCHEME.charAt(0)) {
                        i++;
                        count++;
                    }
                    else if (c==CLOSE_SCHEME.charAt(0)) {
                        if (count>0) {
                            i++;
                            count--;							
                        }
                        // Depth 0 is reached after i has stepped onto the second >. So ei = i-1 is
                        // the first > of the matching pair, and the inner text is the range from
                        // bi+2 up to ei.
                        if (count==0) {
                            ei = i-1;
                            break;
                        }
                    } 
                }
                
                s = str.substring(bi+bl, ei);
                HDMObject o = parseSchemeDefinition(s);
                
                // A nested scheme in first place replaces the placeholder object instead of
                // becoming one of its positions.
                if (schemePos==0) {
                    to = o;
                } else {
                    to.addSchemePos(o);
                }
                
                schemePos++;
                
                // Skips the two characters of the closing >> before looking for the next <<.
                lastPos = ei+bl;
                bi = str.indexOf(ob,lastPos);
            } else {
                // Runs when str holds no << at all. Every comma-separated item is then a plain
                // name, and the first one becomes the object's name.
                items = str.substring(lastPos).split(COMMA);
                for (int i=0;i<items.length;i++) {
                    s = items[i].trim();
                    if (!s.equals("")) {
                        if (schemePos==0) to.setName(s);
                        else to.addSchemePos(new HDMObject(s,null,null));
                        schemePos++;
                    }
                }
            }
            
        }
        
        while (bi>-1);
        return to;
    }
    
    private static final String[] CONSTRAINT_NAMES = {"M","JM","U","JU","R", "JR","I"};
    /**
     * Exact, case-sensitive match against the codes in CONSTRAINT_NAMES; null gives false.
     */
    public static boolean isConstraint(String cname) {
        for (int i=0;i<CONSTRAINT_NAMES.length;i++) {
            if (CONSTRAINT_NAMES[i].equals(cname)) return true;
        }
        return false;
    }
        
    
    /**
     * @param s Schema to copy
     * @param newName name for the copy; a random suffix is added where the name already exists
     * @return a copy of the original schema
     */
    public static Schema copyTransientHDMSchema(Schema s, String newName) {
        // Returns the new transient schema, or null if no free name is found within 1000 tries,
        // the schema cannot be created, or an object cannot be copied.
        Schema scopy = null;
        // sid falls in (-2000, -1000]; a random value of 0.25 gives -1250. It is also the id
        // passed to createTransientSchema, even when newName is free and used unchanged.
        int sid = (int) (-1*(1+Math.random())*1000.0);
        String sname = newName;
        boolean exist = Schema.exists(sname);
        int MAX = 1000;
        int counter = 0;
        try {
            // Each retry draws a new sid and tries newName followed by it, e.g. "copy-1250".
            while (exist && counter<MAX) {
                sid = (int) (-1*(1+Math.random())*1000.0);
                sname = newName+sid;
                exist = Schema.exists(sname);
                counter++;
            }
            if (!exist) {
                scopy = Schema.createTransientSchema(sid, sname, 2);
            }
        } catch (AutoMedException ex) {
            ex.printStackTrace();
        }
        Map addedObjs = new HashMap();
        if (scopy!=null) {
            try {
                // Objects are copied in sortSchema order. An edge's scheme refers to other
                // objects, which are looked up in addedObjs by name. A referenced object not yet
                // copied maps to null, so this order decides whether the references are filled.
                SchemaObject[] sobjects = sortSchema(s);
                
                AutoMedType amtype = null;
                for (int i=0;i<sobjects.length;i++) {
                    SchemaObject so = sobjects[i];
                    Object[] schemeDef = so.getSchemeDefinition();
                    Construct ctype = so.getConstructType();
                    String tname = so.getSchemaObjectTypeName();
                    Object[] schemeCopy = null;
                    // A node copy keeps only the first element of its scheme definition.
                    if (ctype.getName().equals("node")) {
                        schemeCopy = new Object[1];
                        schemeCopy[0] = schemeDef[0];
                    } else {
                        schemeCopy = new Object[schemeDef.length];
                        for (int j=0;j<schemeDef.length;j++) {
                            Object obj = schemeDef[j];
                            if (obj instanceof SchemaObject) {
                                String soname = ((SchemaObject) obj).getSchemeNamesString(true);
                                SchemaObject eobj = (SchemaObject) addedObjs.get(soname);
                                schemeCopy[j] = (Object) eobj;
                            } else {
                                schemeCopy[j] = obj;
                            }
                        }
                    }
                    System.out.println("copying "+so);
                    SchemaObject socopy = scopy.createTransientSchemaObject(ctype, null, schemeCopy);
                    System.out.println("-> copied to: "+socopy.getSchemeNamesString(true));
                    // Keyed by the copy's bracketed scheme name, the same form used for the
                    // lookups above.
                    addedObjs.put(socopy.getSchemeNamesString(true), socopy);
                }
            } catch (AutoMedException ex) {
                ex.printStackTrace();
                // The partial copy is retracted and null is returned. A failure while retracting
                // is ignored.
                try {
                    scopy.retract();
                } catch (Exception cause) {}
                scopy = null;
            }
            
        }
        return scopy;
    }
    
    /**
     * Orders the schema's objects by SchemaObject.compareTo using a quicksort-style split into
     * buckets. The schema must hold at least one object, since the first pivot is removed from the
     * middle of the list.
     */
    public static SchemaObject[] sortSchema(Schema s) {
        List initCol = new ArrayList();
        Collections.addAll(initCol,s.getSchemaObjects());
        // Middle pivot: with 5 objects, the one at index 2 is removed and used.
        SchemaObject po = (SchemaObject) initCol.remove((int)(initCol.size()*0.5));
        List cols = new ArrayList();
        
        partition(cols,po,initCol);
        initCol = new ArrayList();
        for (Iterator it = cols.iterator();it.hasNext();) {
            initCol.addAll((List) it.next());
        }
        
        SchemaObject[] sobjects = new SchemaObject[initCol.size()];
        initCol.toArray(sobjects);
        return sobjects;
    }
    
    /**
     * Splits col around pivot po into L (objects po ranks above), E (po and objects equal to it)
     * and G. It then recurses on L and G when they hold more than one object. cols is the ordered
     * list of buckets, and concatenating it in order gives the sorted result.
     */
    private static void partition(List cols, SchemaObject po, List col) {
        List L = new ArrayList();
        List E = new ArrayList();
        List G = new ArrayList();
        
        E.add(po);
        // Iterating from the end lets remove(i) empty col without shifting the indexes still to be
        // visited. col is left empty.
        for (int i=col.size()-1;i>=0;i--) {
            SchemaObject so = (SchemaObject) col.remove(i);
            int ct = po.compareTo(so);
            if (ct<0) G.add(so);
            else if (ct>0) L.add(so);
            else E.add(so);
        }
        
        // At the top level col is not in cols, so i is -1 and the buckets are appended as L, E, G.
        // In recursive calls col is a bucket already in cols, and the new buckets are placed at
        // its position so the overall order is kept.
        int i = -1;
        for (int k=0;k<cols.size();k++) if (cols.get(k)==col) i = k;
        SchemaObject fpo = null;
        SchemaObject lpo = null;
        if (L.size()>=1) {
            // L takes over col's own slot; E and G are inserted right after it.
            if (i>=0) cols.set(i++,L);
            else cols.add(L);
        }
        
        if (i>=0) {
            cols.add(i++,E);
        } else cols.add(E);
        
        if (G.size()>=1) {
            if (i>=0) cols.add(i++,G);
            else cols.add(G);
        }
        
        if (L.size()>1) {
            fpo = (SchemaObject) L.remove((int) (0.5*L.size()));
            partition(cols,fpo,L);
        }
        
        if (G.size()>1) {
            lpo = (SchemaObject) G.remove((int) (0.5*G.size()));
            partition(cols,lpo,G);
        }
    }
    
    /**
     * Generates and returns a KRange query for a given schema object. 
     * <br> WARNING: this method suggests that the object being handled represents 
     * a text object whose values can be sorted alphabetically
     * @param so	The SchemaObject instance to process	
     * @param schema	The schema the SchemaObject instance belongs to 
     * @param targetSchemas
     * @return	 the k-range for the object so. A null value indicates that the kange 
     * cannot be built
     */
    public static KRange getSchemaObjectKRangeExtended(SchemaObject so, Schema schema, Schema[] targetSchemas) {
        try {
            String typeName = so.getSchemaObjectTypeName();
            return getSchemaObjectKRangeExtended(so.getSchemeNamesString(true), typeName, schema, targetSchemas);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Retrieves the k-range for an object
     * @param so	The schema object to process
     * @param schema	The schema so comes from
     * @param targetSchemas	
     * @return	The k-range for the object so. A null value indicates that the k-range 
     * cannot be built for so
     */
    public static KRange getSchemaObjectKRangeExtended(SchemaObjectI so, Schema schema, Schema[] targetSchemas) {
        String soname = so.getSchemeNamesString(false);
        String typeName = so.getSchemaObjectTypeName();
        
        if (typeName==null) {
            System.err.println("Cannot get metadata for object "+so+" because it does not have a type name");
            return null;
        }
        
        return getSchemaObjectKRangeExtended(soname, typeName, schema, targetSchemas);
    }
    
    /**
     * Objects whose name contains "author" get a one-value range: the most frequent author among
     * the distinct values, used with containsAll. Every other object gets its range from
     * getSchemaObjectKRange.
     */
    private static KRange getSchemaObjectKRangeExtended(String soname, String typeName, 
            Schema schema, Schema[] targetSchemas) {
        StringBuffer sb = new StringBuffer();
        AutoMedType lower = null;
        AutoMedType upper = null;
        KRange kr = null;
        
        try {
            if (soname.indexOf("author")>-1) {
                Map authors = new HashMap();
                String mfAuthor = null;
                int mfAFreq = -1;
                
                String sq = "distinct [{x} | {x} <- "+soname+"]";
                ASG cq = new ASG(sq);
                if (targetSchemas!=null) {
                    QueryMediator.performQuery(cq, schema, targetSchemas, null);
                } else {
                    QueryMediator.simpleQuery(cq, schema);
                }
                List tuples = ASG.fromASGList(cq);
                for (Iterator it = tuples.iterator();it.hasNext();) {
                    Cell tc = (Cell) it.next();
                    Cell ac = (Cell) ASG.fromASGTuple(tc).get(0);
                    if (ac!=null) {
                        String anames = ac.toString();
                        anames = anames.trim();
                        // Each value may list several authors joined by "and". Each part is
                        // stripped of quotes and braces and counted separately.
                        String[] aitems = Util.split(anames, "and");
                        for (int i=0;i<aitems.length;i++) {
                            String aname = aitems[i];
                            aname = Util.replaceAll(aname, "\'", "");
                            aname = Util.replaceAll(aname, "{", "");
                            aname = Util.replaceAll(aname, "}", "");
                            aname = aname.trim();
                            
                            Integer aint = (Integer) authors.get(aname);
                            if (aint==null) {
                                aint = new Integer(1);
                            } else {
                                aint = aint + 1;
                            }
                            // Strict comparison: on a tie, the author that first reached the
                            // highest count is kept.
                            if (mfAFreq<aint.intValue()) {
                                mfAFreq = aint.intValue();
                                mfAuthor = aname;
                            }
                            authors.put(aname, aint);
                        }
                    }
                }
                
                if (mfAuthor==null) mfAuthor = "";
                kr = new KRange(new ASG("["+"\'" + mfAuthor +"\']"), "containsAll");
            } else {
                kr = getSchemaObjectKRange(soname, typeName, schema, targetSchemas);
            }
            
            return kr;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Returns 0 when a value is numeric and so can be read from the data source, 1 when it is not,
     * and -1 when the type is unknown. A node is checked directly. For an edge, the positions are
     * checked from last to first, and the first one giving 1 is returned.
     */
    public static int getAutoGeneratedKeyStatus(HDMObject so, Peer peer) {
        int state = -1;
        
        try {
            String cname = so.getConstructType();
            if (cname.equals("node")) { // this object is already a node
                state = getAutoGeneratedKeyNodeStatus(so, peer);
            } else { // this object corresponds to an edge
                List sdef = so.getSchemeDefinition();
                int len = sdef.size();
                for (int i=len-1;i>=0;i--) {
                    Object o = sdef.get(i);
                    // Reset for each position. The value returned after the loop comes from
                    // position 0, or is 0 when that position is not an HDMObject.
                    state = 0;
                    if (o instanceof HDMObject) {
                        HDMObject to = (HDMObject) o;
                        String tname = to.getConstructType();
                        if (tname.equals("edge")) {
                            // The exception is caught below, so a nested edge ends the scan with
                            // state 0.
                            throw new NotImplementedException("Not yet supporting nested edges!");
                        }
                        state = getAutoGeneratedKeyNodeStatus(to, peer);
                        if (state>0) return state;						
                    }
                }
            }
        } catch (Exception ex){
        }
        
        return state;
    }
    
    /**
     * Element 0 of the result is the plain first name of the scheme. Every further element becomes
     * a node SchemeInfo wrapped in << >>, with the same peer, schema, model and type.
     */
    protected static Object[] getSchemeDefinition(SchemeInfo so) {
        String soname = so.getSchemeNamesString(false);
        String[] elements = IQLToolKit.splitHDMString(soname, ",", false,false);
        Object[] arr = new Object[elements.length];
        arr[0] = elements[0];
        for (int i=1;i<arr.length;i++) {
            SchemeInfo si = new SchemeInfo(so.getPeerName(), so.getSchemaName(), so.getModelName(), "node", OPEN_SCHEME+elements[i]+CLOSE_SCHEME, so.getType());
            arr[i] = si;
        }
        return arr;
    }
    
    public static int getAutoGeneratedKeyNodeStatus(HDMObject node, Peer p) {
        int state = -1;
        
        try {
            String typeName = node.getSchemaObjectTypeName();
            
            if (typeName!=null) {
                // Integer types are matched by substring or by suffix, so "bigint" counts through
                // endsWith. A null type name leaves the state at -1.
                boolean isInt = typeName.indexOf("Integer")>-1 || typeName.indexOf("integer")>-1 ||
                        typeName.endsWith("int") || typeName.indexOf("INTEGER")>-1;
                boolean isFloat = typeName.startsWith("numeric") || typeName.endsWith("float") ||
                        typeName.indexOf("NUMERIC")>-1 || typeName.indexOf("FLOAT")>-1;
                boolean isNum = isInt || isFloat;
                
                if (isNum) { // the value can be retrieved from the data source
                    state = 0;
                } else state = 1;
            }
            
        } catch (Exception ex){
        }
        
        return state;
    }
    
    /**
     * Generates and returns a KRange query for a given schema object. 
     * <br> WARNING: this method suggests that the object being handled represents 
     * a text object whose values can be sorted alphabetically
     * @param so	The SchemaObject instance to process	
     * @param schema 	The schema the SchemaObject instance belongs to &#46;
     * @param targetSchemas 
     * @return an instance of KRange.	
     */
    public static KRange getSchemaObjectKRange(SchemaObjectI so, Schema schema, Schema[] targetSchemas) {
        String typeName = so.getSchemaObjectTypeName();
        return getSchemaObjectKRange(so.getSchemeNamesString(false), typeName, schema, targetSchemas);
    }
    
    public static KRange getSchemaObjectKRange(SchemaObject so, Schema schema, Schema[] targetSchemas) {
        try {
            String typeName = so.getSchemaObjectTypeName();
            return getSchemaObjectKRange(so.getSchemeNamesString(true), typeName, schema, targetSchemas);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    private static KRange getSchemaObjectKRange(String soname, String typeName, Schema schema, Schema[] targetSchemas) {
        StringBuffer sb = new StringBuffer();
        AutoMedType lower = null;
        AutoMedType upper = null;
        boolean isNum = false;
        boolean isStr = false;
        KRange kr = null;
        // The logger is set to INFO for the queries below and set back before returning. Both
        // catch blocks fall through to that restore.
        Level oldLevel = logger.getLevel();
        if (debug) System.out.println("object: "+soname);
        
        try {
            logger.setLevel(Level.INFO);
            boolean isInt = typeName.indexOf("Integer")>-1 || typeName.indexOf("integer")>-1 ||
                    typeName.endsWith("int") || typeName.indexOf("INTEGER")>-1;
            boolean isFloat = typeName.startsWith("numeric") || typeName.endsWith("float") ||
                    typeName.indexOf("NUMERIC")>-1 || typeName.indexOf("FLOAT")>-1;
            isNum = isInt || isFloat;
            if (!isNum) {
                // A type that is not numeric is still treated as integer when the object name
                // contains "year". No names are listed for floats.
                String[] INT_OBJECTS = new String[] {"year"};
                String[] FLOAT_OBJECTS = null;
                
                String sonameLower = soname.toLowerCase();
                if (INT_OBJECTS!=null) {
                    for (int i=0;i<INT_OBJECTS.length;i++) {
                        if (sonameLower.indexOf(INT_OBJECTS[i])>-1) {
                            isInt = true;
                            break;
                        }
                    }
                }
                if (!isInt && FLOAT_OBJECTS!=null) {
                    for (int i=0;i<FLOAT_OBJECTS.length;i++) {
                        if (sonameLower.indexOf(FLOAT_OBJECTS[i])>-1) {
                            isFloat = true;
                            break;
                        }
                    }			
                }
                isNum = isInt || isFloat;
            }
            if (!isNum) {
                // Only a non-numeric type can count as a string type. The lowercase "char" test
                // also matches names such as "nchar".
                isStr = typeName.indexOf("varchar")>-1 || typeName.indexOf("VARCHAR")>-1 ||
                        typeName.indexOf("string")>-1 || typeName.indexOf("String")>-1 ||
                        typeName.indexOf("char")>-1;
            }
            
            // The distinct values of the object are counted and ranged: the extent of an HDM node
            // is made of one-item tuples {y} (HighLevelToHDM), as the author query above reads it.
            String seedQuery = "distinct [{y} | {y} <- "+soname+"]";
            ASG cq = new ASG("count ("+seedQuery+")");
            // With target schemas the query is run against them; otherwise it is run against
            // schema alone. The same rule applies to every query below.
            if (targetSchemas!=null) 
                QueryMediator.performQuery(cq, schema, targetSchemas, null);
            else QueryMediator.simpleQuery(cq, schema);
            long cv = cq.root().getInt();
            // An extent with no values gives no range, and kr stays null.
            if (cv>0) {
                // Up to COUNT_THRESHOLD (10) distinct string values, the range is the value list
                // itself with the containsAll operator. More values, or a type that is neither
                // numeric nor a string type, use a min/max range instead.
                if (cv<=COUNT_THRESHOLD && isStr) {
                    ASG q = new ASG(seedQuery);
                    if (targetSchemas!=null) 
                        QueryMediator.performQuery(q, schema, targetSchemas, null);
                    else QueryMediator.simpleQuery(q, schema);
                    kr = new KRange(q, "containsAll");
                } else {
                    ASG xq = new ASG("max ("+seedQuery+")");
                    ASG nq = new ASG("min ("+seedQuery+")");
                    if (targetSchemas!=null) {
                        QueryMediator.performQuery(xq, schema, targetSchemas, null);
                        QueryMediator.performQuery(nq, schema, targetSchemas, null);
                    } else {
                        QueryMediator.simpleQuery(xq, schema);
                        QueryMediator.simpleQuery(nq, schema);
                    }
                    
                    List xl = ASG.fromASGTuple(xq);
                    List nl = ASG.fromASGTuple(nq);
                    
                    Cell cx = ((Cell) xl.get(0)).copyOfGraph();
                    Cell cn = ((Cell) nl.get(0)).copyOfGraph();
                    if (debug) {
                        System.out.println("max from db: "+cx);	
                        System.out.println("min from db: "+cn);	
                    }
                    
                    // For a numeric object whose max comes back as text, both values are reparsed.
                    // Quotes are stripped from both when the max is quoted, e.g. '1999' becomes
                    // 1999. A value that does not parse throws, is caught below and leaves kr
                    // null.
                    if (isNum && !cx.isNumberType()) {
                        String cxv = cx.toString().trim();
                        String cnv = cn.toString().trim();
                        if (cxv.indexOf("'")>-1) {
                            cxv = cxv.substring(1,cxv.length()-1);
                            cnv = cnv.substring(1,cnv.length()-1);
                        }
                        
                        if (isInt) {
                            cx = new Cell(11, Integer.parseInt(cxv));
                            cn = new Cell(11, Integer.parseInt(cnv));
                        } else {
                            cx = new Cell(12, Float.parseFloat(cxv));
                            cn = new Cell(12, Float.parseFloat(cnv));
                        }
                    }
                    
                    // The range is the list [(min, '>='), (max, '<=')], built from Cons and Nil
                    // cells with min first, and used with the "in" operator.
                    Cell gt = new Cell(13, "'>='");
                    Cell lt = new Cell(13, "'<='");
                    Cell t2min = new Cell("Tuple2");
                    Cell tupleMin = new Cell(new Cell(t2min,cn),gt);
                    Cell t2max = new Cell("Tuple2");
                    Cell tupleMax = new Cell(new Cell(t2max,cx),lt);
                    Cell cr1 = new Cell(new Cell(new Cell("Cons"),tupleMax),new Cell("Nil"));
                    Cell cr2 = new Cell(new Cell(new Cell("Cons"),tupleMin),(cr1));
                    
                    kr = new KRange(new ASG(cr2), "in");
                }
            }
        } catch (Exception ex) {
            System.err.println("Failed to obtain k-range for object "+soname+": \n"+ex.getMessage());
            ex.printStackTrace();
        } catch (StackOverflowError ex) {
            System.err.println("StackOverflowError: failed to get metadata for object "+soname+": "+ex.getMessage());
        }
        
        logger.setLevel(oldLevel);
        if (debugDetailed) System.out.println("k-range: "+kr);
        return kr;
    }
    
    public static long getSchemaObjectSize(SchemaObject so, Schema schema) {
        StringBuffer sb = new StringBuffer();
        AutoMedType lower = null;
        AutoMedType upper = null;
        String objscheme = so.getSchemeNamesString(true);
        String oname = so.getSchemeNamesString();
        ASG minMax = null;
        ASG count = null;
        try {
            String typeName = so.getSchemaObjectTypeName();
            // An object without a type name counts as 0, as does any failure. Like
            // getSchemaObjectKRange, this counts distinct second components.
            if (typeName == null) return 0;
            QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
            qpc.setCacheStatus(false);
            qpc.setOptimisationState(false);
            
            String seedQuery = "distinct [{y} | {x,y} <- "+so.getSchemeNamesString(true)+"]";
            ASG cq = new ASG("count ("+seedQuery+")");
            QueryMediator.simpleQuery(cq, schema);
            long cv = cq.root().getInt();
            return cv;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }
    
    /**
     * Splits [lower, upper] into floor(log2(upper-lower)) consecutive sub-ranges of equal width,
     * with the last one stretched to end at upper. For 0..100, log2(100) ≈ 6.64 gives 6 ranges of
     * width 100/6 = 16: [0,15], [16,31], ..., [80,100].
     */
    public static Collection getSubRanges(long lower, long upper) {
        Collection subRanges = new LinkedList();
        long diff = upper-lower;
        // a one-value range (diff 0) is one range too (log 0 is -infinity)
        int numRanges = (int) (Math.log(Math.max(diff, 1))/Math.log(2.0));
        // A difference of 1 (log2 = 0) yields the single range [lower, upper]. Differences of 2 or
        // 3 also give one range, through the loop.
        if (numRanges!=0) {
            int interval = (int) diff/numRanges;
            for (int i=0;i<numRanges;i++) {
                long srlower = lower+i*interval;
                long srupper =  (i<(numRanges-1))? (srlower+interval-1) : upper;
                subRanges.add(new long[] {srlower,srupper});
            }
        } else {
            subRanges.add(new long[] {lower, upper});
        }
        
        return subRanges;
    }
    
    /**
     * Each range is [lowerOp, lowerValue, upperOp, upperValue]. Only Double bounds are compared,
     * and any other type gives false. When a lower bound is a Double, its upper bound must be one
     * too, or the cast fails. All bounds are treated as inclusive, whatever their operators.
     */
    public static boolean intersect(Object[] range1, Object[] range2) {
        AutoMedQueryToken ls1 = (AutoMedQueryToken) range1[0];
        AutoMedQueryToken us1 = (AutoMedQueryToken) range1[2];
        AutoMedQueryToken ls2 = (AutoMedQueryToken) range2[0];
        AutoMedQueryToken us2 = (AutoMedQueryToken) range2[2];
        
        Object l1 = range1[1];
        Object u1 = range1[3];
        Object l2 = range2[1];
        Object u2 = range2[3];
        
        boolean intersect = false;
        // currently supporting only Double values
        if (l1 instanceof Double && l2 instanceof Double) {
            double dl1 = ((Double) l1).doubleValue();
            double du1 = ((Double) u1).doubleValue();			
            double dl2 = ((Double) l2).doubleValue();;		
            double du2 = ((Double) u2).doubleValue();
            
            // A range whose two operators are both EQUAL is a point, tested for membership in the
            // other: point 5 against [1, 9] gives true.
            if (ls1.equals(SQLQuery.EQUAL) && us1.equals(SQLQuery.EQUAL)) {
                intersect = dl1>=dl2 && dl1<=du2;
            } else {
                // If only the second range is a point, its membership in the first is tested.
                // Otherwise the closed intervals overlap when each starts no later than the other
                // ends: [1,5] and [5,9] intersect, [1,4] and [5,9] do not.
                if (ls2.equals(SQLQuery.EQUAL) && us2.equals(SQLQuery.EQUAL)) {
                    intersect = dl2>=dl1 && dl2<=du1;
                } else intersect = dl1<=du2 && du1>=dl2;
            }
        } else intersect = false;
        return intersect;
    }
    
    public static KRange getRange(RuntimeParameters queryParams) {
        // Null parameters give null.
        if (queryParams==null) return null;
        return (KRange) queryParams.getParameter("qproc.current.krange");
    }
    
    /**
     * Hashes the encoded bytes into an ID with SHA-1. An unsupported encoding gives null.
     */
    public static ID getDHTID(String keyable, String encoding) {
        ID key = null;
        try {
            key = ID.getSHA1BasedID(keyable.getBytes(encoding));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        
        return key;
    }
    
    /**
     * Method which obtains the constraints represented for a given edge schema object.
     * @param edge	the edge schema object to process
     * @return a collection of constraints related to the edge passed; a null value
     * is returned where no constraints are found.
     */
    public static Collection getConstraints(SchemaObjectI source, SchemaObjectI edge, SchemaI s ) {
        String constraint = "constraint";
        Collection schemeDef = edge.getSchemeDefinition();
        List result = new ArrayList();
        for (Iterator dit = schemeDef.iterator();dit.hasNext();) {
            Object obj = dit.next();
            // Positions equal to source are skipped. With a null source, every position is
            // examined.
            if (obj instanceof SchemaObjectI && (source==null || !obj.equals(source))) {
                SchemaObjectI so = (SchemaObjectI) obj;
                
                SchemaObjectI[] ocons = s.getDependentSchemaObjects(so, "constraint");
                if (ocons!=null) {
                    Collections.addAll(result,ocons);
                }
            }
        }
        
        // An empty result is returned as null, never as an empty collection.
        if (!result.isEmpty()) return result;
        return null;
    }
    
    public static String getDHTPeerName(DHT dht) {
        Peer p = (Peer) Peer.getAutoMedPeer();
        String name = null;
        if (p!=null) name = p.getName();
        
        System.out.println("getDHTPeerName: "+name);
        
        return name;
    }
    
    /**
     * Returns the text before the first colon. A string without a colon is returned whole.
     */
    public static String getDHTIDFromAddressString(String idAddressPair) {
        String[] items = idAddressPair.split(":");
        String idStr = items[0];
        return idStr;
    }
    
    /**
     * The string is read as hex with a 0x prefix into a 20-byte ID, the size of a SHA-1 digest as
     * produced by getDHTID(String, String).
     */
    public static ID getDHTID(String hexString) {
        int size = 20;
        ID id = ID.getID("0x"+hexString,20);
        return id;
    }
    
    public static Map getPeerLocationsFromMetadata(HDMObject si, HDMGraph g) {
        KRange kr = null;
        ASG.emptyList().root();
        Map locMap = (Map) g.getMetadata(si);
        
        // An empty location map is returned as null.
        return (!locMap.isEmpty())? locMap : null;
    }
    
    public static SchemeInfo parseSchemeInfo(String fullSchemeDef) {
        try {
            ASG schemeasg = new ASG(fullSchemeDef);
            // The root's data must be a SchemeInfo; parse or cast failures give null.
            SchemeInfo si = (SchemeInfo) schemeasg.root().data();
            return si;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    public static Collection processASGIndexCol(Collection items) {
        Collection itemCol = new LinkedList();
        for (Iterator it = items.iterator();it.hasNext();) {
            ValueInfo ritem = (ValueInfo) it.next();
            // Null entries are skipped, and the values keep the iteration order.
            if (ritem!=null) {
                itemCol.add(ritem.getValue());
            }
        }
        
        return itemCol;
    }
    
    /**
     * Builds a graph linking the names of the schema objects related by the transformations
     * in the pathways between s and its first target schema.
     * @param s
     * @return the graph, or null if no target schema or pathway is found
     */
    public static GraphI getSchemaObjectGraph(Schema s) {
        // Set to null when s has no attached schema of the requested kind, or when pathways cannot
        // be found.
        GraphI g = new Graph();
        Stack queue = new Stack();
        try {
            Schema[] targets = s.getAttachedSchemas(3);
            if (targets==null || targets.length<=0) g = null;
            else {
                Schema t = targets[0];
                List pathways = Pathway.findAllPathways(s, t);
                
                for (Iterator pit = pathways.iterator();pit.hasNext();) {
                    Schema[] schemaArray = (Schema[]) pit.next();
                    Pathway p = Pathway.createPathway(schemaArray);
                    
                    Transformation[] trans = p.getTransformations();
                    List schemaObjects = new LinkedList();
                    Node n1 = null;
                    Node n2 = null;
                    for (int i=0;i<trans.length;i++) {
                        Transformation tr = trans[i];
                        Schema[] schemas = tr.getSchemas();
                        
                        String name1 = null;
                        String name2 = null;
                        SchemaObject so1 = tr.getSchemaObject(schemas[0]);
                        SchemaObject so2 = tr.getSchemaObject(schemas[1]);
                        String f = tr.getFunction();
                        String act = tr.getActionName();
                        // A delete with no object in the second schema is named by its function
                        // text.
                        if (so2==null && act.equals("delete")) name2 = f;
                        else {
                            if (so2!=null && !so2.getConstruct().getName().equals("constraint")) name2 = so2.getSchemeNamesString(true);
                        }
                        
                        // A name already met in this pathway is dropped, so a link is added only
                        // when both of its names are new in the pathway. The list starts empty for
                        // each pathway.
                        if (!schemaObjects.contains(name2)) schemaObjects.add(name2);
                        else name2 = null;
                        
                        // Constraint objects never get names, so they never appear in the graph.
                        if (so1!=null && !so1.getConstruct().getName().equals("constraint")) 
                            name1 = so1.getSchemeNamesString(true);
                        if (!schemaObjects.contains(name1)) schemaObjects.add(name1);
                        else name1 = null;							
                        
                        
                        if (name1!=null && name2!=null) {
                            n1 = new Node(name1);
                            g.addNode(n1);
                            n2 = new Node(name2);
                            g.addNode(n2);
                            // Edges go both ways, so each link can be followed from either end.
                            g.addEdge(new Edge(n1,n2,null));
                            g.addEdge(new Edge(n2,n1,null));
                        }
                    }
                }
            }
        } catch (AutoMedException e) {
            logger.log(Level.SEVERE, "Could not find pathways for schema "+s);
            g = null;
        }
        
        return g;
    }
    
    /**
     * Method that indexes the schema graph g obtained from getSchemaObjectGraph as BPlus Trees.
     * For each node with incoming edges, the source index stores the node name and its out degree,
     * and the destination index stores the names of the nodes linking to it.
     * @param g	the graph to index
     * @param sourceFileName file name to which the source BPlus Tree index will be saved.
     * @param destFileName	file name to which the destination BPlus Tree index will be saved. 
     * @throws AutoMedException	Exception thrown when the indexes source, dest cannot be created.
     */
    public static void indexSchemaObjectGraph(GraphI g, String sourceFileName, String destFileName) throws AutoMedException {
        try {
            ITreeIndex indexDest = BPlusTreeIndexer.newIndex(1, destFileName, true, false);
            ITreeIndex indexSource = BPlusTreeIndexer.newIndex(1, sourceFileName, true, false);
            
            g.numberOfNodes();
            
            Iterator nit = g.nodeIterator();
            while (nit.hasNext()) {
                StringBuffer sourceRec = new StringBuffer();
                StringBuffer destRec = new StringBuffer();
                Node no = (Node) nit.next();
                int deg = g.getOutDegree(no);
                String nkw = no.getData().toString();
                // The source record is name~outDegree, e.g. "<<a>>~2". The destination record
                // lists the names of the nodes with an edge into this node, joined by "~", e.g.
                // "<<b>>~<<c>>". Both records use the node's ID as key.
                sourceRec.append(nkw).append("~").append(deg+"");
                long recID = no.getID();
                List backLinks = g.getInEdges(no);

                // A node whose in-edge list is null is written to neither index.
                if (backLinks!=null) {
                    for (int ncount=0;ncount<backLinks.size();ncount++) {
                        Node nl = g.source((Edge) backLinks.get(ncount));
                        String kw = nl.getData().toString();
                        destRec.append(kw).append((ncount<(backLinks.size()-1))?"~":"");
                    }

                    BPlusTreeIndexer.insertPlain(indexSource,recID,sourceRec.toString());
                    BPlusTreeIndexer.insertPlain(indexDest,recID,destRec.toString());                
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Method which adds a peer location to a source data bank
     * @param dba	Database connection handler
     * @param url URL string (protocol/host:port) of the peer location to store
     * @return true if the URL is added, false if the URL exists
     * @throws DataSourceException An exception is thrown when some error occurs accessing the database
     */
    public static boolean addPeer(DBAccess dba, String url) throws DataSourceException {
        String tableName = "peer";
        // single quotes are doubled so the URL cannot break out of the SQL literal
        String safeUrl = (url!=null)? url.replace("'", "''") : null;
        String checkSql = "select * from "+tableName+" where url = \'"+safeUrl+"\'";
        try {
            ResultSet rs = dba.executeQuery(checkSql);
            boolean result = false;
            // An existing row with the same url leaves the table unchanged and returns false. true
            // is returned only after the insert has run.
            if (rs!=null && rs.next()) result =  false;
            else {
                String sql = "insert into "+tableName+" values(\'"+safeUrl+"\')";
                dba.executeStatement(sql);
                result = true;
            }
            
            return result;
        } catch (SQLException ex) {
            throw new DataSourceException("Failed to execute query in data source ",ex);
        }
    }
    
    /**
     * The columns selected are the keys of equals, which are also the tested columns. A null
     * result set or a failing next() counts as no row.
     */
    public static boolean rowExists(DBAccess dba, String table, Map equals) throws SQLException {
        Object[] columnNames = equals.keySet().toArray();
        String sql = sqlForSimpleSelect(table,columnNames,equals);
        ResultSet rs = dba.executeQuery(sql);
        if (rs==null) {
            return false;
        }
        boolean exist = false;
        try {
            exist = rs.next();
        } catch (SQLException sqle){
            exist = false;
            logger.log(Level.SEVERE,"Failed to advance to next row due to: "+sqle.getMessage(),sqle);
        }
        return exist;
    }
    
    /**
     * Constructs a select query (without group by or having clauses)
     * @param tableName	The name of the table to query upon
     * @param attributes	The names of the attributes to retrieve.
     * @param equals	A map of all attributes with names matching the
     * keys and the values matching the values of this map to be equated
     * (only the "=" test is supported, no other tests for equality).
     */
    public static String sqlForSimpleSelect(String tableName,
            Object[] attributes, Map equals) {
        // Null or empty attributes select *, and a null or empty map leaves out the where clause.
        // Table and column names are inserted as given; only values are quoted.
        String selection;
        if (attributes == null || attributes.length == 0)
            selection = "*";
        else
            // selection = "col1,col2,col3"
            selection = getStringFor(attributes, ",");
        
        String whereClause;
        if (equals == null || equals.size() == 0)
            whereClause = "";
        else
            // whereClause = "col1='val1' and col2 =val2"
            whereClause = " where " + getWhereClause(equals);
        
        return "select " + selection + " from " + tableName + whereClause;
    }
    
    /**
     * Joins parts with infix and no trailing separator: {a,b,c} with "," gives "a,b,c". An empty
     * array gives an empty string.
     */
    public static String getStringFor(Object[] parts, String infix) {
        String s = "";
        for (int i = 0; i < parts.length; i++) {
            String separator = i == parts.length -1 ? "" : infix;
            s += parts[i] + separator;
        }
        return s;
    }    
    
    private static String getWhereClause(Map equals) {
        return getEqualities(equals, " and ");
    }
    
    private static String getUpdateClause(Map update) {
        return getEqualities(update, ",");
    }
    
    /**
     * Builds column=value clauses in the map's key order. For example, {name: "x", id: 5L} joined
     * with " and " gives name='x' and id=5, with the order following the map.
     */
    private static String getEqualities(Map equals, String separator) {
        Set columnNames = equals.keySet();
        String[] clauses = new String[columnNames.size()];
        int i = 0;
        for (Iterator it = columnNames.iterator(); it.hasNext(); ) {
            Object columnName = it.next();
            Object value = equals.get(columnName);
            String val = getSQLValue(value);
            clauses[i++] = columnName+"="+val;
        }
        
        return getStringFor(clauses, separator);
    }
    
    private static String getWhereClauseWithOperator(Map nameValuePairs, String separator, String opt) {
        Set columnNames = nameValuePairs.keySet();
        String[] clauses = new String[columnNames.size()];
        int i = 0;
        for (Iterator it = columnNames.iterator(); it.hasNext(); ) {
            Object columnName = it.next();
            Object value = nameValuePairs.get(columnName);
            String val = getSQLValue(value);
            clauses[i++] = columnName+opt+val;
        }
        
        return getStringFor(clauses, separator);
    }    
    
    private static String[] getSQLValues(Object[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getSQLValue(values[i]);
        }
        return result;
    }
    
    /**
     * Only Long and Float values are written without quotes. Integer, Double and everything else
     * go through toString and are quoted and escaped as text.
     */
    private static String getSQLValue(Object value) {
        String val = null;
        if (value instanceof Long)
            val = ((Long) value).toString();
        else if (value instanceof Float)
            val = ((Float) value).toString();
        else
            val = getQuotedAndEscapedValue(value.toString());
        return val;
    }
    
    
    private static String[] getQuotedAndEscapedValues(String[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = getQuotedAndEscapedValue(values[i]);
        }
        return result;
    }
    
    private static String getQuotedAndEscapedValue(String value) {
        String quote = "'";
        value = escapeString(value);
        return quote + value + quote;
    }
    
    /**
     * Backslashes are doubled before quotes are escaped. The other order would double the
     * backslash just placed in front of each quote.
     */
    private static String escapeString(String input) {
        String pattern, replacement;
        pattern = "\\\\"; replacement = "\\\\\\\\";
        input = Util.replaceAll(input, pattern, replacement);
        pattern = "\\'"; replacement = "\\\\'";
        input = Util.replaceAll(input, pattern, replacement);
        return input;
    }
    
    /**
     * Returns the SHA-1 digest of the bytes as 40 hex characters.
     */
    public static String hash(byte[] strBytes) {
        String algName = "SHA1";
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(algName);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        byte[] value = md.digest(strBytes);
        
        return toHexString(value);
    }
    
    /**
     * Gives two lowercase hex digits per byte, zero-padded: byte 0x0a gives "0a", and byte -1
     * gives "ff". A 20-byte SHA-1 digest gives 40 characters.
     */
    public static String toHexString(byte[] hashVal) {
        StringBuilder sb = new StringBuilder();
        int b;
        for (int i = 0; i < hashVal.length; i++) {
            // Masking turns the signed byte into 0..255, so negative bytes do not produce
            // sign-extended digits.
            b = 0xFF & hashVal[i];
            if (b < 0x10) {
                sb.append("0");
            }
            sb.append(Integer.toHexString(b));
        }
        return sb.toString();
    }

    
    /**
     * Returns the number of results to retrieve for each edge of the query graph
     * @param qgraph
     * @param topK
     * @return
     */
    public static int getTopM(Graph qgraph, int topK) {
    	// Integer division: topK 10 over 3 edges gives 3 per edge. The graph must have at least
    	// one edge.
    	return topK/qgraph.getEdges().size();
    }
    
}
