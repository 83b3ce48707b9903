package uk.ac.evmerel.dcs.automed.hdmstore;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

import uk.ac.ic.doc.automed.DSR;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

public class HdmStore {
	private static final String BOOLEAN = "boolean";

	private static final String checkEdgeExistsSQL1 = "select eid from edge where edge_type ='";
	private static final String checkEdgeExistsSQL2 = "' and edge_value_as_string = '";
	private static final String checkEdgeExistsSQL3 = "' and hid = ";

	private static final String checkIfExistsAsASpanSQL1 = "select count(*) from edge_span where hid = ";
	private static final String checkIfExistsAsASpanSQL2 = " and edge_or_node = '";
	private static final String checkIfExistsAsASpanSQL3 = "' and id = ";

	private static final String checkExistsSQL1 = "select nid,node_type,node_value from node where node_type ='";
	private static final String checkExistsSQL2 = "' and node_value = '";
	private static final String checkExistsSQL3 = "' and hid = ";

	private static final String checkHdmExistsSQL1 = "select hid,schema_name from hdm_store where hdm_store_name ='";
	private static final String checkHdmExistsSQL2 = "'";

	/**
	 * The three arrays createTableSQL, hdmStoreTables and dropSequenceSQL run in parallel by
	 * index, so entry i of each refers to the same table. Tables are created in this order, so
	 * edge must come before edge_span, whose foreign key references edge.
	 */
	private static final String[] createTableSQL = {
			"create table node (hid int, nid serial, node_type text, node_value text, primary key (hid, nid))",
			"create table edge (hid int, eid int, edge_name text, edge_type text, edge_value_as_string text,"
					+ "primary key (hid, eid))",
			"create table edge_span (hid int, eid int, span_number int, edge_or_node char(1), id int,  foreign key (hid, eid) references edge (hid, eid))",
			"create table hdm_store (hid serial, sid int, hdm_store_name text, schema_name text)",
			"create table node_datatype (hid int, node_type text, datatype text, primary key (hid, node_type))" };

	private static final String defaultSchema = "HDMEg";

	private static final String deleteNodeSQL1 = "delete from node where node_type = '";
	private static final String deleteNodeSQL2 = "' and node_value = '";
	private static final String deleteNodeSQL3 = "' and hid = ";

	private static final String deleteEdgeSQL1 = "delete from edge where eid = ";
	private static final String deleteEdgeSQL2 = " and hid = ";

	private static final String deleteEdgeSpanSQL1 = "delete from edge_span where eid = ";
	private static final String deleteEdgeSpanSQL2 = " and hid = ";

	private static final String[] dropSequenceSQL = {"NOSEQ","NOSEQ","NOSEQ","NOSEQ","NOSEQ"};

	private static final String dropTableSQL = "drop table ";

	private static final String getAccessMethodSQL1 = "select a.url, a.dbdriver, a.username ";
	private static final String getAccessMethodSQL2 = "from accessMethod a, protocol p where a.PID = p.PID and p.name ='hdm' and a.SID = ";

	private static final String getEdgeSpanSQL1 = "select edge_type from edge where eid =";
	private static final String getEdgeSpanSQL2 = " and hid = ";

	private static final String getEdgesSQL1 = "select eid from edge where edge_type ='";
	private static final String getEdgesSQL2 = "' and hid =";

	private static final String getHdmForSchemaSQL1 = "select hdm_store_name from hdm_store where sid =";

	private static final String getMaxNumberSQL1 = "select max(";
	private static final String getMaxNumberSQL2 = ") from ";
	private static final String getMaxNumberSQL3 = " where hid = ";

	private static final String getNodeByIdSQL1 = "select node_type,node_value from node where node_id =";
	private static final String getNodeByIdSQL2 = " and hid =";

	private static final String getNodeSpanSQL1 = "select n.node_value, t.datatype, n.node_type from node n, node_datatype t "
			+ "where n.node_type = t.node_type and n.hid = t.hid and n.nid =";
	private static final String getNodeSpanSQL2 = " and n.hid = ";

	private static final String getSpansSQL1 = "select edge_or_node, id from edge_span where eid =";
	private static final String getSpansSQL2 = " and hid=";
	private static final String getSpansSQL3 = " order by span_number";

	private static final String[] hdmStoreTables = { "node", "edge", "edge_span", "hdm_store", "node_datatype" };

	private static final String insertDatatypeSQL1 = "insert into node_datatype (hid, node_type, datatype) values (";
	private static final String insertDatatypeSQL2 = ",'";
	private static final String insertDatatypeSQL3 = "','";
	private static final String insertDatatypeSQL4 = "')";

	private static final String insertEdgeSQL1 = "insert into edge (hid, eid, edge_name, edge_type, edge_value_as_string)"
			+ " values (";
	private static final String insertEdgeSQL2 = ",";
	private static final String insertEdgeSQL3 = ",'";
	private static final String insertEdgeSQL4 = "','";
	private static final String insertEdgeSQL5 = "','";
	private static final String insertEdgeSQL6 = "')";

	private static final String insertNodeSQL1 = "insert into node (hid,node_type,node_value) values (";
	private static final String insertNodeSQL2 = ",'";
	private static final String insertNodeSQL3 = "','";
	private static final String insertNodeSQL4 = "')";

	private static final String insertSpanSQL1 = ""
			+ "insert into edge_span (hid, eid, span_number, edge_or_node, id) values (";
	private static final String insertSpanSQL2 = ",";
	private static final String insertSpanSQL3 = ",";
	private static final String insertSpanSQL4 = ",'";
	private static final String insertSpanSQL5 = "',";
	private static final String insertSpanSQL6 = ")";

	private static final String insertStoreSQL1 = "insert into hdm_store (sid, hdm_store_name, schema_name) values (";
	private static final String insertStoreSQL2 = ",'";
	private static final String insertStoreSQL3 = "','";
	private static final String insertStoreSQL4 = "')";

	private static final String INTEGER = "integer";

	private static final String isNameUniqueSQL1 = "select distinct(edge_type) from edge where edge_name = '";
	private static final String isNameUniqueSQL2 = "' and hid =";

	private static final String queryNodesSQL1 = "select nid, node_type, node_value from node where node_type like '";
	private static final String queryNodesSQL2 = "' and hid = ";
	private static final String STRING = "string";
	private static final String updateDatatypeSQL1 = "update node_datatype set datatype = '";
	private static final String updateDatatypeSQL2 = "' where hid = ";
	private static final String updateDatatypeSQL3 = " and node_type = '";
	private static final String updateDatatypeSQL4 = "'";

	private boolean addMissingNodes = false;

	/**
	 * These are the single characters stored in edge_span.edge_or_node.
	 */
	public final static char nodeSpan = 'n';
	public final static char edgeSpan = 'e';

	private static final String noSeq = "NOSEQ";

	private Connection conn;
	private boolean connected;
	public Debug debug;
	private ArrayList edgeNames;
	private ArrayList edgeTypes;
	private ArrayList nodeTypes;

	private int hid;
	private String schemaName;

	/* constructor with the default debug level */
	public HdmStore() {
		// Debug level 1 is used when no Debug object is supplied.
		debug = new Debug(1);
	}

	/* Constructor that uses the supplied debug object */
	public HdmStore(Debug pDebug) {
		debug = pDebug;
	}

	/**
	 * Add an edge to the HdmStore.
	 * 
	 * @param edge
	 * @return
	 */
	public boolean addEdge(Edge edge) {

		String sql = "";
		String externalEdgeName = "";
		int spanEdgeId = -1;
		boolean success = true;
		int spanNumber = 0;
		int edgeNumber = -1;
		if (!okToAddEdge(edge)) {
			return false;
		}
		Span span;
		Iterator nextSpan;
		try {
			// Edge ids are allocated as the largest eid in this store plus one. On an empty store
			// max() yields SQL NULL, which getInt reads as 0, so the first edge gets eid 1.
			// maxIdNumber also returns 0 when the query fails.
			edgeNumber = maxIdNumber("eid", "edge") + 1;
			sql = insertEdgeSQL1 + hid + insertEdgeSQL2 + edgeNumber + insertEdgeSQL3 + quoteSql(edge.name())
					+ insertEdgeSQL4 + quoteSql(edge.type()) + insertEdgeSQL5 + quoteSql(edge.edgeValueAsString())
					+ insertEdgeSQL6;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("Added Edge " + sql);
		} catch (Exception e) {
			debug.error("\nError in add edge: " + e.getMessage() + "\n");
			success = false;
		}
		debug.waffle("about to add edge spans");
		ArrayList path = edge.path();
		nextSpan = path.iterator();
		// Spans are numbered from 1 in path order, and getSpans reads them back in span_number
		// order. If the edge row failed to insert, no span is written. If a span fails, the loop
		// stops, and the edge row and any spans already written stay in the tables.
		while (nextSpan.hasNext() && success) {
			spanNumber++;
			span = (Span) nextSpan.next();
			span = populateDatabaseId(span);
			debug.waffle("about to add edge span " + span.display());

			try {
				sql = insertSpanSQL1 + hid + insertSpanSQL2 + edgeNumber + insertSpanSQL3 + spanNumber
						+ insertSpanSQL4 + span.edgeOrNode() + insertSpanSQL5 + span.id() + insertSpanSQL6;
				Statement stmt = conn.createStatement();
				stmt.executeUpdate(sql);
				debug.waffle("Added Edge " + sql);
			} catch (Exception e) {
				debug.error("\nError in add edge (span): " + e.getMessage() + " sql is " + sql);
				success = false;
			}
		}
		return success;
	}

	/**
	 * Add Node to HdmStore
	 * 
	 * @param nodeType
	 *            String representing Node Type
	 * @param nodeValue
	 *            String representing Node Value
	 * @return boolean True or False
	 */
	public boolean addNode(String nodeType, String nodeValue) {
		// "<<person>>" becomes "person". The first two and the last two characters are removed, so
		// the type is assumed to end with a two-character closing marker.
		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}

		// nodeTypes is filled only by use(). Before use() this list is null.
		if (!nodeTypes.contains(nodeType)) {
			debug.error("Error: Node Type not valid - " + nodeType);
			return false;
		}

		if (nodeExists(nodeType, nodeValue)) {
			debug.error("Error: Node Already exists " + nodeType + " " + nodeValue);
			return false;
		}

		try {
			String sql = insertNodeSQL1 + hid + insertNodeSQL2 + quoteSql(nodeType) + insertNodeSQL3
					+ quoteSql(nodeValue) + insertNodeSQL4;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("Added Node " + sql);
		} catch (Exception e) {
			debug.error("\nError in add node: " + e.getMessage() + "\n");
			return false;
		}
		return true;
	}

	/**
	 * Check if the node or edge passed is used as a span in anoter edge
	 * 
	 * @param id
	 *            Integer Database ID of the node or edge
	 * @param edgeOrNode
	 *            Char representing whether to look for a node or edge
	 * @return boolean True or False
	 */
	private boolean checkIfExistsAsASpan(int id, char edgeOrNode) {
		int count = 0;
		try {
			String sql = checkIfExistsAsASpanSQL1 + hid + checkIfExistsAsASpanSQL2 + edgeOrNode
					+ checkIfExistsAsASpanSQL3 + id;
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			rset.next();
			count = rset.getInt(1);
		} catch (Exception e) {
			debug.error("\nError in checkIfEdgeIsASpan: " + e.getMessage() + "\n");
			// Returning true on an error makes deleteEdge and deleteNode refuse the delete, rather
			// than remove a row that may still be referenced.
			return true; // return that it does exist - that way it won't be
							// deleted.
		}
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * checkTablesAreSetUp - utility method
	 * 
	 * @param tablesInDB
	 * @return
	 */
	private boolean checkTablesAreSetUp(ArrayList tablesInDB) {
		String hdmTableName;
		String dbTableName;
		boolean allTablesFound = true;
		// This stops at the first missing table. Names are compared exactly, so case matters.
		for (int i = 0; i < hdmStoreTables.length && allTablesFound == true; i++) {
			boolean tableFound = false;
			hdmTableName = hdmStoreTables[i];

			for (Iterator tableInDB = tablesInDB.iterator(); tableInDB.hasNext();) {
				dbTableName = (String) tableInDB.next();
				if (dbTableName.compareTo(hdmTableName) == 0) {
					tableFound = true;
				}
			}
			if (tableFound == false) {
				debug.waffle(" in checkTablesAreSetUp not found" + hdmTableName);
				allTablesFound = false;
			} else {
				debug.waffle("in checkTablesAreSetUp did find table " + hdmTableName);
			}
		}
		return allTablesFound;
	}

	/**
	 * Connect. Does not initialise a store or schema
	 */
	public boolean connect() {
		debug.msg("connect");
		// This connects through DSR only. It does not set hid, schemaName or the type lists, so
		// node and edge operations need use() first.
		try {
			conn = DSR.getDataSourceConnection("HDM");
		} catch (Exception e) {
			debug.waffle("\nError in connect: \n" + e.getMessage());
			return false;
		}
		connected = true;
		return true;
	}

	/**
	 * Initialise the HdmStore Object will connect to the database
	 * 
	 * @param schemaName
	 * @return
	 */
	public boolean connect(String schemaName) {
		return connect(schemaName, "");
	}

	/**
	 * Initialise the HdmStore Object will connect to the database
	 * 
	 * @param schemaName
	 *            name of the schema to connect to
	 * @param passWord
	 *            password
	 * @return
	 */
	public boolean connect(String schemaName, String passWord) {
		Schema schema = null;
		int numResults = 0;
		int sid = -1;
		int i, posOfStoreName;
		String url = "";
		String hdmStoreName = "";
		String postgresURL = "";
		AccessMethod am = null;
		debug.msg("HdmStore connect schema");
		try {
			schema = Schema.getSchema(schemaName);
			sid = schema.getSID();
		} catch (NotFoundException e1) {
			debug.error("HdmStore connect could not find schema called " + schemaName);
			e1.printStackTrace();
			return false;
		}
		AccessMethod[] ams = schema.getAccessMethods();
		// After this loop, i equals ams.length and am is the last access method. Exactly one
		// access method is required.
		for (i = 0; i < ams.length; i++) {
			am = ams[i];
		}
		if (i != 1) {
			debug.error("There were " + i + " access methods for the schema " + schemaName + "need to be 1");
			return false;
		}
		url = am.getURL();

		// The store name is the text after the last colon of the access method URL, and the rest
		// is the JDBC URL. For example, jdbc:postgresql:db:store1 gives the URL jdbc:postgresql:db
		// and the store store1.
		posOfStoreName = url.lastIndexOf(":");
		hdmStoreName = url.substring(posOfStoreName + 1);
		postgresURL = url.substring(0, posOfStoreName);
		try {
			debug.waffle("Loading the JDBC driver...");
			Class.forName(am.getDBDriver());
			debug.waffle("Connecting to the databse ...");
			conn = DriverManager.getConnection(postgresURL, am.getUsername(), passWord);
		} catch (Exception e) {
			debug.error("\nError in connect: \n" + e.getMessage());
			return false;
		}
		// If the store could not be loaded, connect returns false.
		if (!use(hdmStoreName)) {
			return false;
		}
		connected = true;
		return true;
	}

	public boolean createDBtables() {
		// connect() sets connected, so the overload below does not reconnect by schema. It runs
		// with whatever schemaName field is set, and that field may be null.
		connect();
		return createDBtables(schemaName);
	}

	/**
	 * Create the tables necessary to implement the HdmStore in postgres. Any
	 * existing store tables are dropped first and then recreated.
	 */
	public boolean createDBtables(String schemaName) {
		debug.waffle("createDBtables");
		if (!connected) {
			connect(schemaName);
		}

		ArrayList tablesInDB = tablesInDB(); // which of the store tables do we
												// have already?
		dropTables(tablesInDB); // drop them all
		tablesInDB = tablesInDB(); // start again
		boolean doTablesExist = checkTablesAreSetUp(tablesInDB); // are they all
																	// there
																	// now?
		if (doTablesExist == false) {
			setupStoreTables(tablesInDB);
		}
		return true;
	}

	public boolean createHdmStore(String schemaName, String hdmStoreName) {
		String sql = "";
		int sid;
		debug.waffle("createHdmStore");

		if (!connected) {
			connect(schemaName);
		}
		if (hdmStoreExists(hdmStoreName)) {
			debug.error("Error - can't create hdm store " + hdmStoreName + "as it already exists");
			return false;
		}
		if (!Schema.exists(schemaName)) {
			debug.error("Error - can't create HdmStore cos schema " + schemaName + "does not exist");
			return false;
		}
		Schema schema;

		Statement stmt;
		try {
			schema = Schema.getSchema(schemaName);
			sid = schema.getSID();
			sql = insertStoreSQL1 + sid + insertStoreSQL2 + quoteSql(hdmStoreName) + insertStoreSQL3
					+ quoteSql(schemaName) + insertStoreSQL4;
			stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("createHdmStore added new store: " + sql);
		} catch (Exception e) {
			debug.waffle("Error in createHdmStore: " + e.getMessage() + "/n/t sql is " + sql);
			return false;
		}
		// Only hid and schemaName are set here. nodeTypes, edgeTypes and edgeNames are filled only
		// by use, so call use before adding nodes or edges to the new store.
		this.schemaName = schemaName;
		try {
			// hid is read back by name after the insert because hdm_store.hid is a serial column.
			// Every node type in the schema then gets a default datatype of string, which
			// setDatatype can change later.
			hid = hid(hdmStoreName);
			schema = Schema.getSchema(schemaName);
			SchemaObject[] schemaObjects = schema.getSchemaObjects();
			for (int i = 0; i < schemaObjects.length; i++) {
				Construct constuctorOfObject = schemaObjects[i].getConstruct();
				String typeOfObject = constuctorOfObject.getName();
				if (typeOfObject.equals("node")) {
					sql = insertDatatypeSQL1 + hid + insertDatatypeSQL2 + quoteSql(schemaObjects[i].getValue())
							+ insertDatatypeSQL3 + STRING + insertDatatypeSQL4;
					stmt = conn.createStatement();
					stmt.executeUpdate(sql);
					debug.waffle("createHdmStore added new default data type: " + sql);
				}
			}

		} catch (Exception e) {
			debug.error("\nError in use " + hdmStoreName + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Delete an edge from the hdmstore. Edge to be deleted must not be
	 * referenced as a span in another edge.
	 * 
	 * @param edgeType
	 *            String representing type of the edge e.g. <<column,table>>
	 * @param edgeValue
	 *            String representing value of edge
	 * @return Boolean True or False
	 */
	public boolean deleteEdge(String edgeType, String edgeValue) {
		String sql;

		// check edge type is valid
		if (!edgeTypes.contains(edgeType)) {
			debug.error("Error in deleteEdge: Edge Type not valid - " + edgeType);
			return false;
		}
		// check specific edge instance exists
		if (!edgeExists(edgeType, edgeValue)) {
			debug.error("Error in deleteEdge: Edge does not exist" + edgeType + " " + edgeValue);
			return false;
		}
		int eid = edgeInstanceId(edgeType, edgeValue);
		// check it is not a span for another edge -
		// get the int index of the edge and try searching edge_span table
		if (checkIfExistsAsASpan(eid, edgeSpan)) {
			debug.error("Error in deleteEdge: Edge exists as a span in another edge & cant be deleted " + edgeType + " "
					+ edgeValue);
			return false;
		}

		// Spans are deleted before the edge because edge_span has a foreign key on (hid, eid) into
		// edge. In the other order the edge delete would be refused.
		try {
			sql = deleteEdgeSpanSQL1 + eid + deleteEdgeSpanSQL2 + hid;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("Deleted Edge Spans " + sql);
		} catch (Exception e) {
			debug.error("\nError in delete edge while deleting spans: " + e.getMessage() + "\n");
			return false;
		}

		try {
			sql = deleteEdgeSQL1 + eid + deleteEdgeSQL2 + hid;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("Deleted Edge" + sql);
		} catch (Exception e) {
			debug.error("\nError in delete edge while deleting spans: " + e.getMessage() + "\n");
			return false;
		}
		return true;
	}

	/**
	 * deleteNode Delete a node from a store, providing that the node is not
	 * referenced in the span for any edge
	 * 
	 * @param nodeType
	 * @param nodeValue
	 * @return Boolean True or False
	 */
	public boolean deleteNode(String nodeType, String nodeValue) {
		String sql;
		int id;

		if (!nodeTypes.contains(nodeType)) {
			debug.error("Error in deleteNode: Node Type not valid - " + nodeType);
			return false;
		}
		// check specific node instance exists
		if (!nodeExists(nodeType, nodeValue)) {
			debug.error("Error in deleteNode: Node does not exist " + nodeType + " " + nodeValue);
			return false;
		}
		// check it is not a span for another edge -
		// get the int index of the node and try searching edge_span table
		Span s = new Span();
		// The datatype given here is not used for the lookup. Only the type and value select the
		// node id.
		s.populateNodeValue(nodeValue, "String", nodeType);
		s = populateDatabaseId(s);
		id = s.id();
		// id is -1 if the lookup failed. In that case no span row matches, and the check passes.
		if (checkIfExistsAsASpan(id, nodeSpan)) {
			debug.error("Error in deleteNode: Node is a span on an edge " + nodeType + " " + nodeValue);
			return false;
		}
		// deleteNode it from the node table
		try {
			sql = deleteNodeSQL1 + quoteSql(nodeType) + deleteNodeSQL2 + quoteSql(nodeValue) + deleteNodeSQL3 + hid;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("Deleted Node " + sql);
		} catch (Exception e) {
			debug.error("\nError in delete node: " + e.getMessage() + "\n");
			return false;
		}
		return true;
	}

	/**
	 * Drop a sequence
	 */
	public void dropSequence() {
		try {
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(dropSequenceSQL[0]);
			debug.waffle("Dropped " + dropSequenceSQL[0]);
		} catch (Exception e) {
			debug.error("\nError in drop sequence: " + e.getMessage() + "\n");
		}
		debug.waffle("Dropped sequence" + dropSequenceSQL[0]);
	}

	/**
	 * dropTables
	 * 
	 * @param tablesInDB
	 */
	private void dropTables(ArrayList tablesInDB) {
		int i = 0;
		for (i = 0; i < hdmStoreTables.length; i++) {
			debug.waffle("Considering dropping " + hdmStoreTables[i] + " len " + hdmStoreTables.length);
			if (tablesInDB.contains(hdmStoreTables[i])) {
				try {
					Statement stmt = conn.createStatement();
					stmt.executeUpdate(dropTableSQL + hdmStoreTables[i] + " cascade");
					debug.waffle("Dropped table" + hdmStoreTables[i]);
					// This compares references, not contents. It skips an entry only when it is
					// the same "NOSEQ" literal, which Java interns, so any other entry, even an
					// equal string built at run time, is run as SQL. Every entry here is "NOSEQ",
					// so no sequence is ever dropped.
					if (dropSequenceSQL[i] != noSeq) {
						stmt.executeUpdate(dropSequenceSQL[i]);
						debug.waffle("Dropped sequence" + dropSequenceSQL[i]);
					}
				} catch (Exception e) {
					debug.error("\nError in drop tables: " + e.getMessage() + "\n");
				}
			}
		}
	}

	/**
	 * Check whether an Edge exists based on a succesfully constructed span.
	 * 
	 * @param span
	 * @return
	 */
	public boolean edgeExists(Span span) {
		return edgeExists(span.type(), span.value());
	}

	/**
	 * Determine whether an edge exists based upon its name and value. Edge name
	 * can be supplied in the schema format
	 * 
	 * @param edgeType
	 *            String representing edge name e.g. <<column,tables>> or
	 *            [column,table]
	 * @param edgeValues
	 *            String representing value of edge
	 * @return Boolean True or False
	 */

	public boolean edgeExists(String edgeType, String edgeValues) {
		int numRows = -1;
		String externalEdgeName = "";
		boolean foundMatchingEdge = false;
		debug.waffle("checking if edge exists <<" + edgeType + "," + edgeValues + ">>");

		/* change edge name in schema format to internal format */
		externalEdgeName = Edge.returnInternalSeperators(edgeType);
		if (!edgeTypes.contains(externalEdgeName)) {
			debug.waffle("edgeExists does not recognise this edge type" + externalEdgeName);
			return false;
		}
		String sql = getEdgesSQL1 + quoteSql(externalEdgeName) + getEdgesSQL2 + hid;

		try {
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rset = null;
			rset = stmt.executeQuery(sql);
			numRows = numberOfRowsInResultSet(rset);
			debug.waffle("\tnum rows is" + numRows);
			if (numRows < 1) {
				debug.waffle("\t returning false as no edges of this type exist");
				return false;
			} else {
				// The instance check below does not use eid, so the first row decides the result.
				// Extra rows only repeat the same query.
				while (rset.next() && !foundMatchingEdge) {
					int eid = rset.getInt(1);
					debug.waffle("\t good edge is" + eid);
					// will break out of loop if the following returns true, as
					// foundMatchingEdge will be true
					foundMatchingEdge = edgeInstanceExists(externalEdgeName, edgeValues);
				}
			}
		} catch (Exception e) {
			debug.error("\nError in edgeExists: " + e.getMessage() + "\n");
		}
		return foundMatchingEdge;
	}

	/**
	 * edgeInstanceExists Determine whether a specific instance of an edge
	 * exists within the store. It uses the internal edge name, not the schema
	 * version
	 * 
	 * @param type
	 * @param values
	 * @return boolean True or False
	 */
	public boolean edgeInstanceExists(String type, String values) {
		boolean foundEdge = false;
		int numRows = -1;

		try {
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);

			ResultSet rset = null;
			String sql = checkEdgeExistsSQL1 + quoteSql(type) + checkEdgeExistsSQL2 + quoteSql(values)
					+ checkEdgeExistsSQL3 + hid;
			debug.waffle("checking if edge instance exists <<" + type + "," + values + ">>");
			debug.waffle("\t and the sql is :" + sql);

			rset = stmt.executeQuery(sql);
			numRows = numberOfRowsInResultSet(rset);

		} catch (Exception e) {
			debug.error("\nError in edgeInstanceExists: " + e.getMessage() + "\n");
		}
		// A count of exactly one means the edge exists. A count above one is logged and also
		// treated as existing. If the query fails, numRows stays -1 and the method still returns
		// true, so okToAddEdge refuses to add the edge.
		if (numRows == 1) {
			return true;
		}
		if (numRows == 0) {
			return false;
		}
		debug.error("\nError in edgeInstanceExists: num edge rows found was " + numRows + "\n");
		return true;

	}

	/**
	 * edgeInstanceId
	 * 
	 * @param type
	 * @param values
	 * @return Integer id value of Edge
	 */
	private int edgeInstanceId(String type, String values) {
		// Returns -1 when no row matches or the query fails. If several rows match, the first one
		// returned is used.
		boolean foundEdge = false;
		int id = -1;
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			String sql = checkEdgeExistsSQL1 + quoteSql(type) + checkEdgeExistsSQL2 + quoteSql(values)
					+ checkEdgeExistsSQL3 + hid;
			debug.waffle("edgeInstanceId:checking if edge instance exists <<" + type + "," + values + ">>");
			debug.waffle("\t and the sql is :" + sql);

			rset = stmt.executeQuery(sql);
			// this ought to be the one and only row for that edge ID
			rset.next();
			id = rset.getInt(1);
			debug.waffle("\tid is " + id);
		} catch (Exception e) {
			debug.error("\nError in edgeInstanceId: " + e.getMessage() + "\n");
		}
		return id;

	}

	/**
	 * edgeName Calculate the edge name from the type.
	 * 
	 * @param type
	 *            String representing type of Edge <<column ,table >>
	 * @return String representing edge name e.g. column
	 */
	private String edgeName(String type) {
		int end;

		// "<<column,table>>" gives "column". A missing comma, or a comma before index 2, gives
		// "NOT FOUND".
		end = type.indexOf(",");
		if (end < 2) {
			debug.waffle("\nError in edgeName could not find comma in " + type);
			return "NOT FOUND";
		}
		debug.waffle("Edgename returning " + type.substring(2, end));
		return (type.substring(2, end));
	}

	/**
	 * Check whether an edge name is unique
	 * 
	 * @param edgeName
	 *            String representing edge name
	 * @return boolean True or False
	 */
	public boolean edgeNameIsUnique(String edgeName) {
		EdgeName target;
		int numMatches = 0;
		debug.waffle("In edgeNameIsUnique: " + edgeName);
		for (int i = 0; i < edgeNames.size(); i++) {
			target = (EdgeName) edgeNames.get(i);
			if (target.name().compareTo(edgeName) == 0) {
				numMatches++;
			}
		}
		// A name counts as unique only when exactly one edge type carries it. A name with no match
		// also returns false.
		if (numMatches != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Check if edge type exists within store. Does not check that there are any
	 * instances of the type, only that it is a valid type from the schema.
	 * 
	 * @param edgeType
	 *            String representing edge type e.g. <<column,table>> or
	 *            [column,table]
	 * @return boolean True or False
	 */
	public boolean edgeTypeExists(String edgeType) {
		if (edgeTypes.contains(edgeType)) {
			debug.waffle("checked edge type and it exists " + edgeType);
			return true;
		} else {
			debug.waffle("checked edge type and it does not exists " + edgeType);
			return false;
		}
	}

	public String edgeTypeForName(String edgeName) {
		EdgeName target;
		debug.waffle("In edgeTypeForName: " + edgeName);
		for (int i = 0; i < edgeNames.size(); i++) {
			debug.waffle("In edgeTypeForName: i is " + i);
			target = (EdgeName) edgeNames.get(i);
			// The first edge type with this name wins. "NOT FOUND" is returned when none matches.
			if (target.name().compareTo(edgeName) == 0) {
				debug.waffle("In edgeTypeForName: about to duck out and return " + target.type());
				return target.type();
			}
		}
		return "NOT FOUND";
	}

	public LinkedList getEdgeInstances(String edgeType) {
		LinkedList ll = null;
		ll = new LinkedList();
		int eid;
		try {
			Statement stmt = conn.createStatement();
			String sql = getEdgesSQL1 + quoteSql(edgeType) + getEdgesSQL2 + hid;
			ResultSet rset;
			debug.waffle("getEdgeInstances: sql is " + sql);
			rset = stmt.executeQuery(sql);
			while (rset.next()) {
				eid = rset.getInt(1);
				// Each instance is returned as an edge span that carries only the type and eid.
				// Its value is not filled in. On an error the list may be empty or partial.
				Span thisSpan = new Span(edgeType, 'e', eid, hid);
				ll.add(thisSpan);
			}
		} catch (Exception e) {
			debug.waffle("\nError in getEdgeInstances: " + e.getMessage() + "\n");
		}
		return ll;
	}

	public LinkedList getNodeInstances(String nodeType) {
		return retrieveNodes(nodeType, false);
	}

	/**
	 * The hid parameter shadows the field, so spans can be read for any store. Any edge_or_node
	 * value other than "e" is treated as a node.
	 */
	public LinkedList getSpans(int hid, int eid) {
		LinkedList ll = null;
		ll = new LinkedList();
		try {
			Statement stmt = conn.createStatement();

			String sql = getSpansSQL1 + eid + getSpansSQL2 + hid + getSpansSQL3;
			ResultSet rset;
			debug.waffle("getSpans: sql is " + sql);
			rset = stmt.executeQuery(sql);
			while (rset.next()) {
				debug.waffle("getSpans: doing next span ");
				char edgeOrNodeChar;
				String edgeOrNode = rset.getString(1);
				int id = rset.getInt(2);
				if (edgeOrNode.compareTo("e") == 0) {
					edgeOrNodeChar = edgeSpan;
				} else {
					edgeOrNodeChar = nodeSpan;
				}
				Span thisSpan = new Span(edgeOrNodeChar, id, hid);
				if (edgeOrNodeChar == nodeSpan) {
					thisSpan = populateNodeValue(thisSpan);
				} else {
					thisSpan = populateEdgeValue(thisSpan);
				}
				ll.add(thisSpan);
			}
		} catch (Exception e) {
			debug.waffle("\nError in getSpans: " + e.getMessage());
		}
		return ll;
	}

	/**
	 * Return whether a HDMStore already exists
	 * 
	 * @param hdmStoreName
	 *            name of a HdMStore
	 * @return boolean True or False
	 */
	public boolean hdmStoreExists(String hdmStoreName) {
		String sql = "";
		int numRows = 0;
		debug.waffle("hdmStoreExists" + hdmStoreName);
		try {
			Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			ResultSet rset = null;
			sql = checkHdmExistsSQL1 + quoteSql(hdmStoreName) + checkHdmExistsSQL2;
			rset = stmt.executeQuery(sql);
			numRows = numberOfRowsInResultSet(rset);
		} catch (Exception e) {
			debug.error("\nError in hdmStoreExists: " + e.getMessage() + " sql is " + sql);
			return false;
		}
		// Only exactly one row counts as existing, so duplicate store names return false. A failed
		// query also returns false.
		if (numRows == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Return the HDM Store ID of the hdmStoreName provided
	 * 
	 * @param hdmStoreName
	 * @return integer of the store
	 */
	public int hid(String hdmStoreName) {
		// Returns -1 when no store has this name or the query fails.
		int numRows = 0;
		int hid = -1;
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			String sql = checkHdmExistsSQL1 + quoteSql(hdmStoreName) + checkHdmExistsSQL2;
			rset = stmt.executeQuery(sql);
			rset.next();
			hid = rset.getInt(1);
		} catch (Exception e) {
			debug.error("\nError in hid: " + e.getMessage() + "\n");
		}
		return hid;
	}

	/**
	 * List All Node Instances
	 */
	public void listNodes() {
		// list all nodes
		listNodes("%");
	}

	/**
	 * List known Node Instances
	 * 
	 * @param nodeType
	 *            List Nodes of this particular node type
	 */
	public void listNodes(String nodeType) {
		retrieveNodes(nodeType, true);
	}

	private int maxIdNumber(String columnName, String tableName) {
		int maxIdNumber = 0;
		try {
			// Column and table names are inserted without quoting, so only the fixed names used by
			// this class belong here. The result is limited to the current hid.
			String sql = getMaxNumberSQL1 + columnName + getMaxNumberSQL2 + tableName + getMaxNumberSQL3 + hid;
			Statement stmt = conn.createStatement();
			ResultSet rset = stmt.executeQuery(sql);
			rset.next();
			maxIdNumber = rset.getInt(1);
		} catch (Exception e) {
			debug.error("\nError in maxIdNumber: " + e.getMessage() + "\n");
		}
		return maxIdNumber;
	}

	/**
	 * Returns whether a node exists based upon a successfully constructed span
	 * 
	 * @param span
	 * @return boolean True or False
	 */
	public boolean nodeExists(Span span) {
		return nodeExists(span.type(), span.value());
	}

	/**
	 * Returns whether a specific node instance exists
	 * 
	 * @param nodeType
	 *            String of nodeType
	 * @param nodeValue
	 *            String of nodeValue
	 * @return boolean True or False
	 */
	public boolean nodeExists(String nodeType, String nodeValue) {
		Statement stmt;
		String sql;
		int numRows = 0;

		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}
		try {
			stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			sql = checkExistsSQL1 + quoteSql(nodeType) + checkExistsSQL2 + quoteSql(nodeValue) + checkExistsSQL3
					+ hid;
			debug.waffle("checking if node exists <<" + nodeType + "," + nodeValue + ">>");
			ResultSet rset = stmt.executeQuery(sql);
			numRows = numberOfRowsInResultSet(rset);
		} catch (Exception e) {
			debug.error("\nError in list nodes: " + e.getMessage() + "\n");
		}
		// Only exactly one matching row counts as existing. Zero rows, several rows or a failed
		// query all return false.
		if (numRows == 1) {
			return true;
		}
		if (numRows == 0) {
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Determines whether instances of a particular nodeType exist.
	 * 
	 * @param nodeType
	 *            String of nodeType
	 * @return boolean True or False
	 */
	private boolean nodeInstancesExist(String nodeType) {
		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}
		int count = 0;
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			// queryNodesSQL uses LIKE, so % and _ in the type act as wildcards. quoteSql escapes
			// only quotes.
			String sql = queryNodesSQL1 + quoteSql(nodeType) + queryNodesSQL2 + hid;
			debug.waffle("sql is " + sql);
			rset = stmt.executeQuery(sql);
			while (rset.next()) {
				count++;
			}
		} catch (Exception e) {
			debug.error("\nError in doNodeInstancesExist: " + e.getMessage() + "\n");
		}
		if (count > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Check if node type exists within store. Does not check that there are any
	 * instances of the type, only that it is a valid type from the schema.
	 * 
	 * @param nodeType
	 *            String representing type of node
	 * @return boolean True or False
	 */
	public boolean nodeTypeExists(String nodeType) {
		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}
		if (nodeTypes.contains(nodeType)) {
			debug.waffle("checked node type and it exists " + nodeType);
			return true;
		} else {
			debug.waffle("checked node type and it does not exists " + nodeType);
			return false;
		}
	}

	/**
	 * numberOfRowsInResultSet
	 * 
	 * @param rset
	 *            Result Set
	 * @return Number of rows in ResultSet
	 */
	public int numberOfRowsInResultSet(ResultSet rset) {
		// The result set is rewound before and after counting, so the caller can still iterate it
		// from the start. JDBC's beforeFirst throws on a forward-only result set, so the counted
		// queries' statements are made scroll-insensitive. On a failure the exception is logged and the
		// count so far is returned.
		int numRows = 0;
		try {
			rset.beforeFirst();
			while (rset.next()) {
				numRows++;
			}
			rset.beforeFirst();
		} catch (Exception e) {
			debug.error("\nError in numberOfRowsInResultSet: " + e.getMessage());
		}
		return numRows;
	}

	/**
	 * Escapes a value for use inside a single-quoted SQL string literal.
	 * 
	 * @param value
	 * @return value with each single quote doubled
	 */
	private static String quoteSql(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * oktoAddEdge Check if all the nodes and edges in the span exist within the
	 * store and all the nodes exist. If all this holds then the edge can be
	 * stored.
	 * 
	 * @param edge
	 * @return
	 */
	public boolean okToAddEdge(Edge edge) {
		// An edge that already exists, or whose existence check failed, is never added twice.
		if (edgeInstanceExists(edge.type(), edge.edgeValueAsString())) {
			return false;
		}
		Span span;
		boolean okToAdd = true;
		ArrayList path = edge.path();
		for (Iterator nextSpan = path.iterator(); nextSpan.hasNext();) {
			span = (Span) nextSpan.next();
			// With addMissingNodes set, a node span whose type is known but whose instance is
			// missing is inserted first. After that, every span must exist as either a node or an
			// edge.
			if (nodeTypeExists(span.type()) && !nodeExists(span) && addMissingNodes) {
				addNode(span.type(), span.value());
			}
			if (!nodeExists(span) && !edgeExists(span)) {
				okToAdd = false;
			}
		}
		return okToAdd;
	}

	/**
	 * populateDatabaseId Span Creator. Returns span with database ID of node.
	 * 
	 * @param span
	 * @return
	 */
	private Span populateDatabaseId(Span span) {
		String externalEdgeName;
		int spanEdgeId;

		int id = -1; // i'm not sure it's very wise
		// setting this to -1.

		if (nodeTypes.contains(span.type())) {
			// it is a node
			try {
				Statement stmt = conn.createStatement();
				ResultSet rset = null;
				String sql = checkExistsSQL1 + quoteSql(span.type()) + checkExistsSQL2 + quoteSql(span.value())
						+ checkExistsSQL3 + hid;

				rset = stmt.executeQuery(sql);
				rset.next();
				id = rset.getInt(1);
				debug.waffle("id is " + id);
			} catch (Exception e) {
				debug.waffle("\nError in list nodes: " + e.getMessage() + "\n");
			}
			span.populateDatabaseId(nodeSpan, id);
		} else {
			// it is an edge
			externalEdgeName = Edge.returnInternalSeperators(span.type());
			spanEdgeId = edgeInstanceId(externalEdgeName, span.value());
			span.populateDatabaseId(edgeSpan, spanEdgeId);
		}
		return span;
	}

	/**
	 * populateEdgeValue
	 * 
	 * @param span
	 * @return
	 */
	private Span populateEdgeValue(Span span) {

		String edgeType = "";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			// On a missing row or an error, edgeType stays empty and the span is filled with "".
			String sql = getEdgeSpanSQL1 + span.id() + getEdgeSpanSQL2 + span.hid();
			rset = stmt.executeQuery(sql);
			rset.next();
			edgeType = rset.getString(1);
		} catch (Exception e) {
			debug.error("\nError in populateEdgeValue: " + e.getMessage() + "\n");
		}
		span.populateEdgeValue(edgeType);
		return span;
	}

	/**
	 * populateNodeValue
	 * 
	 * @param span
	 * @return
	 */
	private Span populateNodeValue(Span span) {

		String value = "";
		String dataType = "";
		String nodeType = "";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			// The node's datatype comes from the node_datatype row with the same type. If there is
			// no such row, the query returns nothing and the span gets empty strings.
			String sql = getNodeSpanSQL1 + span.id() + getNodeSpanSQL2 + span.hid();
			debug.msg("populateNodeValue gettting value for id:" + span.id() + "," + span.hid());
			rset = stmt.executeQuery(sql);
			rset.next();
			value = rset.getString(1);
			dataType = rset.getString(2);
			nodeType = rset.getString(3);
			debug.waffle("value is: " + value);
		} catch (Exception e) {
			debug.waffle("\nError in populateNodeValue: " + e.getMessage() + "\n");
		}
		span.populateNodeValue(value, dataType, nodeType);
		return (span);

	}

	/**
	 * retrieveNodes Method used to return and optionally print out known nodes.
	 * 
	 * @param nodeType
	 * @param print
	 * @return
	 */
	private LinkedList retrieveNodes(String nodeType, boolean print) {
		LinkedList ll = null;
		ll = new LinkedList();
		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			String sql = queryNodesSQL1 + quoteSql(nodeType) + queryNodesSQL2 + hid;
			debug.waffle("sql is " + sql);
			rset = stmt.executeQuery(sql);
			if (print) {
				System.out.println("\n\nNode ID\tNode Type\tNode Value");
				System.out.println("=======\t=========\t==========");
			}
			while (rset.next()) {
				String id = rset.getString(1);
				String type = rset.getString(2);
				String value = rset.getString(3);
				if (print) {
					System.out.println(id + "\t" + type + "\t" + value);
				}
				// Each element carries the requested nodeType and the string datatype, not the
				// type and datatype of the row itself.
				EdgeElement thisElement = new EdgeElement(nodeType, value, STRING);
				ll.add(thisElement);
			}
		} catch (Exception e) {
			debug.error("\nError in list nodes: " + e.getMessage() + "\n");
		}
		return ll;
	}

	public String schemaName(String hdmStoreName) {
		String sql = "";
		int numRows = 0;
		String SchemaName = "NOT FOUND";
		try {
			Statement stmt = conn.createStatement();
			ResultSet rset = null;
			sql = checkHdmExistsSQL1 + quoteSql(hdmStoreName) + checkHdmExistsSQL2;
			rset = stmt.executeQuery(sql);
			rset.next();
			// This assigns the schemaName field, not the local SchemaName. On failure the previous
			// field value is returned.
			schemaName = rset.getString(2);
		} catch (Exception e) {
			debug.error("\nError in schemaName: " + e.getMessage() + " sql is " + sql);
		}
		return schemaName;
	}

	public void setAddMissingNodes(boolean pAddMissingNodes) {
		addMissingNodes = pAddMissingNodes;
	}

	/**
	 * setDatatype
	 * 
	 * @param nodeType
	 * @param datatype
	 * @return
	 */
	public boolean setDatatype(String nodeType, String datatype) {

		if (nodeType.startsWith("<<")) {
			nodeType = nodeType.substring(2, nodeType.length() - 2);
		}
		// A datatype can change only while the type has no instances in this store. The update
		// changes an existing node_datatype row and never inserts one.
		if (nodeInstancesExist(nodeType)) {
			debug.error("\nError in setDatatype - can't set datatype if instances exist");
			return false;
		}
		try {
			String sql = updateDatatypeSQL1 + quoteSql(datatype) + updateDatatypeSQL2 + hid + updateDatatypeSQL3
					+ quoteSql(nodeType) + updateDatatypeSQL4;
			Statement stmt = conn.createStatement();
			stmt.executeUpdate(sql);
			debug.waffle("setDatatype changed datatype: " + sql);
		} catch (Exception e) {
			debug.error("\nError in setDatatype: " + e.getMessage() + "\n");
			return false;
		}
		return true;
	}

	/**
	 * setupStoreTables
	 * 
	 * @param tablesInDB
	 */
	private void setupStoreTables(ArrayList tablesInDB) {
		String hdmTableName;
		String dbTableName;
		for (int i = 0; i < hdmStoreTables.length; i++) {
			boolean tableFound = false;
			hdmTableName = hdmStoreTables[i];

			for (Iterator tableInDB = tablesInDB.iterator(); tableInDB.hasNext();) {
				dbTableName = (String) tableInDB.next();
				if (dbTableName.compareTo(hdmTableName) == 0) {
					tableFound = true;
				}
			}
			// Tables are created by matching index into createTableSQL. A failure is logged and
			// the next table is still tried.
			if (tableFound == false) {
				try {
					Statement stmt = conn.createStatement();
					stmt.executeUpdate(createTableSQL[i]);
					debug.waffle("Created " + createTableSQL[i]);
				} catch (Throwable e) {
					debug.error("\nError in setupStoreTables: " + e.getMessage() + "\n");
				}
			}
		}
	}

	/**
	 * tablesInDB
	 * 
	 * @return list of tables
	 */
	private ArrayList tablesInDB() {
		// list of existing tables is returned
		ArrayList tablesInDB = new ArrayList();
		try {
			DatabaseMetaData meta = conn.getMetaData();
			// JDBC getTables column 3 is TABLE_NAME. The "%" pattern with no schema filter also
			// returns tables of the same name from other schemas.
			ResultSet rsTables = meta.getTables(null, null, "%", null);

			while (rsTables.next()) {
				tablesInDB.add(rsTables.getString(3));
			}
			rsTables.close();
		} catch (Exception e) {
			debug.waffle("\nError in tablesInDB: " + e.getMessage() + "\n");
		}
		return tablesInDB;
	}

	public boolean use(String hdmStoreName) {
		debug.waffle("use");
		// The lists are reset before any check, so a failed use leaves them empty and every type
		// check fails. Node types come from each node object's value. Edge types come from the
		// scheme names string, for example <<column,table>>.
		nodeTypes = new ArrayList();
		edgeTypes = new ArrayList();
		edgeNames = new ArrayList();
		if (!connected) {
			connect();
		}
		try {
			if (!hdmStoreExists(hdmStoreName)) {
				debug.error("Error - can't find hdm store " + hdmStoreName);
				return false;
			}
			// schemaName(...) also assigns the field. Both it and hid() read the first hdm_store
			// row with this name.
			schemaName = schemaName(hdmStoreName);
			// should check here from schema_id
			hid = hid(hdmStoreName);
			Schema schema = Schema.getSchema(schemaName);
			SchemaObject[] schemaObjects = schema.getSchemaObjects();
			for (int i = 0; i < schemaObjects.length; i++) {
				Construct constuctorOfObject = schemaObjects[i].getConstruct();
				String typeOfObject = constuctorOfObject.getName();
				if (typeOfObject.equals("node")) {
					nodeTypes.add(schemaObjects[i].getValue());
				} else if (typeOfObject.equals("edge")) {
					edgeTypes.add(schemaObjects[i].getSchemeNamesString());
					EdgeName edgeName = new EdgeName(edgeName(schemaObjects[i].getSchemeNamesString()),
							schemaObjects[i].getSchemeNamesString());
					edgeNames.add(edgeName);
				}
			}

		} catch (Exception e) {
			debug.error("\nError in use " + hdmStoreName + e.getMessage());
			return false;
		}
		return true;
	}
}
