/*
 * Runs a SAX parser on a background thread and turns its callbacks into a bounded FIFO queue of
 * XMLToken objects, which a consumer thread reads with nextToken, peekToken and their type- and
 * name-checking variants. The parser thread produces through addToken and the consumer takes
 * through nextSingleToken and peekSingleToken. Both sides share tokens, errors and finished under
 * this object's monitor, using wait and notify: the producer waits when the buffer is full and the
 * consumer waits when it is empty. start must be called before any read, and close drains the
 * queue and joins the parser thread. Suppressed token types are filtered only as tokens are read.
 * Parser warnings and errors can be kept in a separate list or thrown to the reader.
 */
package uk.ac.ic.doc.automed.xml;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;

public class XMLReader extends HandlerBase implements XMLifyConstants
{
	/**
	 * Static, so setNamespaceAware and setValidating on any instance change the factory for every
	 * XMLReader, and configureFactory re-applies its features on each start.
	 */
	private static SAXParserFactory spf
		= SAXParserFactory.newInstance();

	/**
	 * Queue filled by the parser thread in addToken and drained by the consumer; every access goes
	 * through a synchronized method or block on this object.
	 */
	private LinkedList tokens;
	/**
	 * Holds warning, error and fatal error tokens (types 10 to 12) only while separateErrors is
	 * set; nextError and peekError hand them out after the regular tokens are used up.
	 */
	private LinkedList errors;
	private boolean debug;

	private static int defBufferSize = 100;
	/**
	 * Queue length at which addToken blocks the parser; with the default of 100, the parser waits
	 * once 100 tokens are queued and not yet read.
	 */
	private final int bufferSize;

	private Locator locator;
	/**
	 * Set once the end-of-document (2) or thread-failure (13) token is added, when a reader
	 * rejects or throws a token, or on close; after that addToken drops new regular tokens and
	 * reads from an empty queue return null instead of waiting.
	 */
	private boolean finished;

	private Thread parserThread;

	private boolean separateErrors;
	private boolean throwErrors;

	private boolean supressIgnorableWhitespace;

	/**
	 * Holds boxed Integer types; tokens of these types are still queued and use buffer space, and
	 * are discarded only as they are read.
	 */
	private Set supressedTokenTypes;

	public int getBufferSize()
	{
		return bufferSize;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean b)
	{
		debug = b;
	}

	public boolean getSeparateErrors()
	{
		return separateErrors;
	}

	public void setSeparateErrors(boolean b)
	{
	    this.separateErrors = b;
	}

	public boolean getThrowErrors()
	{
		return throwErrors;
	}

	public void setThrowErrors(boolean b)
	{
	    this.throwErrors = b;
	}

	public boolean getSupressIgnorableWhitespace()
	{
		return supressIgnorableWhitespace;
	}

	public void setSupressIgnorableWhitespace(boolean b)
	{
		supressIgnorableWhitespace = b;
	}

	public boolean isTokenTypeSupressed(int type)
	{
		Iterator i = supressedTokenTypes.iterator();
		while (i.hasNext())
			if (((Integer)(i.next())).intValue() == type)
				return true;
		return false;
	}

	/**
	 * The array follows HashSet iteration order, not the order in which types were added.
	 */
	public int[] getSupressedTokenTypes()
	{
		int[] tokenTypes = new int[supressedTokenTypes.size()];
		int i = 0;
		Iterator j = supressedTokenTypes.iterator();
		while (j.hasNext())
		{
			tokenTypes[i] = ((Integer)(j.next())).intValue();
			i++;
		}
		return tokenTypes;
	}

	/**
	 * Replaces the whole set; duplicate entries in types collapse into one.
	 */
	public void setSupressedTokenTypes(int[] types)
	{
		supressedTokenTypes.clear();
		for (int i = 0; i < types.length; i++)
			supressedTokenTypes.add(new Integer(types[i]));
	}

	public void addSupressedTokenType(int type)
	{
		addSupressedTokenTypes(new int[] {type});
	}

	public void addSupressedTokenTypes(int[] types)
	{
		for (int i = 0; i < types.length; i++)
			supressedTokenTypes.add(new Integer(types[i]));
	}

	public void removeSupressedTokenType(int type)
	{
		removeSupressedTokenTypes(new int[] {type});
	}

	/**
	 * Types that are not in the set are ignored.
	 */
	public void removeSupressedTokenTypes(int[] types)
	{
		for (int i = 0; i < types.length; i++)
			supressedTokenTypes.remove(new Integer(types[i]));
	}

	public boolean isNamespaceAware()
	{
		return spf.isNamespaceAware();
	}

	/**
	 * Changes the shared static factory, so it applies to every instance's next start.
	 */
	public void setNamespaceAware(boolean b)
	{
		spf.setNamespaceAware(b);
	}

	public boolean isValidating()
	{
		return spf.isValidating();
	}

	public void setValidating(boolean b)
	{
		spf.setValidating(b);
	}

	public XMLReader()
	{
		this(defBufferSize);
	}

	public XMLReader(int bufferSize)
	{
		this.tokens = new LinkedList();
		this.errors = new LinkedList();
		this.debug = false;

		this.bufferSize = bufferSize;

		this.locator = null;
		this.finished = false;

		this.parserThread = null;

		this.separateErrors = false;
		this.throwErrors = false;

		this.supressIgnorableWhitespace = false;

		this.supressedTokenTypes = new HashSet();
	}

	public void start(String filename)
		throws ParserConfigurationException, SAXException, IOException,
			IllegalArgumentException
	{
		start(new InputSource("file://"
			+ new File(filename).getAbsolutePath()));
	}

	/**
		Parses the source on a separate thread; any
		<code>Throwable</code> raised by the parser is
		added to the token stream as a SAX error token.
	*/
	public void start(final InputSource is)
		throws ParserConfigurationException, SAXException, IOException,
			IllegalArgumentException
	{
		// Runs before each parser is created, so the entity features are set again even if the
		// shared factory was changed in between.
		configureFactory();
		parserThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Passes this object as the handler, so every SAX callback runs on the parser
					// thread and ends in addToken.
					spf.newSAXParser().parse(is, XMLReader.this);
				}
				catch (Throwable t1)
				{
					try
					{
						// Type 13 is never sent to the separate error list, and adding it sets
						// finished, so a reader waiting on the queue gets the failure or a null
						// end.
						addToken(
							13, "SAX Error",
							t1
							);
					}
					catch (Throwable t2)
					{
						// If the failure token cannot be added, for example because the wait in
						// addToken was interrupted, both stack traces are printed to standard
						// error.
						System.err.println(
							XMLSyntax.getFullExceptionMessage(
								t2, "", true
								)
							+ "\n***\n*** While trying to"
							+" add token for original"
							+" exception ***\n***\n"
							+ XMLSyntax.getFullExceptionMessage(
								t1, "", true
								)
							);
					}
				}
			}
		};
		parserThread.start();
	}

	/**
	 * Turns off external general and parameter entity loading; the Apache-specific setting for
	 * loading an external DTD when not validating is tried, and its absence is tolerated.
	 */
	private static void configureFactory()
		throws ParserConfigurationException, SAXException
	{
		spf.setFeature(
			"http://xml.org/sax/features/external-general-entities",
			false);
		spf.setFeature(
			"http://xml.org/sax/features/external-parameter-entities",
			false);
		try
		{
			spf.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		}
		catch (SAXException e)
		{
			// feature not offered by this parser
		}
	}

	public synchronized XMLToken nextError()
		throws Exception
	{
		if (debug)
			System.err.println(
				"nextError() - separateErrors="
				+ separateErrors
				+ ", tokens.size()=" + tokens.size()
				+ ", finished=" + finished
				+ ", errors.size()="
				+ errors.size()
				);
		// Separate errors are released only after parsing has finished and every regular token has
		// been read, so callers see them after the document.
		if (
			separateErrors
			&& tokens.size() == 0
			&& finished
			&& errors.size() != 0
			)
			return (XMLToken)errors.removeFirst();
		else
			return null;
	}

	/**
		Returns <code>null</code> unless errors are kept
		separately, the token stream has been consumed and
		an error is pending.
	*/
	public synchronized XMLToken peekError()
		throws Exception
	{
		if (debug)
			System.err.println(
				"nextError() - separateErrors="
				+ separateErrors
				+ ", tokens.size()=" + tokens.size()
				+ ", finished=" + finished
				+ ", errors.size()="
				+ errors.size());
		// Checks the same condition as nextError but leaves the error at the head of the list.
		if (
			separateErrors
			&& tokens.size() == 0
			&& finished
			&& errors.size() != 0)
			return (XMLToken)errors.getFirst();
		else
			return null;
	}

	public synchronized void skipTokens(int type)
		throws Exception
	{
		skipTokens(new int[] {type});
	}

	/**
	 * Peeks repeatedly and consumes the head while its type is in types; for types {5, 6} and a
	 * stream 5, 6, 3, it consumes two tokens and leaves the type 3 token next.
	 */
	public synchronized void skipTokens(int[] types)
		throws Exception
	{
		boolean done = false;
		int t = -1;
		while (!done)
		{
			t = peekToken().type;
			done = true;
			for (int i = 0; i < types.length; i++)
				if (types[i] == t)
				{
					if (debug)
						System.err.println(
							"skipTokens("
							+ getTokenList(types)
							+ ") skipping token"
							+ " of type "
							+ XMLToken.getTypeName(t)
							);
					// Clearing done makes the loop peek again after consuming the matching token.
					done = false;
					nextToken();
					break;
				}
		}
		if (debug)
			System.err.println(
				"skipTokens("
				+ getTokenList(types)
				+ ") returning, next token is of type "
				+ XMLToken.getTypeName(t)
				);
	}

	public XMLToken skipToNextToken(int type)
		throws Exception
	{
		return skipToNextToken(new int[] {type});
	}

	/**
		Advances token stream until a token of one of the
		given types is reached and returns that token.
	*/
	public XMLToken skipToNextToken(int[] types)
		throws Exception
	{
		// Discards every non-matching token and also consumes the matching one; it throws if the
		// stream ends first.
		XMLToken token = null;
		while (true)
		{
			token = nextToken();
			if (token == null)
				throw new XMLReaderException(
					getLocation()
					+ "\n  Unexpected end of token "
					+ "stream, expected one of {"
					+ getTokenList(types)
					+ "}"
					);
			for (int i = 0; i < types.length; i++)
				if (token.type == types[i])
					return token;
		}
	}

	public XMLToken nextToken(int type, String name)
		throws Exception
	{
		return nextToken(new int[] {type}, new String[] {name});
	}

	/**
	 * Checks the type first through nextToken(int[]) and then compares the name ignoring case, so
	 * names {"item"} accepts a token named "ITEM"; the token is consumed even when rejected.
	 */
	public XMLToken nextToken(int[] types, String[] names)
		throws Exception
	{
		XMLToken token = nextToken(types);
		for (int i = 0; i < names.length; i++)
			if (token.name.equalsIgnoreCase(names[i]))
				return token;
		// Marking the stream finished makes addToken drop any further parser output once the
		// reader gives up on the document.
		finished = true;
		if (debug)
		{
			String nameList = "";
			for (int i = 0; i < names.length; i++)
			{
				if (i > 0)
					nameList += ", ";
				nameList += names[i];
			}
			System.err.println(
				"nextToken([" + getTokenList(types)
				+ "], [ " + nameList
				+ "]) rejecting token of type "
				+ XMLToken.getTypeName(token.type)
				+ " with name \""
				+ token.name + "\""
				);
		}
		throw new XMLReaderException(
			getLocation() + "\n  Unexpected token type \""
			+ XMLToken.getTypeName(token.type) +  "\" ("
			+ token.name + "), expected one of {"
			+ getTokenList(types) + "}"
			);
	}

	public XMLToken nextToken(int type)
		throws Exception
	{
		return nextToken(new int[] {type});
	}

	public XMLToken nextToken(int[] types)
		throws Exception
	{
		XMLToken token = nextToken();
		if (token == null)
			throw new XMLReaderException(
				getLocation()
				+ "\n  Unexpected end of token stream, "
				+ "expected one of {" + getTokenList(types)
				+ "}"
				);
		for (int i = 0; i < types.length; i++)
			if (token.type == types[i])
				return token;
		// A type mismatch ends the stream in the same way as a name mismatch, after the bad token
		// has been removed.
		finished = true;
		if (debug)
		{
			System.err.println(
				"nextToken(" + getTokenList(types)
				+ ") rejecting token of type "
				+ XMLToken.getTypeName(token.type)
				);
		}
		throw new XMLReaderException(
			getLocation() + "\n  Unexpected token type \""
			+ XMLToken.getTypeName(token.type) +  "\" ("
			+ token.name + "), expected one of {"
			+ getTokenList(types) + "}"
			);
	}

	/**
	 * Joins type names with ", "; a null list or an empty array gives an empty string.
	 */
	private String getTokenList(int[] list)
	{
		String s = "";
		if (list != null)
			for (int i = 0; i < list.length; i++)
			{
				if (i > 0)
					s += ", ";
				s += XMLToken.getTypeName(list[i]);
			}
		return s;
	}

	/**
	 * Pulls single tokens, discarding those of suppressed types, and returns the first other
	 * token, or null once the stream is finished and empty.
	 */
	public XMLToken nextToken()
		throws Exception
	{
		XMLToken token = null;
		for (
			token = nextSingleToken();
			token != null
			&& supressedTokenTypes.contains(
				new Integer(token.type));
			token = nextSingleToken()
			)
			if (debug)
				System.err.println(
					"nextToken() skipping "
					+ XMLToken.getTypeName(token.type)
					+ " due to supreseddTokenTypes)"
					);
		return token;
	}

	/**
	 * Blocks while the queue is empty and parsing is unfinished; the producer notifies only when
	 * it adds to an empty queue, which is the case this wait covers.
	 */
	private synchronized XMLToken nextSingleToken()
		throws Exception
	{
		XMLToken token;

		if (tokens.size() == 0)
		{
			if (finished)
			{
				if (debug)
					System.err.println(
						"nextSingleToken() returning"
						+ " null as buffer size"
						+ " = " + tokens.size()
						+ " and finished"
						);
				return null;
			}
			if (debug)
				System.err.println(
					"nextSingleToken() sleeping"
					+ " - buffer size = " + tokens.size()
					);
			wait();
			if (debug)
				System.err.println(
					"nextSingleToken() awoken"
					+ " - buffer size = " + tokens.size()
					);
		}
		// The producer waits only on a full queue, so the consumer wakes it just before removing
		// from a full queue; the two notify conditions pair with the two waits.
		if (tokens.size() >= bufferSize)
		{
			if (debug)
				System.err.println(
					"nextSingleToken() notifying"
					+ " - buffer size = " + tokens.size()
					);
			notify();
		}
		token = (XMLToken)tokens.removeFirst();

		// token types 10 and above are warnings and errors
		if (throwErrors && token.type >= 10)
		{
			finished = true;
			throw (Exception)token.datum;
		}

		if (debug)
			System.err.println(
				"nextSingleToken() returning token of type "
				+ XMLToken.getTypeName(token.type)
				);
		return token;
	}

	/**
	 * Returns the first unsuppressed token without removing it, but permanently removes any
	 * suppressed tokens ahead of it.
	 */
	public XMLToken peekToken()
		throws Exception
	{
		XMLToken token = null;
		for (
			token = peekSingleToken();
			token != null
			&& supressedTokenTypes.contains(
				new Integer(token.type));
			token = peekSingleToken()
			)
		{
			if (debug)
				System.err.println(
					"peekToken() skipping "
					+ XMLToken.getTypeName(token.type)
					+ " due to supreseddTokenTypes)"
					);
			// Removing through nextSingleToken keeps the error check and the wake-up of a blocked
			// producer.
			nextSingleToken();
			/*
			discard current token (= peeked token) as
			we now know that it doesn't match our filter
			*/
		}
		return token;
	}

	/**
	 * Does not notify, because peeking never frees buffer space; only a removal can unblock the
	 * producer.
	 */
	private synchronized XMLToken peekSingleToken()
		throws Exception
	{
		XMLToken token;

		if (tokens.size() == 0)
		{
			if (finished)
				return null;
			if (debug)
				System.err.println(
					"peekSingleToken() sleeping"
					+ " - buffer size = " + tokens.size()
					);
			wait();
			if (debug)
				System.err.println(
					"peekSingleToken() awoken"
					+ " - buffer size = " + tokens.size()
					);
		}

		token = (XMLToken)tokens.getFirst();

		if (throwErrors && token.type >= 10)
		{
			finished = true;
			throw (Exception)token.datum;
		}

		if (debug)
			System.err.println(
				"peekSingleToken() returning token of type "
				+ XMLToken.getTypeName(token.type)
				);
		return token;
	}

	public void close()
		throws XMLReaderException
	{
		close(60000);
	}

	/**
	 * The first call marks the stream finished, discards the queued tokens, then waits up to
	 * millis for the parser thread (60000 ms through close()).
	 */
	public void close(int millis)
		throws XMLReaderException
	{
		synchronized (this)
		{
			// A repeat call only wakes a producer blocked on a full queue, so the parser thread
			// can get past its wait and end.
			if (finished)
			{
				if (tokens.size() >= bufferSize)
					notify();
				return;
			}
			finished = true;
			try
			{
				// An exception from an error token during draining is swallowed and stops the
				// drain.
				while (tokens.size() > 0)
				{
					if (debug)
						System.err.println(
							"close(" + millis
							+ ") about to call"
							+ " nextToken()"
							);
					nextToken();
					/* discard token */
					if (debug)
						System.err.println(
							"close(" + millis
							+ ") call to nextToken()"
							+ " returned"
							);
				}
			}
			catch (Exception e)
			{
			}
		}
		try
		{
			if (debug)
				System.err.println(
					"close(" + millis + ") about to join"
					+ " parser's thread"
					);
			// Joins outside the monitor so the parser thread can still enter addToken and finish
			// its current callback.
			parserThread.join(millis);
			if (debug)
				System.err.println(
					"close(" + millis + ") joined"
					+ " parser's thread"
					);
		}
		catch (InterruptedException ie)
		{
			// ignore
		}
		if (parserThread.isAlive())
			throw new XMLReaderException(
				"Timed out waiting for parser thread to die");
	}

	/**
	 * Returning null lets the parser resolve the entity by its own default rules.
	 */
	public InputSource resolveEntity(
		String publicId, String systemId) throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  EntityResolver.resolveEntiry("
				+ publicId + ", " + systemId + ")"
				);
		return null;
	}

	public void notationDecl(
		String name, String publicId, String systemId)
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DTDHandler.notationDecl("
				+ name + ", " + publicId + ", "
				+ systemId + ")"
				);
		try
		{
			// Type 8 carries the notation name, with the public and system ids as its datum.
			addToken(
				8, name,
				new String[] {publicId, systemId}
				);
		}
		catch (SAXException se)
		{
			// These DTD callbacks declare no checked exception, so a failure is wrapped as
			// unchecked; it reaches the catch in the parser thread and becomes a type 13 token.
			throw new RuntimeException(
				"SAXException at " + getLocation() + "\n  "
				+ XMLSyntax.getFullExceptionMessage(
					se, "   ", true
					)
				);
		}
	}

	public void unparsedEntityDecl(
		String name, String publicId, String systemId,
		String notationName)
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DTDHandler.unparsedEntityDecl("
				+ name + ", " + publicId + ", "
				+ systemId + ", " + notationName + ")"
				);
		try
		{
			// Type 9 carries the entity name, with public id, system id and notation name as its
			// datum.
			addToken(
				9, name,
				new String[] {publicId, systemId, notationName}
				);
		}
		catch (SAXException se)
		{
			throw new RuntimeException(
				"SAXException at " + getLocation() + "\n  "
				+ XMLSyntax.getFullExceptionMessage(
					se, "   ", true
					)
				);
		}
	}

	public void setDocumentLocator(Locator locator)
	{
		// The locator is attached to every later token and used by getLocation.
		this.locator = locator;
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler."
					+ "setDocumentLocator()"
				);
	}

	public void startDocument()
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.startDocument()"
				);
		addToken(1, null, null);
	}

	public void endDocument()
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.endDocument()"
				);
		// addToken sets finished after queuing this token, so a reader that empties the queue then
		// gets null instead of waiting.
		addToken(2, null, null);
	}

	public void startElement(String name, AttributeList atts)
		throws SAXException
	{
		if (debug)
		{
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.startElement("
				+ name
				+ (atts.getLength() == 0? ")" : ",")
				);
			if (atts.getLength() > 0)
			{
				int sz = atts.getLength();
				for (
					int i = 0;
					i < sz;
					i++
					)
					System.err.println(
						"                               "
						+ atts.getType(i) + " "
						+ atts.getName(i) + " = \""
						+ atts.getValue(i) + "\", "
						);
				System.err.println(
					"                               )"
					);
			}
		}
		// Type 3 carries the element name and attributes; addToken copies the list, because a SAX
		// parser may reuse the attribute object after the callback returns.
		addToken(3, name, atts);
	}

	public void endElement(String name)
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.endElement("
				+ name + ")"
				);
		addToken(4, name, null);
	}

	public void characters(char[] ch, int start, int length)
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.characters(\""
				+ XMLSyntax.getAsciiEscapeString(new String(ch, start, length))
				+ "\")"
				);
		// Copies only the reported range, since the parser may reuse ch after the callback; the
		// token owns its own array.
		char[] c = new char[length];
		System.arraycopy(ch, start, c, 0, length);
		addToken(5, null, c);
	}

	public void ignorableWhitespace(char[] ch, int start, int length)
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.ignorableWhitespace("
				+ XMLSyntax.getAsciiEscapeString(new String(ch, start, length))
				+ "\")"
				);
		char[] c = new char[length];
		System.arraycopy(ch, start, c, 0, length);
		// Type 6 tokens are dropped in addToken when supressIgnorableWhitespace is set.
		addToken(6, null, c);
	}

	public void processingInstruction(String target, String data)
		throws SAXException
	{
		if (debug)
			System.err.println(
				getLocation()
				+ "\n  DocumentHandler.processingInstruction("
				+ target + ", "
				+ XMLSyntax.getAsciiEscapeString(data)
				+ ")"
				);
		// Type 7 uses the target as its name and the data string as its datum.
		addToken(7, target, data);
	}

	public void warning(SAXParseException exception)
		throws SAXException
	{
		if (debug)
		{
			System.err.println(
				getLocation()
				+ "\n  ErrorHandler.warning("
				+ exception.getClass().getName()
				+ ","
				);
			System.err.println(
				"                       "
				+ exception.getMessage() + ")"
				);
		}

		// Warnings, errors and fatal errors become types 10, 11 and 12, with the SAXParseException
		// as the datum.
		addToken(10, "Warning", exception);
	}

	public void error(SAXParseException exception)
		throws SAXException
	{
		if (debug)
		{
			System.err.println(
				getLocation()
				+ "\n  ErrorHandler.error("
				+ exception.getClass().getName()
				+ ","
				);
			System.err.println(
				"                     "
				+ exception.getMessage() + ")"
				);
		}

		addToken(11, "Error", exception);
	}

	public void fatalError(SAXParseException exception)
		throws SAXException
	{
		if (debug)
		{
			System.err.println(
				getLocation()
				+ "\n  ErrorHandler.fatalError("
				+ exception.getClass().getName()
				+ ","
				);
			System.err.println(
				"                          "
				+ exception.getMessage() + ")"
				);
		}
		addToken(12, "Fatal Error", exception);
	}

	/**
	 * Routes each token to the error list, the queue or nowhere, and blocks the parser thread
	 * while the queue is full.
	 */
	private synchronized void addToken(
		int type, String name, Object datum
		)
		throws SAXException
	{
		// parser warnings and errors (but not the parser thread's own failure) may go to a separate list
		if (
			separateErrors
			&& type >= 10
			&& type != 13)
		{
			// Parser errors are kept even after finished is set; the error list has no size limit.
			errors.add(
				new XMLToken(
					locator, type, name, datum
					)
				);
			if (debug)
				System.err.println(
					"addToken() adding error to error"
					+ " list - errors = " + errors.size()
					);
		}
		else if (!finished)
		{
			// Ignorable whitespace is dropped before any buffer check, so it never blocks the
			// parser.
			if (
				type == 6
				&& supressIgnorableWhitespace)
			{
				if (debug)
					System.err.println(
						"addToken()"
						+" ignoreable whitespace"
						+" dropped"
						);
			}
			else
			{
				// Waits for a consumer's notify; an interrupt becomes a SAXException, which ends
				// parsing.
				if (tokens.size() >= bufferSize)
				{
					try
					{
						if (debug)
							System.err.println(
								"addToken()"
								+" sleeping"
								);
						wait();
						if (debug)
							System.err.println(
								"addToken()"
								+" awoken"
								);
					}
					catch (InterruptedException ie)
					{
						throw new SAXException(
							getLocation(), ie
							);
					}
				}
				// A consumer can be waiting only when the queue is empty, so a notify is needed
				// only then.
				if (tokens.size() == 0)
				{
					if (debug)
						System.err.println(
							"addToken()"
							+" notifying"
							);
					notify();
				}
				if (datum instanceof AttributeList)
					datum = 
						new AttributeListImpl(
							(AttributeList)datum
							);
				tokens.add(
					new XMLToken(
						locator, type, name, datum
						)
					);
				if (debug)
					System.err.println(
						"addToken()"
						+" token added"
						+" - buffer size = "
						+tokens.size()
						);
			}
		}
		else if (debug)
			System.err.println(
				"addToken()"
				+" token dropped"
				);
		// Set even when the token was dropped or diverted, so a reader stops waiting after the end
		// of the document or a thread failure.
		if (
			type == 13
			||
			type == 2
			)
			finished = true;
	}

	private String getLocation()
	{
		if (locator == null)
			return "null : ";
		String publicID = locator.getPublicId();
		String systemID = locator.getSystemId();
		return
			(publicID == null? "" : publicID + " : ")
			+ ""
			+ (systemID == null? "" : systemID + " : ")
			+ ""
			+ locator.getLineNumber()
			+ ":"
			+ locator.getColumnNumber()
			;
	}

	private String getLocationPad()
	{
		StringBuffer sb = new StringBuffer();
		int sz = getLocation().length();
		for (int i = 0; i < sz; i++)
			sb.append(' ');
		return sb.toString();
	}
}
