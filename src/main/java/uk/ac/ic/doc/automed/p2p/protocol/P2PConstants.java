package uk.ac.ic.doc.automed.p2p.protocol;

import java.net.InetAddress;

/**
 * Protocol constants. These strings travel in messages and are compared with equals, so both ends
 * must use the same values. Some values coincide: FAIL and REPLY_FAIL are both "fail", and
 * FIELD_CONST.DESCRIPTION "desc" differs from the top-level DESCRIPTION "description", so these
 * constants are not interchangeable.
 */
public class P2PConstants {

    /**
     * Compile-time constant, so code guarded by it is dropped while it stays false.
     */
    public static final boolean debug = false;
    /**
     * The default port where most servers listen in.
     */
    private static int registryPort = 8282;
    /**
     * Default port for the directory server, separate from the registry port above.
     */
    private static int directoryPort = 8383;
    /**
     * Not initialised here, so it stays null until something assigns it.
     */
    private static InetAddress directoryHost;
    /**
     * The comment start symbol for the public schema directory list.
     */
    public static final String COMMENT = "//";
    /**
     * The location of the initial value file
     */
    public static final String PUBLIC_SCHEMA_DIRECTORY_CFG = "p2p_directory.cfg";
    /**
     * The configuation file for the peer
     */
    public static final String PEER_CFG_FILE = "p2p_peer.cfg";
    /**
     * The configuation file for the directory server
     */
    public static final String DIRECTORY_SERVER_CFG_FILE = "p2p_directory_server.cfg";
    /**
     * Registers a new peer.
     */
    public static final String REQUEST_REGISTER_PEER = "register_peer";
    /**
     * Removed an existing peer.
     */
    public static final String REQUEST_REMOVE_PEER = "remove_peer";
    /**
     * Get the registered peer port number.
     */
    public static final String REQUEST_GET_PORT = "get_port";
    /**
     * Obtain the definition of a registered schema
     */
    public static final String REQUEST_SCHEMA = "request_schema";
    /**
     * Request a pathway
     */
    public static final String REQUEST_PATHWAY = "request_pathway";
    /**
     * Request a pathway to known schemas
     */
    public static final String REQUEST_PATHWAY_TO_SOURCE = "request_pathway_to_source";
    /**
     * Request a query be executed.
     */
    public static final String REQUEST_QUERY = "request_query";
    /**
     * The success reply from the request.
     */
    public static final String REPLY_OK = "ok";
    /**
     * The fail reply from the request.
     */
    public static final String REPLY_FAIL = "fail";
    /**
     * The unknow peer reply from the query request.
     */
    public static final String REPLY_UNKNOWN = "unknown";
    /**
     * Returned when the client sends a request that is not in the reperoire.
     */
    public static final String REPLY_UNKNOWN_REQUEST = "unknown_request";
    /**
     * Like the request names above, this is sent verbatim and must match on both ends.
     */
    public static final String TELL_BROKER = "tell_broker";
    /**
     * The separator between special codes and the message body.
     */
    public static final String MESSAGE_DELIMITER = ":::";
    /**
     * The separator between value pairs inside an XML element.
     */
    public static final String XML_VALUE_DELIMITER = ":";
    /**
     * The separator between the parts of the message body.
     */
    public static final String MESSAGE_BODY_DELIMITER = "~~~";
    public static final String SCHEMA_NAME_SUFFIX = "_nn";
    /** All the necessary fields defined in the protocol. */
    public static final String PERFORMATIVE = "performative", TELL = "tell",
            ERROR = "error",
            REFUSE = "refuse", FAIL = "fail", CONFIRM = "confirm", ADVERTISE = "advertise",
            BROKER_ALL = "broker_all", ASK = "ask",
            RECOMMEND_ONE = "recommend_one", RECOMMEND_ALL = "recommend_all", END_OF_FRAG = "end_of_fragmentation",

            SENDER = "sender", RECEIVER = "receiver", CONTENT = "content",
            LIST = "list", VALUE = "value", ANY = "any", QUERY = "query",
            PEER = "peer", PEER_SCHEMA_ASSOCIATIONS = "peer_schema_association",
            DHT_DOMAIN_CONTACT = "dht_domain_contact",DHT_PARENT_DOMAIN_CONTACT = "dht_parent_domain_contact", DHT_CONTACT = "dht_contact",DHT_FORWARD_CONTACT = "dht_forward_contact",
            DHT_ADDRESS = "dhtAddress",
            DHT_ADDRESS_LIST = "dhtAddressList",DHT_ADDRESS_MAP = "dhtAddressMap",

    EXISTING_PEER = "existing_peer", NEW_PEER = "new_peer",
            WRONG_FORMAT = "wrong_format", NO_SERVICE = "no_service",
            CONSTRAINTS = "constraints", REQUEST_ID = "request_id", CONTEXT = "context",
            KEYWORDS = "keywords", PUBLISH_KEYWORDS = "publish_keywords", SCHEMA = "schema",
            SCHEMA_REGISTRATION = "schema_reg",
            SCHEMA_LIST = "schema_list",
            PEER_LIST = "peer_list",
            PEER_LIST_SCHEMA = "peer_list_schema",
            PATHWAY = "pathway",
            PATHWAY_ABSTRACT = "pathway_abstract",
            SCHEMA_OBJECT = "schema_object",
            MODEL = "model",
            KEEP_ALIVE = "keep_alive",
            UNREGISTER_PEER = "unregister_peer",
            UPDATE_DATA = "update_data",
            HELLO = "hello",
            HELLO_ACK = "hello_ack",
            FROM_SCHEMA = "from_schema",
            TO_SCHEMA = "to_schema",
            AUTOMED_OBJECTS = "automed_objects",
            MODEL_OBJECTS = "model_objects",
            LOGGER = "logger",
            NUM_AUTOMED_TREES = "num_automed_trees",
            NUM_ITEMS = "num_items",
            ITEM = "item",
            ITEM_COLLECTION = "item_col",
            QUALITY = "quality",
            DESCRIPTION = "description",
            RESULT = "result",
            ADDRESS = "address",
            YOUR_ADDRESS = "your_address",
            NAME = "name",
            DOMAIN = "domain",
            AUTHENTICATION = "authentication",
            USERNAME = "user_name",
            PASSWORD = "pwd",
            ENCRYPTION = "encryption",
            PORT = "port",
            METADATA = "metadata",
            CAPABILITY = "capability",
            TYPE = "type",
            OPERATION = "operation",
            STATUS = "status",
            LAST_UPDATE = "last_update",
            MODELS_STRING = "model_string",
            SCHEMA_NAME = "schema_name",
            PEER_NAME = "peer_name",
            SCHEMA_TYPE = "schema_type",
            PEER_HOST = "peer_host",
            NULL_STRING = "null";

    /**
     * Keys into message content maps. Several share values with CONTEXT_CONST, but those are
     * context values, not content keys.
     */
    public static class FIELD_CONST { // the keys to access a message
        public static final String KEYWORD_MAP = "keywordMap";
        public static final String KEYWORD = "keyword";
        public static final String PEER = "peer";
        public static final String PEER_URL = "peerURL";
        public static final String SCHEMA = "schema";
        public static final String DESCRIPTION = "desc";
        public static final String QUERY = "query";
        public static final String QUERY_ID = "query_id";
        public static final String RELATED_KEYWORD = "related_kw";
        public static final String RESULT_MAP = "resultMap";
    }

    /**
     * Values carried in a message's context field, which handlers compare with equals to pick the
     * operation.
     */
    public static class CONTEXT_CONST {
        public static final String KEYWORD = "keyword";
        public static final String RELATED_KEYWORD = "related_kw";
        public static final String DESCRIPTION = "desc";
        public static final String PATHWAY = "pathway";
        public static final String EXEC_WORKFLOW = "exec_workflow";
        public static final String EXEC_SCHEMA_LIST = "exec_schema_list";
        public static final String EXEC_PUBLISH_SCHEMA = "exec_publish_schema";
        public static final String EXEC_WRAP_SCHEMA = "exec_wrap_schema";
    }

}
