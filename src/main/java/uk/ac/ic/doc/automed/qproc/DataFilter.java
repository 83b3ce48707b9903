package uk.ac.ic.doc.automed.qproc;

import java.util.Properties;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.util.RuntimeParameters;

/**
 * This interface contains the methods definition to modify the data <br>
 * (query and query results).<br>
 * <br> <i>
 *   Classes implementing this interface filter a query request and <br> 
 *   its result data.
 *   <br> 
 * <i> 
 * 
 */
public interface DataFilter {

  
  /**
   * It's the method used to "marks" the whole set of 
   * tuples of the query result data with the metadata 
   * requirement desired.
   * 
   * @param inqr The ASG of the query results.
   * 
   * @param runtimeParameters The model runtimeParameters.
   * 
   * @return the filtered query result ASG
   * 
   * @throws NotFoundException if some specific metadata are referrd 
   * but not are available.
   * 
   * @throws QueryResultException if the managed data are inconsistent or
   * not as expected.
   * 
   */
  ASG filterResult(ASG inqr, RuntimeParameters runtimeParameters)
          throws NotFoundException, QueryResultException;
  
  
  /**
   * It's the method used to filter the query to be evaluated.
   * 
   * @param query the ASG of the query to be evaluated.
   * 
   * @param runtimeParameters The model runtimeParameters.
   * 
   * @return the {@link ASG} representing the filtered query  
   * 
   * @throws NotFoundException if some required metadata has not been
   * found.
   * @throws uk.ac.ic.doc.automed.qproc.QueryResultException 
   */
  ASG filterQuery(ASG query, RuntimeParameters runtimeParameters)
          throws NotFoundException, QueryResultException;
  
  
  /**
   * This method allows to get some filter results information.
   *  
   * @return the {@link Properties} set.
   */
  Properties getFilterResult();
  
}
