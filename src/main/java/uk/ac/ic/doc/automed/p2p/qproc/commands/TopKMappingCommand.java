/*
 * Ranks and fetches the top-k query mappings for the current query plan across peers, then shows
 * them in the GUI. actionPerformed clears earlier results and hands off to rankTopKDistributed,
 * which on a worker thread gets coverage sets (cached on the result, built from its edge-to-peer
 * map, or gathered from peers in parallel). It picks the best-ranked sets until their estimated
 * yield reaches k, splits k among them and derives a fetch size per edge for each. fetchMappings
 * then asks each peer for mappings on its edges and joins them into query mappings per coverage
 * set, which are ranked, sorted and shown up to k. Swing updates are posted to the event thread
 * with invokeLater, and timings go to the result's accounting.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.qproc.QProcToolKit;
import uk.ac.ic.doc.automed.p2p.qproc.model.ObjectMapping;
import uk.ac.ic.doc.automed.p2p.qproc.model.QueryMapping;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerMain;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult.CoverageSet;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.NumberToolkit;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

public class TopKMappingCommand extends GCommand {
	/**
	 * Debug section number passed to every Debugger check in this class.
	 */
	private static final int section = 20;
	
	public TopKMappingCommand(GraphViz gviz)
	{
		super(gviz);
		mode = 2;		
		cmdID = "TopKMappings";
	}
	
	/**
	 * Shared formatter set to at most ten fraction digits in showStatus; NumberFormat is not
	 * thread-safe, and here it is only reached from a task posted to the event thread.
	 */
	private NumberFormat fmt = NumberFormat.getInstance();

	/**
	 * Does nothing when the view has no model or the model holds no planner result. Otherwise it
	 * reads k from the app parameters, drops the mappings and top-k display of any earlier run,
	 * and starts the background ranking, returning at once.
	 */
	public void actionPerformed(java.awt.event.ActionEvent evt)
	{
		QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel();
		KQueryMain kmain = (KQueryMain)gviz.getAppContext();
		if (gmodel!=null) {
			QueryPlannerResult qpresult = gmodel.getQueryPlannerResult();
			if (qpresult!=null) {
				int k = kmain.getParameters().getIntParameter("qproc.query.topK");
				// Old mappings are cleared first because fetchMappings adds the new ones to this
				// same result.
				qpresult.removeMappings();
				kmain.getKAnalysis().resetTopK();
				kmain.clearGUI();

				rankTopKDistributed(k, qpresult);
			}
		}

	}
	
	private void rankTopKDistributed(final int k, final QueryPlannerResult qpresult)
	{
		
		final String title = "Rank top-k";
		// start is taken before the task is queued, so the rankTopK time includes the start-up of
		// the worker thread.
		long start = qpresult.getAccounting().start();
		final String pname = DataToolKit.getPeerName();
		final String method1 = "rankTopK";
		final String method2 = "queryGen";

		final boolean debug = Debugger.isDebugInfo(section);
		Debugger.isDebugDetailed(section);
		
		// The whole ranking, including the blocking peer calls, runs on a worker thread.
		runInBackground(new Runnable() {
			public void run()
			{
				if (debug) showMessage("TopKMapping.rankTopKDistributed()");
				
				// Coverage sets cached on the result are reused; otherwise they are built and
				// stored, so later runs skip both the local build and the peer round trip.
				Collection csets = qpresult.getCoverageSets();
				if (csets==null) {
					// build coverage sets locally, falling back to peer statistics
					csets = generateCoverageSets(qpresult);
					if (csets==null)
						csets = getCoverageSetStats(qpresult);
					if (csets!=null)
						qpresult.setCoverageSets(csets);
				}

				if (csets!=null) {

					// getTopRanked returns null when no set has more mappings to give.
					Collection topRankedSets = getTopRanked(k, csets);
				
					if (topRankedSets!=null) {
						Map fm = new HashMap();
						// we fetch a totally different set of mappings from each peer
						// because they're independent.
						// 
						double total = 0.0;
						Iterator trs = topRankedSets.iterator();
						while (trs.hasNext()) {
							CoverageSet cs = (CoverageSet) trs.next();
							total += cs.getFetchSizeTotal();
						}
						Map fzmap = new HashMap();
						
						trs = topRankedSets.iterator();
						while (trs.hasNext()) {
							CoverageSet cs = (CoverageSet) trs.next();
	
							// for each coverage set, determine its fetchsize
							// according to the top-k formula
							double myTotal = cs.getFetchSizeTotal();
							int myK = (int) ((k*myTotal)/total)+1;
	
							String coverage = cs.getCoverage().toString();
							Map fvm = calcFetchVector(myK, qpresult, cs);
							
							if (fvm!=null) {
								fzmap.put(cs, fvm);
								// CoverageSets CS1, CS2, .., CSn are sent to peers 
								// X1, X2, ..., Xn respectively. 
								// Peer x[i] needs to know fetchsize of each edge in cs[i]
								// In addition, peer x[i] needs to know the coverage of CS[i]
								// so that it can identify the mappings and send them back to query peer
								//
								Iterator fit = fvm.keySet().iterator();
								while (fit.hasNext()) {
									Edge e = (Edge) fit.next();
									Integer fetchSize = (Integer)fvm.get(e);
									Object[] entry = new Object[] {coverage, fetchSize};
	
									Collection set = (Collection)fm.get(e);
									if (set==null) {
										set = new ArrayList();
										fm.put(e, set);
									}
									set.add(entry);
								}
							}
						}
						
						// fetchMappings returns coverage-set id to query mappings, or null if
						// nothing came back. The rankTopK time is recorded once it returns, so it
						// covers getting coverage sets, planning and fetching.
						Map resultMap = fetchMappings(fm, qpresult);
						qpresult.getAccounting().add(start, pname, method1);
						// contains mapping collections sorted according to their coverage sets
						// mappings are ranked according to global rank values
						Set moreTopK = new TreeSet();
						if (resultMap!=null) {
		
							KQueryMain kmain = (KQueryMain)TopKMappingCommand.this.gviz.getAppContext();
		
							GTree qtree = (GTree)qpresult.getQueryGraph();

							// update carried information for each coverage set
							// new fetch vectors
							if (debug) showMessage("Updating fetch sizes");
	
							long qgenStart = qpresult.getAccounting().start();
							// For each coverage set that returned mappings, the fetch vector used
							// in this run is written back into it, matched by id, so a later run
							// starts from the updated sizes.
							Iterator it = resultMap.keySet().iterator();
							while (it.hasNext()) {
								String csetid = (String)it.next();
		
								Iterator trit = fzmap.keySet().iterator();
								while (trit.hasNext()) {
									CoverageSet cset = (CoverageSet) trit.next();
									if (cset.getID().equals(csetid)) {
										Map fvm = (Map) fzmap.get(cset);
										cset.updateFetchSize(fvm);
										break;
									}
								}
	
								if (debug) showMessage("Generating queries...");
								Collection qmapcol = (Collection)resultMap.get(csetid);
								Iterator qit = qmapcol.iterator();
								while (qit.hasNext()) {
									QueryMapping qmap = (QueryMapping)qit.next();
									
									// rank query mappings
									QProcToolKit.rank(qtree, qmap);
									moreTopK.add(qmap);
								}
							}
	
							// The status table and the query display are posted separately;
							// invokeLater runs them in posting order, so the table is built first.
							SwingUtilities.invokeLater(new Runnable() {
								public void run()
								{
									showStatus(qpresult);
								}
							});
	
								if (debug) showMessage("Display queries and their results");
							// The results are shown on the event thread.
							SwingUtilities.invokeLater(new Runnable() {
								public void run()
								{
								// Only the first k mappings in sorted order are added to the
								// result and shown; topq is true only for the first one, marking
								// the top query.
								boolean topq = true;
								Iterator tkit = moreTopK.iterator();
								int num = 1;
								while (tkit.hasNext() && num<=k) {
									QueryMapping qmap = (QueryMapping) tkit.next();
									qpresult.addQueryMapping(qmap);
									kmain.getKAnalysis().displayTopKQuery(qmap, num, topq);
									if (topq) topq = false;
									num++;
								}
								}
							});
							// Recorded on the worker thread right after posting, so queryGen time
							// covers the fetch-size update and ranking but not the display itself.
							qpresult.getAccounting().add(qgenStart, pname, method2);
						} else {
							showErrorLater(title, "Could not retrieve any mappings for generating queries");
						}
					} else {
						showErrorLater(title, "Could not find any top-ranked coverage sets");
					}
				} else {
					showErrorLater(title, "Could not retrieve coverage sets statistics from peer");
				}
				
			}
		});
		
	}
	
	/**
	 * Asks every peer in the peer-to-edges map, in parallel, for statistics on its edges and
	 * merges the replies into one list of coverage sets. A failing peer only logs its exception;
	 * replies from the others still count. Returns the sets in a TreeSet after computing their
	 * global ranks, or null if no peer returned any.
	 */
	private Collection getCoverageSetStats(QueryPlannerResult qpresult) 
	{
		Collection csets = new ArrayList();
		
		Set sorted = new TreeSet();

		KQueryMain kmain = (KQueryMain)gviz.getAppContext();
		QPlannerMain qplanner = (QPlannerMain)kmain.getQueryProcessor();
		Graph graph = qpresult.getQueryGraph();
		List edges = graph.getEdges();
		
		final boolean debug = Debugger.isDebugInfo(section);
		final boolean debugDetailed = Debugger.isDebugDetailed(section);

		if (debug) showMessage("TopKMapping.getCoverageSetStats()");
		
		Map p2eMap = qpresult.getEdgesByPeer();
		if (p2eMap!=null) {
			// One thread per peer, so all requests are in flight at once.
			ExecutorService execs = Executors.newFixedThreadPool(p2eMap.size());
			
			final String msgID = qpresult.getParams().getStringParameter("qproc.query.mesg.id");
			Iterator it = p2eMap.keySet().iterator();
			while (it.hasNext()) {
				final Object pid = it.next();
				
				// get coverage sets from all, or a subset of, the peers
				// coverage sets for the same edge are supposed to be disjoint
				final Collection ec = (Collection)p2eMap.get(pid);
				execs.submit(new Runnable() {
					public void run() {
						RuntimeParameters params = new RuntimeParameters();
						params.setParameter("qproc.query.edge", ec);
						params.setParameter("qproc.query.graph", graph);
						params.setParameter("qproc.planner.class", qpresult.getParams().getParameter("qproc.planner.class"));
						params.setParameter("qproc.query.mesg.id", msgID);

						if (debug) System.out.println("Getting coverage statistics from peer "+pid);
						try {
							Map acset = (HashMap)qplanner.getCoverageSetStats(params, pid);
							boolean contains = false;
							if (acset!=null) {
								Iterator ait = acset.keySet().iterator();
								while (ait.hasNext()) {
									Edge e = (Edge) ait.next();
									Collection asetcol = (Collection) acset.get(e);
									if (debugDetailed) showMessage("edge: "+e.getHDMString()+" -> cset:\n"+asetcol);
									// several peer threads merge into the same collection
									synchronized (csets) {
										mergeCoverageSets(csets, edges, asetcol);
									}
								}
							}
						} catch (Exception ex) {
							System.err.println("Exception occured while getting coverage set from peer");
							ex.printStackTrace();
						} 
					}
				});

			}
			// shutdown refuses new tasks but lets the submitted ones finish; the poll below waits
			// for all of them, so csets is complete before ranking.
			execs.shutdown();
			// block until retrieving coverage sets is done
			while (!execs.isTerminated()) {
				try {
					System.out.print(".");
					Thread.sleep(100);
				} catch (Exception ex) {}
			}
					
			// Global ranks are computed before each set is added to the TreeSet, which places
			// elements on insertion.
			Iterator csit = csets.iterator();
			while (csit.hasNext()) {
				CoverageSet cset = (CoverageSet) csit.next();
				calcGlobalRank(cset);
				sorted.add(cset);
			}
		}
		return sorted.isEmpty() ? null : sorted;
	}
	
	/**
	 * Builds coverage sets from the edge-to-peer map the result already holds, without contacting
	 * peers: each non-null list is merged, then each set gets its global rank and is sorted.
	 * Returns null when the map is missing or yields no sets, which makes the caller fall back to
	 * asking peers.
	 */
	private Collection generateCoverageSets(QueryPlannerResult qpresult) 
	{
		Map e2p = qpresult.getEdges2Peer();
		Collection csets = new ArrayList();
		Set sorted = new TreeSet();
		Collection edges = qpresult.getQueryGraph().getEdges();
		if (e2p!=null) {
			Iterator it = e2p.keySet().iterator();
			while (it.hasNext()) {
				Object k = it.next();
				List cset = (List)e2p.get(k);
				if (cset!=null) 
					mergeCoverageSets(csets, edges, cset);
			}
		}
		if (!csets.isEmpty()) {
			Iterator csit = csets.iterator();
			while (csit.hasNext()) {
				CoverageSet cset = (CoverageSet) csit.next();
				calcGlobalRank(cset);
				sorted.add(cset);
			}
		} else
			return null;
		return sorted.isEmpty() ? null : sorted;
	}
	
	/**
	 * Merges incoming sets into csets by equals: a match absorbs the newcomer via merge, otherwise
	 * the newcomer has its vectors initialised from the query edges and is appended. Because the
	 * scan sees sets appended earlier, equal sets within asetcol also collapse into one. It takes
	 * no lock itself; the peer threads wrap their calls in a lock on csets.
	 */
	private void mergeCoverageSets(Collection csets, Collection edges, Collection asetcol) 
	{
		Iterator asetit = asetcol.iterator();
		while (asetit.hasNext()) {
			CoverageSet aset = (CoverageSet)asetit.next();
			boolean contains = false;
			Iterator csit = csets.iterator();
			while (csit.hasNext()) {
				CoverageSet cset = (CoverageSet) csit.next();
				if (cset.equals(aset)) {
					cset.merge(aset);
					contains = true;
					break;
				}
			}
			if (!contains) {
				aset.initVectors(edges);
				csets.add(aset);
			}
		}
	}

	private void calcGlobalRank(CoverageSet cset) 
	{
		cset.getGlobalRank();
	}
	
	/**
	 * Walks csets in iteration order, skipping sets with no more mappings. The first set fixes
	 * crank; a set tied with that first rank is taken whenever reached, and others are taken until
	 * estk, the running sum of fetch-size products, reaches k. Example: k=10 and products 4, 4
	 * (tied), 3, 5 give estk 4, 8, 11, then stop before the fourth. Returns null if nothing was
	 * taken.
	 */
	private Collection getTopRanked(int k, Collection csets) 
	{
		final boolean debug = Debugger.isDebugInfo(section);
		Debugger.isDebugDetailed(section);
		
		if (debug) showMessage("TopKMapping.getTopRanked()");
		
		Double crank = null;
		Collection topRanked = new ArrayList();
		int estk = 0;
		Iterator it = csets.iterator();
		while (it.hasNext()) {
			CoverageSet cs = (CoverageSet) it.next();

			if (cs.hasMore()) {

				Double gr = (Double)cs.getGlobalRank();
				if (crank==null) {
					crank = gr;
					topRanked.add(cs);
					// The cast truncates the running sum, dropping any fraction of the product
					// each time.
					estk = (int) (estk + cs.getFetchSizeProduct());
				} else {
					if (crank.doubleValue()==gr.doubleValue()) {
						topRanked.add(cs);
						estk = (int) (estk + cs.getFetchSizeProduct());
					} else {
						if (estk>=k)
							break;
						else {
							topRanked.add(cs);
							estk = (int) (estk + cs.getFetchSizeProduct());
						}
					}
				}
			}
		}
		
		return topRanked.isEmpty() ? null : topRanked;
	}
	
	/**
	 * Derives one fetch size per query edge so that their product is close to k. With d edges and
	 * p the set's fetch-size product, the formula reduces to fj*(k/p)^(1/d), then truncated plus
	 * one. Example: d=2, k=32, sizes 2 and 4 (p=8): factor 2 gives 4 and 8, stored as 5 and 9. A
	 * single edge gets exactly k; no edges gives null.
	 */
	private Map calcFetchVector(int k, QueryPlannerResult qpresult, CoverageSet cset) {
		Map fvm = new HashMap();
		
		final boolean debug = Debugger.isDebugInfo(section);
		final boolean debugDetailed = Debugger.isDebugDetailed(section);
		if (debug) showMessage("TopKMapping.calcFetchVector(): \n cset "+cset.getID()+"\n my total "+k);

		Collection edges = qpresult.getQueryGraph().getEdges();
		int d = edges.size();
		int j = 0;

		if (d==1) {
			// single-edge query is easy
			Edge e = (Edge)edges.iterator().next();
			fvm.put(e, new Integer(k));
		} else {
			double p = cset.getFetchSizeProduct();
			Iterator it = edges.iterator();
			while (it.hasNext()) {
				Edge e = (Edge)it.next();
				// j counts edges in graph order and reads the fetch size at the same position, so
				// the set's vector must follow that order.
				double fj = NumberToolkit.parseDouble(cset.getFetchSize(j));
				if (debug) {
					showMessage(" edge "+e.getHDMString());
					if (debugDetailed) showMessage("   current fetch size: "+fj);
				}

				double fz = (double)k*Math.pow(Math.pow(k,(1-(double)d)),(1/(double)d))*((double)fj/Math.pow(p,(1/(double)d)));
				int ceil = (int) (fz) + 1;
				
				if (debugDetailed) showMessage("   new fetch size:"+ceil);
				fvm.put(e, new Integer(ceil));
				j++;
			}
		}
		return fvm.isEmpty() ? null : fvm;
	}
	
	/**
	 * For each peer in the peer-to-edges map, sends only the fetch entries for edges that peer
	 * serves and joins the returned mappings into query mappings per coverage-set id. Each mapping
	 * received is also added to the result. Throws InconsistentException (unchecked, as nothing
	 * declares it) when the map is missing; nothing received yields null.
	 */
	private Map fetchMappings(Map fetchVectorMap, QueryPlannerResult qpresult) {
		
		final boolean debug = Debugger.isDebugInfo(section);
		final boolean debugDetailed = Debugger.isDebugDetailed(section);
		if (debug) showMessage("TopKMapping.fetchMappings()");
		
		KQueryMain kmain = (KQueryMain)gviz.getAppContext();
		Peer peer = kmain.getPeer();
		QPlannerMain qplanner = (QPlannerMain)kmain.getQueryProcessor();
		peer.getName();
		Map p2e = qpresult.getEdgesByPeer();
		Map resultMap = new HashMap();
		String qpeer = qpresult.getQueryPeer();		

		if (p2e!=null) {
			String msgID = qpresult.getParams().getStringParameter("qproc.query.mesg.id");
			boolean first = true;
			int totalReceived = 0;
			Iterator it = p2e.keySet().iterator();
			
			while (it.hasNext()) {
				Object p = it.next();
				// get edges from each peer
				List ecol = (List)p2e.get(p);
				
				// make sure that each peer is asked for the mappings it already
				// provided when the query was received
				//
				Map peerFetchMap = new HashMap();

				Iterator fit = fetchVectorMap.keySet().iterator();
				while (fit.hasNext()) {
					Edge e = (Edge)fit.next();
					// The key stored is the peer's own edge instance, found via equals, not the
					// one from the fetch map.
					int ei = ecol.indexOf(e);
					if (ei>-1) {
						Object fetchCol = fetchVectorMap.get(e);
						peerFetchMap.put(ecol.get(ei), fetchCol);
					}
				}
				if (debug) showMessage("Sending top-k mapping request for edges "+ecol+" to: "+p); 
				RuntimeParameters params = new RuntimeParameters();
				params.setParameter("qproc.query.mesg.id", msgID);
				params.setParameter("qproc.mappings", peerFetchMap);
				params.setParameter("qproc.query.peername", qpeer);
				// A peer with no matching edges is still sent a request, with an empty map.
				Map ma = (Map)qplanner.fetchMappings(p, params);
				
				if (debug) totalReceived = 0;
				if (ma!=null && !ma.isEmpty()) {
					Iterator mait = ma.keySet().iterator();
					while (mait.hasNext()) {
						Edge e = (Edge)mait.next();
						Collection fetchResultSet = (Collection)ma.get(e);
						
						if (!fetchResultSet.isEmpty()) {
							Iterator fit1 = fetchResultSet.iterator();
							while (fit1.hasNext()) {
								
								Object[] fetchResult = (Object[])(Object[])fit1.next();
								// Each result is {coverage-set id, mappings}; a null mapping
								// collection is skipped before any entry for that id is created.
								String csetid = (String)fetchResult[0];
								Collection m = (Collection)fetchResult[1];
								if (m==null) {
									if (debug) showMessage("No mappings received for (edge,coverage set) = ("+e+","+csetid+")");
									continue;
								} else {
									if (debug) showMessage(" Received "+m.size()+" mappings for edge "+e);
								}

								if (debug) totalReceived += m.size();
								qpresult.addMappings(e, m);
								
								List qmapcol = (List)resultMap.get(csetid);
								if (qmapcol==null) {
									qmapcol = new ArrayList();
									resultMap.put(csetid, qmapcol);
								}
								// seed is true for the first edge handled overall and whenever a
								// coverage set has no query mappings yet; first is cleared after
								// that first edge, even if it returned nothing.
								boolean seed = first || qmapcol.isEmpty();
								
								// generate query mappings from each mapping
								// a query consists of different mappings
								//
								Iterator mit = m.iterator();
								while (mit.hasNext()) {
									ObjectMapping om = (ObjectMapping)mit.next();
									if (debugDetailed) showMessage("  mapping: \n"+om);
									
									// Each mapping for the first edge processed for a coverage set
									// starts a new query mapping. Every later mapping is joined
									// with all query mappings built so far.
									if (seed) {
										// start a new mapping
										QueryMapping qmap = new QueryMapping();
										qmap.addObjectMapping(e, om);
										qmapcol.add(qmap);
									} else {
										// csize is fixed before the loop, so copies appended in
										// this pass are not revisited. The first mapping for a new
										// edge is added in place; later ones find the edge present
										// and add copies with it swapped. Example: Q1{e1:a},
										// Q2{e1:b} with x, y for e2 give {a,x}, {b,x}, then copies
										// {a,y}, {b,y}.
										int csize = qmapcol.size();
										for (int i=0; i<csize; i++) {
											QueryMapping qmap = (QueryMapping)qmapcol.get(i);
											
											// if the query mapping already contains a mapping for edge e,
											// add a copy with it replaced by the new one
											if (!qmap.containsKEdge(e)) {
												qmap.addObjectMapping(e, om);
											} else {
												QueryMapping qmapcopy = new QueryMapping();
												Iterator meit = qmap.kedgeIterator();
												while (meit.hasNext()) {
													Edge me = (Edge)meit.next();
													if (!me.equals(e)) {
														qmapcopy.addObjectMapping(me, qmap.getObjectMapping(me));
													} else {
														qmapcopy.addObjectMapping(me, om);
													}
												}
												qmapcol.add(qmapcopy);
											}
										}
									}
								}
							} 
						} else {
							if (debug) showMessage("No mappings were received from peer "+p+" for edge "+e);
						}
						if (first) first = false;
					}
					if (debug) showMessage("  total = "+totalReceived+" (mappings) ");
				} else {
					if (debug) showMessage("no mappings received from peer "+p);
				}
			}
		} else {
			throw new InconsistentException("Top-k mapping request cannot be executed because no more mappings available");
		}
		return resultMap.isEmpty() ? null : resultMap;
	}
	

	/**
	 * Builds a table of master coverage sets for the task view: a C-sets id column, one column per
	 * edge and a G-rank column. Each edge cell reads <fetch size [backup], local rank>, with null
	 * parts printed as null. Non-master sets are skipped, and nothing is shown when the result has
	 * no coverage sets.
	 */
	private void showStatus(QueryPlannerResult qpresult)
	{
		KQueryMain kqmain = (KQueryMain)gviz.getAppContext();

		Collection csets = qpresult.getCoverageSets();
		if (csets!=null && !csets.isEmpty()) {
			// build table model
			fmt.setMaximumFractionDigits(10);

			Vector headers = new Vector();
			Vector cols = new Vector();

			Vector col0 = new Vector();
			Vector colGRank = new Vector();
			headers.add("C-sets");
			cols.add(col0);

			Iterator it = csets.iterator();
			while (it.hasNext()) {
				CoverageSet cset = (CoverageSet) it.next();
				if (!cset.isMasterSet()) continue;

				String csetid = cset.getID();
				col0.add(csetid);

				Vector ev = cset.getEdgeVector();
				Vector fv = cset.getLocalFetchSizeVector();
				Vector fbakv = cset.getLocalFetchSizeVectorBak();
				Vector rv = cset.getLocalRankVector();
				
				Iterator fit = fv.iterator();
				Iterator fbakit = fbakv.iterator();
				Iterator rit = rv.iterator();
				
				Iterator eit = ev.iterator();
				Object grank = cset.getGlobalRank();

				// Edge columns are created once, from the first master set's edge vector; later
				// sets fill them by position, so their vectors must match it in length and order.
				if (cols.size()==1) {
					Vector col;
					Edge e;
					String estr;
					while (eit.hasNext()) {
						e = (Edge) eit.next();
						estr = e.getHDMString();
						headers.add(estr);

						col = new Vector();
						cols.add(col);
					}
					headers.add("G-rank");
					cols.add(colGRank);
				}
				int ix = 1;
				// Cells are driven by the fetch-size vector; the backup and rank vectors are read
				// in step and must be at least as long.
				while (fit.hasNext()) {
					Vector col = (Vector) cols.get(ix);

					Object fo = fit.next();
					Object fbako = fbakit.next();
					Object ro = rit.next();
					String fstr = null;
					String fbakstr = null;
					String rstr = null;
					if (fo!=null) {
						fstr = fmt.format(fo);
					}
					if (fbako!=null) {
						fbakstr = fmt.format(fbako);
					}
					if (ro!=null) {
						rstr = fmt.format(ro);
					}
					String stat = "<"+fstr+" ["+fbakstr+"],"+rstr+">";
					col.add(stat);
					ix++;
				}
				colGRank.add(fmt.format(grank)+"");
			}
			kqmain.showTask(headers, cols);
		}
	}
	
	private void showMessage(String msg)
	{
		showMessage(msg, null);
	}

	/**
	 * A new thread per call; nothing waits for or joins it.
	 */
	private void runInBackground(Runnable task)
	{
		new Thread(task).start();
	}

	/**
	 * Posts the error dialog to the event thread, since its callers run on the worker thread.
	 */
	private void showErrorLater(final String title, final String msg)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				gviz.showError(title, msg, null);
			}
		});
	}

	/**
	 * Writes to the app console and, when an exception is given, also to its exception view.
	 */
	private void showMessage(String msg, Exception e)
	{
		KQueryMain kmain = (KQueryMain)gviz.getAppContext();
		kmain.showConsole(msg);
		if (e!=null) kmain.showException(e);
	}
	
}
