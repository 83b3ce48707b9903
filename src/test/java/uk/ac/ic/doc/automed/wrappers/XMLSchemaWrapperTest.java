/*
 * Wraps XML Schema text with XMLSchemaWrapper and checks the schema objects it yields. It then
 * writes the schema back as .xsd through AutoMedToXSDOM and XMLSchemaOutputter and loads the
 * output with the JDK's schema factory. wrapText, also used by the BibTeX and outputter tests,
 * writes any text to a temporary file and wraps it under the given schema name.
 */
package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.junit.Test;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.XMLSchemaOutputter;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.AutoMedToXSDOM;

/**
 * Wraps an XML Schema file into a schema of the xmlschema model and writes it back as .xsd.
 */
public class XMLSchemaWrapperTest {

	/**
	 * Named complex types with minOccurs, maxOccurs, a required and an optional attribute and an
	 * xsd:key on isbn, so each of these has to come through the wrap and the write-back.
	 */
	static final String XSD = "<?xml version='1.0'?><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
			+ "<xsd:complexType name='book'><xsd:sequence><xsd:element name='title' type='xsd:string'/>"
			+ "<xsd:element name='year' type='xsd:integer' minOccurs='0'/>"
			+ "<xsd:element name='author' type='xsd:string' maxOccurs='12'/></xsd:sequence>"
			+ "<xsd:attribute name='isbn' type='xsd:string' use='required'/>"
			+ "<xsd:attribute name='room' type='xsd:string'/></xsd:complexType>"
			+ "<xsd:complexType name='library'><xsd:sequence>"
			+ "<xsd:element name='book' type='book' minOccurs='0' maxOccurs='unbounded'/></xsd:sequence></xsd:complexType>"
			+ "<xsd:element name='library' type='library'><xsd:key name='bookkey'>"
			+ "<xsd:selector xpath='.//library/book'/><xsd:field xpath='@isbn'/></xsd:key></xsd:element></xsd:schema>";

	/** Writes the text to a temporary file (with that suffix) and wraps it as the schema of that name. */
	public static AutoMedWrapper wrapText(String text, String suffix, String driver, String name,
			AutoMedWrapperFactory f) throws Exception {
		File in = File.createTempFile("wrap", suffix);
		in.deleteOnExit();
		FileWriter w = new FileWriter(in);
		w.write(text);
		w.close();
		// A schema left under this name by an earlier run is retracted first, so the wrap starts
		// with no schema of that name.
		if (Schema.exists(name))
			Schema.retract(name);
		// The temporary file is given to the wrapper as a file URI.
		return AutoMedWrapper.selectNewAutoMedWrapper("", "", null, driver, in.toURI().toString(), name, f);
	}

	@Test
	public void wrapsXMLSchemaAndWritesItBack() throws Exception {
		XMLSchemaWrapper xsw = (XMLSchemaWrapper) wrapText(XSD, ".xsd", XMLSchemaWrapper.class.getName(), "xsdtest",
				new XMLSchemaWrapperFactory());
		Schema s = xsw.newAutoMedSchema("xsdtest");
		// The element of named type book nests as <<library,book>>, its elements and attributes
		// are objects on that one, and the key links the element object to the isbn object.
		assertEquals("[<<library>>, <<library,book>>, <<<<library,book>>,title>>, <<<<library,book>>,year>>, "
				+ "<<<<library,book>>,author>>, <<<<library,book>>,isbn>>, "
				+ "<<bookkey,<<library,book>>,<<<<library,book>>,isbn>>>>, <<<<library,book>>,room>>]",
				Arrays.asList(s.getSchemaObjects()).toString());
		AutoMedToXSDOM a = new AutoMedToXSDOM(s);
		a.XMLSchemaToXSDOM();
		File out = File.createTempFile("library-out", ".xsd");
		out.deleteOnExit();
		new XMLSchemaOutputter(a.getDoc()).output(out.getPath());
		String text = new String(java.nio.file.Files.readAllBytes(out.toPath()));
		System.out.println(text);
		// newSchema throws if the written file is not a valid XML Schema, so this line is the
		// validity check.
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(out);
		// The searches match the outputter's exact spacing, with spaces around = and two spaces
		// before maxOccurs.
		assertTrue(text.indexOf("<xsd:attribute name = \"isbn\" type = \"xsd:string\" use = \"required\">") > 0);
		assertTrue(text.indexOf("<xsd:element name = \"author\" type = \"xsd:string\"  maxOccurs=\"12\">") > 0);
		assertTrue(text.indexOf("<xsd:key name = \"bookkey\">") > 0);
	}

	@Test
	public void typesDeclaredInlineAreReadAtAnyDepth() throws Exception {
		// Every type here is anonymous and nested up to three deep, and the key is declared inside
		// the book element.
		String xsd = "<?xml version='1.0'?><xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
				+ "<xs:element name='library'><xs:complexType><xs:sequence>"
				+ "<xs:element name='book' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
				+ "<xs:element name='chapter' minOccurs='0' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
				+ "<xs:element name='heading' type='xs:string'/></xs:sequence>"
				+ "<xs:attribute name='number' type='xs:integer' use='required'/></xs:complexType>"
				+ "<xs:key name='chapterkey'><xs:selector xpath='chapter'/><xs:field xpath='@number'/></xs:key></xs:element>"
				+ "</xs:sequence><xs:attribute name='isbn' type='xs:string'/></xs:complexType></xs:element>"
				+ "</xs:sequence></xs:complexType></xs:element></xs:schema>";
		Schema s = wrapText(xsd, ".xsd", XMLSchemaWrapper.class.getName(), "xsdinline", new XMLSchemaWrapperFactory())
				.newAutoMedSchema("xsdinline");
		// chapter is listed under book and also as an element of its own, <<library,chapter>>, and
		// heading, number and chapterkey attach to the latter.
		assertEquals("[<<library>>, <<library,book>>, <<<<library,book>>,chapter>>, <<<<library,book>>,isbn>>, "
				+ "<<library,chapter>>, <<<<library,chapter>>,heading>>, <<<<library,chapter>>,number>>, "
				+ "<<chapterkey,<<library,chapter>>,<<<<library,chapter>>,number>>>>]", Arrays.asList(s.getSchemaObjects()).toString());
		// Element 2 of the scheme definition holds the cardinality: maxOccurs unbounded with no
		// minOccurs gives 1..unbounded.
		assertEquals("1..unbounded", s.getSchemaObject("<<library,book>>").getSchemeDefinition()[2]);
	}
}
