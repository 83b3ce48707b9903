/*
 * Answers AutoMed IQL scheme queries against an OWL ontology loaded through Protege-OWL. The
 * static initialiser registers the class under the ProtegeOWL protocol. connect reads the file at
 * url into myOWLModel, which executeIQL then reads for user-defined classes and properties, so the
 * model must be set before a query runs. executeIQL picks a branch from the shape of the scheme
 * string and its schema construct, and gathers instance names as plain strings through
 * extractOWLClass and extractOWLProperty; extractOWLProperty hands off to the datatype or object
 * property helper. Property results travel between these methods as "subject,value" strings, which
 * executeIQL splits again at the first comma and wraps as quoted Cells in ASG sets, tuples and
 * lists.
 */
package uk.ac.evmerel.dcs.automed.wrappers;

import edu.stanford.smi.protege.model.Instance;
import edu.stanford.smi.protegex.owl.ProtegeOWL;
import edu.stanford.smi.protegex.owl.model.OWLClass;
import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.OWLProperty;
import edu.stanford.smi.protegex.owl.model.OWLUnionClass;
import edu.stanford.smi.protegex.owl.model.impl.DefaultOWLUnionClass;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;
import uk.ac.ic.doc.automed.wrappers.AutoMedWrapperFactory;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * A Protege-based wrapper for OWL ontologies. It can represent both classes of instances and properties.
 */
public class OWLLiteWrapper extends AutoMedWrapper {
	/**
	 * Declared before the static block, because static initialisers run in text order and the
	 * catch in that block logs through this field.
	 */
	protected static Logger				logger		= QProcLogger.getLogger();
	/**
	 * Passed with protocolString to the wrapper registration in the static block.
	 */
	public final static String			driverString	= "edu.stanford.smi";
	/**
	 * Used both for registration and as the value returned by getProtocolName.
	 */
	public final static String			protocolString	= "ProtegeOWL";
	/**
	 * Assigned only by connect and read by executeIQL.
	 */
	protected OWLModel					myOWLModel;

	/**
	 * The static initialiser of this class registers the class with the AutoMed-global wrapper registry, so that an instance of this
	 * AutoMedWrapper subclass is returned by {@link AutoMedWrapper#getWrapper(AccessMethod, String)}.
	 */
	static {
		try {
			// If registration fails, the message is logged at fine level and the whole JVM exits
			// with status 1, so class loading never completes normally.
			AutoMedWrapper.registerWrapper(OWLLiteWrapper.class, Protocol.assertProtocol(protocolString), driverString, null);
		} catch (InconsistentException e) {
			logger.fine(e.getMessage() + ". Please check that the AutoMed database is available.\nAborting...");
			System.exit(1);
		}
	}

	/**
	 * The empty constructor. Coded explicitly since it must be invoked by {@link AutoMedWrapperFactory#getWrapper(AccessMethod, String)}.
	 */
	public OWLLiteWrapper() {
		super();
	}

	/**
	 * Constructs an instance of this class to represent the given EDB.
	 * 
	 * @param am
	 *            an access method for the source EDB
	 * @param password
	 *            password for the source EDB
	 * @throws DataSourceException
	 *             if a connection or any other problem occurs while initialising the wrapper
	 */
	public OWLLiteWrapper(AccessMethod am, String password) throws DataSourceException {
		super(am, password);
	}

	/**
	 * Loads the ontology file at the wrapper's url into a Jena OWL model.
	 */
	@Override
	protected void connect() throws DataSourceException {
		try {
			// url is treated as a local file path. A missing or unreadable file surfaces as an
			// IOException and is reported with the path. Any other failure while the stream is
			// parsed is wrapped with its cause, and the IOException catch has to come before the
			// general one.
			InputStream is = new BufferedInputStream(new FileInputStream(url));
			this.myOWLModel = ProtegeOWL.createJenaOWLModelFromInputStream(is);
		} catch (IOException ioe) {
			throw new DataSourceException("Failed to find file: " + url);
		} catch (Exception e) {
			throw new DataSourceException("Protege/Jena related exception.", e);
		}
	}

	/**
	 * @return {@link OWLLiteWrapperFactory}.
	 */
	@Override
	protected AutoMedWrapperFactory getDefaultWrapperFactory() {
		return new OWLLiteWrapperFactory();
	}

	/**
	 * @return "ProtegeOWL", the protocol of this wrapper.
	 */
	@Override
	public String getProtocolName() {
		return protocolString;
	}

	/**
	 * Executes the scheme translation of the input query.
	 */
	@Override
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		// The scheme string keeps its delimiters, for example "<<Person>>" or
		// "<<rdfs:domain,hasFriend,Person>>", and it is also echoed to standard output.
		String schemeString = ((SchemeInfo) q.root().data()).getSchemeNamesString(false);
		logger.fine("\n" + schemeString + "");
		System.out.println(schemeString);
		//---------------------------------------------------
		if (q.root().isScheme()) {
			//----------------------------------------------
			String schemeStringPeeled = schemeString.substring(2, schemeString.length() - 2);//peel << >>
			//----------------------------------------------
			// A property's scheme also names its domain and range (<<p,C,D>>), yet is answered here.
			boolean property = s.contains(schemeString)
					&& s.getSchemaObject(schemeString).getConstruct().getName().equalsIgnoreCase("rdf_property");
			// A scheme with no comma, or one whose schema object is an rdf_property, takes the
			// single-object branch. Every other scheme is read as tag, property and class.
			if (schemeString.indexOf(',') == -1 || property) { //check if its one or two elements.
				SchemaObject so = null;
				try {
					so = s.getSchemaObject(schemeString);
				} catch (AutoMedException ame) {
					System.out.println("Unable to find " + schemeString + "in schema");
				}
				//---------------------------------------------------
				if (so.getConstruct().getName().equalsIgnoreCase("owl_class")) {
					logger.fine("[OWLLiteWrapper] --------------------------------------------------");
					logger.fine("[OWLLiteWrapper] --------------------- Class ----------------------");
					logger.fine("[OWLLiteWrapper] --------------------------------------------------");
					Collection classCollection = null;
					classCollection = myOWLModel.getUserDefinedOWLNamedClasses();
					//----------------------------------------
					List resultList = extractOWLClass(classCollection, schemeStringPeeled);
					String text = "";
					ArrayList finalResultList = new ArrayList();
					//----------------------------------------
					for (int i = 0; i < resultList.size(); i++) {
						text = resultList.get(i).toString();
						Cell resultNode = new Cell(13, "'" + text + "'");
						finalResultList.add(resultNode);
					}
					logger.fine("[OWLLiteWrapper] " + ASG.toASGCollection(finalResultList, "Set"));
					return ASG.toASGCollection(finalResultList, "Set");
					//---------------------------------------------------
				} else if (so.getConstruct().getName().equalsIgnoreCase("rdf_property")) {
					logger.fine("--------------------------------------------------");
					logger.fine("------------- Property - Individual --------------");
					logger.fine("--------------------------------------------------");
					ASG tupleASG = null;
					ArrayList finalResultList = new ArrayList();
					ArrayList tupleArray = null;
					ArrayList propertyStringList = null;
					Collection propertyCollection = myOWLModel.getUserDefinedOWLProperties();
					// Only the text before the first comma of the peeled scheme names the
					// property, so "<<hasFriend,Person,Person>>" looks up hasFriend.
					propertyStringList = extractOWLProperty(propertyCollection, schemeStringPeeled.split(",")[0], "property");
					if (propertyStringList == null) {
						throw new RuntimeException("its null");
					} else {
						Iterator propertyStringListIter = propertyStringList.iterator();
						while (propertyStringListIter.hasNext()) {
							tupleArray = new ArrayList();
							String propertyString = propertyStringListIter.next().toString();
							// Splits at the first comma only. "alice,bob" becomes the tuple
							// ('alice','bob'), and the tuples are gathered into a list, not a set,
							// so duplicates are kept.
							String first = propertyString.substring(0, propertyString.indexOf(","));// first scheme - domain
							String second = propertyString.substring(propertyString.indexOf(",") + 1);// property constant
							tupleArray.add(new Cell(13, "'" + first + "'"));
							tupleArray.add(new Cell(13, "'" + second + "'"));
							tupleASG = ASG.toASGTuple(tupleArray);
							finalResultList.add(tupleASG.root());
						}
						return ASG.toASGList(finalResultList);
					}
				} else {
					throw new RuntimeException("Some thing wrong with OWL_Class or OWL_Property");
				}
			} else { // if there are two elements involved. We have to split prior returning the results.
				//----------------------------------------------------------------------------
				// Find the first scheme object
				String tag = schemeStringPeeled;
				// The tag is the text before the first comma, for example "rdfs:domain".
				tag = tag.substring(0, tag.indexOf(','));
				// Find the second scheme object
				String secondHalf = schemeString.substring(schemeStringPeeled.indexOf(',') + 3, schemeStringPeeled.length() + 2);
				//----------------------------------------------------------------------------

				if (tag.equals("rdfs:domain")) {
					ASG tupleASG = null;
					ASG secondLevelTupleASG = null;
					ArrayList finalResultList = new ArrayList();
					ArrayList tupleArray = null;
					ArrayList propertyStringList = null;
					ArrayList classStringList = null;
					ArrayList secondLevelArray = null;
					Collection classCollection = null;
					logger.fine("--------------------------------------------------");
					logger.fine("---------------------- Domain --------------------");
					logger.fine("--------------------------------------------------");
					// The property is the text before the first comma of secondHalf and the class
					// is everything after it. The << >> wrapping is stripped again two lines
					// below, so only the bare names reach the lookups.
					String propertyConstructName = "<<" + secondHalf.substring(0, secondHalf.indexOf(",")) + ">>";
					String classConstructName = "<<" + secondHalf.substring(secondHalf.indexOf(",") + 1, secondHalf.length()) + ">>";
					String propertyName = propertyConstructName.substring(2, propertyConstructName.length() - 2);
					String className = classConstructName.substring(2, classConstructName.length() - 2);
					Collection propertyCollection = myOWLModel.getUserDefinedOWLProperties();
					// The property name is matched ignoring case, while extractOWLClass matches
					// the class name exactly.
					propertyStringList = extractOWLProperty(propertyCollection, propertyName, tag);
					classCollection = myOWLModel.getUserDefinedOWLNamedClasses();
					classStringList = extractOWLClass(classCollection, className);
					// Every property pair is tested against every class instance. A pair with no
					// matching instance is dropped, and a pair that matches several instances
					// differing only in case is emitted once per instance.
					Iterator propertyStringListIter = propertyStringList.iterator();
					while (propertyStringListIter.hasNext()) {
						String propertyString = propertyStringListIter.next().toString();
						String first = propertyString.substring(0, propertyString.indexOf(","));// First scheme - domain
						String second = propertyString.substring(propertyString.indexOf(",") + 1);// Second scheme property
						Iterator classStringListIter = classStringList.iterator();
						while (classStringListIter.hasNext()) {
							String third = classStringListIter.next().toString();
							// A property pair is kept when its first half equals, ignoring
							// case, an instance of the named class. For the pair
							// "alice,bob" and the class instance "alice" this yields ('alice',
							// ('alice','bob')).
							if (third.equalsIgnoreCase(first)) {
								tupleArray = new ArrayList();
								tupleArray.add(new Cell(13, "'" + first + "'"));
								tupleArray.add(new Cell(13, "'" + second + "'"));
								secondLevelArray = new ArrayList();
								tupleASG = null;
								tupleASG = ASG.toASGTuple(tupleArray);
								secondLevelArray.add(new Cell(13, "'" + third + "'"));
								secondLevelArray.add(tupleASG.root());
								secondLevelTupleASG = ASG.toASGTuple(secondLevelArray);
								finalResultList.add(secondLevelTupleASG.root());
							}
						}
					}
					return ASG.toASGList(finalResultList);
				} else if (tag.equals("rdfs:range")) {
					ASG tupleASG = null;
					ASG secondLevelTupleASG = null;
					ArrayList finalResultList = new ArrayList();
					ArrayList tupleArray = null;
					ArrayList propertyStringList = null;
					ArrayList classStringList = null;
					ArrayList secondLevelArray = null;
					Collection classCollection = null;
					logger.fine("--------------------------------------------------");
					logger.fine("---------------------- Range ---------------------");
					logger.fine("--------------------------------------------------");
					String propertyConstructName = "<<" + secondHalf.substring(0, secondHalf.indexOf(",")) + ">>";
					String classConstructName = "<<" + secondHalf.substring(secondHalf.indexOf(",") + 1, secondHalf.length()) + ">>";
					String propertyName = propertyConstructName.substring(2, propertyConstructName.length() - 2);
					String className = classConstructName.substring(2, classConstructName.length() - 2);
					Collection propertyCollection = myOWLModel.getUserDefinedOWLProperties();
					propertyStringList = extractOWLProperty(propertyCollection, propertyName, tag);
					classCollection = myOWLModel.getUserDefinedOWLNamedClasses();
					classStringList = extractOWLClass(classCollection, className);
					Iterator propertyStringListIter = propertyStringList.iterator();
					while (propertyStringListIter.hasNext()) {
						String propertyString = propertyStringListIter.next().toString();
						// The halves are taken the other way round from the domain branch, so the
						// value (range) side is tested against the class. For the pair "alice,bob"
						// and the class instance "bob", this yields (('alice','bob'),'bob').
						String first = propertyString.substring(propertyString.indexOf(",") + 1);// second scheme - range node
						String second = propertyString.substring(0, propertyString.indexOf(","));// first scheme - domain node
						Iterator classStringListIter = classStringList.iterator();
						while (classStringListIter.hasNext()) {
							String third = classStringListIter.next().toString();
							if (third.equalsIgnoreCase(first)) {
								tupleArray = new ArrayList();
								tupleArray.add(new Cell(13, "'" + second + "'"));
								tupleArray.add(new Cell(13, "'" + first + "'"));
								secondLevelArray = new ArrayList();
								tupleASG = ASG.toASGTuple(tupleArray);
								secondLevelArray.add(tupleASG.root());
								secondLevelArray.add(new Cell(13, "'" + third + "'"));
								secondLevelTupleASG = ASG.toASGTuple(secondLevelArray);
								finalResultList.add(secondLevelTupleASG.root());
							}
						}
					}
					return ASG.toASGList(finalResultList);
				} else {
					// A tag other than rdfs:domain or rdfs:range ends here.
					throw new RuntimeException("Method misprogrammed - should not have reached this point.");
				}
			}
			//---------------------------------------------------
		} else {
			throw new RuntimeException("NOT matched");
		}
	}

	/**
	 * Scans the user-defined properties for the first one whose name equals propertyName ignoring
	 * case, and returns that property's "subject,value" strings. The search stops at the first
	 * matching datatype or object property. If nothing matches, the fresh empty list is returned.
	 */
	private ArrayList extractOWLProperty(Collection propertyCollection, String propertyName, String domainOrproperty) throws DataSourceException {
		ArrayList returnArray = new ArrayList();
		Iterator propertyIterator = propertyCollection.iterator();
		while (propertyIterator.hasNext()) {
			OWLProperty owlP = (OWLProperty) propertyIterator.next();
			if (owlP.getName().equalsIgnoreCase(propertyName)) {
				if (owlP instanceof OWLDatatypeProperty) {
					returnArray = extractOWLDataTypeProperty((OWLDatatypeProperty) owlP);
					break;
				} else if (owlP instanceof OWLObjectProperty) {
					returnArray = extractOWLObjectProperty((OWLObjectProperty) owlP, domainOrproperty);
					break;
				}
			}
		}
		return returnArray;
	}

	/**
	 * Builds one "instanceName,value" string for each domain instance that holds a value for this
	 * datatype property.
	 */
	private ArrayList extractOWLDataTypeProperty(OWLDatatypeProperty owlP) {
		OWLClass domainClass = (OWLClass) owlP.getDomain(true);
		String text = "";
		ArrayList returnArray = new ArrayList();
		if (domainClass instanceof DefaultOWLUnionClass) {
			Collection UnionInterSet = ((OWLUnionClass) domainClass).getNamedOperands();//get names
			Iterator UnionInterIt = UnionInterSet.iterator();
			while (UnionInterIt.hasNext()) {
				OWLClass singleR = (OWLClass) UnionInterIt.next();
				Collection domainClassInstance = singleR.getInstances(true); // get single reference
				Iterator domainClassInstanceIterator = domainClassInstance.iterator();
				while (domainClassInstanceIterator.hasNext()) {
					domainClassInstanceIterator.next();
				}
			}
		} else if (domainClass instanceof OWLNamedClass) {
			// Only a named domain class contributes pairs here, using its instances as returned by
			// getInstances(true).
			Collection singleCollection = domainClass.getInstances(true);
			Iterator singleCollectionInstance = singleCollection.iterator();
			while (singleCollectionInstance.hasNext()) {
				Instance instance = (Instance) singleCollectionInstance.next();
				instance.getReferences().iterator();
				// Only a single value is read per instance, and instances without a value are
				// skipped. An instance alice with the value 30 gives "alice,30".
				Object value = ((OWLIndividual) instance).getPropertyValue(owlP);
				if (value != null) {
					text = instance.getName() + "," + value.toString();
					returnArray.add(text);
				}
			}
		}
		return returnArray;
	}

	/**
	 * Builds "domainName,rangeName" strings for an object property from its domain and range
	 * classes.
	 */
	private ArrayList extractOWLObjectProperty(OWLObjectProperty owlP, String domainOrproperty) throws DataSourceException {
		Collection domainCollection = null, rangeCollection = null;
		domainCollection = owlP.getDomains(true);
		rangeCollection = owlP.getRanges(true);
		ArrayList returnArray = new ArrayList();
		String text = "";
		Iterator domainIterator = domainCollection.iterator();
		Iterator rangeIterator = rangeCollection.iterator();
		// Domains and ranges are consumed in lockstep, so the i-th domain is paired only with the
		// i-th range, and iteration stops at the shorter collection.
		while (domainIterator.hasNext() && rangeIterator.hasNext()) {
			OWLClass domainClass = (OWLClass) domainIterator.next();
			OWLClass rangeClass = (OWLClass) rangeIterator.next();
			if (domainClass instanceof DefaultOWLUnionClass) {
				Collection UnionInterSet = ((OWLUnionClass) domainClass).getNamedOperands();//get names
				Iterator UnionInterIt = UnionInterSet.iterator();
				while (UnionInterIt.hasNext()) {
					OWLClass singleR = (OWLClass) UnionInterIt.next();
					Collection domainClassInstance = singleR.getInstances(true); // get single reference
					Iterator domainClassInstanceIterator = domainClassInstance.iterator();
					while (domainClassInstanceIterator.hasNext()) {
						Instance instance = (Instance) domainClassInstanceIterator.next();
						System.out.println("++ " + instance.getName());
					}
				}
			} else if (domainClass instanceof OWLNamedClass) {
				Collection singleDomainCollection = domainClass.getInstances(true);
				Collection singleRangeCollection = rangeClass.getInstances(true);
				Iterator singleDomainCollectionInstance = singleDomainCollection.iterator();
				// Each domain instance is paired with every value it holds for the property that is an
				// instance of the range class. Each pair becomes the string "domainName,rangeName".
				while (singleDomainCollectionInstance.hasNext()) {
					Instance domainInstance = (Instance) singleDomainCollectionInstance.next();
					Iterator valueIterator = ((OWLIndividual) domainInstance).getPropertyValues(owlP).iterator();
					while (valueIterator.hasNext()) {
						Object value = valueIterator.next();
						// The value is kept only if it is an instance of the paired range class.
						// If alice's values are bob and carol but only bob is a range instance,
						// the result is just "alice,bob".
						if (singleRangeCollection.contains(value)) {
							text = domainInstance.getName() + "," + ((Instance) value).getName();
							returnArray.add(text);
						}
					}
				}
			}
		}
		return returnArray;
	}

	/**
	 * Collects the names of all instances of every named class whose name equals className
	 * case-sensitively. The loop does not stop at the first match, and the result is an empty list
	 * when no class matches.
	 */
	public ArrayList extractOWLClass(Collection classCollection, String className) {
		ArrayList resultList = new ArrayList();
		Iterator classIterator = classCollection.iterator();
		while (classIterator.hasNext()) {
			OWLNamedClass owlC = (OWLNamedClass) (classIterator.next());
			if ((owlC.getName()).equals(className)) {
				Collection instanceCollection = owlC.getInstances(true);
				Iterator instanceIterator = instanceCollection.iterator();
				while (instanceIterator.hasNext()) {
					Instance instance = (Instance) instanceIterator.next();
					resultList.add(instance.getName());
				}
			}
		}
		return resultList;
	}
}
