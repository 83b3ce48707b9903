/*
 * Evaluates a query graph by finding its $wrapper calls with three arguments, evaluating a copy of
 * each on its own thread, and joining the results into one bag. identifySubqueries walks the tree
 * first and fills the wrappers list. evaluateSubqueries then rewrites each copied cell in place
 * with its result, or with an empty list when its evaluation fails. evaluate builds a Bag from
 * those cells and makes the root of the incoming graph mimic it. A query that fails on some
 * sources still succeeds, but failure on all of them raises an error.
 */
package uk.ac.ic.doc.automed.p2p.qproc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import uk.ac.ic.doc.automed.p2p.qproc.reformulate.ReformulationAlgorithmFactory;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationException;
import uk.ac.ic.doc.automed.qproc.eval.QueryEvaluationProvider;
import uk.ac.ic.doc.automed.util.Debugger;

/**
 * Query processor and evaluator for
 * querying 'plain' data.
 * 
 * Each $wrapper subquery is evaluated concurrently and the results
 * are combined into a single bag.
 * 
 */
public class SMRQueryProcessor extends QueryProcessor {

    protected Logger _logger = QProcLogger.getLogger();

    private static final long QPROC_MIN_TIME = 500;

    protected long afterSubmit;
    protected long afterQR;
    protected long afterVU;
    protected long afterLO;
    protected long afterQAFP;
    /**
     * evaluate records the wall-clock time here once the combined bag has been copied into the
     * root.
     */
    protected long afterEv;

    protected long beforeTranslation;
    protected long afterTranslation;

    /**
     * Returns the simple class name of each registered reformulation algorithm, in the factory's
     * order; for "a.b.Foo" everything up to the last dot is cut, giving "Foo", and a name with no
     * dot is kept whole because lastIndexOf gives -1.
     */
    public static Object[] getSMRReformulatorAlgorithmNames(){
        Class[] algorithms = ReformulationAlgorithmFactory.algorithms;
        String[] algoNames = new String[algorithms.length];
        for (int i=0; i<algorithms.length;i++ ) {
            Class cls = algorithms[i];
            String clsName = cls.getName();
            algoNames[i] = clsName.substring(clsName.lastIndexOf(".")+1);
        }
        return algoNames;
    }

    /**
     * The default is whichever algorithm comes first in the factory's array, shortened the same
     * way as in getSMRReformulatorAlgorithmNames.
     */
    public static String getDefaultReformulatorAlgorithmName() {
        String clsName = ReformulationAlgorithmFactory.algorithms[0].getName();
        return clsName.substring(clsName.lastIndexOf(".")+1);
    }

    /**
     * Static, so every processor instance appends to the same list.
     */
    private static List idLog = new LinkedList();

    public static void insertIDLog(String id){
        idLog.add(id);
    }

    /**
     * Creates a query processor instance.
     */
    public SMRQueryProcessor() {
        _logger.fine("[SMRQueryProcessor] Constructor.");
    }

    @Override
    protected void evaluate(final ASG g, final QueryProcessorConfiguration qpc) throws QProcException {
        final int dSect = 20;
        try {
            _logger.fine("[SMRQueryProcessor] Evaluate method.");

            List asgs = concurrentEvaluation(g, qpc);

            try {
                // create a new ASG from the evaluated subquery results
                ASG result = ASG.toASGCollection(new ArrayList(asgs), "Bag");
                // evaluate returns nothing, so the result reaches the caller only by turning the
                // root of g into the combined bag.
                g.root().mimicThisCell(result.root());
            }
            catch (OutOfMemoryError e) {
                e.printStackTrace();
                throw e;
            }

            afterEv = System.currentTimeMillis();

        } catch (Exception e) {
            // Every other failure, including a QueryEvaluationException from concurrentEvaluation,
            // reaches the caller as a QProcException.
            throw new QProcException("Evaluation of the query failed", e);
        }
    }


    protected List concurrentEvaluation(final ASG g,
                                                final QueryProcessorConfiguration qpc)
            throws QueryEvaluationException {
        // evaluate subqueries...
        final List wrappers = new LinkedList();
        final Cell rc = g.root();
        try {
            identifySubqueries(rc.getAnnotationID(), rc, wrappers, qpc);
            evaluateSubqueries(wrappers, qpc);

            // By now each copied wrapper cell has been overwritten by its own task, so this list
            // holds the per-source results.
            return wrappers;
        }
        catch(Exception ex) {
            throw new QueryEvaluationException("Query evaluation failed.", ex);
        }
    }

    private void evaluateSubqueries(final List wrappers, final QueryProcessorConfiguration qpc)
            throws QueryEvaluationException {
        _logger.fine("[SMRQueryProcessor] Evaluate subqueries method.");

        final int dSect = 20;
        // With no $wrapper subqueries the size is zero, which newFixedThreadPool rejects with
        // IllegalArgumentException; concurrentEvaluation then wraps that as a
        // QueryEvaluationException.
        int numThreads = wrappers.size();

        int maxThreads = numThreads;

        _logger.info("[SMRQueryProcessor] Execute query over "+numThreads+" sources");
        // One thread per source, so every subquery starts at once.
        ExecutorService tc = Executors.newFixedThreadPool(maxThreads);
        Future[] queryTasks = new Future[numThreads];
        Iterator it = wrappers.iterator();
        // A one-element array lets the anonymous tasks increment a counter, since captured locals
        // cannot be reassigned.
        final int[] successCount = new int[1];

        int i = 0;
        while (it.hasNext()) {
            final String tn = "qtask_"+i;
            queryTasks[i] = tc.submit(
                    new Callable() {
                        // This field initializer runs when the Callable is built, on the
                        // submitting thread inside the loop, so task i takes the i-th wrapper in
                        // list order.
                        final Cell c = (Cell) it.next();
                        ASG new_g = new ASG(c, false);

                        @Override
                        public Object call() {
                            try {
                                try {
                                    _logger.fine("[SMRQueryProcessor] - time: "+System.currentTimeMillis()+ " [+] START "+tn +
                                            " source: "+c.toString());
                                    // Each task gets its own provider for the evaluator named in
                                    // the configuration.
                                    QueryEvaluationProvider _evalProvider = QueryEvaluationFactory.getProviderInstance(qpc.getEvaluator(), qpc);
                                    _evalProvider.evaluate(new_g, qpc);
                                    // Copying the evaluated root into c is how the result gets
                                    // back into the wrappers list; the Future value is never read.
                                    c.mimicThisCell(new_g.root());
                                    _logger.fine("[SMRQueryProcessor] - time: "+System.currentTimeMillis()+ " [-] END "+tn);
                                    successCount[0]++;
                                } catch (QueryEvaluationException e) {
                                    if (Debugger.atSectionDebugLevel(dSect, 1))
                                        uk.ac.ic.doc.automed.util.Logger.getConsole().println("[SMRQueryProcessor] Task "+tn+" failed: "+e.getMessage()+" --> using empty result");
                                    // A failed source becomes an empty list, so the bag still has
                                    // one entry per source and the success count is left
                                    // unchanged.
                                    c.mimicThisCell(ASG.emptyList().root());
                                }
                            }
                            catch (Throwable e) {
                                // a failed task simply contributes no result
                            }
                            return null;
                        }
                    });
            _logger.fine("[SMRQueryProcessor] - created query task "+tn);
            i++;
        }
        // shutdown accepts no new tasks but lets the submitted ones finish; the loop below polls
        // every 100 ms until all are done.
        tc.shutdown();
        _logger.info("[SMRQueryProcessor] Waiting for query tasks to complete...");
        while (!tc.isTerminated()) {
            try {
                if (Debugger.atSectionDebugLevel(dSect, 1))
                    uk.ac.ic.doc.automed.util.Logger.getConsole().print(".");
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt is only printed, and the wait carries on.
                ex.printStackTrace();
            }


        }
        if (Debugger.atSectionDebugLevel(dSect, 1)) {
            uk.ac.ic.doc.automed.util.Logger.getConsole().println("\n[SMRQueryProcessor] Success rate: " + successCount[0] + "/" + numThreads);
        }
        // For example, with three sources and one success the rate is 1/3 and no error is raised,
        // and the bag holds one result and two empty lists.
        if (successCount[0]==0)
            throw new QueryEvaluationException("Execution of query failed on all sources");
    }

    /**
     * Only apply cells are searched further, left branch before right, so wrappers keep their
     * left-to-right order; a matching $wrapper is copied whole and not searched, so wrappers
     * nested inside it are not collected separately.
     */
    private void identifySubqueries(String rootQueryID, 
                        Cell c, final List wrappers, final QueryProcessorConfiguration qpc)
                        throws ProviderInitialisationException {
        if (c == null) {
            return; // no recursion on null
        }
        if (c.representsFunction("$wrapper",3)) {
            wrappers.add(c.copyOfGraph());
        }
        else {
            if (c.isApply()) {
                identifySubqueries(rootQueryID, c.l(), wrappers, qpc);
                identifySubqueries(rootQueryID, c.r(), wrappers, qpc);
            }
        }
    }

}
