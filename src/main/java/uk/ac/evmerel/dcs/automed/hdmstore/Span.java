package uk.ac.evmerel.dcs.automed.hdmstore;

/**
 * Holds the table/column value of a node or edge together with the database id and HID it came
 * from. Fields that a constructor does not set keep Java defaults: null strings, '\0' for
 * edgeOrNode and 0 for the ints.
 */
public class Span  {
	
	// The SQL column/table value
	private String type;
	// The value of the node
	private String value; 

	// The originating edge or node
	private char edgeOrNode;
	// The original ID for edge or node
	private int id;
	// The HID from which the node/edge originated
	private int hid;
	// The type of data the node contains
	private String dataType;
	
	
	/**
	 * Constructor used for node creation
	 * @param pType Type of node
	 * @param pValue Value of the node
	 */
	Span(String pType, String pValue) {
		type = pType;
		value = pValue;
	}
	
	/**
	 * Constructor used for node creation
	 * @param pType Type of the node
	 * @param pValue Value of the node
	 * @param pEdgeOrNode Flag denoting if it is a node or edge
	 * @param pId Orginal DB id of node/edge
	 * @param pHid HID of span
	 * @param pDataType Type of data (for example Integer, String etc)
	 */
	Span(String pType, String pValue, char pEdgeOrNode, int pId, int pHid, String pDataType) {
		type = pType;
		value = pValue;
		edgeOrNode = pEdgeOrNode;
		id = pId;
		hid = pHid;
		dataType   = pDataType;
	}
	
	/**
	 * Constructor used for node creation
	 * @param pEdgeOrNode Flag denoting if it is a node or edge
	 * @param pId Orginal DB id of node/edge
	 * @param pHid HID of span
	 */
	Span(char pEdgeOrNode, int pId, int pHid) {
		// Leaves type, value and dataType null, so display() gives "<<null,null>>" until
		// populateNodeValue is called.
		edgeOrNode = pEdgeOrNode;
		id = pId;
		hid = pHid;
	}

	/**
	 * Constructor used for edge creation
	 * @param pType Type of the node
	 * @param pEdgeOrNode Flag denoting if it is a node or edge
	 * @param pId Orginal DB id of node/edge
	 * @param pHid HID of span
	 */
	Span(String pType, char pEdgeOrNode, int pId, int pHid) {
		type = pType;
		edgeOrNode = pEdgeOrNode;
		id = pId;
		hid = pHid;
	}

	/**
	 * Constructor used for metadata loading
	 */
	Span() {
	}
	

	/* Disband this idea of 2 phase creation
	 * Only there for early proof of concept code
	 */
	/**
	 * Used to populate the info for a node. 2 phase startup was chosen as it allows for the delay in getting the meta data information
	 * As it currently stands the HDM Node and Edge extend Span So will need some rework for 2 phase startup. So perhaps a Node will have 2 spans perhaps.
	 * But some way for the whole QED engine to be able to piggy back the information from MetaDataStore tied in with a handler for caching Node and Edges 
	 * Perhaps deeper inside the grand scheme it would only request a full node via id only if data was missing. 
	 * So that meta data request could appear to be the result of a cache miss.
	 * Thus building in a more complete cache on data requested.
	 * @param pValue Value of HDM data node
	 * @param pDataType The data type of the HDM node
	 * @param pType The table/column name
	 */
	public void populateNodeValue(String pValue, String pDataType, String pType) {
		// Overwrites all three fields each time, so a second call replaces the first; edgeOrNode,
		// id and hid are left as they are.
		value = pValue;
		dataType   = pDataType;
		type = pType;
	}
	
	public void populateEdgeValue(String pType) {
		type = pType;
	}
	
	/**
	 * Sets only the origin flag and id; hid keeps whatever a constructor gave it.
	 */
	public void populateDatabaseId(char pEdgeOrNode, int pId) {
		edgeOrNode = pEdgeOrNode;
		id = pId;
	}

	/* REFACTOR: these methods should be removed, and the underlying
	 * variable made protected or public. */
	/** Get the type of the span. */
	public String type() {
		return type;
	}
	/** Get value of span. */
	public String value() {
		return value;
	}
	/** Obtain a character which is 'n' (for node) or 'e' for edge. */
	public char edgeOrNode() {
		return edgeOrNode;
	}
	/** Get id */
	public int id() {
		return id;
	}
	/** Get HID */
	public int hid() {
		return hid;
	}
	/** If this span represents a node, get its datatype. */
	public String dataType() {
		return dataType;
	}

	public String display(){
		// Shows only type and value; a null field prints as the text "null".
		return "<<" + type + "," + value + ">>";
	}
	
	public boolean isNode() {
		// True only for a lowercase 'n'. Spans made by the two-argument or no-argument
		// constructors hold '\0' and so count as not a node.
		if(edgeOrNode=='n')
			return true;
		return false;
	}
}
