/*
 * Builds XML Schema text from a Document model and either returns it or writes it to a file.
 * processRoot resets the shared state and writes the preamble and the document's PI. It then emits
 * every root complex type through processComplexType, which calls processElement and
 * processAttribute for each child. While those methods append to the shared outputString, they
 * also record key and keyref selectors in two lists. Only after all types are written does
 * processRoot open the root element and turn the collected selectors into xsd:key and xsd:keyref
 * blocks, so the types must be processed first.
 */
package uk.ac.ic.doc.automed.reps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import uk.ac.ic.doc.automed.wrappers.xsdomobject.Attribute;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.ComplexType;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Document;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.Element;
import uk.ac.ic.doc.automed.xmlschema.output.XPathSelector;

public class XMLSchemaOutputter
{
 // class constants
  static final String preamble           = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n";
  static final String endBracket         = "\">\n";
  static final String endBracketNoCR     = "\">";
  static final String endBracketAndElement = "\"/>\n";
  static final String startAttribute     = "<xsd:attribute name = \"";
  static final String endAttribute       = "</xsd:attribute>\n";
  static final String useAttribute       = " use = \"required";
  static final String startElement       = "<xsd:element name = \"";
  static final String endElement         = "</xsd:element>\n";
  static final String maxOccurs          = " maxOccurs=\"";	  
  static final String minOccurs          = " minOccurs=\"";	  
  static final String startComplexType   = "<xsd:complexType name = \"";
  static final String startComplexTypeNoName  = "<xsd:complexType>\n";
  static final String endComplexType     = "</xsd:complexType>\n";
  static final String startSequence      = "<xsd:sequence>\n";
  static final String endSequence        = "</xsd:sequence>\n";
  static final String startKey           = "<xsd:key name = \"";
  static final String startKeyRef        = "<xsd:keyref name = \"";
  static final String refer              = "\" refer = \"";
  static final String endKey             = "</xsd:key>\n";
  static final String endKeyRef          = "</xsd:keyref>\n";
  static final String startSelector      = "<xsd:selector xpath=\"";
  static final String startField         = "<xsd:field xpath=\"";
  static final String keyPrefix          = "unique_";
  static final String keyRefPrefix       = "ref_";
  static final String endSchema          = "</xsd:schema>";
 
 // instance variables
  private FileWriter out;
  /**
   * Accumulator that every process method appends to; each call of processRoot starts it again
   * from the preamble.
   */
  private String outputString = null;
  /**
   * Filled by processComplexType and consumed by processRoot, which writes one xsd:key per entry
   * inside the root element.
   */
  private ArrayList XPathKeySelectors = null;
  private ArrayList XPathKeyRefSelectors = null;
  private Document doc = null;

 /** the constructor, keeps the document to be output */
  public XMLSchemaOutputter(Document doc)
  {
    this.doc = doc;
  }
 
 /** Builds the whole schema text: the root complex types, the root
  * element and its key and keyref constraints.
  *  @return The generated schema text. */
     
 private String processRoot()
  {
  	// Fresh lists on each run, so calling output twice does not repeat the constraints.
  	XPathKeySelectors = new ArrayList();
  	XPathKeyRefSelectors = new ArrayList();
  	String PI = doc.getPI();
		
  	outputString = preamble + PI;

		ArrayList rootTypes = doc.getRootTypes();
		// Must run before the key loops below, because it is what fills both selector lists.
		if (!rootTypes.isEmpty()) processComplexType(rootTypes);
		
		Element rootElement = doc.getRoot();
		// The element is left open (endBracket) so the key and keyref blocks that follow are
		// nested inside it until endElement closes it.
		outputString += (startElement 
		                  + rootElement.getName() 
		                  + "\" type = \"" 
		                  + rootElement.getType() + endBracket);
		
		int size = XPathKeySelectors.size();
		// Each key gets a selector of ".//" plus the recorded path and a field of "@" plus the
		// attribute name, so path "Root/Book" with key "isbn" gives xpath ".//Root/Book" and
		// "@isbn".
		for(int i=0; i<XPathKeySelectors.size(); i++) {
			XPathSelector xps = (XPathSelector)(XPathKeySelectors.get(i));
			String primaryKeySelector = ".//" + xps.getSelector();
			String primaryKeyField = "@" + xps.getField();
			outputString += startKey + xps.getKeyName() + endBracket;
			outputString += startSelector + primaryKeySelector + endBracketAndElement;
			outputString += startField + primaryKeyField + endBracketAndElement;
			
			outputString += endKey;
		}

		for(int i=0; i<XPathKeyRefSelectors.size(); i++) {
			XPathSelector xps = (XPathSelector)(XPathKeyRefSelectors.get(i));
			String primaryKeySelector = ".//" + xps.getSelector();
			String primaryKeyField = "@" + xps.getField();
			// The keyref is named "ref_" plus the field, and its refer value is the recorded one,
			// already prefixed with "unique_" when it was collected.
			outputString += startKeyRef + keyRefPrefix + xps.getField() + refer + xps.getRefers() + endBracket;
			outputString += startSelector + primaryKeySelector + endBracketAndElement;
			outputString += startField + primaryKeyField + endBracketAndElement;
			outputString += endKeyRef;
		}

		outputString += endElement;
		
		outputString += endSchema;
       
   return outputString;
  }

 /** outputs each complex type and records its key selector, if any
  *  @param types The complex types to output */
  private void processComplexType(ArrayList types)
  {
  	ArrayList children = null;
  	ArrayList childAttrs = null;
  	int i=0,j=0;
	for(i=0; i<types.size(); i++){
  	ComplexType ct = (ComplexType)types.get(i);
  	// Child elements go inside an xsd:sequence and attributes are written after it, the order XSD
  	// requires for a complex type's content.
  	outputString += startComplexType + ct.getType() + endBracket;
  	children = ct.getChildren();
  	childAttrs = ct.getChildAttributes();
  	outputString += startSequence;
  	if (children != null){
		for(j=0; j<children.size(); j++){
			 	processElement(ct, (Element)children.get(j));	 			
		}
	}

	outputString += endSequence;

	if (childAttrs != null)
	{
		for(j=0; j<childAttrs.size(); j++){
			processAttribute(ct, (Attribute)childAttrs.get(j));			
		}
	}

	outputString += endComplexType;

	// For a keyed type, the path is searched from the root element's type down to the type that
	// has an attribute with the key's name.
	if(ct.getKey() != null) {
		Element rootElement = doc.getRoot();
		ComplexType rootType = doc.getRootType(rootElement.getType());
		String selector = createSelector(rootType, ((Attribute)ct.getKey()).getName(), "");
		// Drops the trailing "/" that createSelector leaves, turning "Root/Book/" into
		// "Root/Book"; an empty result is left as it is.
		if(selector != null && selector.length() > 0) selector = selector.substring(0, selector.length()-1);
		String field = ((Attribute)ct.getKey()).getName();
		String keyName = ct.getKeyName();
		XPathSelector xps = new XPathSelector(keyName, selector, field);
		XPathKeySelectors.add(xps);
  	}
	}
	return;
  }
        
 /** outputs an attribute and records its keyref selector, if any
  *  @param ct The complex type owning the attribute
  *  @param attribute The attribute to output */

  private void processAttribute(ComplexType ct, Attribute attribute)
  {
	String type;
	// The path is searched from the root type by this attribute's name, and refers becomes
	// "unique_" plus the keyref value.
	if(attribute.getKeyRef() != null) {
		Element rootElement = doc.getRoot();
		ComplexType rootType = doc.getRootType(rootElement.getType());
		String selector = createSelector(rootType, attribute.getName(), "");
		if(selector != null && selector.length() > 0) selector = selector.substring(0, selector.length()-1);
		String keyName = ct.getKeyName();
		String field = attribute.getName();
		String refers = keyPrefix + attribute.getKeyRef();
		XPathSelector xps = new XPathSelector(keyName, selector, field, refers);
		XPathKeyRefSelectors.add(xps);
  	}
	type = attribute.getType();
	// Attribute types always get the "xsd:" prefix, so they are written as built-in simple types.
	outputString += startAttribute + attribute.getName() + "\" type = \"xsd:" + type + "\"";
	if(attribute.getRequired()) outputString += " use = \"required\">";
	else outputString += ">";
	outputString += endAttribute;
  }
        
 /** outputs a child element and records its keyref selector, if any
  *  @param ct The complex type owning the element
  *  @param element The element to output */

  private void processElement(ComplexType ct, Element element)
  {
	String type;
	String name = element.getName();
	// For an element keyref, the selector is the owning type's name and the field is the element's
	// own name.
	if(element.getKeyRef() != null) {
		String selector = ct.getName();
		String field = name;
		String refers = keyPrefix + element.getKeyRef();
		XPathSelector xps = new XPathSelector(selector, field, refers);
		XPathKeyRefSelectors.add(xps);
  	}

	outputString += startElement + name.substring("".length());	
	if (element.getType() != null){
		type = element.getType();
		// A type name that is not a known root type is taken as built-in, so "string" becomes
		// "xsd:string", while a declared complex type name stays unprefixed.
		if(doc.getRootType(type) == null) type = "xsd:"+type;
		outputString += "\" type = \"" + type;
	}
	// Each fragment first closes the previous quote. With name "title", type "string" and
	// minOccurs "0" the result is <xsd:element name = "title" type = "xsd:string" minOccurs="0">.
	// A value of "1", the XSD default, is omitted.
	if (!"1".equals(element.getMinOccurs())){
		outputString += "\"" + minOccurs + element.getMinOccurs();
	}
	if (!"1".equals(element.getMaxOccurs())){
		outputString += "\" " + maxOccurs + element.getMaxOccurs();
	}
	//here we should test if theelement has child nodes (such simple element or complex element)         	        
	
	outputString += endBracketNoCR;
	
	outputString += endElement;

	return;
  }

 /** finds the path of type names from currentType down to the type
  *  that has an attribute named target; returns "" if none is found */
  private String createSelector(ComplexType currentType, String target, String tempSelector)
  {
  	ArrayList children = new ArrayList();
  	ArrayList childAttrs = new ArrayList();
  	String currentSelector = "";

	// Depth-first search that adds this type's name and "/" to the path. If this type declares the
	// target attribute, it returns at once.
	tempSelector += currentType.getName() + "/";
	children = currentType.getChildren();
	childAttrs = currentType.getChildAttributes();

	for(int i=0; i<childAttrs.size(); i++)
	{
		Attribute childAtt = (Attribute)childAttrs.get(i);
		if(childAtt.getName().equals(target))
		{
			currentSelector = tempSelector;
			return currentSelector;
		}
	}

	// Recurses only into children whose type is a known root type. When several branches match,
	// the last match found replaces earlier ones, and "" means no match.
	for(int i=0; i<children.size(); i++)
	{
		Element child = (Element)children.get(i);
		String childType = child.getType();
		if(doc.getRootType(childType) != null)
		{
			String found = createSelector(doc.getRootType(childType), target, tempSelector);
			if(!found.equals("")) currentSelector = found;
		}
	}
  	return currentSelector;
  }

  public void output(String fileName) throws IOException
  {
  	// The whole schema is built in memory and then written in a single call and flushed.
  	out = new FileWriter(new File(fileName));
  	outputString = "";
	outputString = processRoot();
	out.write(outputString);
	out.flush();	
  }
  
  /**
   * Builds the same text as the file variant but returns it without writing anything.
   */
  public String output()
  {
  	outputString = "";
	outputString = processRoot();
	return outputString;
  }
}
