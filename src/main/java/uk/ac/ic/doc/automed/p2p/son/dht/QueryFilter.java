package uk.ac.ic.doc.automed.p2p.son.dht;

import NET.sourceforge.BplusJ.BplusJ.ITreeIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import ow.dht.DHT;
import ow.dht.ValueInfo;
import ow.messaging.MessagingAddress;
import ow.routing.CallbackResultFilter;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;
import uk.ac.ic.doc.automed.p2p.util.IQLToolKit;
import uk.ac.ic.doc.automed.p2p.util.index.BPlusTreeIndexer;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.RuntimeParameters;
import uk.ac.ic.doc.automed.util.hash.BloomFilter;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * This {@link CallbackResultFilter} is used to filter the result set returned
 * from the DHT. The filter pulls all metadata objects with the specified
 * keyword from the node's local B+Tree index, and then checks if there are any
 * elements in that index that match the specified range. If so, it adds the
 * metadata object to the list of relevant objects.
 */
public class QueryFilter implements CallbackResultFilter {
	
	static final Logger logger = QProcLogger.getLogger();
	
	/**
	 * flag that indicates whether the filter should perform a case senstive key
	 * search
	 */
	private boolean caseSensitive;

	/**
	 * the range of keys for which to filter metadata objects
	 */
	private KRange krg;

	/**
	 * the keyword to look for.
	 */
	private Object kwd;

	/**
	 * Instantiates a new query filter.
	 * 
	 * @param keyword
	 * @param range
	 * @param caseSensitive
	 */
	public QueryFilter(Object keyword, Object range, boolean caseSensitive) {
		kwd = keyword;
		krg = (KRange) range;
		this.caseSensitive = caseSensitive;
	}

	/**
	 * 
	 * @see ow.routing.CallbackResultFilter#filter(java.io.Serializable)
	 */
	public Serializable filter(Serializable value) {
		// The single value is wrapped so the set-based filter can be reused. Null comes back when
		// it does not pass.
		Set valueSet = new HashSet();
		valueSet.add(value);

		Set resultSet = this.filter(valueSet);

		if (resultSet != null && resultSet.size() > 0) {
			// The input set holds one element, so the result holds at most that one.
			return (Serializable) resultSet.iterator().next();
		}
		return null;
	}

	/**
	 * 
	 * @see ow.routing.CallbackResultFilter#filter(java.util.Set)
	 */
	public Set filter(Set valueSet) {
		Set filteredSet = new HashSet();
		
		logger.info("---------------------------BEGIN: QUERY FILTER --------------------------");

		boolean hasIndex = true;
		boolean debug = Debugger.atSectionDebugLevel(20, 1);
		boolean debugDetailed = Debugger.atSectionDebugLevel(20, 8);

		String cls = "QueryFilter";

		if (valueSet == null) {
			filteredSet = null;
		} else if (krg != null) {

			Iterator it;
			ValueInfo v;
			Map krmap = null;
			Object[] ra;
			AppContext cxt = AppContext.getInstance();
			Indexer indexer = (Indexer) cxt.getComponent(Indexer.class);
			DHT dht = cxt.getPeer().getDHTProtocol();
			MessagingAddress addr = dht.getSelfIDAddressPair()
					.getAddress();

			String ipath = DataToolKit.getBPlusIndexPathPrefix(addr);
			String fsep = System.getProperty("file.separator");

			boolean strIndex = !krg.isNumeric();
			boolean equality = krg.isEqualCheck();
			boolean isValList = krg.isValueListFunction();

			if (debug)
				uk.ac.ic.doc.automed.util.Logger.debug(cls, null, "\nrange: "
						+ krg + "\n" + "is-string: " + strIndex + "\n"
						+ "equality-check: " + equality);

			// get the list of ranges this KRange covers
			Object[][] rangeArr = krg.getRangeAsArr();
			ITreeIndex index = null;
			boolean abort = false;

			// loop thru ranges and do rangeSearch for each
			// if no index is available return the vset as is
			for (int i = 0; i < rangeArr.length; i++) {

				// get the range
				ra = rangeArr[i];

				// lower and upper bound sign, value-object, and valueList
				AutoMedQueryToken lsign = null;
				Object lval = null;
				AutoMedQueryToken usign = null;
				Object uval = null;
				List listOfValues = null;

				// set B+index search key to the keys in this k-range
				if (krg.isInFunction()) {
					lsign = (AutoMedQueryToken) ra[0];
					lval = ra[1];
					usign = (AutoMedQueryToken) ra[2];
					uval = ra[3];
				} else if (krg.isUpperBoundFunction()) {
					usign = krg.getFunctionToken();
					listOfValues = (List) ra[0];
					uval = listOfValues.get(0);
				} else if (krg.isLowerBoundFunction()) {
					lsign = krg.getFunctionToken();
					listOfValues = (List) ra[0];
					lval = listOfValues.get(0);
				} else if (krg.isEqualFunction() || isValList) {
					listOfValues = (List) ra[0];
				} else {
					System.err
							.println("Cannot understand k-range!");
					abort = true;
				}

				// If the first range is not understood, filteredSet is still empty, so the whole
				// value set is returned unfiltered. If an earlier range was understood, the
				// entries it kept are returned and later ranges are skipped.
				if (abort) {
					if (filteredSet.isEmpty())
						filteredSet = valueSet;
					break;
				}

				try {

					// Both sides go through getKeyword so the filter keyword and each object name
					// are compared in the same form.
					String kw = indexer.getKeyword(kwd.toString());

					// Loop through all elements in the value set and keep
					// the ones whose objects have matching entries in the
					// local index
					it = valueSet.iterator();
					while (it.hasNext()) {

						v = (ValueInfo) it.next();

						String vasg = (String)v.getValue();
						krmap = indexer.parseMetadata(vasg);

						if (krmap != null) {
							String objname = null;
							String okw = null;
							KRange kr = null;
							Iterator kmit = krmap.keySet().iterator();
							while (kmit.hasNext()) {

								objname = (String) kmit.next();
								kr = (KRange) krmap.get(objname);
								
								// prepare the object name for further use
								objname = DataToolKit.cleanIndexString(objname);
								String oname = IQLToolKit
										.removeSchemeContext(objname);
								okw = indexer.getKeyword(oname);

								// Objects whose keyword differs from the filter keyword add
								// nothing. If no object in an entry matches, that entry is
								// dropped.
								if (kw.equals(okw)) {

									oname = IQLToolKit
											.removeSchemeBackets(oname);
									String indexName = ipath + fsep + oname;
									if (debugDetailed)
										uk.ac.ic.doc.automed.util.Logger.debug(
												cls, null, "\nobject name"
														+ objname + "\nrange: "
														+ kr + "\nindex file: "
														+ indexName);

									// The filter fails open: with no index file for the object,
									// the entry is kept rather than dropped. Empty indexes and
									// search exceptions below do the same.
									if (!BPlusTreeIndexer
											.fileExists(indexName)) {
										if (debug) {
											uk.ac.ic.doc.automed.util.Logger
													.debug(cls, null,
															"index file NOT found -> skip this entry!");
										}
										filteredSet.add(v);
										continue;
									}

									Map ritems = new HashMap();

									String fkey = null;
									if (strIndex) {
										index = BPlusTreeIndexer.newIndex(
												2,
												indexName, false, true);
										try {
											fkey = index.FirstKey();
											if (fkey != null) {
												hasIndex = true;
											} else {
												// if an index is empty return
												// the value set as is plus this
												// value info
												filteredSet.add(v);
												continue;
											}

											if (!equality) { // range search
												String lvalstr = lval != null ? DataToolKit
														.cleanIndexString(lval
																.toString())
														: null;
												String uvalstr = uval != null ? DataToolKit
														.cleanIndexString(uval
																.toString())
														: null;
												ritems = BPlusTreeIndexer
														.rangeSearch(index,
																lsign,
																lvalstr, usign,
																uvalstr,
																caseSensitive);

											} else { // equality check
												Iterator lit = listOfValues
														.iterator();
												while (lit.hasNext()) {
													String val = (String) lit
															.next();
													val = DataToolKit
															.cleanIndexString(val);
													String lowerKey = val;
													// An equality match on a string index is a range
													// search from val to val + "z". So "abc" searches
													// "abc" to "abcz", which also takes longer keys such
													// as "abcd".
													String upperKey = val + "z";
													Map _ritems = BPlusTreeIndexer
															.rangeSearch(index,
																	SQLQuery.GREATERTHANEQUAL,
																	lowerKey,
																	SQLQuery.LESSTHANEQUAL,
																	upperKey,
																	caseSensitive);
													if (_ritems != null)
														ritems.putAll(_ritems);
												}
											}

										} catch (Exception ex) {
											filteredSet.add(v);
											ex.printStackTrace();
										} finally {
											try {
												index.Shutdown();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									} else { // is numeric index
										index = BPlusTreeIndexer.newIndex(
												1,
												indexName, true, true);
										try {
											fkey = index.FirstKey();
											if (fkey != null) {
												hasIndex = true;
											} else {
												// if an index is empty return
												// the value set as is plus this
												// value info
												filteredSet.add(v);
												continue;
											}

											if (!equality) { // range
																// search

												ritems = BPlusTreeIndexer
														.rangeSearch(index,
																lsign,
																lval != null ? ((Number) lval)
																		.longValue()
																		+ ""
																		: null,
																usign,
																uval != null ? ((Number) uval)
																		.longValue()
																		+ ""
																		: null);
											} else { // equality check
												Iterator lit = listOfValues
														.iterator();
												while (lit.hasNext()) {
													long val = ((Number) lit.next())
															.longValue();
													Object item = BPlusTreeIndexer
															.search(index, val);
													if (item != null) {
														ritems.put(val + "", item);
													}
												}
											}

										} catch (Exception ex) {
											filteredSet.add(v);
											ex.printStackTrace();
										} finally {
											try {
												index.Shutdown();
											} catch (Exception ex) {
												ex.printStackTrace();
											}
										}
									}

									if (fkey != null) {

										if (debugDetailed)
											System.out.println("BPlus items:\n"
													+ ritems);

										if (ritems != null
												&& ritems.size() != 0) {
											Collection grr = ritems.values();
											// The entry is kept only if a matched index item
											// contains objname. That is the cleaned name that
											// still has its scheme context, not oname.
											if (BPlusTreeIndexer
													.containsItem(grr, objname))
												filteredSet.add(v);
										} else if (debug) {
											logger.finest("Could not find any entries in the local B+ index for "+objname+" that match " +
													" the specified range: "+ra);
										}
									}else{
										filteredSet.add(v);
									}

								}
							}
						} else {
							// Values whose metadata cannot be parsed are never filtered out.
							filteredSet.add(v); // no metadata parsed so add this v
						}
					}
				} catch (Exception ex) {
					if (debug)
						logger.log(Level.SEVERE,"Error while filtering the value set: "+ex.getMessage());
					System.err.println("QueryFilter: failed to filter value set: "+ex.getMessage());
				}
			}

		} else {
			if (debug)
				uk.ac.ic.doc.automed.util.Logger.debug(cls, null,
						"No range defined for filter... skipped");
			// Without a range there is nothing to test, so every value passes.
			filteredSet = valueSet;
		}

		logger.fine("FINISH: Filtered set: \n"+filteredSet);
		logger.info("---------------------------END: QUERY FILTER --------------------------");

		// Callers get null, never an empty set, when nothing passes. A null valueSet also gives
		// null.
		return (filteredSet != null && filteredSet.size() > 0) ? filteredSet
				: null;
	}

	/**
	 * Performs filtering on a value set using a bloom filter. Returns only
	 * those metadata entries in the value set that have their scheme name
	 * covered by the bloom filter.
	 * 
	 * @param valueSet -
	 *            set of AutoMedDHT value info object to check against the
	 *            filter
	 * @param bloomFilter -
	 *            the filter to check the value set against
	 * @param params -
	 *            AutoMed runtime parameters from which query processor options
	 *            will be read
	 * @return set of DHT value info elements that match the filter
	 */
	public Set filter(Set valueSet, int[] bloomFilter, RuntimeParameters params) {

		Set result = new HashSet();

		// With no value set or no bloom filter the input is returned unchanged, null included.
		if (valueSet == null || bloomFilter == null) {
			return valueSet;
		}

		boolean nameOnly = params
				.getBooleanParameter("qproc.option.bloomFilterSummariseNameOnly");
		// initialise bloom filter object from int array
		BloomFilter bf = new BloomFilter();
		bf.init(bloomFilter);
		
		AppContext cxt = AppContext.getInstance();
		Indexer indexer = (Indexer) cxt.getComponent(Indexer.class);
		ValueInfo v;
		Map krmap = null;
		String kw = indexer.getKeyword(kwd.toString());

		// loop thru the valueset and add the entries whose scheme is in the bloom filter
		Iterator it = valueSet.iterator(); 
		while (it.hasNext()) {
			
			v = (ValueInfo) it.next();
			String vasg = (String)v.getValue();
			krmap = indexer.parseMetadata(vasg);

			if (krmap != null) {
				
				String objname = null;
				String okw = null;
				Iterator kmit = krmap.keySet().iterator();
				while (kmit.hasNext()) {
					objname = (String) kmit.next();

					// prepare the object name for further use
					objname = IQLToolKit.removeSchemeContext(objname);
					okw = indexer.getKeyword(objname);

					if (kw.equals(okw)) {
						objname = DataToolKit.cleanIndexString(objname);
						
						SchemeInfo si = new SchemeInfo(objname);
						String sname = null;
						// The nameOnly option decides which form of the scheme names is tested
						// against the bloom filter. It must match the form the filter was built
						// from.
						if (nameOnly) {
							sname = si.getSchemeNamesString(false);
						} else {
							sname = si.getSchemeNamesString(true);
						}
						
						if(bf.isMember(sname)){
							result.add(v);
							// One matching object is enough to keep the entry, so each value is
							// added at most once.
							break;
						}
					} //end if
				} //end-while
			} //end if
		} //end while
		
		// As in the range filter, an empty result comes back as null.
		return result.size() > 0 ? result : null;

	}

}
