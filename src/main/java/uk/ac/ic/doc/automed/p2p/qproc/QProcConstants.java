package uk.ac.ic.doc.automed.p2p.qproc;

import java.awt.Color;

import uk.ac.ic.doc.automed.AppConstants;

/**
 * Constants for use with Query Processing. This class augments those of 
 * the class AppConstants.
 */
public class QProcConstants extends AppConstants
{
	public static final String[] lconnectives = {"and","or"};
	public static final String[] funcs = {"containsAny","containsAll","member","in",">","<",">=","<=","="};
	
	public static final String LEFT_BRACKET = "(";
	public static final String RIGHT_BRACKET = ")";	 
	public static final String LEFT_SQBRACKET = "[";	 
	public static final String RIGHT_SQBRACKET = "]";	 
	public static final String RIGHT_CURLY = "}"; 
	public static final String LEFT_CURLY = "{";
	public static final String HDM_GEN_OPENING = "<<_,";
	public static final String IQLIN = "<-";
	public static final String SEMI_COL = ";";
	public static final String EQUAL = "=";
	public static final String VERT = "|";
	public static final String VOID = "Void";
	public static final String ANY = "Any";
	
	/**
	 * These values are lookup keys compared by their text, so changing a value changes which entry
	 * is read or written.
	 */
	public static final String QprocQueryPeer = "qproc.query.peer";
	public static final String QprocQueryPeerName = "qproc.query.peername";
	public static final String QprocQuery = "qproc.query";
	public static final String QprocQueryEdge= "qproc.query.edge";
	public static final String QprocQueryID = "qproc.query.id";
	public static final String QprocParentMsgID  = "qproc.query.parentid";
	public static final String QprocQueryMessageID = "qproc.query.mesg.id";
	public static final String QprocQueryPath = "qproc.query.path";
	public static final String QprocQueryResultMap = "qproc.query.resultmap";
	public static final String QprocQueryBroker = "qproc.query.broker";
	public static final String QprocSchema = "qproc.schema";
	public static final String QprocQueryTopK = "qproc.query.topK";
	public static final String QprocNumQueryTuples ="qproc.quality.num_tuples";
	public static final String QprocPageSize =  "qproc.quality.pageSize";
	public static final String QprocResultTTL = "qproc.cache.resultTTL";
	public static final String QprocTimeAtSend = "qproc.time.atsend";
	public static final String QprocQueryLanguage = "qproc.query.language";
	public static final String QprocQueryGraph = "qproc.query.graph";
	public static final String QprocQueryGraphBasic = "qproc.query.graph.basic";
	public static final String QprocKeywords = "qproc.query.keywords"; 
	public static final String QprocConstraints = "qproc.query.constraints";
	public static final String QprocMappings = "qproc.mappings";
	public static final String QprocProcessedBuffer = "qproc.processedBuffer";
	public static final String QprocQuerySender = "qproc.query.sender";
	public static final String QprocPlannerResult = "qproc.planner.result";
	public static final String QprocKeyword = "qproc.current.keyword"; // to store result associated with a specific keyword
	public static final String QprocCurrentKRange = "qproc.current.krange";
	public static final String QprocOptionBloomFilterSummaryNameOnly="qproc.option.bloomFilterSummariseNameOnly";
	public static final String QprocOptionBloomFilter="qproc.option.bloomFilter";
	public static final String QprocOptionKeyOnly="qproc.option.keyOnly";
	public static final String QprocOptionRecursive="qproc.option.routingRecursive";
	public static final String QprocOptionIterative="qproc.option.routingIterative";
	public static final String QprocOptionFilterObjects="qproc.option.filterObjects";
	public static final String QprocOptionFilterCaseSensitive="qproc.option.filterCaseSensitive";
	public static final String QprocFilterPeer="qproc.filter.peers";
	public static final String QprocFilterSchemas="qproc.filter.schemas";
	public static final String QprocFilterOp="qproc.filter.op";
	public static final String QprocOpInclude="include";
	public static final String QprocOpExclude="exclude";
	
	public static final String QprocResultQuality = "qproc.quality.result";
	public static final int INF_QLTY_PARTIAL = 9;
	public static final int INF_QLTY_COMPLETE = 16; 
	public static final String QprocCacheFreshness = "qproc.cache.freshness";
	public static final String QprocCachePreferred = "qproc.cache.preferred";
	public static final String QprocCacheStatus = "qproc.cache.status";
	public static final String QprocCachePolicy = "qproc.cache.policy";
	public static final String QprocCacheRewriterAlgo  = "qproc.cache.rewriter.algorithm";
	public static final String QprocPlannerTTL = "qproc.planner.resultTTL";
	public static final String QprocPlannerClass = "qproc.planner.class";
	public static final String QprocPlannerIConfiguration = "qproc.iconfiguration";
	public static final String QprocPlannerTopMapping = "qproc.option.topMapping";
	public static final String QprocPlannerMappingTN = "qproc.option.transitiveName";
	public static final String QprocPlannerMappingLength = "qproc.mapping.length";
	public static final String QprocPlannerMappingWriteMode = "qproc.mapping.writemode";
	public static final String QprocNumProbes = "qproc.quality.probe_size"; // for storing expected number of probe communications given a keyword
	public static final String QprocNumProbeTuples = "qproc.quality.probe_num_tuples"; // for storing expected total probe tuples given a keyword
	public static final String QprocSmrCacheObject = "qproc.smr.cache.object"; //for use with SMR to indicate that a hit is a schema
	public static final String QprocSmrCacheObjectHandler = "qproc.smr.cache.objecthandler";
	public static final String QprocSmrCacheData = "qproc.smr.cache.data"; //for use with SMR to indicate that a hit is data
	public static final String QprocSmrCacheMapping  = "qproc.smr.cache.mapping";
	public static final String QprocSmrCacheMappingHandler = "qproc.smr.cache.mappinghandler"; 
	public static final String QprocRemoteObjects = "qproc.smr.remote.objects"; // for storing return results from a remote query
	public static final String QprocRankUpdate = "qproc.rank.update"; // for updating peer's ranks in a query annotation
	public static final String QprocRemoteLogging = "qproc.option.loggingRemote";
	public static final String QprocDebugSection = "qproc.debug.section";
	public static final String QprocDebugLevel = "qproc.debug.level";
	
	public static final String NULL_RESULT = "null"; // the NULL result returned by a query processor
	public static final String EMPTY_RESULT = "[]"; // the empty result returned by a query processor
	
	/**
	 * Write modes are sequential codes, not bit flags, and cannot be combined.
	 */
	public static final int WMODE_DUPLICATE = 1;
	public static final int WMODE_OVERWRITE = 2;
	public static final int WMODE_OVERWRITEALL = 3; 
	
	/**
	 * These values are compared with SchemeInfo.getConstructType() and also serve as section keys
	 * in ASGResultSet.toString().
	 */
	public static final String HDM_NODE = "node";
	public static final String HDM_EDGE = "edge";
	public static final String HDM_CONSTRANT  = "constraint";
	
	/**
	 * Features are distinct powers of two, so a set of features is their sum. Summing combinations
	 * that share a bit counts it twice, so use | for those.
	 */
	public static final int FEATURE_PATHWAY =  2;
	public static final int FEATURE_STEMMING = 4;
	public static final int FEATURE_KWD_MAP = 8;
	public static final int FEATURE_METADATA_MAP = 16;
	public static final int FEATURE_LOC_MAP = 32;
	public static final int FEATURE_CONSTRAINTS = 64;
	public static final int FEATURE_DICTIONARY =  128;
	
	// combined features refer to those that actually appear in lookup queries but depending on other features in the system
	public static final int FEATURE_LOOKUP_WITH_DICT = FEATURE_DICTIONARY + FEATURE_KWD_MAP + FEATURE_METADATA_MAP + FEATURE_LOC_MAP;
	/**
	 * 8 + 16 + 32 = 56. The dictionary variant above adds 128, giving 184.
	 */
	public static final int FEATURE_LOOKUP_WITHOUT_DICT = FEATURE_KWD_MAP + FEATURE_METADATA_MAP + FEATURE_LOC_MAP;
	/**
	 * Plain lookup is the dictionary-free combination, 56.
	 */
	public static final int FEATURE_LOOKUP = FEATURE_LOOKUP_WITHOUT_DICT;
	public static final int FEATURE_LOOKUP_SIMPLE = FEATURE_KWD_MAP;
	/**
	 * 4 + 8 + 16 + 32 = 60, lookup with stemming instead of the dictionary.
	 */
	public static final int FEATURE_LOOKUP_STRICT =  FEATURE_STEMMING + FEATURE_KWD_MAP + FEATURE_METADATA_MAP + FEATURE_LOC_MAP;
	/**
	 * 56 + 64 = 120.
	 */
	public static final int FEATURE_LOOKUP_WITH_CONSTRAINTS = FEATURE_LOOKUP_WITHOUT_DICT + FEATURE_CONSTRAINTS;
	
	public static final Color COLOR_KNODE_BG = Color.LIGHT_GRAY;
	public static final Color COLOR_KNODE_FG = Color.LIGHT_GRAY;
	public static final Color COLOR_KNODE_TEXT = Color.BLACK;
	
	public static final String HDMTYPE_ANY = "anyHdmType";
	public static final String HDMTYPE_STRING = "string";
	public static final String HDMTYPE_INTEGER = "integer";
	public static final String HDMTYPE_FLOAT = "float";
	
	/**
	 * Mapping attributes. 
	 * 
	 * For example, transitive name indicates a name having resulted from at least two mappings; name 
	 * indicates a name resulting directly from a mapping; key name indicates a name marked as a key alternative
	 * (alternative to the Transitive Key).
	 * 
	 */
	private static final String[] TYPE_NAMES = { "transitive name",			// 1
												 "name",
												 "key name",
												 "transitive key alternative",	// 4
												 "transitive key",
												 "transitive candidate key",
												 "inclusion",
												 "functional dependence",
												 "direct" };							// 9
	/**
	 * Aligned by index with TYPE_NAMES. TYPE_ values start at 1, so a type t maps to index t - 1,
	 * for example TYPE_DIRECT 9 gives "direct" and "DI".
	 */
	private static final String[] typeAcronyms = { "TN","NM","NK","TA","TK","TC","IN","FD","DI" };
	
	/**
	 * These numbers must stay in step with the order of TYPE_NAMES and typeAcronyms.
	 */
	public static final int TYPE_DIRECT = 9;			// mapping involves two AutoMed primitive schema-objects
	public static final int TYPE_FUNCTIONAL_DEPENDENCE = 8;
	public static final int TYPE_INCLUSION = 7;
	public static final int TYPE_TRANSITIVE_CANDIDATE_KEY = 6;
	public static final int TYPE_TRANSITIVE_KEY = 5;
	public static final int TYPE_TRANSITIVE_KEY_ALT = 4; // view key constraint transmitted by multiple paths
	public static final int TYPE_NAME_KEY = 3; 			//  mapping maps two nominals
	public static final int TYPE_NAME = 2;				// mapping involves one nominal and a complex-object
	public static final int TYPE_TRANSITIVE_NAME = 1;	// transitive rewriting of aligned names (e.g. source <-> target, target <-> ext, source <- -> ext (via target))
	
	/**
	 * Constants only, so this class is never instantiated. The AppConstants members are also
	 * reachable through this class.
	 */
	private QProcConstants()
	{	 
	}
}
