package uk.ac.ic.doc.automed.p2p;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.MessagingService;
import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.protocol.P2PConstants;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Checks replies, and sends a peer's messages to the directory service peer of
 * its domain.
 */
public class MessageHandler {

  /**
   * Checks that a reply has the expected performative.
   *
   * @throws ErrorReplyException   if the reply is an "error"
   * @throws FailReplyException    if the reply is a "fail"
   * @throws IllegalReplyException if there is no reply or it has another performative
   */
  public static void validateReply(AbstractMessage reply, String expectedPerformative)
        throws UnsuccessfulReplyException {
    // A missing reply is an IllegalReplyException with the context "no reply".
    if (reply == null)
      throw new IllegalReplyException("no reply", "expected a " + expectedPerformative + " reply");
    String perf = reply.getPerformative();
    // Checked first, so passing ERROR or FAIL as expected accepts such a reply.
    if (perf.equals(expectedPerformative))
      return;
    if (perf.equals(P2PConstants.ERROR))
      throw new ErrorReplyException(reply);
    if (perf.equals(P2PConstants.FAIL))
      throw new FailReplyException(reply);
    throw new IllegalReplyException(reply.getContext(), "expected a " + expectedPerformative
          + " reply but got " + perf);
  }

  /**
   * Registers a schema of a peer with the directory service peer of the peer's
   * domain: the schema goes as an object tree, under its public name, and the
   * directory answers "confirm".
   *
   * @param peerName    the peer that holds the schema
   * @param schemaName  the name of the schema in the peer's repository
   * @param globalName  the public name of the schema, or null to use schemaName
   * @param description a description of the schema
   */
  public void publishSchema(String peerName, String schemaName, String globalName, String description)
        throws AutoMedException {
    // Looked up locally by schemaName; globalName is only the published name.
    Schema schema = Schema.getSchema(schemaName);
    Map content = new HashMap();
    content.put(P2PConstants.SCHEMA, globalName != null ? globalName : schemaName);
    content.put(P2PConstants.DESCRIPTION, description);
    content.put(P2PConstants.AUTOMED_OBJECTS, TreeNode.createTree(schema));
    AbstractMessage msg = Util.getAdvertiseRequest(peerName, "dsp", P2PConstants.SCHEMA_REGISTRATION, content);
    // An unknown peer name falls back to the first domain of the file, as getConfigKey does.
    AppToolKit.NodeConfig cfg = AppToolKit.getConfig(AppToolKit.getConfigKey(peerName));
    // A new service per publication, with the domain's protocol and the application's socket
    // properties.
    MessagingService ms = new MessagingService(cfg.getCommProtocol(), AppToolKit.getCommProperties());
    AbstractMessage reply = ms.doSimpleAnonymousRequest(msg, cfg.getServerAddress(), cfg.getServerPort());
    // The directory must answer "confirm"; a fail or error reply throws.
    validateReply(reply, P2PConstants.CONFIRM);
  }
}
