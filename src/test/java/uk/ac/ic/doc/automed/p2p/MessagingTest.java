package uk.ac.ic.doc.automed.p2p;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.AbstractServer;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.p2p.communication.ServerFactory;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.tree.PathwayDescriptionObjectBuilder;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.PathwayAbstraction;
import uk.ac.ic.doc.automed.reps.PersistentObject;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaTest;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * Messages and object trees through XML, and requests with their replies over TCP and UDP on
 * the loopback address.
 */
public class MessagingTest {

	/**
	 * A new Properties object is built on each call. The largest message sent here, 98304
	 * characters, is well under the buffer_size of 1000000.
	 */
	private static Properties props() {
		Properties p = new Properties();
		p.setProperty("buffer_size", "1000000");
		p.setProperty("num_workers", "2");
		p.setProperty("time_out", "10000");
		return p;
	}

	/** A server on a free port that answers each ask with a tell of the same content. */
	private static int startEchoServer(String protocol) throws Exception {
		// Port 0 is passed in place of a fixed port, and the port actually bound is read back from
		// getServerPort.
		AbstractServer server = ServerFactory.getServerInstance(new AbstractRequestListener() {
			public byte[] handleRequest(byte[] request, ResponseHandler out) throws CommunicationException {
				try {
					AbstractMessage m = Util.getMessageFromBytes(request);
					// The reply keeps the request id, context and content, and takes the asker as
					// its receiver with echo as sender. Only the performative changes, from ask to
					// tell.
					out.serialiseOutput(new AbstractMessage("tell", m.getRequestId(), "echo", m.getSender(),
							m.getContext(), m.getContent()));
				} catch (Exception e) {
					// Any failure while parsing the request or writing the reply reaches the
					// server as a CommunicationException.
					throw new CommunicationException("echo failed", e);
				}
				// The reply is the one written to out above; no response bytes are returned.
				return null;
			}
		}, 0, protocol, props());
		// The server is run by a TimedThread named after the protocol, for example "tcp echo".
		new TimedThread(protocol + " echo", 0, server, true);
		return server.getServerPort();
	}

	@Test
	public void messageAndObjectTreeRoundTripThroughXML() throws Exception {
		// Each kind of content value is checked separately after the round trip: string, list,
		// nested map and object tree.
		Map content = new HashMap();
		content.put("schema", "s1");
		content.put("my_items", Arrays.asList(new String[] {"a", "b"}));
		Map constraints = new HashMap();
		constraints.put("quality", "5");
		content.put("constraints", constraints);
		content.put("automed_objects_1",
				TreeNode.createTree(new PathwayDescription("p1", "pub", "ds1", "<t/>", "0.5")));
		AbstractMessage msg = new AbstractMessage("ask", "7", "anna", "boris", "pathway_abstract", content);

		// getBytes and getMessageFromBytes form the XML round trip under test.
		AbstractMessage back = Util.getMessageFromBytes(msg.getBytes());
		assertEquals("ask", back.getPerformative());
		assertEquals("7", back.getRequestId());
		assertEquals("boris", back.getReceiver());
		assertEquals("pathway_abstract", back.getContext());
		assertEquals("s1", back.getContent().get("schema"));
		assertEquals(Arrays.asList(new String[] {"a", "b"}), back.getContent().get("my_items"));
		assertEquals(constraints, back.getContent().get("constraints"));
		// The tree under automed_objects_1 comes back as a Root, and
		// PathwayDescriptionObjectBuilder rebuilds PathwayDescription objects from it.
		List pwds = new PathwayDescriptionObjectBuilder((Root) back.getContent().get("automed_objects_1"))
				.createAutoMedObjectsFromTree();
		PathwayDescription pwd = (PathwayDescription) pwds.get(0);
		// The persistent attributes are compared, not the two objects, because the rebuilt
		// description is a separate instance.
		assertEquals(new PathwayDescription("p1", "pub", "ds1", "<t/>", "0.5").getPersistentAttributes(),
				pwd.getPersistentAttributes());
	}

	/** Two pathways between the same schemas, as a peer packs them for its data source's tree. */
	@Test
	public void eachPathwayBetweenTwoSchemasKeepsItsPlaceInTheTree() throws Exception {
		// The nanoTime suffix gives each run its own model and schema names.
		String n = "pa" + System.nanoTime();
		Construct table = SchemaTest.sqlModel(n).getConstruct("table");
		Schema a = Schema.createSchema(n + "a"), b = Schema.createSchema(n + "b");
		a.createSchemaObject(table, new Object[] {"person"});
		b.createSchemaObject(table, new Object[] {"person"});
		// First pathway: a is joined to b by an ident transformation.
		a.applyIdentTransformation(b);
		// Second pathway: add <<x>> to a, delete it again, then ident to b. This gives a second,
		// distinct route between a and b.
		Schema a1 = a.applyAddTransformation(table, new Object[] {"x"}, "[]", null);
		a1.applyDeleteTransformation(a1.getSchemaObject("<<x>>"), "[]", null).applyIdentTransformation(b);
		List pws = PathwayAbstraction.findAllPathways(a, b);
		Root root = TreeNode.createTree((PersistentObject[]) pws.toArray(new PersistentObject[0]));
		// Both pathways found by findAllPathways must appear as separate children of the
		// PathwayAbstraction collection, which makes 2.
		assertEquals(2, root.getCollectionForClass(PathwayAbstraction.class).getChildren().size());
	}

	@Test
	public void replyOfAnotherPerformativeIsRefused() throws Exception {
		// A tell is accepted when a tell is expected, so no exception is raised here.
		MessageHandler.validateReply(Util.getTellMessage("a", "b", "c", new HashMap()), "tell");
		// expected[i] pairs with perf[i]: error maps to ErrorReplyException, fail to
		// FailReplyException, and confirm to IllegalReplyException.
		Class[] expected = {ErrorReplyException.class, FailReplyException.class, IllegalReplyException.class};
		String[] perf = {"error", "fail", "confirm"};
		for (int i = 0; i < perf.length; i++) {
			try {
				MessageHandler.validateReply(Util.getMessage(perf[i], "a", "b", "c", new HashMap()), "tell");
				fail(perf[i] + " accepted");
			} catch (UnsuccessfulReplyException e) {
				// Comparing getClass checks the exact exception class; catching the supertype
				// alone would let a wrong subclass pass.
				assertEquals(expected[i], e.getClass());
			}
		}
		try {
			// A missing reply is refused with IllegalReplyException.
			MessageHandler.validateReply(null, "tell");
			fail("no reply accepted");
		} catch (IllegalReplyException e) {
		}
	}

	@Test
	public void requestAndReplyOverTCPAndUDPIncludingFragments() throws Exception {
		// 3 * 32768 = 98304 'x' characters, so the large message spans three 32768-character
		// blocks.
		char[] big = new char[3 * 32768];
		Arrays.fill(big, 'x');
		for (String protocol : new String[] {"tcp", "udp"}) {
			// Each protocol gets its own echo server on its own port.
			int port = startEchoServer(protocol);
			for (String text : new String[] {"hello", new String(big)}) {
				Map content = new HashMap();
				content.put("text", text);
				// A new MessagingService is made for each request, with the same settings as the
				// server.
				AbstractMessage reply = new MessagingService(protocol, props()).doSimpleAnonymousRequest(
						Util.getAskRequest("me", "echo", "test", content), "127.0.0.1", port);
				// The protocol name is the assertion message, so a failure shows whether TCP or
				// UDP broke.
				assertEquals(protocol, "tell", reply.getPerformative());
				assertEquals(protocol, text, reply.getContent().get("text"));
			}
		}
	}
}
