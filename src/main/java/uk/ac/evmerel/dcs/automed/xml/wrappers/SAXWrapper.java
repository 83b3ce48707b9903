package uk.ac.evmerel.dcs.automed.xml.wrappers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xpath.XPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.schemes.Schemes;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.wrappers.TranslationException;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * An AutoMed wrapper which supports querying of XML files using the SAX parser.
 */
public class SAXWrapper extends XMLWrapper {
   /**
    * One handler is kept per wrapper and reused by every query; setupSAXParser reinitialises it,
    * so two queries on the same wrapper must not run at the same time.
    */
   SAXQueryHandler handler;
   
   static {
      // Runs once when the class is loaded, so the "sax" protocol is linked to this wrapper class
      // before any wrapper is asked for by protocol.
      AutoMedWrapper.registerWrapper(SAXWrapper.class, Protocol.assertProtocol("sax"), "org.saxproject.driver", null);
   }
   
   public QueryParser getQueryParser(final ASG query) {
       Reader r = new BufferedReader(new StringReader(query.toString()));
       return new Schemes(r);
   }
   
	SAXWrapper() {
	}
	
	/**
	 * Creates a wrapper for the data source described by the given access method.
	 * 
	 * @param am	the {@link AccessMethod AccessMethod} describing the data source that this
	 * wrapper will be created for
	 * @param password	the password to use for logging on to the data source, may be null
	 * @throws DataSourceException If the data source cannot be accessed
	 * @throws IntegrityException If the schema that this AutoMedWrapper will wrap does not
	 * have the correct structure
	 */
   public SAXWrapper(final AccessMethod am, final String password) throws DataSourceException, IntegrityException {
		initialiseWrapper(am, password);
   }
   
   /**
    * A SAXQueryHandler is used to deal with SAX parse events as the XML document is being
    * parsed. The SAXQueryHandler has extended the DefaultHandler and the LexicalHandler.
    * 
    * @see DefaultHandler
    * @see LexicalHandler
    */
   private class SAXQueryHandler extends DefaultHandler implements LexicalHandler {
	   String type;						// a String representing the type of temporary IQL query to evaluate
	   String cdataText;				// the text collected inside the current CDATA section
	   String searchNode1;
	   String searchNode2;
	   int order;
	   Cell resultNode;			// the result node currently being built
	   String nodeData;					// the value which matches the temporary IQL query
	   ArrayList edgeTupleList;	// an array list to hold the tuple of nodes to be returned
	   ASG tupleASG;			// used to build the tuple to be returned
	   ASG result;
	   String elem1SLI;
	   String elem2SLI;
	   String PCDataElementUID = "";
	   boolean cdata;					// a flag to indicate whether the characters being read are marked as 
										// CDATA or not
	   int element1Instance = 0;
	   int element2Instance = 0;
	  
	   String currentPath = "";
	   String element1Path;
	   String element2Path;
	   String elementRelPath;
	   boolean textElementFlag;
	   int elemCount;	// elemCount and textCount are used to include
	   int textCount;	// dummy empty strings if an element doesn't contain a text child
	   int totaltextchildren;
	   
	   XMLWrapper xw;	// the current instance of the XMLWrapper
	    
	   /**
	    * The SAXQueryHandler uses an instance of the XMLWrapper it is evaluating a query for.
	    * This is used to extract information required in the SAX parsing.
	    * @param xw the instance of the XMLWrapper the SAXQueryHandler is being used in
	    * @throws TranslationException if a problem occurs creating the XPath
	    */
	   SAXQueryHandler(final XMLWrapper xw, final String type, final String searchNode1, final String searchNode2, int order) 
			   throws TranslationException {
		   initialise(xw, type, searchNode1, searchNode2, order);
		}
	   /**
	    * Resets the handler for evaluating a new query.
	    *
	    * @param xw	the instance of the XMLWrapper the handler is being used in
	    * @param type	a String representing the type of temporary IQL query to evaluate
	    * @param searchNode1	the sli of the first node to search for
	    * @param searchNode2	the sli of the second node to search for, or null if not required
	    * @param order what position in the ordering an element has
	    * @throws TranslationException if a problem occurs creating the XPath
	    */
	   void initialise(final XMLWrapper xw, final String type, final String searchNode1,
			   final String searchNode2, int order) throws TranslationException {
		   try {
			   this.xw = xw;
			   this.type = type;
			   this.searchNode1 = searchNode1;
			   this.searchNode2 = searchNode2;
			   this.order = order;
			   elemCount = 0;
			   textCount = 0;
			   // This assigns the enclosing wrapper's resultList, which getResult and the event
			   // methods read via SAXWrapper.this, so each new query starts with no results.
			   resultList = new ArrayList();
			   elem1SLI = searchNode1;
			   element1Instance = 0;
			   element2Instance = 0;
			   // Each query type sets only the paths it uses; the other path fields keep whatever
			   // the previous query left in them.
			   if (type.equals("elementAttributeQuery")) {
				   elem2SLI = searchNode2;
				   element1Path = xpathForElementQuery(schemaUIDDoc, elem1SLI);
			   } else if (type.equals("elementElementQuery")) {
				   elem2SLI = searchNode2; 
				   element1Path = xpathForElementQuery(schemaUIDDoc, elem1SLI);
				   element2Path = xpathForElementQuery(schemaUIDDoc, elem2SLI);
				   // This is the path of an elem2SLI-named child directly under element1; e.g.
				   // element1Path "/a/b" and element name "c" give "/a/b/c".
				   elementRelPath = element1Path + '/' + UIDUtility.getElementName(elem2SLI);   
			   } else if (type.equals("elementQuery")) {
				   element1Path = xpathForElementQuery(schemaUIDDoc, elem1SLI);
			   } else if (type.equals("elementPCDataQuery")) {
					element1Path = xpathForElementQuery(schemaUIDDoc, elem1SLI);
					totaltextchildren = XMLUtilities.getTextChildCount(UIDUtility.getElementSLIByUID(schemaUIDDoc, elem1SLI));
			   } else if (type.equals("textQuery")) {
				   // nothing needed
			   }
		   } catch (Exception e) {
			   // Any failure here is wrapped, and fields assigned before the failure keep their
			   // new values.
			   throw new TranslationException("Error creating XPath from IQL query", e);
		   }
	   }
	   
	   /**
	    * If the SAXQueryHandler has finished parsing an XML document then this method packages
	    * up the resultList which contains each of the results of the query.
	    * @return the query results being held by the SAXQueryHandler
	    */
	   ASG getResult() {
		   return ASG.toASGList(SAXWrapper.this.resultList);
	   }
	   
	   /**
	    * When the parser has reached the end of an element it removes the element
	    * from the current path; on leaving the searched element the text element flag is reset.
	    * @param uri the namespace of the element being read
	    * @param localName the element name without the namespace
	    * @param qName the element name with the namespace
	    */
	   public void endElement(final String uri, final String localName, final String qName) {
		   // This drops the last "/name" segment that startElement appended, e.g. "/a/b/c" becomes
		   // "/a/b", so the path is only right while every start has a matching end.
		   currentPath = currentPath.substring(0, currentPath.lastIndexOf("/"));
		   logger.fine ("path: " + currentPath);
		   logger.fine ("element1Path: " + element1Path);
		   // The path before trimming equals element1Path only when element1 itself has just
		   // closed, so that is when the flag is cleared.
		   if ((currentPath + "/" + localName).equals(element1Path)) {
			   // TODO: Could set SAX parser to abort here.
			   textElementFlag = false;
		   }
	   }
	   /**
	    * When the parser reaches a start element then the new element information is added to
	    * the current path and the query is appropriately evaluated dependant on the type.
	    * @param uri the namespace of the element being read
	    * @param name the element name without the namespace
	    * @param qName the element name with the namespace
	    * @param atts the attributes to be applied to the current element
	    */
	   public void startElement(final String uri, final String name, 
			   final String qName, final Attributes atts) {
		   // Only local names are joined, so namespace prefixes play no part in matching against
		   // the element paths.
		   currentPath += "/" + name;
			
		    // Deals with a PCData query being performed on elements with no text children

			if (type.equals("elementPCDataQuery") && (elemCount!=textCount) && currentPath.equals(element1Path))  {
				logger.fine("in here1");
				++textCount; logger.fine("textCount1: "+ textCount);
				edgeTupleList = new ArrayList();
				
			   	String replaced = UIDUtility.getInstUID(elem1SLI, xw.sid, element1Instance);
			   	resultNode = new Cell (13,  "'" + replaced + "'");

				edgeTupleList.add(resultNode);
				resultNode = new Cell (13, "''" );
				edgeTupleList.add(resultNode);
				tupleASG = ASG.toASGTuple(edgeTupleList);
				SAXWrapper.this.resultList.add(tupleASG.root());
			}   
			else {
				SAXWrapper.this.logger.fine("[SAXWrapper] Start element currentPath: " + currentPath);
				SAXWrapper.this.logger.fine("[SAXWrapper] Start element element1Path: " +  element1Path);
			}

		   if (type.equals("elementQuery")) {
			   if (currentPath.equals(element1Path)) {
					// The pre-increment makes the first matching instance number 1.
					nodeData = UIDUtility.getInstUID(elem1SLI, xw.sid, ++element1Instance);
			   			resultNode = new Cell (13, "\'"+nodeData+"\'");
			   			SAXWrapper.this.resultList.add(resultNode);
			   }
		   } else if (type.equals("elementAttributeQuery")) {
			   // if the current element is the searched element and has the searched attribute
			   // then add the element instance and attribute value to the result
			   if (currentPath.equals(element1Path)) {
				   // The counter advances for every element1 instance, even one without the
				   // attribute, so instance numbers follow document order.
				   element1Instance++;
				   // The attribute is looked up with elem2SLI as its qualified name. A row is
				   // added only when that attribute is present.
				   if (atts.getIndex(elem2SLI) != -1) {
				   		edgeTupleList = new ArrayList();
					   	nodeData = UIDUtility.getInstUID(elem1SLI, xw.sid, element1Instance);
					   	resultNode = new Cell (13, "\'"+nodeData+"\'");
					   	edgeTupleList.add(resultNode);
					   	nodeData = (atts.getValue(elem2SLI));
					   	resultNode = new Cell (13, "\'"+nodeData+"\'");
					   	edgeTupleList.add(resultNode);
					   	tupleASG = ASG.toASGTuple(edgeTupleList);
					   	SAXWrapper.this.resultList.add(tupleASG.root());
				   }
			   }
		   } else if (type.equals("elementElementQuery")) {
				// Because of the else-if, a path equal to both element paths only advances
				// element1Instance.
				if (currentPath.equals(element1Path)) {
					element1Instance++;
				} else if (currentPath.equals(element2Path)) {
					element2Instance++;
				}
			   // Each matching child emits one row pairing the latest element1 instance with the
			   // latest element2 instance.
			   if (currentPath.equals(elementRelPath)) {
					edgeTupleList = new ArrayList();
				   	nodeData = UIDUtility.getInstUID(elem1SLI, xw.sid, element1Instance);
				   	resultNode = new Cell (13, "'" + nodeData + "'");
				   	edgeTupleList.add(resultNode);
				   	nodeData = UIDUtility.getInstUID(elem2SLI, xw.sid, element2Instance);
				   	resultNode = new Cell (13, "'" + nodeData + "'");
				   	edgeTupleList.add(resultNode);
				   	tupleASG = ASG.toASGTuple(edgeTupleList);
				   	SAXWrapper.this.resultList.add(tupleASG.root());
			   }
		   } else if (type.equals("elementElementOrderQuery")) {
			   // TODO: At the moment order queries aren't working for the SAX wrapper
			   logger.fine("[SAXWrapper] Order queries not working yet for SAX wrapper!");
		   } else if (type.equals("elementPCDataQuery")) {
				// This branch only counts instances; the rows come from characters, or from the
				// empty-text checks in startElement and endDocument.
				if (currentPath.equals(element1Path)) {
					textElementFlag = true;
					elemCount++;
				}
		   } else if (type.equals("elementPCDataOrderQuery")) {
			   // TODO: At the moment order queries aren't working for the SAX wrapper
			   logger.fine("[SAXWrapper] Order queries not working yet for SAX wrapper!");
		   } else {
			   if (!type.equals("textQuery")) {
				   logger.fine("[SAXWrapper] Invalid query type: " + type);
			   }
		   }
	   }
	   /**
	    * When characters are reached within the tree the query is evaluated dependant on the
	    * set of characters being read. Depending on the whitespace features in use, tabs and
	    * newlines are removed and whitespace is collapsed before the query is evaluated.
	    * @param ch the character array being read
	    * @param start the starting position in the array
	    * @param length the length of the characters to be read
	    */
	   public void characters(final char[] ch, final int start, final int length) {
		   String text = new String(ch, start, length);
			// SAX may split one text node over several calls, and each call is processed and
			// emitted on its own. Feature 4 is tested before feature 2, so when both are in use
			// only the first branch runs. CDATA text skips both branches.
			if (getAutoMedWrapperFactory().getModelDefinition().isFeatureInUse(4) && !cdata) {
				char[] c = text.toCharArray();
				text="";
				for (int i = 0; i < c.length; i++) {
					// Only tabs and newlines are dropped here, e.g. "a\tb\n" becomes "ab"; spaces
					// and carriage returns stay.
					if ((!(c[i] == '\t')) && (!(c[i] == '\n'))) {
						text = text + c[i];
					}
				}
				text = XMLUtilities.collapseWhitespace(text);
				text = '\'' + text.trim() + '\'';
			} 
			else if (getAutoMedWrapperFactory().getModelDefinition().isFeatureInUse(2) && !cdata) {
				char[] c = text.toCharArray();
				text="";
				for (int i = 0; i < c.length; i++) {
					if ((!(c[i] == '\t')) && (!(c[i] == '\n'))) {
						text = text + c[i];
					}
				}
				text = '\'' + text + '\'';
			} 
			else if (cdata) {
				// CDATA characters are buffered until endCDATA. Any row emitted below for this
				// chunk carries the empty literal.
				cdataText+=text;
				text="''";
		   	} else {	
				text = '\'' + text + '\'';
		   	}
			// The path must equal element1Path exactly, so only text directly inside element1
			// matches, not text in its descendants.
			if (type.equals("elementPCDataQuery") && currentPath.equals(element1Path)) {		 
				++textCount; logger.fine("textCount2: "+ textCount);
				edgeTupleList = new ArrayList();
				if (textElementFlag) {
					element1Instance++;
					textElementFlag = false;
				}
				SAXWrapper.this.logger.fine("[SAXWrapper] " + text + ", " 
						 + textElementFlag + ", " + currentPath + " == " + element1Path);
			   	String replaced = UIDUtility.getInstUID(elem1SLI, xw.sid, element1Instance);
			   	resultNode = new Cell (13, "'" + replaced + "'");
				edgeTupleList.add(resultNode);
				resultNode = new Cell (13, text);
				edgeTupleList.add(resultNode);
				tupleASG = ASG.toASGTuple(edgeTupleList);
				SAXWrapper.this.resultList.add(tupleASG.root());
			} else if (type.equals("textQuery")) {
			   	// Every chunk anywhere in the document becomes a result, with no path check.
			   	++textCount; logger.fine("textCount3: "+ textCount);
				resultNode = new Cell (13, text);
				SAXWrapper.this.resultList.add(resultNode);
			} 
		 }
	   
	   /**
	    * This method is used by the lexical handler when cdata data has been passed through.
	    * It marks the finish of the cdata data and adds the collected text to the result.
	    */
	   public void endCDATA() {
		   this.cdata = false;
		   cdataText = '\'' + cdataText + '\'';
			// The CDATA row for elementPCDataQuery is emitted only when PCDataElementUID is
			// non-empty.
			if (type.equals("elementPCDataQuery") && !PCDataElementUID.equals("")) {
				edgeTupleList = new ArrayList();
				resultNode = new Cell (13, PCDataElementUID);
				edgeTupleList.add(resultNode);
				resultNode = new Cell (13, cdataText);
				edgeTupleList.add(resultNode);
				tupleASG = ASG.toASGTuple(edgeTupleList);
				SAXWrapper.this.resultList.add(tupleASG.root());
			} else if (type.equals("textQuery")) {
				resultNode = new Cell (13, cdataText);
				SAXWrapper.this.resultList.add(resultNode);
			}
	   }
	   /**
	    * This method is used by the lexical handler when cdata data is being passed through.
	    * It marks the start of the cdata data and clears the collected text.
	    */
	   public void startCDATA() {
		   // These callbacks arrive only because setupSAXParser registers the handler as the
		   // lexical handler.
		   this.cdata = true;
		   cdataText = "";
	   }
	   /**
	    * When the end of the document has been reached, an empty text result is added
	    * for a searched element that had no text child.
	    */
	   public void endDocument() {
			// This covers the last element1 instance, which has no later opening to trigger the
			// same check in startElement.
			if (type.equals("elementPCDataQuery") && (elemCount!=textCount)) {
				logger.fine("in here2: " + elemCount + " " + textCount);
				++textCount;
				edgeTupleList = new ArrayList();
			   	String replaced = UIDUtility.getInstUID(elem1SLI, xw.sid, element1Instance);
			   	resultNode = new Cell (13, "'" + replaced + "'");
				edgeTupleList.add(resultNode);
				resultNode = new Cell (13, "''" );
				edgeTupleList.add(resultNode);
				tupleASG = ASG.toASGTuple(edgeTupleList);
				SAXWrapper.this.resultList.add(tupleASG.root());
			}   
	   }
	   /** Not currently implemented **/
	   public void comment(final char[] ch, final int start, final int length) {}
	   /** Not currently implemented **/
	   public void endDTD() {}
	   /** Not currently implemented **/
	   public void endEntity(final String name) {}
	   /** Not currently implemented **/
	   public void startDTD(final String name, final String publicId, final String systemId) {}
	   /** Not currently implemented **/
	   public void startEntity(final String name) {}
   }	

	/**
	 * Each query builds a fresh parser and reads the whole document from url again. The results
	 * are then read from the shared handler.
	 */
	protected final ASG textQuery() throws TranslationException {
		try {
			XMLReader xr = this.setupSAXParser("textQuery", null, null, -1);
			xr.parse(new InputSource(url));
		} catch (IOException e) {
			throw new TranslationException("Problem in evaluating query", e);
		} catch (SAXException e) {
			throw new TranslationException("Problem in evaluating query due to SAX exception", e);
		}
		return handler.getResult();
	}	
			
	protected final ASG elementQuery(final String elemSLI) throws TranslationException {
		try {
				XMLReader xr = this.setupSAXParser("elementQuery", elemSLI, null, -1);
				xr.parse(new InputSource(url));
		} catch (IOException e) {
			throw new TranslationException("Problem in evaluating query", e);
		} catch (SAXException e) {
			throw new TranslationException("Problem in evaluating query due to SAX exception", e);
		}
		return handler.getResult();
	}
	
	protected final ASG elementAttributeQuery(final String searchNode1, final String searchNode2) throws TranslationException {
		try {
				XMLReader xr = this.setupSAXParser("elementAttributeQuery", searchNode1, searchNode2, -1);
				xr.parse(new InputSource(url));
		} catch (IOException e) {
			throw new TranslationException("Problem in evaluating query", e);
		} catch (SAXException e) {
			throw new TranslationException("Problem in evaluating query due to SAX exception", e);
		}
		return handler.getResult();
	}

	protected final ASG elementElementQuery(String elem1SLI, String elem2SLI, int order) throws TranslationException {
		try {
			String parentElementName = UIDUtility.getElementName(elem1SLI);
			String childElementName = UIDUtility.getElementName(elem2SLI);
			XMLReader xr;
			String xpathExpression;
			// An order of -1 means unordered. Any other value selects the order query type.
			if (order==-1) {
				xr = this.setupSAXParser("elementElementQuery", elem1SLI, elem2SLI, order);			
				xpathExpression = "//" + parentElementName + "/" + childElementName;
			} else {
				xr = this.setupSAXParser("elementElementOrderQuery", elem1SLI, elem2SLI, order);
				// The XPath position is 1-based, e.g. parent "a", child "b", order 2 gives
				// "(//a/b)[2]".
				xpathExpression = "(//" + parentElementName + "/" + childElementName + ")[" + order + "]";
			}
			// Use schemaUIDDoc to look up the AutoMedID of the child element
			XObject xResult = XPathAPI.eval(schemaUIDDoc, xpathExpression);
			NodeList resultList = xResult.nodelist();
			try {
				// The reassignment happens after setupSAXParser, so the handler keeps the elem2SLI
				// it was given.
				elem2SLI = resultList.item(0).getAttributes().getNamedItem("AutoMedID").getNodeValue();
				
				xr.parse(new InputSource(url));
			} catch (NullPointerException e) {
				// No schema match, a missing AutoMedID, or any NullPointerException raised during
				// the parse yields an empty list instead of an error.
				return ASG.emptyList();
			}
		} catch (SAXException e) {
			throw new TranslationException("Problem in evaluating query due to SAX exception", e);
		} catch (Exception e) {
			throw new TranslationException("Problem in evaluating query", e);
		}
		return handler.getResult();
	}
	
	protected final ASG elementPCDataQuery(final String searchNode, final int order) throws TranslationException {
		try {
			XMLReader xr;
			if (order==-1) {
				xr = this.setupSAXParser("elementPCDataQuery", searchNode, null, order);
			} else {
				xr = this.setupSAXParser("elementPCDataOrderQuery", searchNode, null, order);
			}
			xr.parse(new InputSource(url));
		} catch (Exception e) {
			e.printStackTrace();
			throw new TranslationException("Problem in evaluating query due to SAX exception", e);	
		}
		return handler.getResult();
	}
	
	/**
	 * Composite queries are always rejected.
	 */
	protected ASG compositeQuery(final ASG query) throws TranslationException{
		throw new TranslationException("Cannot handle composite queries yet.");
	}

	public String getProtocolName() {
		return "sax";
	}

	protected final AutoMedWrapperFactory getDefaultWrapperFactory() {
		// Check that a wrapper factory has not already been set.
		if (awf == null) {
			// The factory is created on first use and cached in awf, and a factory set earlier is
			// kept.
			awf = new SAXWrapperFactory();
		}
		return awf;
	}
	
	/**
	 * Responsible for setting up the SAX parser. This is done by creating or reinitialising
	 * the SAXQueryHandler and then adding it to the parser. 
	 * 
	 * @param queryType	the type of query being processed
	 * @param searchNode1  the sli of an element or attribute node to be searched for, according to the
	 * query type
	 * @param searchNode2  the sli of an XMLNode to be used as part of the search, or null if not required
	 * @param order	the order of the result nodes, or -1 if not required
	 * @return the XMLReader instance that the {@link uk.ac.ic.doc.automed.wrappers.AutoMedWrapper AutoMedWrapper}
	 * will use to parse the XML document
	 */
	private XMLReader setupSAXParser(final String queryType, final String searchNode1, final String searchNode2, int order) throws TranslationException {
		// If a property or feature is rejected, the exception is printed and the reader is
		// returned without the settings after it.
		XMLReader xr= null;
		try {
			if (handler == null) {
				handler = new SAXQueryHandler (this, queryType, searchNode1, searchNode2, order);
			} else {
				handler.initialise(this, queryType, searchNode1, searchNode2, order);
			}
			xr = new SAXParser();
			// Content-handler registration alone would not deliver startCDATA/endCDATA; this
			// property is what supplies them.
			xr.setProperty ("http://xml.org/sax/properties/lexical-handler", handler);
			xr.setContentHandler (handler);
			xr.setErrorHandler (handler);
			// These three settings stop the parser from fetching external entities or an external
			// DTD while reading the file.
			xr.setFeature ("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setFeature ("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXNotRecognizedException e) {
			e.printStackTrace();
		} catch (SAXNotSupportedException e) {
			e.printStackTrace();
		}	
		return xr;
	}
}
