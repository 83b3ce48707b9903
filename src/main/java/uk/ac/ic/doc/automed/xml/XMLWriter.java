package uk.ac.ic.doc.automed.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  This class allows XML documents to be composed in a linear fashion.
 *  Once an element is written to the current output file, it cannot be modified.
 *  However, an element whose start tag hasn't been finished yet can have
 *  attributes added to it with the <code>writeAttribute(...)</code>
 *  method.  Existing attributes cannot be overwritten.
 *  <p>
 *  You must call <code>start(...)</code> before calling any other methods.
 *  The <code>start(...)</code> method sets up the XML document and outputs
 *  the XML declaration.  All elements must be closed before
 *  calling <code>start(...)</code> again.
 *  <p>
 *  There are many parameters that can be changed (XML version, encoding, CDATA)
 *  but probably aren't necessary.  The most useful adjustable parameter will
 *  most likely be <code>setDTD(...)</code>, which specifies where the code to
 *  validate this document can be found.  The default setting has
 *  <code>standalone="yes"</code> and specifies that no other code is necessary
 *  to validate this document.
 *  <p>
 *  Primitive attribute values are converted into strings; other objects are
 *  converted with their <code>toString()</code> method.
 *  <p>
 *  Character data written with <code>writeCDATA(...)</code> may contain
 *  &quot;]]&gt;&quot;; the CDATA section is then ended and a new one begun
 *  around it.
 */
public class XMLWriter {
  /**
   * Read only when an instance is created, so changing it later leaves existing writers on their
   * own encoding.
   */
  private static String defaultEncoding = "UTF-8";

  public static String getDefaultEncoding() { return defaultEncoding; }
  public static void setDefaultEncoding(String e) { defaultEncoding = e; }

  private int indentSize = 2;
  private int totalColumns = 80;
  private String xmlVersion = "1.0";
  private String encoding = defaultEncoding;
  private String DTD = null;
  private String publicName = null;
  private Writer writer = null;
  private boolean prettifyAttributes = true;
  private int currentIndent;
  private int currentColumn;
  private String indentString;
  /**
   * True while the start tag of the innermost element still lacks its closing ">", which is the
   * only time attributes may be added.
   */
  private boolean inOpenPhase;
  /**
   * openTags and attributeColumns are pushed and popped together, so they always have the same
   * depth.
   */
  private Stack openTags = new Stack();
  private Stack attributeColumns = new Stack();
  private int curAttributeColumn;
  private boolean rootTagDone = false;
  /**
   * Holds the attribute names of the innermost element only; openTag clears it.
   */
  private HashSet attributeNames = new HashSet();
  private boolean cdataInTag = false;
  private Document domDoc = null;
  private Stack domStack = null;
  private OutputStream domOutputStream = null;
  private boolean useSplitCDATA = false;

  
  /**
   * If a not-null OutputStream is specified, a DOM Document is composed
   * alongside the written output.  Note that if the program is composing a
   * very large document, using this method will cause all of the created Nodes
   * to be stored in memory.<br>
   * Setting os to null removes any memory of the last os that was set and stops
   * the DOM Document from being composed.
   */
  public void createDomDocAsWell(OutputStream os) throws ParserConfigurationException {
    if(os == null) {
      domDoc = null;
      domOutputStream = null;
      }
    else {
      // Each non-null call begins a new empty Document. Call this before start(...), because
      // start(...) is what prepares the element stack that openTag uses.
      domDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      domOutputStream = os;
      }
    }

  
  
  public boolean getUseSplitCDATA() { return useSplitCDATA ; }
  public void setUseSplitCDATA(boolean b) { useSplitCDATA = b; }

  public String getXMLVersioni() { return xmlVersion; }
  /**
   * Simply sets the version number for this program.
   * <b>No checking is performed.</b>
   */
  public void setXMLVersion(String ver) { xmlVersion = ver; }
  
  public String getEncoding() { return encoding; }
  /**
   * Sets the encoding that should be used by the start(OutputStream)
   * method.
   * For written (as opposed to streamed) documents, the contents of the buffer
   * will have to be encoded (into bytes) by some external transformation.
   */
  public void setEncoding(String enc) { encoding = enc; }

  public String getDTD() { return DTD; }
  /**
   * Records the URI where the DTD specification for this XML document
   * can be found by an XML processor (as well as the root element).
   * If no DTD is required, this should be null and the "standalone" setting
   * in the XML Declaration will be "yes".
   * If a DTD is required, the "standalone" setting
   * in the XML Declaration will be "no".
   * Note that this data should be set BEFORE invoking any of the start(...) methods !
   */
  public void setDTD(String dtd) { this.DTD = dtd; }

  public String getPublicName() { return publicName; }
  /**
   * Only used if <code>getDTD()</code> returns an actual string.
   * Then if the public name is &lt;non-null&gt;, output PUBLIC name uri"; otherwise
   * output SYSTEM path".
   * Note that this data should be set BEFORE opening the root element !
   */
  public void setPublicName(String name) { this.publicName = name; }

  public int getIndentSize() { return indentSize; }
  /**
   * Sets the number of columns by which a set of nested tags is indented.
   * The default value for this is 2.
   * In order to get a non-indented file, this should be set to 0.
   */
  public void setIndentSize(int size) { indentSize = size; }

  public int getTotalColumns() { return totalColumns; }
  /**
   * Sets the total number of columns on the output device.
   * The default value is 80.
   * In order to get a concise file, this should be set to a large number.
   */
  public void setTotalColumns(int columns) {
    totalColumns = columns;
    // indentString is exactly totalColumns spaces long; writeSpaces writes slices of it no longer
    // than that.
    StringBuffer sb = new StringBuffer(totalColumns);
    for(int i = 0; i < totalColumns; ++i) 
      sb.append(' ');
    indentString = sb.toString();
    }
  
  public boolean getPrettifyAttributes() { return prettifyAttributes; }
  public void setPrettifyAttributes(boolean pa) { prettifyAttributes = pa; }
  
  
  public StringBuffer start() throws IOException {
    StringWriter sw = new StringWriter();
    start(sw);
    // This is the StringWriter's own buffer, not a copy, so it keeps growing as elements are
    // written. Read it after the last closeTag().
    return sw.getBuffer();
    }
  
  
  public void start(OutputStream os) throws UnsupportedEncodingException, IOException {
    // The same name both encodes the bytes and is declared in the XML declaration.
    start(new OutputStreamWriter(os, encoding));
    }
  

  public void start(final Writer w) throws IOException {
    // java.io.Writer routes write(int) and write(String) through write(char[], int, int), so every
    // character passes the column count below.
    writer = new Writer() { // The output writer is wrapped in a counting writer that
      // counts the number of columns since the last newline.
      public void write(char[] cbuf, int off, int len) throws IOException {
        w.write(cbuf, off, len);
        
        int offAfterNL = off;
        // The scan goes backwards, so it finds the last newline in the chunk.
        int lastIndex = Math.min(cbuf.length - 1, off + len - 1);
        boolean newlineFound = false;
        // Example: at column 5, writing "ab\ncd" sets the column to 2. Writing "xyz" instead moves
        // it to 8.
        for(int i = lastIndex; i >= off; --i) {
          if(cbuf[i] == '\n') {
            newlineFound = true;
            offAfterNL = i + 1;
            break;
            }
          }
        if(newlineFound) {
          currentColumn = lastIndex + 1 - offAfterNL;
          // Flushing on each newline passes output to w one line at a time.
          w.flush();
          }
        else
          currentColumn += lastIndex + 1 - offAfterNL; 
        }
      // Only flushes: w still belongs to the caller and is never closed here.
      public void close() throws IOException { w.flush(); }
      public void flush() throws IOException { w.flush(); }
      };
    // Reset all per-document state, so one writer can produce several documents in turn.
    currentIndent = 0;
    currentColumn = 0;
    curAttributeColumn = 0;
    attributeColumns.clear();
    // Builds indentString, which writeSpaces needs before any indenting.
    setTotalColumns(totalColumns);
    openTags.clear();
    inOpenPhase = false;
    attributeNames.clear();
    cdataInTag = false;
    rootTagDone = false;
    
    // The trailing blank line leaves the column at 0, so the root tag is not preceded by an extra
    // newline.
    writer.write("<?xml version=\"" + xmlVersion + "\" encoding=\"" + encoding + "\" standalone=\"" +
      (DTD != null ? "no" : "yes") + "\" ?>\n\n");
    
    // The element stack exists only if a DOM document was requested before this call.
    if(domDoc != null) {
      if(domStack == null)
        domStack = new Stack();
      else
        domStack.clear();
      }
    }
  

  
  public void openTag(String tagName) throws XMLException, IOException {
	  // The name is checked before any state changes, so a rejected name leaves the output
	  // untouched.
	  XMLSyntax.checkXMLName(tagName);
    // At the top level: only one root is allowed, and the DOCTYPE, which uses the root's name,
    // goes directly before it.
    if(openTags.empty()) {
      if(rootTagDone)
        throw new XMLWriterException("openTag(\"" + tagName + "\") : Only one root element is allowed");
      if(DTD != null)
        writer.write("<!DOCTYPE " + tagName + " " + (publicName == null ? "SYSTEM" : "PUBLIC \"" + publicName + "\"") + " \"" + DTD + "\">\n");
      }
    // A child is starting, so the parent's start tag must be ended first.
    if(inOpenPhase)
      writer.write(">");
    // Every start tag begins on its own line.
    if(currentColumn != 0)
      writer.write('\n');
    writeSpaces(currentIndent);
    writer.write("<" + tagName);
    inOpenPhase = true;
    attributeNames.clear();
    currentIndent += indentSize;
    openTags.push(tagName);
    // Records the column just after "<name". An attribute written at that column stays on the
    // tag's line even if it overflows.
    attributeColumns.push(new Integer(currentColumn));
    curAttributeColumn = currentColumn;
    cdataInTag = false;
    if(domDoc != null) {
      // The root element hangs off the Document; every other element hangs off the innermost open
      // element.
      Node target = domStack.empty() ? domDoc : (Node)domStack.peek();
      Element newElement = domDoc.createElement(tagName);
      domStack.push(newElement);
      target.appendChild(newElement);
      }
    }
  
  
  public void closeTag() throws XMLWriterException, IOException {
    if(openTags.empty())
      throw new XMLWriterException("closeTag() : no open tags");
    // After popping, the parent's attribute column becomes current again. An empty stack means the
    // root has just closed, so no further openTag is accepted.
    String tagName = (String)openTags.pop();
    attributeColumns.pop();
    try {
      curAttributeColumn = ((Integer)(attributeColumns.peek())).intValue();
      }
    catch(EmptyStackException ese) {
      curAttributeColumn = 0;
      rootTagDone = true;
      }
    // The indent is reduced first, so the end tag lines up with its start tag.
    currentIndent -= indentSize;
    // No content was written, so the element is closed as an empty tag.
    if(inOpenPhase) {
      writer.write(" />\n");
      inOpenPhase = false;
      }
    else {
      // A CDATA section leaves the line unfinished, so the end tag goes on the next line.
      if(cdataInTag) writer.write("\n");
      // Only indent at the start of a line. After character data, the end tag follows the text
      // directly.
      if(currentColumn == 0) writeSpaces(currentIndent);
      writer.write("</" + tagName + ">\n");
      }
    cdataInTag = false;
    if(domDoc != null) {
      domStack.pop();
      if(openTags.empty())
        System.out.println("\n\n********* NEEDS FIXING *************\n\n");
      }
    }
  

  
  /**
   * Writes out an attribute name&quot;value&quot; string.
   * The <code>boolean</code> value will be converted to a "true" or "false" string
   * so the <code>String</code> version of this method will be invoked. 
   * The Object.toString() method will be used to return an appropriate string
   * for the <code>Object</code>.
   */
  public void writeAttribute(String name, boolean value) throws XMLException, IOException {
    writeAttribute(name, new Boolean(value).toString());
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, byte value) throws XMLException, IOException {
    writeAttribute(name, Byte.toString(value));
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, char value) throws XMLException, IOException {
    writeAttribute(name, new Character(value).toString());
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, double value) throws XMLException, IOException {
    writeAttribute(name, Double.toString(value));
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, int value) throws XMLException, IOException {
    writeAttribute(name, Integer.toString(value));
    }
  
  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, float value) throws XMLException, IOException {
    writeAttribute(name, Float.toString(value));
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, long value) throws XMLException, IOException {
    writeAttribute(name, Long.toString(value));
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, short value) throws XMLException, IOException {
    writeAttribute(name, Short.toString(value));
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, Object value) throws XMLException, IOException {
    if(value == null)
      throw new XMLSyntaxException("Null is not a valid XML value");
    writeAttribute(name, value.toString());
    }

  
  /**
   * See writeAttribute(String, boolean);
   */
  public void writeAttribute(String name, String value) throws XMLException, IOException {
    XMLSyntax.checkXMLName(name);
    // The name is checked and the value escaped before the state checks, so syntax errors are
    // reported first.
    String pvalue = XMLSyntax.protectAttributeValue(value);
    if(openTags.empty())
      throw new XMLWriterException("writeAttribute(\"" + name + "\", \"" + value + "\") : no open tags");
    if(!inOpenPhase)
      throw new XMLWriterException("writeAttribute(\"" + name + "\", \"" + value + "\") : tag has finished being opened");
    if(attributeNames.contains(name))
      throw new XMLWriterException("writeAttribute(\"" + name + "\", \"" + value + "\") : " +
        "attribute already defined for this element");
    attributeNames.add(name);
    // The && binds tighter than ||. Wrap when the line is already full, or when the attribute
    // would overflow and is not the first one after the tag name. The 6 covers the space, '=', two
    // quotes and two more columns. Example: column 70, name 5, value 4 gives 85 > 80, so it wraps.
    // The unescaped value length is used.
    if(prettifyAttributes &&
        (currentColumn >= totalColumns || currentColumn + name.length() + value.length() + 6 > totalColumns &&
        currentColumn != curAttributeColumn)) {
      writer.write('\n');
      // currentIndent is already one level deeper than the tag, so wrapped attributes sit under
      // the tag's contents.
      writeSpaces(currentIndent);
      }
    writer.write(" " + name + "=\"" + pvalue + "\"");
    if(domDoc != null)
      ((Element)(domStack.peek())).setAttribute(name, value);
    }
  

  
  /**
   * The value is entity-encoded as appropriate before writing it to the file.
   */
  public void writeCharData(String text) throws XMLException, IOException {
    if(openTags.empty())
      throw new XMLWriterException("writeCharData(...) : no open tags");
    // Text ends the start tag. It follows ">" with no newline or indent, so spacing inside the
    // text is kept.
    if(inOpenPhase) {
      writer.write(">");
      inOpenPhase = false;
      }
    writer.write(XMLSyntax.protectCharData(text));
    if(domDoc != null)
      ((Element)(domStack.peek())).appendChild(domDoc.createTextNode(text));
    }
  


  public void writeCDATA(String text) throws XMLException, IOException {
	    if(openTags.empty())
	      throw new XMLWriterException("writeCDATA(...) : no open tags");
	    if(inOpenPhase) {
	      writer.write(">");
	      inOpenPhase = false;
	      }
	    // Each CDATA section starts on its own indented line.
	    if(currentColumn != 0) writer.write('\n');
        writeSpaces(currentIndent);
	    if(useSplitCDATA) {
	      String[] parts = XMLSyntax.splitCDATA(text);
	      for(int i = 0; i < parts.length; ++i)
	        writer.write("<![CDATA[" + parts[i] + "]]>");
	      }
	    else {
	      XMLSyntax.checkCDATA(text);
	      // Each "]]>" is split after "]]": "a]]>b" becomes "<![CDATA[a]]]]>" then
	      // "<![CDATA[>b]]>", which parses back to "a]]>b".
	      int last = 0, pos = text.indexOf("]]>");
	      while(pos != -1) {
	        writer.write("<![CDATA[");
	        writer.write(text, last, pos + 2 - last);
	        writer.write("]]>");
	        last = pos + 2;
	        pos = text.indexOf("]]>", last);
	        }
	      writer.write("<![CDATA[");
	      writer.write(text, last, text.length() - last);
	      writer.write("]]>");
	      }
	    // Makes closeTag put the end tag on a new line.
	    cdataInTag = true;
	    if(domDoc != null)
	      ((Element)(domStack.peek())).appendChild(domDoc.createCDATASection(text));
	    }
	  
	  
	  /**
	   * Returns a string with &lt;root-element-name&gt;
	   * ... &lt;parent-element-name&gt;
	   * for the enclosing elements of the element currently being edited.
	   *
	   */
	  public String getParentTagNames() {
	    String parentName = "";
	    if(!openTags.empty()) {
		  // Stack iteration runs from root to innermost. The innermost name is skipped, so open a,
		  // b, c gives "<a><b>".
		  Iterator i = openTags.iterator();
		  while(i.hasNext()) {
		    String next = (String)(i.next());
		    if(i.hasNext())
		      parentName += "<" + next + ">";
		 	}
	      }
	    return parentName;
	    }
	  
	  
	  /**
	   * Returns a string with &lt;highest-element-name&gt;
	   * &lt;next-element-name&gt; ... &lt;lowest-element-name&gt;
	   * for the chain of  elements the element currently being edited.
	   *
	   */
	  public String getFullTagNames() {
	    String parentName = "";
	    if(!openTags.empty()) {
		  // Open a, b, c gives "<a><b><c>". With nothing open it gives "".
		  Iterator i = openTags.iterator();
		  while(i.hasNext())
		    parentName += "<" + (String)(i.next()) + ">";
	      }
	    return parentName;
	    }
	  
	  
	  /**
	   *
	   * Will return an empty string if not current tag.
	   */
	  public String getCurrentTagName() {
	    return openTags.empty() ? "" : (String)(openTags.peek());
	    }

	  
	  
	  
	  private void writeSpaces(int i) throws IOException {
		  // Writes in chunks of at most totalColumns, since that is the length of indentString.
		  // Example: 80 columns and 170 spaces give 80, 80, then 10. totalColumns must be positive
		  // here.
		  int sz = i/totalColumns;
	    for(int j = 0; j < sz; ++j) 
	      writer.write(indentString, 0, totalColumns);
	    
	    if (i % totalColumns != 0)
	    	writer.write(indentString, 0, i % totalColumns);
	    }

	  

	  /**
	   * Demonstration run: split CDATA, a long attribute list with prettifying off, and nested
	   * empty elements.
	   */
	  public static void main(String[] args) {
	    StringBuffer sb = new StringBuffer(1024);  
	    for(int i = 0; i < 512; i++)
	      sb.append((char)i);
	    String charData = sb.toString();
	    
	    try {
		    XMLWriter xmlw = new XMLWriter();
		    xmlw.setPrettifyAttributes(false);
		    xmlw.setUseSplitCDATA(true);
		    sb = xmlw.start();
		    xmlw.openTag("ElementOne");
		    xmlw.writeAttribute("attr1ForElOne", "alpha");
		    xmlw.writeAttribute("attr2ForElOne", "beta");
		    xmlw.writeAttribute("attr3ForElOne", "gamma");
		    xmlw.writeCharData("Text data for element one.  Now is the time for all good men to come to the aid of the party.\nThe quick brown fox jumps over the lazy white dog.");
		    xmlw.openTag("ElementTwo");
		    // Contains both "<![CDATA[" and "]]>" to exercise CDATA splitting.
		    xmlw.writeCDATA("Text <![CDATA[!data for !]]>! element!]]>!two.");
		    xmlw.writeCDATA("Text data for element three");
		    xmlw.openTag("ElementThree");
		    xmlw.writeCDATA("Text data");
		    xmlw.writeCDATA("Text data");
		    xmlw.closeTag();
		    xmlw.closeTag();
		    xmlw.openTag("ElementFour");
		    xmlw.writeAttribute("attr1ForElFour", "eta");
		    xmlw.writeAttribute("attr2ForElFour", "theta");
		    xmlw.openTag("ElementFive");
		    xmlw.writeAttribute("attr1ForElFive", "iota");
		    xmlw.writeAttribute("attr2ForElFive", "kappa");
		    xmlw.writeAttribute("attr3ForElFive", "lambda");
		    xmlw.writeAttribute("attr4ForElFive", "mu");
		    xmlw.writeAttribute("attr5ForElFive", "nu");
		    xmlw.writeAttribute("attr6ForElFive", "psi");
		    xmlw.writeAttribute("attr7ForElFive", "omicron");
		    xmlw.writeAttribute("attr8ForElFive", "pi");
		    xmlw.writeAttribute("attr9ForElFive", "rho");
		    xmlw.writeAttribute("attr10ForElFive", "sigma");
		    xmlw.writeAttribute("attr11ForElFive", "tau");
		    xmlw.writeAttribute("attr12ForElFive", "upsilon");
		    xmlw.writeCharData("Text data for element five.  Now is the time for all good men to come to the aid of the party.\nThe quick brown fox jumps over the lazy white dog.");
		    xmlw.closeTag();
		    xmlw.closeTag();
		    xmlw.openTag("ElementSix");
		    xmlw.writeAttribute("attr1ForElSix", "ki");
		    xmlw.writeAttribute("attr2ForElSix", "chi");
		    xmlw.writeAttribute("attr3ForElSix", "xi");
		    xmlw.writeAttribute("attr4ForElSix", "omega");
		    xmlw.writeCharData("Text data for element six.  Now is the time for all good men to come to the aid of the party.\nThe quick brown fox jumps over the lazy white dog.");
		    xmlw.closeTag();
		    xmlw.openTag("seven");
		    xmlw.openTag("eight");
		    xmlw.closeTag();
		    xmlw.closeTag();
		    xmlw.closeTag();
		    // sb is the live buffer from start(), so it now holds the whole document.
		    System.out.println(sb.toString());
	    	}
	    catch(Exception xwe) {
	      System.err.println(xwe);
	      xwe.printStackTrace(System.err);
	      }
	    }
	  }
