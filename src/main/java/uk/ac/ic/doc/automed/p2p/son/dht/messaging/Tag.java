/*
 * Declares a fixed set of message tags as shared static instances of a subclass of
 * ow.messaging.Tag, grouped by comment into keyword query, query, lookup and other families. Each
 * one is built once, when the class loads, from a name string, the flag true and a color, all
 * passed unchanged to the superclass constructor.
 */
package uk.ac.ic.doc.automed.p2p.son.dht.messaging;

import java.awt.Color;

public class Tag extends ow.messaging.Tag{

	 /**
	  * Protected, so code outside this package and its subclasses can only use the constants
	  * below.
	  */
	 protected Tag(String name,boolean toBeReportedToStatCollector,Color color){
	     super(name,toBeReportedToStatCollector,color);
	 }
	 
	 
	 /* Keyword Query */
	 public static final Tag KQUERY_FORWARD = new Tag("KQUERY_FORWARD",true,Color.BLUE);
	 public static final Tag KQUERY_FORWARD_REPLY = new Tag("KQUERY_FORWARD_REPLY",true,Color.BLUE);
	 public static final Tag KQUERY = new Tag("KQUERY",true,Color.BLUE);
	 
	 public static final Tag GET_AND_FORWARD = new Tag("GET_AND_FORWARD",true,Color.GRAY);
	 
	 public static final Tag KQUERY_REPLY = new Tag("KQUERY_REPLY",true,Color.BLUE);
	 public static final Tag KQUERY_RESULT = new Tag("KQUERY_RESULT",true,Color.CYAN);
	 public static final Tag KQUERY_BASE_RESULT = new Tag("KQUERY_BASE_RESULT",true,Color.CYAN);
	 public static final Tag KRESULT_SCHEMAS = new Tag("KRESULT_SCHEMAS",true,Color.BLACK);
	 public static final Tag KRESULT_ERROR = new Tag("KRESULT_ERROR",true,Color.BLACK);
	 public static final Tag PAGERANK = new Tag("PAGERANK",true,Color.RED);
	 public static final Tag PAGERANK_PROPAGATE = new Tag("PAGERANK_PROPAGATE",true,Color.RED);
	 
	 /* AutoMed Query */
	 public static final Tag AUTOMED_QUERY = new Tag("AUTOMED_QUERY",true,Color.BLUE);
	 public static final Tag AUTOMED_QUERY_RESULT = new Tag("AUTOMED_QUERY_RESULT",true,Color.BLUE);

	 /* Query */
	 public static final Tag GET_COVERAGESETSSTATS = new Tag("COVERAGESETSSTATS",true,Color.BLUE);
	 public static final Tag GET_COVERAGESETSSTATS_REPLY = new Tag("COVERAGESETSSTATS_REPLY",true,Color.BLUE);
	 public static final Tag FETCH_MAPPINGS = new Tag("FETCH_MAPPINGS",true,Color.BLUE);
	 public static final Tag FETCH_MAPPINGS_REPLY = new Tag("FETCH_MAPPINGS_REPLY",true,Color.BLUE);
	 
	 /* CACHERVOUS */
	 public static final Tag REQ_FIND_SUCCESSOR = new Tag("REQ_FIND_SUCCESSOR",true,Color.ORANGE);
	 public static final Tag REP_FIND_SUCCESSOR = new Tag("REP_FIND_SUCCESSOR",true,Color.BLUE);

	 public static final Tag LOG = new Tag("LOG",true,Color.YELLOW);
	 
	 /* LOOKUPS */
	 public static final Tag LUP_WFILTER= new Tag("LOOKUP_WITH_FILTER",true,Color.RED);
	 public static final Tag LUP_WFILTER_REPLY= new Tag("LOOKUP_WITH_FILTER_REPLY",true,Color.RED);

}
