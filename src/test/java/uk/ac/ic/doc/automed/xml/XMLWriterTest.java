package uk.ac.ic.doc.automed.xml;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLWriterTest {

	private static Document parse(CharSequence s) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(s.toString().getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void writesWellFormedDocumentThatParsesBack() throws Exception {
		for (boolean split : new boolean[] {true, false}) {
			XMLWriter w = new XMLWriter();
			w.setUseSplitCDATA(split);
			StringBuffer sb = w.start();
			w.openTag("root");
			w.writeAttribute("a", "x<&\"'y");
			w.writeCharData("1 < 2 & 3 > 2");
			w.openTag("c");
			w.writeCDATA("a]]>b<![CDATA[c");
			w.closeTag();
			w.openTag("empty");
			w.closeTag();
			w.closeTag();
			Element root = parse(sb).getDocumentElement();
			assertEquals("x<&\"'y", root.getAttribute("a"));
			assertTrue(root.getTextContent().startsWith("1 < 2 & 3 > 2"));
			assertEquals("a]]>b<![CDATA[c", root.getElementsByTagName("c").item(0).getTextContent().trim());
			assertEquals(1, root.getElementsByTagName("empty").getLength());
		}
	}

	@Test
	public void rejectsBadNamesCharactersAndStructure() throws Exception {
		XMLWriter w = new XMLWriter();
		w.start();
		try { w.openTag("1bad"); fail(); } catch (XMLSyntaxException e) { }
		w.openTag("ok");
		try { w.writeAttribute("a", "\u0001"); fail(); } catch (IlegleXMLCharacterException e) { }
		w.writeAttribute("a", "1");
		try { w.writeAttribute("a", "2"); fail(); } catch (XMLWriterException e) { }
		try { w.writeCDATA("\u0000"); fail(); } catch (XMLSyntaxException e) { }
		w.closeTag();
		try { w.openTag("second"); fail(); } catch (XMLWriterException e) { }
		try { w.closeTag(); fail(); } catch (XMLWriterException e) { }
	}
}
