/*
 * Builds a schema from XSD with XMLSchemaWrapperTest.wrapText and has XMLOutputter write a
 * document for it to a file. The file is parsed to check that the root carries the schema location
 * given to the outputter and that a book element is written with an isbn attribute and one title.
 * The no-argument output() must return the same text that output(path) wrote.
 */
package uk.ac.ic.doc.automed.xmlschema.output;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapperTest;

/**
 * Wraps an XML Schema file and writes the XML document that goes with it.
 */
public class XMLOutputterTest {

	/**
	 * A smaller schema than the wrapper test's, with a book holding a required isbn and one title
	 * inside library.
	 */
	static final String XSD = "<?xml version='1.0'?><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
			+ "<xsd:complexType name='book'><xsd:sequence><xsd:element name='title' type='xsd:string'/>"
			+ "</xsd:sequence><xsd:attribute name='isbn' type='xsd:string' use='required'/></xsd:complexType>"
			+ "<xsd:complexType name='library'><xsd:sequence>"
			+ "<xsd:element name='book' type='book' minOccurs='0' maxOccurs='unbounded'/></xsd:sequence></xsd:complexType>"
			+ "<xsd:element name='library' type='library'/></xsd:schema>";

	@Test
	public void writesTheElementsOfAWrappedSchema() throws Exception {
		XMLSchemaWrapper xsw = (XMLSchemaWrapper) XMLSchemaWrapperTest.wrapText(XSD, ".xsd",
				XMLSchemaWrapper.class.getName(), "xmlouttest", new XMLSchemaWrapperFactory());
		Schema s = xsw.newAutoMedSchema("xmlouttest");
		XMLOutputter xmo = new XMLOutputter(s, "book.xsd");
		File out = File.createTempFile("book", ".xml");
		out.deleteOnExit();
		xmo.output(out.getPath());
		org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
				.getDocumentElement();
		assertEquals("book.xsd", root.getAttribute("xsi:noNamespaceSchemaLocation"));
		org.w3c.dom.Element book = (org.w3c.dom.Element) root.getElementsByTagName("book").item(0);
		// With no data to fill it, the required attribute is written with an empty value.
		assertEquals("", book.getAttribute("isbn"));
		assertEquals(1, book.getElementsByTagName("title").getLength());
		// Comparing against the file's bytes ties the returned string to the exact text written,
		// not just to the same parsed structure.
		assertEquals(new String(java.nio.file.Files.readAllBytes(out.toPath())), xmo.output());
	}
}
