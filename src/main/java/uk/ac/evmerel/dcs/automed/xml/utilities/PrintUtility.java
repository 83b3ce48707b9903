package uk.ac.evmerel.dcs.automed.xml.utilities;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * Writes DOM documents as indented XML text.
 */
public class PrintUtility {

	private PrintUtility() {
		// Do not construct
	}

	/**
	 * The document as indented XML, without the XML declaration.
	 */
	public static String documentToString(Document doc) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Two spaces per level. This is the Xalan output property; a transformer that does not
			// know it may indent differently.
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(doc), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			// Turned into an unchecked exception, so callers declare nothing.
			throw InconsistentException.newInconsistentException("Can't write the document", e);
		}
	}

	/**
	 * Prints the document as indented XML to standard output.
	 */
	public static void prettyPrint(Document doc) {
		System.out.println(documentToString(doc));
	}
}
