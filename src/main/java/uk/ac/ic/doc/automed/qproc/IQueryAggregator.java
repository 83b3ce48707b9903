package uk.ac.ic.doc.automed.qproc;

import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.p2p.UnsuccessfulReplyException;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.protocol.model.PeerDescription;

/**
 * This is the interface which must be implemented by the query aggregator.<br>
 * <br> <i>
 *  Classes implementing this interface will contain 
 *  the method to manage a distributed query.
 * <i> 
 * 
 */
public interface IQueryAggregator {

  /**
   * This is the method that runs a query on a local source.
   * 
   * @param aqlQuery The AQL version of the query to be reformulated.
   * @param schema The schema on which the query is expressed.
   * @param srcColName The name of the source where the query has to be evaluated.
   * @param queryId The id of the query.
   * @return The ASG of the result of the query.
   * @throws UnsuccessfulReplyException If query evaluation fails.
   * @throws CommunicationException If some communication errors arise in the 
   * interaction with the local source.
   */
  public ASG getQueryResults(String aqlQuery, String schema, String srcColName, 
          String queryId) throws UnsuccessfulReplyException,
                                    CommunicationException;
  /**
   * This method run a query on a set of peer<br>
   * @param aqlQuery The AQL version of the query to be reformulated.
   * @param nrCollection The name of the incoming schema of an eventual 
   * reformulation process on the query itself.
   * @param pd The {@link PeerDescription}'s array.
   * @param qproc_conf The query processor's configuration.
   * @return A map of the query results.
   * @throws uk.ac.ic.doc.automed.p2p.UnsuccessfulReplyException
   * @throws uk.ac.ic.doc.automed.p2p.communication.CommunicationException
   * @throws uk.ac.ic.doc.automed.qproc.QueryResultException
   */
  public Map getQueryResults(String aqlQuery, String nrCollection,
          PeerDescription[] pd, QueryProcessorConfiguration qproc_conf)
          throws UnsuccessfulReplyException, CommunicationException, 
                                              QueryResultException;

}
