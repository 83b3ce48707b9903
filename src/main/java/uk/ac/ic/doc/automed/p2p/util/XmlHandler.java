/*
 * XmlHandler turns XML from a file, an input stream or a string into a DOM Document, and writes a
 * Document back out as indented text. A file is opened as a stream, and a stream is read into a
 * string of at most 1,000,000 bytes, so every parse ends in parseString. Failures are logged and
 * give a null result instead of an exception. Malformed XML (a SAXParseException) also gives null,
 * but nothing is logged. Each call builds its own parser factory, so calls share no state.
 */
package uk.ac.ic.doc.automed.p2p.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

public class XmlHandler 
{
	public static Document parseFile(File file)
	{
		// Declared outside the try so the finally block can close the stream whatever
		// parseInputStream returns.
		InputStream input = null;
		try {
			input = new FileInputStream(file);
			return parseInputStream(input);
		} catch (IOException e) {
			Logger.error(e);
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					Logger.error(e);
				}
			}
		}
	}

	public static Document parseString(String xml)
	{
		Document document = null;
		try {
			// The bytes use the platform default charset, the same charset readInString uses to
			// decode them, so text from a stream is encoded and decoded consistently.
			InputStream is = new ByteArrayInputStream(xml.getBytes());
			if (Debugger.atDebugLevel(10))
				Logger.debug(XmlHandler.class, "parseString()", "Xml document received: \n\n<<<<<\n"+xml+">>>>>\n\n");
			

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// messages come from other peers, so external entities and DTDs are not resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(is);
			// normalize merges adjacent text nodes so that readers see one text node per run of
			// text.
			document.normalize();
		}catch (SAXParseException spEx){}
		catch (SAXException sEx)
		{Logger.error(sEx);}
		catch (IOException ioEx)
		{Logger.error(ioEx);}
		catch (ParserConfigurationException pcEx)
		{Logger.error(pcEx);}
		return document;
	}

	/**
	 * Fills the buffer until end of stream or until it is full; bytes beyond bufferSize stay
	 * unread. For example, a 1,500,000-byte stream with bufferSize 1000000 yields only its first
	 * 1,000,000 bytes.
	 */
	private static String readInString(InputStream is , int bufferSize) throws IOException{
		byte buf[] = new byte [bufferSize]  ;
		int offSet = 0;
		while (true){
			int r = is.read(buf, offSet, bufferSize-offSet);
			if (r == -1) break;
			offSet += r;
			if (offSet<bufferSize) continue;
			else break;
		}
		// Only the offSet bytes actually read are decoded, so the unused tail of the buffer is
		// dropped.
		return new String(buf, 0, offSet);
	}

	public static Document parseInputStream(InputStream is) 
	{

		try {
			String msgString = readInString(is , 1000000);
			return XmlHandler.parseString(msgString);
		}catch (IOException e) {
			Logger.error(e);
		}
		return null;


	}

	public static void serialize(Document document, OutputStream out) throws IOException
	{	
		OutputFormat of = new OutputFormat(document);
		of.setIndent(4);
		of.setLineSeparator("\n");
		XMLSerializer xs = new XMLSerializer(out, of);
		xs.serialize(document);
	}

	public static String asString(Document document)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XmlHandler.serialize(document, out);
			// Decoded with the platform default charset.
			return out.toString();
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}
	
	public static Document newDocument() {
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.newDocument();
		}catch(ParserConfigurationException pce){
			Logger.error(pce);
			return null;
		}
	}

}
