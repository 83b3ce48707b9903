package uk.ac.ic.doc.automed.p2p;

import java.util.Map;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;

/**
 * The results of a query evaluated by other peers, as read from their reply.
 */
public class QueryResultDescription {

  private Map _resultSet;

  /**
   * @param reply the reply to the query
   * @throws UnsuccessfulReplyException if the reply is a "fail" or an "error", or is missing
   */
  public QueryResultDescription(AbstractMessage reply) throws UnsuccessfulReplyException {
    // Validated before the content is read, so a fail, error or missing reply throws instead of
    // giving an empty result.
    MessageHandler.validateReply(reply, "tell");
    // Without this key the result set is null.
    _resultSet = (Map) reply.getContent().get("qproc.query.resultmap");
  }

  /**
   * @return the result of each peer (an ASG or the result text) by peer name, or
   *         null when the reply holds none
   */
  public Map getResultSet() {
    return _resultSet;
  }
}
