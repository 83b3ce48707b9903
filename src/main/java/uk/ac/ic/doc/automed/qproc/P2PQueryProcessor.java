/*
 * Extends the base query processor so that, under the virtual reformulator, each list
 * comprehension in a query tree is rewritten in place as an application of the P2P wrapper. Each
 * rewritten comprehension is evaluated concurrently on its own provider and overwritten with its
 * result before the whole tree goes to the configured evaluator. identifySubqueries does the
 * rewriting and fills a map from cell to provider, and evaluateSubqueries runs that map through a
 * ConcurrencyController. A static ID log, fed by insertIDLog and by the rewriting, lets
 * checkQueryLoop report whether a root ID was seen before.
 */
package uk.ac.ic.doc.automed.qproc;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.ProviderInitialisationException;
import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.evaluate.QueryEvaluationFactory;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationException;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationProvider;
import uk.ac.ic.doc.automed.qproc.refo.VirtualReformulationProvider;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.thread.ConcurrencyController;
import uk.ac.ic.doc.automed.wrappers.P2PWrapper;

/**
 * This is a P2P specialisation of the {@link QueryProcessor} class.<br>
 * <br><i> 
 * This class extends the {@link QueryProcessor} class in order to handle 
 * the peculiarities of the P2P model manager 
 * <i>
 * 
 */
public class P2PQueryProcessor extends QueryProcessor {

  /**
   * The query processor Logger
   */
  protected Logger _logger = QProcLogger.getLogger();
  
  

  /**
   * The minimal amount of time to consider to send a new query
   */
  private static final long QPROC_MIN_TIME = 500;
  
  /**
   * Caps the controller's pool: for example, 3 subqueries run on 3 threads, 12 on 5.
   */
  private static final int MAX_NUMBER_OF_CONCURRENT_THREAD = 5;
  
  /**
   * Shared by every instance; entries are only ever added, so the log grows for the life of the
   * class.
   */
  private static List idLog = new LinkedList();
  
  public static void insertIDLog(String id)
  {
    idLog.add(id);
  }
  
  /**
   * Creates a new instance of P2PQueryProcessor
   */
  public P2PQueryProcessor() {
    _logger.fine("[P2PQueryProcessor] Constructor.");
  }

  /**
   * With the virtual reformulator, list comprehensions are first evaluated concurrently, then the
   * whole query goes to the configured evaluator. An OutOfMemoryError, or a
   * ProviderInitialisationException raised while finding subqueries, is printed and rethrown as a
   * QProcException.
   */
  @Override
  protected void evaluate(ASG query, QueryProcessorConfiguration qpc)
  						throws QProcException {
    int dSect = 20;
    try {    
      _logger.fine("[P2PQueryProcessor] Evaluate method.");
      qpc.getRuntimeParameters();

      // Only under the virtual reformulator are comprehensions split out and pre-evaluated: the
      // map is filled by walking from the root, then every entry is evaluated before the outer
      // evaluation sees the tree.
      if(qpc.getReformulator().equals(VirtualReformulationProvider.class.getName())) {
        Map queries_evaluators = new HashMap();
        Cell rc = query.root();
        identifySubqueries(rc.getAnnotationID(), rc, queries_evaluators, qpc);
        try {
          evaluateSubqueries(queries_evaluators, qpc);
        } 
        catch(QueryEvaluationException ex) {
          throw new QProcException("Query evaluation failed.",ex);
        }
      }

      // On the virtual path each comprehension cell now holds either its result or an empty list,
      // so the evaluator receives the rewritten tree.
      try {
        QueryEvaluationProvider _evalProvider = QueryEvaluationFactory.getProviderInstance
                (qpc.getEvaluator(), qpc);
        _evalProvider.evaluate(query, qpc);
      } catch(OutOfMemoryError e) {                
          e.printStackTrace();
          throw new QProcException("Query evaluation failed." + e);
      }    
      catch(QueryEvaluationException e) {
        throw new QProcException("Query evaluation failed.", e);
      }
      catch(ProviderInitialisationException e) {
        throw new QProcException("Could not find a query evaluator." + e);
      }

    } catch (ProviderInitialisationException e) {
      // Reached when identifySubqueries cannot obtain a provider.
      e.printStackTrace();
      throw new QProcException("Could not find a query evaluator." + e);
    }
  }

  /**
   * True only when a TTL is set and shorter than 500 ms: a TTL of 300 gives true, 500 or 1000 give
   * false, and any negative value gives false.
   */
  protected boolean checkTimeExceeded(QueryProcessorConfiguration qpc)
  {
    long ttl = qpc.getRuntimeParameters().getLongParameter
                                 ("qproc.cache.resultTTL");
    if(ttl > -1)
      return ttl < QPROC_MIN_TIME;
    else
      return false;
  }

  /**
   * True when the root's annotation ID is already in the shared log, whether it was added through
   * insertIDLog or by a wrapper rewrite.
   */
  protected boolean checkQueryLoop(ASG query, QueryProcessorConfiguration qpc)
  {
    String id = query.root().getAnnotationID();
    return idLog.indexOf(id) >= 0;
  }
  
  /**
   * Runs one task per map entry, at most five at once. A failing source yields an empty list.
   * Throws only when no task succeeds; an empty map returns at once.
   */
  private void evaluateSubqueries(Map evaluators, QueryProcessorConfiguration qpc)
                            throws QueryEvaluationException
  {
    _logger.fine("[P2PQueryProcessor] Evaluate subqueries method.");
    int policy = 3;

    int dSect = 20;
    int numThreads = evaluators.size();   
    int maxThreads = Math.min(MAX_NUMBER_OF_CONCURRENT_THREAD, numThreads);
    _logger.info("[P2PQueryProcessor] Execute query over " + numThreads + " sources");
    if(numThreads == 0)
      return;
    uk.ac.ic.doc.automed.util.thread.ConcurrencyController tc =
            new uk.ac.ic.doc.automed.util.thread.ConcurrencyController(maxThreads, policy);

    Future[] queryTasks = new Future[numThreads];
    Iterator it = evaluators.entrySet().iterator();
    // A one-element array lets the anonymous tasks increment a counter that the method reads after
    // all tasks finish.
    final int[] successCount = new int[1]; // number successful evaluations

    int i = 0;
    while(it.hasNext()) {
      final String tn = "qtask_" + i;

       queryTasks[i] = tc.createTask(tn, new Callable()  {

        // These initialisers run when the anonymous task is constructed, inside this loop pass, so
        // each task takes exactly the next map entry and the iterator advances once per pass.
        Map.Entry e = (Map.Entry)it.next();
        final Cell cell = (Cell)e.getKey();
        final ASG new_g = new ASG(cell, false);
        final QueryEvaluationProvider _evalProvider = 
                      (QueryEvaluationProvider) e.getValue();
        
        @Override
        public Object call() {
          try {
                      try {
              _logger.fine("[P2PQueryProcessor]" +
                                    " - time: " + System.currentTimeMillis() +
                                   " [+] START " + tn + " source: " + cell.toString());
              // clones the properties (since the processing is concurrent)
              QueryProcessorConfiguration cqpc = (QueryProcessorConfiguration)qpc.clone();
              System.out.println("P2PQueryProcessor: qid before evaluation " + 
                                      new_g.root().getAnnotationID());
              // The task evaluates a new ASG built from the cell on a cloned configuration. It
              // then copies the result root back into the cell, which is the same object the outer
              // query tree holds.
              _evalProvider.evaluate(new_g, cqpc);
              // copies the evaluated result into the original cell
              cell.mimicThisCell(new_g.root());
              // collects results quality measures and timing info
              Properties resQual = cqpc.getResultQuality();
              qpc.setResultQuality(resQual);
              if(Debugger.atSectionDebugLevel(dSect, 8))
              {
                uk.ac.ic.doc.automed.util.Logger.getConsole().println
                    ("[P2PQueryProcessor] Task " + tn + " result quality: \n");
                resQual.list(uk.ac.ic.doc.automed.util.Logger.getConsole());
              }
              _logger.fine("[P2PQueryProcessor]" +
                                  " - time: " + System.currentTimeMillis() +
                                   " [-] END " + tn);
              // Counted only after the result is copied and its quality recorded, so a task that
              // throws before this point is not a success.
              ++successCount[0];
            } catch (QueryEvaluationException e) {
              if(Debugger.atSectionDebugLevel(dSect, 1))
              {
                uk.ac.ic.doc.automed.util.Logger.getConsole().println
                          ("[P2PQueryProcessor] Task " + tn + 
                                             " failed: " + e.getMessage() +
                                             " --> using empty result");
              }
              // A failing source is replaced by an empty list instead of aborting, so the
              // remaining sources still contribute.
              cell.mimicThisCell(ASG.emptyList().root());
            }
          } catch(Throwable e) {
          }
          return null;
        }
      });
      _logger.fine("[P2PQueryProcessor] - created query task " + tn);
      ++i;
    }
    // No more tasks are submitted. The loop below polls for completion every 100 ms; an
    // interruption is printed and polling continues.
    tc.shutdown();
    _logger.info("[P2PQueryProcessor] Waiting for query tasks to complete...");
    while(!tc.isCompleted()) {
    	 try {
                if(Debugger.atSectionDebugLevel(dSect, 1))
                   uk.ac.ic.doc.automed.util.Logger.getConsole().print(".");
                Thread.sleep(100);
    	 } catch(InterruptedException ex){
    	 ex.printStackTrace();
    	 }
    }
    if(Debugger.atSectionDebugLevel(dSect, 1))
      uk.ac.ic.doc.automed.util.Logger.getConsole().println
              ("\n[P2PQueryProcessor] Success rate: " 
                                       + successCount[0] + "/" + numThreads);
    // Partial failure is tolerated: with 4 sources and 1 success the method returns normally, and
    // only 0 of 4 throws.
    if(successCount[0] == 0) {
      throw new QueryEvaluationException("Execution of query failed on all sources");
    }
  }

  /**
   * Walks apply cells depth-first through their left and right children. A list comprehension is
   * not descended into; it is replaced in place by the wrapper application, and that same cell
   * object is mapped to a new provider instance. Cells of any other kind are ignored.
   */
  private void identifySubqueries(String rootQueryID, Cell cell, Map evaluators, 
                         QueryProcessorConfiguration qpc) 
                                 throws ProviderInitialisationException
  {
    _logger.fine("[P2PQueryProcessor] Identify subqueries method.");
    if(cell == null)
      return;
    if(cell.representsListComprehension()) {
      cell.explore();
      // wraps the comprehension in an application of the P2P wrapper
      Cell wrapper = new Cell(8, "$wrapper");
      Cell wrapperID = new Cell(13, P2PWrapper.class.getName());
      Cell query = cell.copyOfGraph();
      Cell wcell =  new Cell(1,
                new Cell(1, wrapper, wrapperID),
                             query);
      QueryEvaluationProvider _evalProvider = 
              QueryEvaluationFactory.getProviderInstance(qpc.getEvaluator(), qpc);
      _logger.fine("P2PQueryProcessor: \n\t wrapper query: " +
                          wcell.toString() +  "\n\t id: " + cell.getAnnotationID());
      // The wrapper's annotation ID is logged so checkQueryLoop can recognise it later.
      idLog.add(wcell.getAnnotationID());
      cell.mimicThisCell(wcell.copyOfGraph());
      evaluators.put(cell, _evalProvider);
    } else if(cell.isApply()) {
      identifySubqueries(rootQueryID, cell.l(), evaluators, qpc);
      identifySubqueries(rootQueryID, cell.r(), evaluators, qpc);
    }
  }

  /**
   * Same traversal as identifySubqueries, but it maps each comprehension cell to a provider
   * without rewriting it.
   */
  private void buildEvaluatorMap(Cell cell, Map evaluators, QueryProcessorConfiguration qpc)
                                 throws ProviderInitialisationException
  {
    if(cell == null)
      return;
    if(cell.representsListComprehension()) {      
      QueryEvaluationProvider _evalProvider = 
              QueryEvaluationFactory.getProviderInstance(qpc.getEvaluator(), qpc);    
      evaluators.put(cell, _evalProvider);
    } else if(cell.isApply()) {
      buildEvaluatorMap(cell.l(), evaluators, qpc);
      buildEvaluatorMap(cell.r(), evaluators, qpc);
    }
  }
}
