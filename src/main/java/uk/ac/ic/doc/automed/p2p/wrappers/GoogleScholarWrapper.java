/*
 * Wraps a scholarly search web site as an AutoMed SQL data source. The filter predicates of an IQL
 * query become HTTP GET parameters, result pages are fetched over one HttpCore connection, and
 * each result's HTML is scraped into a six-field IQL tuple. executeSourceIQL drives the flow:
 * ASGToSearchQuery builds the request path, executeGSSearchQuery sends the first page, reads the
 * total hit count and fetches further pages, and parseResponse turns each page into Cell tuples.
 * init must run before any request; connect calls it lazily while the connection field is null.
 * Loading the class registers it under protocol "gs", or ends the process if that protocol cannot
 * be asserted.
 */
package uk.ac.ic.doc.automed.p2p.wrappers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.apache.http.util.EntityUtils;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasChildFilter;
import org.htmlparser.filters.NotFilter;
import org.htmlparser.filters.StringFilter;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.SimpleNodeIterator;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.simpleComp.SimpleComp;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;
import uk.ac.ic.doc.automed.wrappers.SQLWrapper;

/**
 * A SQL wrapper used to map Google Scholar backend database.
 * 
 */
public class GoogleScholarWrapper extends SQLWrapper {
	/**
	 * HTTP state built once by init and shared by every request; the context carries the
	 * connection, the target host and the current request so the executor and the interceptors can
	 * find them.
	 */
	private DefaultHttpClientConnection conn;
	private HttpContext context;
	private ConnectionReuseStrategy connStrategy;
    private HttpHost host;
	private HttpParams params;
	
	/**
	 * No shown code changes this flag, so every scraped string except the year and citation count
	 * passes through normaliseStr before it is quoted into a tuple.
	 */
	private boolean normalised=true;

    public static final String driverString =
        "uk.ac.ic.doc.automed.p2p.wrappers.GoogleScholarWrapper";

    public static final String protocolName = "gs";

    /**
     * Runs once when the class loads; with a null protocol the wrapper could not be registered, so
     * a failed assertion prints a message and exits with status 1.
     */
    static
    {
        // Register the wrapper
        Protocol p = null; 
        try {
            p =  Protocol.assertProtocol(protocolName);
        } catch (InconsistentException e) {
            System.out.println(e.getMessage() + ". Please check that the AutoMed database is available.\nAborting...");
            System.exit(1);
        }
        AutoMedWrapper.registerWrapper(
            GoogleScholarWrapper.class, p, driverString, null);
    }

    /**
     * Creates an unconfigured wrapper.
     */
    public GoogleScholarWrapper() { }

    /**
     * Derived by init from the inherited url; target is the URL's path and query, and it always
     * ends in "?" so parameters can be appended straight after it.
     */
    private String site;
	private int port;
	private String target;
	
    private static final String METHOD="GET";
    /**
     * Defaults used when the runtime parameters give no record limit or page size.
     */
    private static final long MAX_RECS_TO_VIEW=10;
    private static final String EQUAL="=";
    private static final String AMP="&";
    private static final int PAGE_SIZE=5;
	private static final String CURLY_LEFT="{";
	private static final String BRACK_LEFT="[";
	private static final String CURLY_RIGHT="}";
	private static final String BRACK_RIGHT="]";
	private static final String NORMALISED_TOKEN="?";
    /**
     * Used by position only: 0 is the keyword, 5 the page size, 9 the author, 11 and 12 the lower
     * and upper year, and 13 the start offset of a page.
     */
    private static final String[] GET_PARAMS = {
        "as_q","as_occt","as_allsubj","as_subj","btnG","num",
	    "as_epq","as_oq","as_eq","as_sauthors","as_publication","as_ylo","as_yhi",
        "start","hl","lr"
    };

    /**
     * A filter variable's position among its generator's variables indexes this array to pick the
     * request parameter, and parseResponse emits tuple fields in this same order.
     */
    private static final String[] OBJECT_NAMES = {
        "href","title","authors","pubVenue","dateYear","citedBy"
    };

    private static final String CITED_BY = "Cited by";
	private static final String DOTS = "&hellip;";
	private static final String DELIMITER = " - ";
	private static final String HREF_EQUAL = "href=";
	private static final String ON_MOUSE_DOWN = "onmousedown";
	private static final String COMMA = ",";
	private static final String QUOTE = "'";
	private static final String SPACE = " ";
	/**
	 * Printed when a result lacks a field; the tuple then gets NULL in that field's place.
	 */
	private static final String NO_PUB = "*****No publication venue!";
	private static final String NO_YEAR = "*****No year!";
	private static final String NO_CITATION = "*****No citation!";
	private static final String WRONG_YEAR = "*****Wrong year: ";
 	private static final String WRONG_CITATION = "****Wrong citations: ";
    /**
     * Locate the total hit count in the results header: for "Results 1 - 5 of about 1,230 for
     * xml", the text between "of about " and " for" is "1,230".
     */
    private static final String RESULTS = "Results";
    private static final String OF_ABOUT = "of about";
    private static final String FOR = "for";
	private static final String sep = "--------------------------------------------------";
    /**
     * A quoted IQL string, so a missing field shows up as the text NULL rather than as an absent
     * value.
     */
    private static final String NULL = "'NULL'";
	private static final String QUESTION = "?";

    private void init() {
        try {
            URL urlObj=new URL(url);
            site=urlObj.getHost();
            port=urlObj.getPort();
            // URLs without an explicit port report -1
            if(port==-1)
            	port=urlObj.getDefaultPort();
            target=urlObj.getFile();
            if(!target.endsWith(QUESTION))
            	target=target+QUESTION;

            context = new BasicHttpContext(null);
	        conn = new DefaultHttpClientConnection();
	        context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
	    	connStrategy = new DefaultConnectionReuseStrategy();
            host = new HttpHost(site,port);
	        context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);        
	        
			// These parameters are applied when connect binds the socket; Expect-Continue is
			// enabled here and also by the RequestExpectContinue interceptor.
			params  = new BasicHttpParams();
	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, "UTF-8");
	        HttpProtocolParams.setUserAgent(params, "HttpComponents/1.1");
	        HttpProtocolParams.setUseExpectContinue(params, true);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Creates a wrapper for the given access method.
     */
    public GoogleScholarWrapper(AccessMethod am, String password)
    throws DataSourceException
    {
        super(am, password);
    }
    
    /** @return a factory for the Google Scholar wrapper */
    protected AutoMedWrapperFactory getDefaultWrapperFactory()
    {
        return new GoogleScholarWrapperFactory();
    }
    
    /**
     * Connects to the wrapped DBMS. 
     * @throws DataSourceException If the connection fails
     */
    protected void connect() throws DataSourceException
    {
    	// Builds the HTTP state on first use; later calls reuse it and open a new socket only when
    	// the previous one was closed, so calling this repeatedly is cheap.
    	if(conn==null)
    		init();
    	
    	if(!conn.isOpen()){
    		try {
    			// A plain socket is bound to the HttpCore connection; any failure is wrapped so
    			// callers see a single exception type.
    			Socket socket = new Socket(host.getHostName(), host.getPort());
    			conn.bind(socket, params);
    		} catch (Exception e) {
    			throw new DataSourceException("Failed to connect to Google Scholar site", e);
    		}
    	}
    }
    
    /**
     * Disconnects from the server
     */
    protected void disconnect() {
        // Errors while closing are printed and not rethrown, so a disconnect never aborts the
        // caller.
        try {
        	if(conn!=null)
        		conn.close();
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

    
    /**
     * Not supported by this wrapper.
     * @param q The given IQL query
     */
    public ASG executeIQL(ASG q) throws DataSourceException, NotFoundException
    {
        throw new NotImplementedException("Not implemented");
    }
    
	/**
	 * Execute query given as ASG (the ASG representation of the IQL query parsed into
	 * Java objects) and return result as ASG.
	 * @param q the parsed query ASG 
	 * @param qpc the query processor configuration holding the runtime parameters
	 */
    public ASG executeSourceIQL(ASG q, QueryProcessorConfiguration qpc, int packetNumber) throws DataSourceException, NotFoundException
    {
    	// Reads the record limit and page size from the runtime parameters, builds the request,
    	// and turns the scraped tuples into an ASG list. Any failure is wrapped in
    	// DataSourceException.
    	ASG result=null;
    	try {
        	StringBuffer sq = ASGToSearchQuery(q);
        	Collection recObjs=null;
        	
        	// get quality metrics parameters if any
        	RuntimeParameters qprocparams=qpc.getRuntimeParameters();
        	// Example: with num_tuples 12 and no pageSize parameter, the page size is min(5, 12) =
        	// 5; with num_tuples 3 it is 3. An explicit pageSize is also capped by the record
        	// limit.
        	long numRecs=MAX_RECS_TO_VIEW;
        	int pageSize=0;
        	if(qprocparams.hasParam("qproc.quality.num_tuples"))
        		numRecs=qprocparams.getLongParameter("qproc.quality.num_tuples");
        	if(qprocparams.hasParam("qproc.quality.pageSize")){
        		pageSize=qprocparams.getIntParameter("qproc.quality.pageSize");
        		pageSize=(int) Math.min(pageSize, numRecs);
        	}
        	else
        		pageSize=(int) Math.min(PAGE_SIZE, numRecs);
        	
            // A query without filters yields no request, and a page without results yields null;
            // both cases return an empty list.
            if (sq != null)
            	recObjs = executeGSSearchQuery(sq, pageSize, numRecs);

            if (recObjs != null) {
                result = ASG.toASGList((ArrayList)recObjs);
            }else
            	result=ASG.emptyList();
            
    	}catch(Exception e) {
    		throw new DataSourceException("Failed to execute query", e);
    	}
        return result;
	}
    
    /**
     * Execute search query, fetching result pages until <code>maxRecsToView</code> records are covered.
     * @return a collection of <code>Cell</code> objects
     */
    public Collection executeGSSearchQuery(StringBuffer sq, int pageSize, long maxRecsToView) throws Exception
    {
    	if( Debugger.atSectionDebugLevel(20, 1))
    			Logger.debug("GoogleScholarWrapper", "executeGSSearchQuery()",""); 
    	
    	// Reopens the connection when an earlier request or the keep-alive decision closed it.
    	if(!conn.isOpen())
    		connect();
    	// apply a very simply request execution pipeline
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        // Required protocol interceptors
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        // Recommended protocol interceptors
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
        HttpRequestExecutor httpexecutor =  new HttpRequestExecutor();
        Collection pubRecs=null;

        // if the number of records to be viewed exceeds the results pageSize
        // fetch subsequent pages
        
        StringBuffer osq = new StringBuffer(sq.toString());
        int startNum=0;
        // The first page always starts at offset 0, for example "/scholar?as_q=xml&num=5&start=0".
        sq.append("&").append(GET_PARAMS[5]).append("=").append(pageSize);
        sq.append("&").append(GET_PARAMS[13]).append("=").append(startNum+"");
        
        BasicHttpRequest request = new BasicHttpRequest(METHOD, sq.toString());
        // The interceptors read the current request from the context, so it must be set before
        // preProcess.
        context.setAttribute(ExecutionContext.HTTP_REQUEST, request);
        
        httpexecutor.preProcess(request, httpproc, context);
        HttpResponse response=null;
   	 	// A failed first send is retried once after reopening, because a kept-alive connection may
   	 	// have been closed by the server; a second failure propagates.
   	 	try{
			if(Debugger.atSectionDebugLevel(20, 5))
				Logger.debug("", "", "sending request:\n"+sq);
   	 		response = httpexecutor.execute(request, conn, context);
   	 	}catch (Exception e) {
			// connection might have been shutdown	
			if(!conn.isOpen())
				connect();
			response = httpexecutor.execute(request, conn, context);
		}
        httpexecutor.postProcess(response, httpproc, context);
    	String responseHtml = EntityUtils.toString(response.getEntity());
    	// A one-element array lets parseResponse return the hit count alongside the tuples; it
    	// stays 0 when no count is found, so numPages is 0 and only the first page is used.
    	long[] totalRecs = new long[1];
        if (responseHtml!= null) {
        	if(Debugger.atSectionDebugLevel(20, 8))
				Logger.debug("", "", "received response:\n"+responseHtml);
             

        	if( Debugger.atSectionDebugLevel(20, 1))
    			Logger.debug("", "", "processing first page...");
            pubRecs = parseResponse(responseHtml, totalRecs);
            
            // compute number of pages to be fetched
            long numRecs=Math.min(totalRecs[0], maxRecsToView);
            long numPages=numRecs/pageSize;
            if((numPages*pageSize)<numRecs)
            	numPages++;
            
            if(Debugger.atSectionDebugLevel(20, 5))
				Logger.debug("", "", "\nnumber of records to fetch: "+numRecs
						+"\npage size: "+pageSize
						+"\nnumber of pages: "+numPages);
			
        	// fetch and parse the additional pages, if necessary 
	        
            if(numPages>1){
	        	// fetch subsequent pages
		    	for(int i=1; i<numPages; i++){
		    		// Each later page asks for the next block of pageSize results, reusing the
		    		// same executor and connection.
		    		startNum=i*pageSize;
		    		int pageNo=i+1;
		    		if(Debugger.atSectionDebugLevel(20, 5))
						Logger.debug("", "", "fetching page: "+pageNo+" <start num: "+startNum+">");
		    		
					sq=new StringBuffer(osq.toString());
		            sq.append("&").append(GET_PARAMS[5]).append("=").append(pageSize);
		            sq.append("&").append(GET_PARAMS[13]).append("=").append(startNum);
		            
		            request = new BasicHttpRequest(METHOD, sq.toString());
		            
		            httpexecutor.preProcess(request, httpproc, context);
		       	 	// Unlike the first page, later pages are not retried; a failure here
		       	 	// propagates to the caller.
		       	 	response = httpexecutor.execute(request, conn, context);
		       	 	
		            httpexecutor.postProcess(response, httpproc, context);
		        	responseHtml = EntityUtils.toString(response.getEntity());
		        	if(responseHtml!=null){
		        		// Passing null skips the hit-count lookup, which is only needed once.
		        		Collection col=parseResponse(responseHtml, null);
		        		if(col!=null){
		        			if(Debugger.atSectionDebugLevel(20, 5))
		        				Logger.debug("", "", "gives: "+col.size()+" records");
		        			pubRecs.addAll(col);
		        		}else
		        			if(Debugger.atSectionDebugLevel(20, 5))
		        				Logger.debug("", "", "gives 0 records");
		        	}
		    	}
	        }
        }
    	
    	//disconnect if not to be persistent
    	if (!connStrategy.keepAlive(response, context))
    		disconnect();
    	else
    		System.out.println("Connection kept alive...");
      
        return pubRecs;
    }
    
	/** parse content and return a list of tuples collected into a Collection object 
	 * @throws Exception */
	private Collection parseResponse(String content, long[] numRec) throws Exception
	{
		// Parses one results page. Result paragraphs are found first; title spans and author spans
		// inside them are then collected into two separate lists and paired by position. Each
		// pair, plus the citation link next to the title, becomes a tuple string that the ASG
		// parser turns into a Cell.
		Collection pubs=new ArrayList();
        Parser parser = new Parser(content);
        
        // Matches the table cell holding the "Results ... of about N for ..." header; the last
        // argument makes the match ignore case.
        NodeFilter frecs = new AndFilter(
        						new TagNameFilter("TD"),
        						new HasChildFilter(new StringFilter(RESULTS, false))
        						);
        
        // A result paragraph is a P element containing a span that holds a link.
        NodeFilter nf = new AndFilter(
								new TagNameFilter("P"),
								new HasChildFilter(new AndFilter(
											new TagNameFilter("Span"),
											new HasChildFilter(new TagNameFilter("A"))
											))
							);
        
        NodeFilter ftitle = new AndFilter(
				new TagNameFilter("Span"),
				new HasAttributeFilter("class", "w")
			);
        
        NodeFilter fTitleLink = new TagNameFilter("A");
        
        NodeFilter fauthors = new AndFilter(	
				new AndFilter(
						new TagNameFilter("Span"),
						new HasAttributeFilter("class", "a")
					)
					,
					// skip spans whose child text contains the "&#x25ba" marker
				new HasChildFilter(
						new NotFilter(
								new StringFilter("&#x25ba")
								)
						)		
			);

        NodeFilter fcitation = new AndFilter(
				new AndFilter(
							new TagNameFilter("A"),
							new HasAttributeFilter("class", "fl")
						),
				new HasChildFilter(new StringFilter(CITED_BY, false))
			);
        
        // The hit count is read only when the caller supplies an array; reset rewinds the parser
        // so the result paragraphs below are parsed from the start of the page.
        if(numRec!=null){
        	NodeList nrList=parser.parse(frecs);
        	Node nrec=nrList.elementAt(0);
	        if(nrec!=null){
	        	String nrecTxt=nrec.toPlainTextString();
	        	// The substring starts one character past "of about" to skip the space and ends
	        	// before the space preceding "for", giving "1,230" in the header example.
	        	String nrecStr=nrecTxt.substring(nrecTxt.indexOf(OF_ABOUT)+OF_ABOUT.length()+1,
						nrecTxt.indexOf(FOR)-1);
	        	nrecStr=nrecStr.trim();
	        	// Thousands separators are removed, so "1,230" becomes 1230; a value that still
	        	// does not parse prints a trace and leaves the count at 0.
	        	nrecStr=Util.replaceAll(nrecStr,COMMA,"");
	        	try{
	        		numRec[0]=Long.parseLong(nrecStr);
	        		System.out.println("total records: "+nrecStr);
	        	}catch(NumberFormatException e){
	        		e.printStackTrace();
	        	}
	        	parser.reset();
	        }else{
	        	System.err.println("No value for number_of_record field in content text");
	        }
        }

        NodeList nlist = parser.parse(nf);

        int count=0;
        // The ind-th author span is matched with the ind-th title span, so both lists must follow
        // page order.
        NodeList tnlist = nlist.extractAllNodesThatMatch(ftitle,true);	        
        NodeList anlist = nlist.extractAllNodesThatMatch(fauthors,true);
        
        
       
        StringBuffer pubRec=new StringBuffer("");
        int ahrefLength=HREF_EQUAL.length();
	      	
        int ind=0;
    	SimpleNodeIterator it = tnlist.elements(); 
    	while(it.hasMoreNodes()){
    		// The buffer is reused and cleared for each result; the finished text has the form
    		// [{'href','title','authors','venue',year,citations}].
    		pubRec.delete(0, pubRec.length());
    		pubRec.append(BRACK_LEFT)
    				.append(CURLY_LEFT);
    		
    		// <title, href>
	    	Node tn  =it.nextNode();	//title node
	    	// The first link inside the title span carries both the target address and the title
	    	// text.
	    	Node ahref = tn.getChildren()
	    						.extractAllNodesThatMatch(fTitleLink)
	    						.elementAt(0);
	    	// getText gives the tag body without angle brackets, such as a href="..."
	    	// onmousedown="...". Dropping everything up to the first space leaves the attributes,
	    	// starting with href=.
	    	String hrefStr=ahref.getText();
	    	hrefStr = hrefStr.substring(hrefStr.indexOf(SPACE)+1);
	    	int omd=hrefStr.indexOf(ON_MOUSE_DOWN);
	    	// Skipping "href=" plus the opening quote starts at index 6; ending two characters
	    	// before "onmousedown" drops the closing quote and space. Here omd is 9, so
	    	// substring(6, 7) gives "u". Without onmousedown the value ends at its closing quote.
	    	hrefStr=(omd > -1)?
	    				hrefStr.substring(ahrefLength+1,omd-2):
	    					hrefStr.substring(ahrefLength+1, hrefStr.indexOf('"', ahrefLength+1));
	    	
	    	if(normalised)
	    		pubRec.append(QUOTE).append(normaliseStr(hrefStr)).append(QUOTE);
	    	else	
	    		pubRec.append(QUOTE).append(hrefStr).append(QUOTE);
	    	pubRec.append(COMMA);
			String titleStr=ahref.toPlainTextString();
	    	if(normalised)
	    		pubRec.append(QUOTE).append(normaliseStr(titleStr)).append(QUOTE);
	    	else
	    		pubRec.append(QUOTE).append(titleStr).append(QUOTE);
	    	pubRec.append(COMMA);

	    	// <authors, publication venue, year> 
	    	Node an = anlist.elementAt(ind);
	    	String aStr=an.toPlainTextString();
	    	String[] aStrItems=Util.split(aStr, DELIMITER);
	    	String authorStr=aStrItems[0];
	    	aStr=aStrItems[1];

	    	String domainName;
	    	domainName=(aStrItems.length>2)?aStrItems[2]:null;
	    	if(normalised)
	    		pubRec.append(QUOTE).append(normaliseStr(authorStr.trim())).append(QUOTE);
	    	else
	    		pubRec.append(QUOTE).append(authorStr.trim()).append(QUOTE);
	        pubRec.append(COMMA);

	    	
	    	// try to get pub venue and year
	        
	        int lastComma=aStr.lastIndexOf(COMMA);
	        String pubVenue=null;
	        String yearStr=null;
	        if(lastComma>-1){
	        	pubVenue=aStr.substring(0, lastComma);
	        	yearStr=aStr.substring(lastComma+1);
	        }else{
	        	// check whether it is just the date
	        	try{
	        		String s=aStr.trim();
	        		Integer.parseInt(s);
	        		yearStr=s;
	        	}catch(NumberFormatException e){
	        		pubVenue=aStr;
	        	}
	        }
	        
	        if(pubVenue!=null){
		    	if(normalised)
		    		pubRec.append(QUOTE).append(normaliseStr(pubVenue.trim())).append(QUOTE);
		    	else
		    		pubRec.append(QUOTE).append(pubVenue.trim()).append(QUOTE);
	        }else{
	        	System.out.println(NO_PUB);
	        	pubRec.append(NULL);
	        }
	        pubRec.append(COMMA);
	        
	        // The year is appended unquoted, so it enters the tuple as a number rather than a
	        // string.
	        if(yearStr!=null)
	        	pubRec.append(yearStr.trim());
	        else{
	        	System.out.println(NO_YEAR);
	    	    pubRec.append(NULL);
	        }
	    	pubRec.append(COMMA);

	    	// citation count: the citation link of the same result paragraph as the title
	        NodeList cnlist = tn.getParent().getChildren().extractAllNodesThatMatch(fcitation,true);
	        if(0<cnlist.size()){
	        	Node cn=cnlist.elementAt(0);
	        	if(cn!=null){
		    		String cStr=cn.toPlainTextString();
		    		// "Cited by 42" loses its prefix and is trimmed to 42, which is appended
		    		// unquoted as a number.
		    		String citation=cStr.substring(CITED_BY.length());
		    		citation=citation.trim();
			    	pubRec.append(citation);
	        	}else{
		    		pubRec.append(NULL);
		    		System.out.println(NO_CITATION);
	        	}
	        }else{
	    		pubRec.append(NULL);
	    		System.out.println(NO_CITATION);
	        	
	        }
	    	
	    	pubRec.append(CURLY_RIGHT)
	    			.append(BRACK_RIGHT);
	    	
		    try{
		    	// A result whose tuple text fails to parse prints a trace and is skipped, so one
		    	// bad result does not abort the whole page.
		    	Cell tuple=(Cell) ASG.fromASGTuple(new ASG(pubRec.toString())).get(0);
				pubs.add(tuple);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
	    	ind++;
	    }
		// An empty page yields null rather than an empty collection, and both callers check for
		// that.
		return (pubs.size()>0)?pubs:null;
	}    
	/**
	 * For each filter, the left-left child is the comparison operator, the left-right child the
	 * variable and the right child the value. The variable's position in the first generator that
	 * binds it selects an OBJECT_NAMES entry. Only title, author and year filters add parameters;
	 * filters on other fields are dropped without error. An unbound variable throws.
	 */
	private StringBuffer ASGToSearchQuery(ASG q) throws QProcException {
		
		StringBuffer sq = new StringBuffer(target);
    	Collection filters = ASG.getPredicates(q.root());
		Cell root =q.root();
		List gens = ASG.getGenerators(root);
		if (filters != null && !filters.isEmpty()) {
        	Iterator fit = filters.iterator();
        	boolean first = true;
        	while (fit.hasNext()) {
        		Cell cf = (Cell)fit.next();
        		String ftoken = cf.l().l().text();
        		String fvar = cf.l().r().text();
        		String val = cf.r().toString();
        		val = val.trim();
    			int varPos = -1;
            	Iterator git = gens.iterator();
            	while (git.hasNext()) {
            		Cell g = (Cell)git.next();
            		List gvars = ASG.getVars(g);
            		varPos = gvars.indexOf(fvar);
            		if (varPos > -1) {
            			break;
            		}
            	}
            	if (varPos == -1) {
            		throw new QProcException("Could not find scheme mapping for variable: " + fvar +" in filter: " + cf+ ". Query: " + q); 
            	}
        		
        		String mscheme = OBJECT_NAMES[varPos];
		    	// Example: a title filter with value 'xml' appends as_q='xml' to the target,
		    	// giving "/scholar?as_q='xml'".
		    	if(mscheme.equals(OBJECT_NAMES[1])) { // title keyword
		    			sq.append(first?"":"&").append(GET_PARAMS[0])
		    				.append("=").append(encodeParam(val));
		    	} else if(mscheme.equals(OBJECT_NAMES[2])) { // author
		    			sq.append(first?"":"&").append(GET_PARAMS[9])
	    					.append("=").append(encodeParam(val));
		    	} else if(mscheme.equals(OBJECT_NAMES[4])) { // date
		    		// Upper bounds map to as_yhi and lower bounds to as_ylo, so year >= 2004
		    		// becomes as_ylo=2004. Equality sets both, e.g. as_ylo=2004&as_yhi=2004.
		    		if(ftoken.equals("(<)") || ftoken.equals("(<=)"))
		    			sq.append(first?"":"&").append(GET_PARAMS[12])
		    				.append("=").append(val);
		    		else if(ftoken.equals("(>)") || ftoken.equals("(>=)"))
		    			sq.append(first?"":"&").append(GET_PARAMS[11])
    						.append("=").append(val);
		    		else if(ftoken.equals("(=)")){
		    			sq.append(first?"":"&").append(GET_PARAMS[11])
		    				.append("=").append(val);
		    			sq.append("&").append(GET_PARAMS[12])
	    					.append("=").append(val);
        			}
		    	}
		    		
		    	// Only the first appended parameter omits the "&", because target already ends in
		    	// "?".
		    	if(first)
		    		first=false;
			}
		}else {
		    // Without filters there is nothing to search for, so null tells the caller to skip the
		    // request.
		    System.err.println("No GET parameters specified in the query:\n" + q);
		    sq = null;
		}

		return sq;
	}

	/**
     * @return a parser appropriate for the wrapped source
     * @param query a query in the wrapped source's query language
     */
    public QueryParser getQueryParser(ASG query)
    {
        // The query is re-read from its text form with the simple comparison grammar.
        return new SimpleComp(new BufferedReader(new StringReader(query.toString())));
    }

    /** @return The protocol name of the wrapped source */
    public String getProtocolName()
    {
        return protocolName;
    }

	/** Replaces every character outside the printable ASCII range, and the quote, with a placeholder. */
	private String normaliseStr(String str){
		// Only printable ASCII (space through ~) other than the quote that ends an IQL string is
		// kept, and every other character becomes "?". "Müller" becomes "M?ller" and "O'Brien"
		// "O?Brien", and tabs and newlines are replaced too.
		StringBuffer sb= new StringBuffer();
		for(int i=0; i<str.length(); i++){
			char ch=str.charAt(i);
	        if(ch>= ' ' && ch<='~' && ch!='\'')
	        	sb.append(ch);
	        else
	        	sb.append(NORMALISED_TOKEN);        
		}
		return sb.toString();
	}

	/** URL-encodes a request parameter value; the IQL quotes around it stay as they are. */
	private static String encodeParam(String s){
		try{
			// Spaces become "+" and non-ASCII characters become UTF-8 percent escapes; encoded
			// quotes are turned back, so "'data integration'" becomes "'data+integration'". Java
			// always supports UTF-8, so the fallback returns the raw value only in theory.
			return URLEncoder.encode(s, "UTF-8").replace("%27", "'");
		}catch(UnsupportedEncodingException e){
			return s;
		}
	}
	
	/**
	 * Holds one search result as typed fields and can render it as the same six-field tuple that
	 * parseResponse builds, with year and citations as int values.
	 */
	class GSPubRec{
		private String href;
		private String title;
		private String authors;
		private String pubVenue;
		private int dateYear;
		private int citations;
		public GSPubRec(String href, String title, String authors, String pubVenue,
				int dateYear, int citations) {
			this.href = href;
			this.title = title;
			this.authors = authors;
			this.pubVenue = pubVenue;
			this.dateYear = dateYear;
			this.citations = citations;
		}
		public GSPubRec() {
			// Starts with null strings and zero numbers, which render as 'null' and 0 in the
			// tuple.
			this(null,null,null,null,0,0);
		}
		public void setHref(String href) {
			this.href = href;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public void setAuthors(String authors) {
			this.authors = authors;
		}
		public void setPubVenue(String pubVenue) {
			this.pubVenue = pubVenue;
		}
		public void setDateYear(int dateYear) {
			this.dateYear = dateYear;
		}
		public void setCitations(int citations) {
			this.citations = citations;
		}
		public String getHref() {
			return href;
		}
		public String getTitle() {
			return title;
		}
		public String getAuthors() {
			return authors;
		}
		public String getPubVenue() {
			return pubVenue;
		}
		public int getDateYear() {
			return dateYear;
		}
		public int getCitations() {
			return citations;
		}
		public String toString(){
			return toASGTuple().toString();
		}
		public Cell toASGTuple(){
			StringBuffer sb=new StringBuffer();
			sb.append(BRACK_LEFT)
					.append(CURLY_LEFT);
			// Strings are quoted as they are, without normaliseStr, unlike the tuples built by
			// parseResponse.
			sb.append("'"+href+"'"+","+"'"+title+"'"+","+"'"+authors+"'"+","+"'"+pubVenue+"'"+","
					+	dateYear+","+citations);
			sb.append(CURLY_RIGHT)
				.append(BRACK_RIGHT);
			
			Cell tuple=null;
			try{
				// Parses the text as an ASG list and returns its first element, or null after
				// printing a trace when parsing fails.
				List tuples=ASG.fromASGList(new ASG(sb.toString()));
				tuple=(Cell) tuples.get(0);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return tuple;
		}		
	}
}
