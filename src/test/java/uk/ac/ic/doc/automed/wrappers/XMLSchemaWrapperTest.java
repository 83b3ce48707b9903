package uk.ac.ic.doc.automed.wrappers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.XMLSchemaOutputter;
import uk.ac.ic.doc.automed.wrappers.xsdomobject.AutoMedToXSDOM;

/**
 * Wraps an XML Schema file into a schema of the xmlschema model and writes it back as .xsd.
 */
public class XMLSchemaWrapperTest {

	static final String XSD = "<?xml version='1.0'?><xsd:schema xmlns:xsd='http://www.w3.org/2001/XMLSchema'>"
			+ "<xsd:complexType name='book'><xsd:sequence><xsd:element name='title' type='xsd:string'/>"
			+ "<xsd:element name='year' type='xsd:integer' minOccurs='0'/></xsd:sequence>"
			+ "<xsd:attribute name='isbn' type='xsd:string' use='required'/></xsd:complexType>"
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
		if (Schema.exists(name))
			Schema.retract(name);
		return AutoMedWrapper.selectNewAutoMedWrapper("", "", null, driver, in.toURI().toString(), name, f);
	}

	@Test
	public void wrapsXMLSchemaAndWritesItBack() throws Exception {
		XMLSchemaWrapper xsw = (XMLSchemaWrapper) wrapText(XSD, ".xsd", XMLSchemaWrapper.class.getName(), "xsdtest",
				new XMLSchemaWrapperFactory());
		Schema s = xsw.newAutoMedSchema("xsdtest");
		assertEquals("[<<library>>, <<library,book>>, <<<<library,book>>,title>>, <<<<library,book>>,year>>, "
				+ "<<<<library,book>>,isbn>>, <<bookkey,<<library,book>>,<<<<library,book>>,isbn>>>>]",
				Arrays.asList(s.getSchemaObjects()).toString());
		AutoMedToXSDOM a = new AutoMedToXSDOM(s);
		a.XMLSchemaToXSDOM();
		File out = File.createTempFile("library-out", ".xsd");
		out.deleteOnExit();
		new XMLSchemaOutputter(a.getDoc()).output(out.getPath());
		String text = new String(java.nio.file.Files.readAllBytes(out.toPath()));
		System.out.println(text);
		DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out);
		assertTrue(text.indexOf("<xsd:attribute name = \"isbn\" type = \"xsd:string\" use = \"required\">") > 0);
		assertTrue(text.indexOf("<xsd:key name = \"bookkey\">") > 0);
	}
}
