/*
 * Builds an AutoMed OWL-DL schema from the Protege OWL model held by an ICOWLDLWrapper.
 * populateSchema first calls getModel to load the construct fields, can optionally run a Pellet
 * classification, and then inserts items in a fixed order: standard objects, classes, disjoints,
 * individuals, properties, equivalent properties, property tuples and restrictions. The steps
 * share the map m, which links keys to the SchemaObjects already created. These keys are prefixed
 * names, individual URIs, space-free browser text for anonymous classes, and a class value plus
 * "EnumCons" for enumerations. Later steps look up what earlier steps put in m, so the order of
 * calls matters. When feature 1 is in use, many inserts go through applyAddTransformation, which
 * replaces owlDLSchema with the schema it returns.
 */
package uk.ac.ic.doc.automed.wrappers;

import edu.stanford.smi.protege.model.SimpleInstance;
import edu.stanford.smi.protegex.owl.inference.pellet.ProtegePelletOWLAPIReasoner;
import edu.stanford.smi.protegex.owl.inference.protegeowl.ReasonerManager;
import edu.stanford.smi.protegex.owl.inference.reasoner.ProtegeReasoner;
import edu.stanford.smi.protegex.owl.model.OWLAllValuesFrom;
import edu.stanford.smi.protegex.owl.model.OWLAnonymousClass;
import edu.stanford.smi.protegex.owl.model.OWLCardinality;
import edu.stanford.smi.protegex.owl.model.OWLCardinalityBase;
import edu.stanford.smi.protegex.owl.model.OWLClass;
import edu.stanford.smi.protegex.owl.model.OWLComplementClass;
import edu.stanford.smi.protegex.owl.model.OWLDatatypeProperty;
import edu.stanford.smi.protegex.owl.model.OWLEnumeratedClass;
import edu.stanford.smi.protegex.owl.model.OWLHasValue;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLIntersectionClass;
import edu.stanford.smi.protegex.owl.model.OWLLogicalClass;
import edu.stanford.smi.protegex.owl.model.OWLMaxCardinality;
import edu.stanford.smi.protegex.owl.model.OWLMinCardinality;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNAryLogicalClass;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLObjectProperty;
import edu.stanford.smi.protegex.owl.model.OWLProperty;
import edu.stanford.smi.protegex.owl.model.OWLQuantifierRestriction;
import edu.stanford.smi.protegex.owl.model.OWLRestriction;
import edu.stanford.smi.protegex.owl.model.OWLSomeValuesFrom;
import edu.stanford.smi.protegex.owl.model.OWLUnionClass;
import edu.stanford.smi.protegex.owl.model.RDFProperty;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;
import edu.stanford.smi.protegex.owl.model.RDFSDatatype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.modelmanagement.modeldef.ICOWLDLModelDef;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Wrapper factory whose construct fields are filled by getModel and whose per-run state (m,
 * propertyTuples, owlDLSchema, myOWLModel) is reset or replaced on each populateSchema call.
 */
public class ICOWLDLWrapperFactory extends AutoMedWrapperFactory {

	protected static Logger logger = QProcLogger.getLogger();

	/**
	 * These fields stay null until getModel runs. The ones fetched only under feature 8 or feature
	 * 4 stay null unless that feature is in use. owlSameClassAs and owlEquivalentClass are both
	 * loaded from the same "equivalentclass" construct.
	 */
	protected Construct owlClass, anonClass, owlLiteral, owlDisjoint, owlDifferentFrom,
			owlEquivalentClass, owlSomeValuesFrom, owlEnumeration, owlIntersection,
			owlUnion, owlIndividual, owlInverseOf, owlCardinality, owlMinCardinality,
			owlMaxCardinality, owlHasValue, owlAllValuesFrom, owlSubClassOf, owlSubPropertyOf,
			owlSameClassAs, owlSamePropertyAs, owlComplement, owlDatatypeProperty,
			owlObjectProperty, xsdDataType, propertyTuple, memberOf, datatypepropertyTuple;
	protected Construct owlEquivalentProperty;
	protected Schema owlDLSchema;
	/**
	 * Shared lookup table from names to the SchemaObjects already created. The insert methods
	 * check it to avoid creating an object twice and to find objects made in earlier steps.
	 */
	protected java.util.Map m;
	protected String sqlString = "";

	private OWLModel myOWLModel = null;

	/**
	 * Used as keys in m and as the scheme values of the literal object and the rdfs:label datatype
	 * property.
	 */
	public static final String URI_LITERAL = "rdfs:Literal", URI_LABEL = "rdfs:label";

	/**
	 * Filled from the OWL model's prefixed names of owl:Thing and owl:Nothing in
	 * insertStandardSchemaObjects. They are null before that, so later steps that look up
	 * URI_THING depend on that method running first.
	 */
	private String URI_THING,
			URI_NOTHING;

	// functional as a string
	public String functional = "functional";
	// the nonfunctional string
	public String nonfunctional = "nonfunctional";
	// property is inverse functional
	public String inverseFunc = "inverseFunc";
	// property is not inverse functional
	public String noninverseFunc = "noninverseFunc";
	// the property is transitive
	public String transitive = "transitive";
	// the property is not transitive
	public String nontransitive = "nontransitive";
	// the property is symmetric
	public String symmetric = "symmetric";
	// the property is not symmetric
	public String nonsymmetric = "nonsymmetric";

	/**
	 * symbols for the symbol scheme parameters of a transformation
	 */
	private String subseteq = '\u2286' + "",
			equivString = '\u2261' + "",
			memberOfString = '\u2208' + "",
			inverseOfString = '\u2194' + "",
			propertyTupleString = "(<>)", diffFromString = '\u2285' + "";

	/**
	 * When true, populateSchema classifies the taxonomy with Pellet before inserting anything, and
	 * insertClass then links named classes to their inferred superclasses instead of their
	 * asserted ones.
	 */
	private boolean classify = false;

	/**
	 * Maps a property's prefixed name to an ArrayList of "subject,object" strings. It is rebuilt
	 * on each populateSchema call and is null before the first call.
	 */
	public HashMap propertyTuples;

	/**
	 * The ICOWLDLModelDef set here is what getModel uses to check for, create and look up the
	 * OWL-DL model by name.
	 */
	public ICOWLDLWrapperFactory() {
		super.modelDef = new ICOWLDLModelDef();
	}

	@Override
	protected AutoMedWrapper newAutoMedWrapper() {
		// populateSchema casts the wrapper it receives to ICOWLDLWrapper to reach its OWL model,
		// so wrappers made here match that cast.
		return new ICOWLDLWrapper();
	}

	/**
	 * Creates the model definition if no model of that name exists yet, then reads each construct
	 * into its field as a side effect. Any failure is printed and rethrown as an
	 * InconsistentException.
	 */
	public Model getModel() {
		try {
			String modelName = modelDef.getModelName();
			if (!Model.exists(modelName))
				modelDef.createModel();
			Model owlModel = Model.getModel(modelDef.getModelName());

			owlClass = owlModel.getConstruct("class");
			owlEquivalentClass = owlModel.getConstruct("equivalentclass");
			owlObjectProperty = owlModel.getConstruct("objectproperty");
			owlDatatypeProperty = owlModel.getConstruct("datatypeproperty");
			owlSubClassOf = owlModel.getConstruct("subclassof");
			owlSubPropertyOf = owlModel.getConstruct("subpropertyof");
			owlInverseOf = owlModel.getConstruct("inverseof");
			owlEquivalentProperty = owlModel.getConstruct("equivalentproperty");
			// mappings between OWL constructs and corresponding AutoMed
			// constructs
			owlSameClassAs = owlModel.getConstruct("equivalentclass");
			owlSomeValuesFrom = owlModel.getConstruct("somevaluesfrom");
			owlAllValuesFrom = owlModel.getConstruct("allvaluesfrom");
			owlCardinality = owlModel.getConstruct("cardinality");
			owlMinCardinality = owlModel.getConstruct("mincardinality");
			owlMaxCardinality = owlModel.getConstruct("maxcardinality");
			owlSamePropertyAs = owlModel.getConstruct("equivalentproperty");
			owlLiteral = owlModel.getConstruct("literal");
			owlDisjoint = owlModel.getConstruct("disjoint");
			owlComplement = owlModel.getConstruct("complement");
			owlIntersection = owlModel.getConstruct("intersection");
			owlUnion = owlModel.getConstruct("union");
			anonClass = owlModel.getConstruct("anonclass");
			memberOf = owlModel.getConstruct("memberof");

			// Constructs for individuals, enumerations, hasValue, differentFrom and the two tuple
			// kinds are fetched only under feature 8. The insert paths that use them check the
			// same feature.
			if (modelDef.isFeatureInUse(8)) {
				owlIndividual = owlModel.getConstruct("individual");
				owlEnumeration = owlModel.getConstruct("enumeration");
				owlHasValue = owlModel.getConstruct("hasvalue");

				owlDifferentFrom = owlModel.getConstruct("differentfrom");

				propertyTuple = owlModel.getConstruct("propertytuple");

				datatypepropertyTuple = owlModel.getConstruct("datatypepropertytuple");
			}
			// The datatype construct is only needed by insertDataType, which insertProperty calls
			// only when feature 4 is in use.
			if (modelDef.isFeatureInUse(4)) {
				xsdDataType = owlModel.getConstruct("datatype");
			}
			return owlModel;
		} catch (Exception e) {
			e.printStackTrace();
			throw new InconsistentException("Failed to create OWL-DL model\n" + e.getMessage());
		}

	}

	/**
	 * Returns null until populateSchema has run at least once. After that it returns the map
	 * filled by insertPropertyTuple.
	 */
	public HashMap getPropertyTuples() {
		return propertyTuples;
	}

	public Model getAutoMedModel() {
		return getModel();

	}

	/**
	 * Renames the wrapper's own schema and returns that same object rather than building a new
	 * one.
	 */
	public Schema createAutoMedSchema(AutoMedWrapper wrapper, String schemaName)
			throws IntegrityException, NotFoundException {
		Schema s = wrapper.getSchema();
		s.setName(schemaName);
		return s;
	}

	protected void populateSchema(AutoMedWrapper wrapper)
			throws DataSourceException {
		try {
			// Called first so that every construct field is set before any createSchemaObject call
			// uses it.
			getModel();
			owlDLSchema = wrapper.getSchema();
			// the Protege model is taken from the wrapper
			myOWLModel = ((ICOWLDLWrapper) wrapper).getOWLModel();

			// Classification runs on the Protege model before any insertion, so insertClass can
			// read inferred superclasses when classify is set.
			if (classify) {
				ReasonerManager reasonerManager = ReasonerManager.getInstance();
				ProtegeReasoner reasoner = reasonerManager.createProtegeReasoner(myOWLModel,
						ProtegePelletOWLAPIReasoner.class);
				System.out.println("Classifying taxonomy...");
				reasoner.classifyTaxonomy();
				System.out.println("...Classified taxonomy!");
			}

			// New maps on every call, so a second population does not reuse schema objects or
			// tuples from an earlier run.
			m = new HashMap<>();
			propertyTuples = new HashMap<>();

			insertStandardSchemaObjects(); // owl:Thing, owl:Nothing,
											// rdfs:Literal, rdfs:label
			insertClasses();
			// Disjoints and, later, restrictions read class objects from m, so they must follow
			// insertClasses.
			insertDisjoints();
			if (modelDef.isFeatureInUse(8))
				insertIndividuals();
			// Properties come after individuals and before equivalent properties, tuples and
			// restrictions, because those three steps look up property objects by prefixed name.
			insertProperties();
			insertEquivalentProperties();
			if (modelDef.isFeatureInUse(8))
				insertPropertyTuples();
			// Restrictions run last because they need both the class objects and the property
			// objects already in m.
			insertRestrictions();
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is kept as the cause, and its message is appended to the new
			// one.
			throw new DataSourceException("Failed to populate OWL-DL schema\n" + e.getMessage(), e);
		}
	}

	protected void insertStandardSchemaObjects() throws AutoMedException {
		// owl:Thing and owl:Nothing are stored under the OWL model's own prefixed names, which
		// then become URI_THING and URI_NOTHING for every later lookup.
		OWLNamedClass owlThing = myOWLModel.getOWLThingClass();
		URI_THING = owlThing.getPrefixedName();
		SchemaObject thing = owlDLSchema.createSchemaObject(owlClass, new Object[] {
				URI_THING });
		m.put(URI_THING, thing);

		OWLNamedClass owlNothing = myOWLModel.getOWLNothing();
		URI_NOTHING = owlNothing.getPrefixedName();
		SchemaObject nothing = owlDLSchema.createSchemaObject(owlClass, new Object[] {
				URI_NOTHING });
		m.put(URI_NOTHING, nothing);

		// This disjoint object between Thing and Nothing is created but not stored in m.
		owlDLSchema.createSchemaObject(owlDisjoint, new Object[] { "disjoint", thing, nothing });

		// Only under feature 2 is URI_LITERAL placed in m. insertDataType and insertProperty look
		// it up there for datatype ranges.
		if (modelDef.isFeatureInUse(2)) {
			SchemaObject literal = owlDLSchema.createSchemaObject(owlLiteral, new Object[] {
					URI_LITERAL });
			m.put(URI_LITERAL, literal);

			// rdfs:label is added as a nonfunctional datatype property from owl:Thing to the
			// literal object, using the same four-part scheme as insertProperty uses for datatype
			// properties.
			SchemaObject rdfsLabel = owlDLSchema.createSchemaObject(owlDatatypeProperty, new Object[] { URI_LABEL, thing, literal, nonfunctional });
			m.put(URI_LABEL, rdfsLabel);
		}
	}

	protected void insertClasses() throws AutoMedException {
		// Copying into a HashSet gives no fixed iteration order. insertClass copes with this by
		// inserting a missing parent recursively.
		Set classCol = new HashSet(); // add all the classes in the OWL DL
										// ontology
		classCol.addAll(myOWLModel.getRDFSClasses());
		Iterator classIt = classCol.iterator();
		while (classIt.hasNext()) {
			RDFSClass owlC = (RDFSClass) classIt.next();
			// System classes are skipped, and of the rest only named and enumerated classes are
			// inserted. Anonymous classes are handled later through restrictions.
			if (!owlC.isSystem()
					&& (owlC instanceof OWLEnumeratedClass || owlC instanceof OWLNamedClass)) {
				// Classes whose names start with "Axiom_" or "@" are left out of the schema.
				if (!owlC.getName().startsWith("Axiom_") && !owlC.getName().startsWith("@"))
					insertClass(owlC);
			}
		}
	}

	protected void insertRestrictions() throws Exception {
		// get all the classes that are already in the model
		ArrayList amClasses = new ArrayList();
		// The class objects are copied out of m first because the loop below adds anonymous
		// classes, enumerations and logical classes to m. Iterating m.values() while it changes
		// would throw ConcurrentModificationException.
		Collection automedObjects = m.values();
		Iterator amObjects = automedObjects.iterator();
		while (amObjects.hasNext()) {
			SchemaObject parentObject = (SchemaObject) amObjects.next();
			String constructName = parentObject.getConstruct().getName();
			if (constructName.equals("class")) {
				amClasses.add(parentObject);
			}
		}
		// for each named class, process its anonymous superclasses
		for (int i = 0; i < amClasses.size(); i++) {
			SchemaObject classObject = (SchemaObject) amClasses.get(i);
			String name = classObject.getValue();

			// A class object's value is its prefixed name, so the OWL resource is found again by
			// that name.
			Object o = myOWLModel.getRDFResource(name);

			if (o instanceof OWLNamedClass) {
				OWLNamedClass owlC = (OWLNamedClass) o;
				Collection c = owlC.getSuperclasses(false);
				Iterator restrictionIt = c.iterator();
				while (restrictionIt.hasNext()) {
					RDFSClass supClass = (RDFSClass) restrictionIt.next();
					if (supClass instanceof OWLAnonymousClass) {
						OWLAnonymousClass anonC = (OWLAnonymousClass) supClass;
						// If an anonymous superclass is also equivalent to the class, it is a
						// necessary-and-sufficient definition and becomes an equivalentclass
						// object. Otherwise it is added as a plain constraint on the class.
						boolean ns = anonC.hasEquivalentClass(owlC);
						if (ns)
							insertNSConstraint(classObject, anonC);
						else
							insertAnonConstraint(classObject, anonC);
					}
				}
			} else if (o instanceof OWLEnumeratedClass && modelDef.isFeatureInUse(8)) {
				OWLEnumeratedClass owlE = (OWLEnumeratedClass) o;
				if (modelDef.isFeatureInUse(8)) {
					insertEnumeration(classObject, owlE);
				}
			}
		}
	}

	// insert the object property and datatype property tuples
	private void insertPropertyTuples() throws Exception {
		Set individualCol = new HashSet();
		individualCol.addAll(myOWLModel.getUserDefinedRDFIndividuals(true));
		Iterator individualIt = individualCol.iterator();
		while (individualIt.hasNext()) {
			RDFResource owlI = (RDFResource) individualIt.next();
			if (owlI instanceof OWLIndividual)
				insertPropertyTuple((OWLIndividual) owlI);
		}
	}

	private void insertPropertyTuple(OWLIndividual owlI) throws AutoMedException {
		String text = "";
		// The subject is keyed by URI, the same key form insertIndividuals uses in m.
		String subject = owlI.getURI();
		Iterator iter = owlI.getRDFProperties().iterator();
		while (iter.hasNext()) { // for each property of the individual
			RDFProperty prop = (RDFProperty) iter.next();
			String propName = prop.getPrefixedName();
			Collection values = owlI.getPropertyValues(prop); // get the values
			Iterator valueIterator = values.iterator();
			while (valueIterator.hasNext()) { // iterate through each property
												// value
				Object value = valueIterator.next();
				String object = "";

				SchemaObject propertyObject = (SchemaObject) m.get(propName);
				SchemaObject domainObject = (SchemaObject) m.get(subject);

				// A datatype value is stored as its toString text, for example an int value 5
				// becomes "5". The tuple scheme is (symbol, property, individual, value).
				if (prop instanceof OWLDatatypeProperty) {// datatype property
															// tuple:
															// (<propertyname>,<individualname>,<value>)
					object = value.toString();
					if (propertyObject == null || domainObject == null || object == null)
						throw new AutoMedException("Missing object");
					owlDLSchema
							.createSchemaObject(
									datatypepropertyTuple,
									new Object[] { propertyTupleString, propertyObject,
											domainObject,
											object });
				} else if (prop instanceof OWLObjectProperty && value instanceof OWLIndividual) {// object
																									// property
																									// tuple:
																									// (<propertyname>,<individualname>,<valuename>)
					OWLIndividual rangeInd = (OWLIndividual) value;
					object = rangeInd.getURI();
					SchemaObject rangeObject = (SchemaObject) m.get(object);

					if (propertyObject == null || domainObject == null || rangeObject == null)
						throw new AutoMedException("Missing object");
					owlDLSchema
							.createSchemaObject(
									propertyTuple,
									new Object[] { propertyTupleString, propertyObject,
											domainObject,
											rangeObject });
				}
				text = subject + "," + object;

				// Tuples build up per property. For example, individual uri-a with hasFriend
				// values uri-b and uri-c gives the list ["uri-a,uri-b", "uri-a,uri-c"] under
				// hasFriend's prefixed name.
				ArrayList ptvalues = (ArrayList) propertyTuples.get(propName);
				if (ptvalues == null)
					ptvalues = new ArrayList();
				ptvalues.add(text);
				propertyTuples.put(prop.getPrefixedName(), ptvalues);
			}
		}
	}

	/**
	 * Runs in two passes. The first creates one object per property, and the second adds inverseOf
	 * and subPropertyOf links, which need every property object to be in m already.
	 */
	protected void insertProperties() throws Exception {
		Set propertyCol = new HashSet();
		propertyCol.addAll(myOWLModel.getUserDefinedOWLProperties());
		Iterator propertyIt = propertyCol.iterator();
		while (propertyIt.hasNext()) {
			RDFResource owlP = (RDFResource) propertyIt.next();
			if (owlP instanceof OWLProperty) {
				logger.fine("[OWLDLWrapperFactory.insertProperties] Encountered property "
						+ owlP.getPrefixedName());
				List domainList, rangeList;
				// A datatype property is inserted once per domain. Its range comes from the
				// property's datatype inside insertProperty, so null is passed here.
				if (owlP instanceof OWLDatatypeProperty) {
					domainList = getDomainOrRangeList(owlP, "domain",
							myOWLModel.getOWLThingClass());
					for (int i = 0; i < domainList.size(); i++) {
						RDFSClass domain = (RDFSClass) domainList.get(i);
						insertProperty(owlP, domain, null);
					}
				} else {
					domainList = getDomainOrRangeList(owlP, "domain",
							myOWLModel.getOWLThingClass());
					rangeList = getDomainOrRangeList(owlP, "range", myOWLModel.getOWLThingClass());
					for (int i = 0; i < domainList.size(); i++) {// Domain
						RDFSClass dc = (RDFSClass) domainList.get(i);
						// With no declared range, owl:Thing is used as the range. The domain list
						// is never empty because getDomainOrRangeList falls back to owl:Thing.
						if (rangeList.size() == 0) { // no range so use OWLThing
							RDFSClass rc = myOWLModel.getOWLThingClass();
							insertProperty(owlP, dc, rc);
						} else {
							// Each domain is paired with each range. For domain A or B and range
							// C, insertProperty runs for (A,C) and then (B,C), but only the first
							// call creates the property, because insertProperty skips names
							// already in m.
							for (int j = 0; j < rangeList.size(); j++) {// Range
								RDFSClass rc = (RDFSClass) rangeList.get(j);

								insertProperty(owlP, dc, rc);
							}
						}
					}
				}
			}
		}

		// Second pass over the same property set, made after every property object is in m.
		propertyIt = propertyCol.iterator();
		while (propertyIt.hasNext()) {
			OWLProperty owlP = (OWLProperty) propertyIt.next();
			RDFProperty invP = owlP.getInverseProperty();
			if (invP != null && invP instanceof OWLProperty) {
				String propName = owlP.getPrefixedName();
				String invPropName = invP.getPrefixedName();
				SchemaObject prop = (SchemaObject) m.get(propName);
				SchemaObject invProp = (SchemaObject) m.get(invPropName);
				logger.fine("[OWLDLWrapperFactory.insertProperties] Adding an inverseOf constraint from : "
						+ propName + " to " + invPropName);
				// The inverse link scheme is (symbol, inverse property object, this property
				// object).
				owlDLSchema.createSchemaObject(owlInverseOf, new Object[] { inverseOfString,
						invProp, prop });
			}
			// Each direct subproperty gives a subpropertyof object in the order (symbol, sub,
			// super).
			Collection subProperties = owlP.getSubproperties(false);
			if (subProperties != null) {
				Iterator subIt = subProperties.iterator();
				while (subIt.hasNext()) {
					OWLProperty owlSubP = (OWLProperty) subIt.next();
					String propName = owlP.getPrefixedName();
					String subPropName = owlSubP.getPrefixedName();
					SchemaObject prop = (SchemaObject) m.get(propName);
					SchemaObject subProp = (SchemaObject) m.get(subPropName);
					logger.fine("[OWLDLWrapperFactory.insertProperties] Adding a subProperty from : "
							+ propName + " to " + subPropName);
					owlDLSchema.createSchemaObject(owlSubPropertyOf, new Object[] { subseteq,
							subProp, prop });
				}
			}
		}
	}

	/**
	 * Creates each datatype once, keyed by prefixed name, and links it to the literal object with
	 * a memberof object. Repeat calls return the stored object.
	 */
	protected SchemaObject insertDataType(RDFSDatatype dt) throws Exception {
		SchemaObject dtObject = null;
		String dtName = dt.getPrefixedName();

		dtObject = (SchemaObject) m.get(dtName);
		if (dtObject == null) {
			SchemaObject literal = (SchemaObject) m.get(URI_LITERAL);
			dtObject = owlDLSchema.createSchemaObject(xsdDataType, new Object[] { dtName });
			owlDLSchema.createSchemaObject(memberOf, new Object[] { memberOfString, dtObject,
					literal });
			m.put(dtName, dtObject);
		}
		return dtObject;
	}

	protected void insertProperty(RDFResource obj, RDFResource domainClass, RDFResource rangeClass)
			throws Exception
	{
		if (!(obj instanceof OWLProperty))
			throw new Exception("Unexpected: " + obj.getClass().getName()); // should
																			// be
																			// a
																			// property!!

		OWLProperty owlP = (OWLProperty) obj;
		String pName = owlP.getPrefixedName(); // becomes the DataType property
												// name
		String className1 = domainClass.getPrefixedName();
		SchemaObject class1 = (SchemaObject) m.get(className1);

		// A restriction used as a domain that is not yet in m becomes an anonymous class. Its
		// restriction is attached to it at once, so the property gets a domain object.
		if (class1 == null && domainClass instanceof OWLRestriction) {// anonymous
																		// domain,
																		// not
																		// inserted
																		// yet
			class1 = insertAnonymousClass((OWLAnonymousClass) domainClass);
			insertRestriction(class1, (OWLRestriction) domainClass);
		}

		String className2;
		SchemaObject class2;
		// For a datatype property, under feature 4 the range is the datatype object, or the
		// literal object when no range datatype is set. Without feature 4 the range is always the
		// literal object.
		if (!owlP.isObjectProperty()) {// datatype property
			// datatype attached to the range of the datatype property
			if (modelDef.isFeatureInUse(4)) {
				RDFSDatatype class2Type = owlP.getRangeDatatype();
				if (class2Type == null) { // handles schemas without a range
											// datatype
					class2 = (SchemaObject) m.get(URI_LITERAL);
				} else {
					class2 = insertDataType(class2Type);
				}
			} else { // datatype not attached but the Literal wrapper (range of
						// the datatype property) is used
				class2 = (SchemaObject) m.get(URI_LITERAL);
			}
		} else { // the property is an object property
			// An object property's range class must already be in m. That is why insertClasses
			// runs before insertProperties.
			className2 = rangeClass.getPrefixedName();
			class2 = (SchemaObject) m.get(className2);
		}

		// Only the first call for a given property name creates it. Later calls for other
		// domain/range pairs only log the name.
		if (!m.containsKey(pName)) {
			String funcStr = owlP.isFunctional() ? functional : nonfunctional;
			SchemaObject pso = null;
			logger.fine("[OWLDLWrapperFactory.insertProperty] Inserting OWL/RDFS Property: "
					+ pName);
			// Without feature 1, objects are created directly. A datatype property is created only
			// under feature 4, so otherwise pso stays null and the property is kept out of m.
			if (!modelDef.isFeatureInUse(1)) {
				if (owlP.isObjectProperty()) {
					OWLObjectProperty pp = (OWLObjectProperty) owlP;
					String transStr = pp.isTransitive() ? transitive : nontransitive;
					String symmStr = pp.isSymmetric() ? symmetric : nonsymmetric;
					String inverseFuncStr = pp.isInverseFunctional() ? inverseFunc : noninverseFunc;
					pso = owlDLSchema.createSchemaObject(owlObjectProperty, new Object[] { pName,
							class1, class2, funcStr, inverseFuncStr, transStr, symmStr });
				} else if (modelDef.isFeatureInUse(4)) {
					pso = owlDLSchema.createSchemaObject(owlDatatypeProperty, new Object[] { pName,
							class1, class2, funcStr });
				}
			} else {
				// Under feature 1 the datatype scheme is the default, and it is replaced below
				// when the property is an object property.
				Construct propCons = owlDatatypeProperty;
				Object[] propScheme = new Object[] { pName, class1, class2, funcStr };
				if (owlP.isObjectProperty()) {
					OWLObjectProperty pp = (OWLObjectProperty) owlP;
					propCons = owlObjectProperty;
					// Object property scheme order: name, domain, range, functional,
					// inverse-functional, transitive, symmetric. This matches the direct-create
					// branch above.
					propScheme = new Object[] { pName, class1, class2, funcStr,
							pp.isInverseFunctional() ? inverseFunc : noninverseFunc,
							pp.isTransitive() ? transitive : nontransitive,
							pp.isSymmetric() ? symmetric : nonsymmetric };
				}
				// applyAddTransformation returns a new schema. The created object is read from the
				// transformation between the old and new schemas, and owlDLSchema is switched so
				// that later inserts go to the new schema.
				Schema temp = owlDLSchema.applyAddTransformation(propCons, propScheme, "Void", null);
				pso = Transformation.getTransformation(owlDLSchema, temp).getSchemaObject(temp);
				owlDLSchema = temp;
			}
			if (pso != null) {
				m.put(pName, pso);
			} else {
				logger.fine("[OWLDLWrapperFactory.insertProperty] Not adding datatype property: "
						+ pName + " because the datatype property is not set");
			}
		} else {
			logger.fine("[OWLDLWrapperFactory.insertProperty] Already exists: " + pName);
		}
	}

	protected void insertIndividuals() throws Exception {
		// Individuals are keyed by URI, unlike classes and properties, which use prefixed names.
		Set individualCol = new HashSet();
		individualCol.addAll(myOWLModel.getUserDefinedRDFIndividuals(true));

		Iterator individualIt = individualCol.iterator();
		while (individualIt.hasNext()) {
			RDFResource rdfI = (RDFResource) individualIt.next();

			if (rdfI instanceof OWLIndividual) {
				OWLIndividual owlI = (OWLIndividual) rdfI;
				String individualName = owlI.getURI();
				if (!m.containsKey(individualName)) {
					logger.fine("[OWLDLWrapperFactory.insertIndividuals] Adding Individual "
							+ individualName);
					SchemaObject individualObject = owlDLSchema.createSchemaObject(owlIndividual,
							new Object[] { individualName });
					m.put(individualName, individualObject);
					Iterator typesIt = owlI.getRDFTypes().iterator();
					while (typesIt.hasNext()) {
						RDFSClass parent = (RDFSClass) typesIt.next();
						String parentName = parent.getPrefixedName();
						// Each rdf:type already in m gives a memberof object. Types not in m are
						// only logged, so the individual is left without that membership.
						if (m.containsKey(parentName)) {
							SchemaObject parentObject = (SchemaObject) m.get(parentName);
							owlDLSchema.createSchemaObject(memberOf, new Object[] {
									memberOfString, individualObject,
									parentObject });
						} else {
							logger.fine("[OWLDLWrapperFactory.insertIndividuals] Attempting to add Individual "
									+ individualName
									+ " but "
									+ parentName
									+ " does not exist");
						}
					}
					// A differentFrom link is made only when the other individual is already in m.
					// If a and b each list the other and a comes first, nothing is added for a,
					// and one link (a, b) is added when b is processed.
					if (!owlI.getDifferentFrom().isEmpty()) {
						Iterator it = owlI.getDifferentFrom().iterator();
						while (it.hasNext()) {
							RDFResource diff = (RDFResource) it.next();
							SchemaObject diffObject = (SchemaObject) m.get(diff
									.getURI());
							if (diffObject != null) {
								owlDLSchema.createSchemaObject(owlDifferentFrom, new Object[] {
										diffFromString, diffObject,
										individualObject });
							}
						}
					}
				} else {
					// A repeated URI is reported and skipped, so types and differentFrom links are
					// added only the first time.
					System.out.println("Already added " + individualName);
				}
			}
		}
	}

	protected SchemaObject insertAnonymousClass(OWLAnonymousClass obj) throws AutoMedException {

		SchemaObject so = null;
		// The key is the browser text with spaces removed. For example "hasPart some Wheel"
		// becomes "hasPartsomeWheel", so anonymous classes with the same text share one object.
		String name = obj.getBrowserText();
		name = name.replace(" ", "");

		if (!m.containsKey(name)) {
			logger.fine("[OWLDLWrapperFactory] Adding Anonymous Class: " + name);
			// A new anonymous class is also made a subclass of owl:Thing. A repeated key returns
			// the stored object without a new link.
			so = owlDLSchema.createSchemaObject(anonClass, new Object[] { name });
			m.put(name, so);
			logger.fine("[OWLDLWrapperFactory] Adding a subclass relationship from : "
					+ name + " to owl:Thing");
			SchemaObject parentObject = (SchemaObject) m.get(URI_THING);
			owlDLSchema.createSchemaObject(owlSubClassOf, new Object[] { subseteq, so,
					parentObject });
		} else {
			so = (SchemaObject) m.get(name);
		}
		return so;
	}

	/**
	 * inserts a class if required as well as the relationships between this
	 * class and all of its superclasses
	 */
	protected SchemaObject insertClass(RDFSClass obj) throws AutoMedException {

		// A class already in m is returned as is, so its superclass links are created only on the
		// first insert.
		String cName = obj.getPrefixedName();
		SchemaObject so = null;
		Collection c1;
		if (m.containsKey(cName))
			so = (SchemaObject) m.get(cName);
		else {
			if (obj instanceof OWLNamedClass) {
				logger.fine("[OWLDLWrapperFactory.insertAssertedClass] Adding RDFS/OWLNamedClass: "
						+ cName);
				so = owlDLSchema.createSchemaObject(owlClass, new Object[] { cName });
			} else if (obj instanceof OWLEnumeratedClass) {
				logger.fine("[OWLDLWrapperFactory.insertAssertedClass] Adding EnumeratedClass: "
						+ cName);
				so = owlDLSchema.createSchemaObject(owlClass, new Object[] { cName });
			}
			// The class is put in m before its superclasses are walked, so recursive insertClass
			// calls that come back to this class stop at the lookup above.
			m.put(cName, so);
			{
				// Only a named class answers getInferredSuperclasses; an enumerated class gives
				// its asserted superclasses.
				if (classify && obj instanceof OWLNamedClass)
					c1 = ((OWLNamedClass) obj).getInferredSuperclasses();
				else
					c1 = obj.getSuperclasses(false);

				String parentClassName = null;
				SchemaObject parentObject = null;
				if (c1.isEmpty()) {
					logger.fine("[OWLDLWrapperFactory.insertAssertedClass] No parent class found for : "
							+ cName
							+ " using " + URI_THING);
					parentClassName = URI_THING;
					parentObject = (SchemaObject) m.get(parentClassName);
				} else {
					// iterate through all the superclasses
					Iterator it = c1.iterator();
					while (it.hasNext()) {
						RDFSClass parentClass = (RDFSClass) it.next();
						// Only named superclasses get a subclassof link here. Anonymous
						// superclasses are handled later by insertRestrictions.
						if (parentClass instanceof OWLNamedClass) {
							parentClassName = parentClass.getPrefixedName();
							parentObject = (SchemaObject) m.get(parentClassName);
							if (parentObject == null) {
								logger.fine("[OWLDLWrapperFactory.insertAssertedClass] Parent Class: "
										+ parentClassName
										+ " has not been created yet");
								// A parent not yet inserted is inserted recursively first, and the
								// object it returns becomes the target of the link.
								parentObject = insertClass(parentClass);
							}

							logger.fine("[OWLDLWrapperFactory.insertAssertedClass] Adding a subclass relationship from : "
									+ cName
									+ " to "
									+ parentClassName);

							owlDLSchema.createSchemaObject(owlSubClassOf, new Object[] { subseteq,
									so, parentObject });
						}
					}
				}
			}
		}
		return so;
	}// insertAssertedClass

	protected void insertNSConstraint(SchemaObject parentObject, OWLAnonymousClass obj)
			throws AutoMedException {

		// this is our equivalentClass wrapper object. It will look like this....
		// [equivalentClass, parentClassObject, element1, element2, element3,
		// etc]
		// where the elements are direct objects or result from the
		// insertAnonConstraint method
		ArrayList equivClassScheme = new ArrayList();
		equivClassScheme.add(equivString);
		equivClassScheme.add(parentObject);
		// our constraint object which is returned from the insertRestriction()
		// method
		SchemaObject restrictionObject = null;

		if (obj instanceof OWLIntersectionClass) {
			Collection operands = ((OWLIntersectionClass) obj).getOperands();
			logger.fine("[OWLDLWrapperFactory.insertNSConstraint] Processing the N+S restriction for : "
					+ parentObject.getValue());

			Iterator it = operands.iterator();
			while (it.hasNext()) {
				Object operand = (Object) it.next();
				if (operand instanceof OWLNamedClass) {
					String name = ((OWLNamedClass) operand).getPrefixedName();
					SchemaObject so = (SchemaObject) m.get(name);
					equivClassScheme.add(so);
				} else {
					// An anonymous operand is attached to the defined class itself through
					// insertAnonConstraint, and the object returned is added to the scheme.
					restrictionObject = insertAnonConstraint(parentObject,
							(OWLAnonymousClass) operand);
					logger.fine("[OWLDLWrapperFactory.insertNSConstraint] Adding : "
							+ restrictionObject
							+ " to the equivalentClass object scheme");
					equivClassScheme.add(restrictionObject);
				}
			}
		}
		// It is a restriction class
		else {
			restrictionObject = insertAnonConstraint(parentObject, obj);
			equivClassScheme.add(restrictionObject);
		}

		Object newObjectArray[] = equivClassScheme.toArray();
		// Under feature 1 the equivalence is added by a transformation, and owlDLSchema becomes
		// the returned schema.
		if (modelDef.isFeatureInUse(1)) {
			owlDLSchema = owlDLSchema.applyAddTransformation(owlEquivalentClass, newObjectArray,
					null, null);
		} else {
			owlDLSchema.createSchemaObject(owlEquivalentClass, newObjectArray);
		}
	}

	/**
	 * method to manage the insertion of an anonymous class, passing the object
	 * on to the appropriate function depending on whether it is a restriction,
	 * enumeration or logical class
	 */
	protected SchemaObject insertAnonConstraint(SchemaObject parentObject,
			OWLAnonymousClass obj) throws AutoMedException {
		// Returns null for anonymous classes that are none of the three kinds, and for
		// enumerations when feature 8 is not in use.
		SchemaObject anonConstraintObject = null;
		if (obj instanceof OWLRestriction) {
			anonConstraintObject = insertRestriction(parentObject, (OWLRestriction) obj);
		} else if (obj instanceof OWLEnumeratedClass && modelDef.isFeatureInUse(8)) {
			anonConstraintObject = insertEnumeration(parentObject, (OWLEnumeratedClass) obj);
		} else if (obj instanceof OWLLogicalClass) {
			anonConstraintObject = insertLogicalClass(parentObject, (OWLLogicalClass) obj);
		}
		return anonConstraintObject;
	}

	protected SchemaObject insertRestriction(SchemaObject parentObject, OWLRestriction obj)
			throws AutoMedException {
		SchemaObject returnObject = null;
		Construct cons = null;
		// The restriction's operator character becomes the symbol at the head of each scheme built
		// here.
		String symbol = obj.getOperator() + "";
		RDFProperty prop = obj.getOnProperty();
		logger.fine("[OWLDLWrapperFactory.insertRestriction] Adding restriction on "
				+ prop.getPrefixedName());
		// The property object must already be in m, so this relies on insertProperties having run.
		SchemaObject propertyObject = (SchemaObject) m.get(prop.getPrefixedName());

		// if it is a quantifier restriction
		// which could be either allValues or someValues
		if (obj instanceof OWLQuantifierRestriction) {

			if (obj instanceof OWLSomeValuesFrom) {// R some X
				cons = owlSomeValuesFrom;
			} else if (obj instanceof OWLAllValuesFrom) { // R only X
				cons = owlAllValuesFrom;
			}

			// An anonymous filler becomes its own anonymous class, with its constraint inserted
			// recursively. A named filler is looked up by prefixed name.
			Object filler = ((OWLQuantifierRestriction) obj).getFiller();
			SchemaObject fillerParentObject;
			if (filler instanceof OWLAnonymousClass) {
				fillerParentObject = insertAnonymousClass((OWLAnonymousClass) filler);
				insertAnonConstraint(fillerParentObject, (OWLAnonymousClass) filler);
			} else {
				fillerParentObject = (SchemaObject) m.get(((RDFResource) (filler))
						.getPrefixedName());
			}

			// Under feature 1 the restriction is added by a transformation, and returnObject stays
			// null. Callers then get null for this restriction.
			if (modelDef.isFeatureInUse(1)) {
				owlDLSchema = owlDLSchema.applyAddTransformation(cons, new Object[] { symbol,
						parentObject, propertyObject, fillerParentObject }, null, null);
			} else {
				returnObject = owlDLSchema.createSchemaObject(cons, new Object[] { symbol,
						parentObject, propertyObject, fillerParentObject });
			}

		} else if (obj instanceof OWLHasValue && modelDef.isFeatureInUse(8)) { // R
																				// value
																				// I
			Object hasValue = ((OWLHasValue) obj).getHasValue();
			// A SimpleInstance value is stored by name. Any other value, such as a literal, is
			// stored as its String.valueOf text.
			String instanceName = hasValue instanceof SimpleInstance ? ((SimpleInstance) hasValue)
					.getName() : String.valueOf(hasValue);
			// A hasValue restriction reached without a parent becomes an anonymous class of its
			// own, and that class is the restriction's subject.
			if (parentObject == null) {
				parentObject = insertAnonymousClass((OWLAnonymousClass) obj);
			}
			logger.fine("[OWLDLWrapperFactory.insertRestriction] hasValue Restriction on "
					+ parentObject.toString() + " with property " + propertyObject.toString()
					+ " and instance: " + instanceName);
			if (modelDef.isFeatureInUse(1)) {
				owlDLSchema = owlDLSchema.applyAddTransformation(owlHasValue, new Object[] {
						symbol, parentObject, propertyObject, instanceName }, null, null);
			} else {
				returnObject = owlDLSchema.createSchemaObject(owlHasValue, new Object[] { symbol,
						parentObject, propertyObject, instanceName });
			}
		}

		// cardinality restriction
		else if (obj instanceof OWLCardinalityBase) {// nary cardinality
														// restriction
			String cardinality = ((OWLCardinalityBase) obj).getCardinality() + "";
			if (obj instanceof OWLCardinality) {
				logger.fine("[OWLDLWrapperFactory.insertRestriction] Adding a cardinality restriction for "
						+ parentObject.toString() + " with card = " + cardinality);
				cons = owlCardinality;
			}
			if (obj instanceof OWLMinCardinality) {
				logger.fine("[OWLDLWrapperFactory.insertRestriction] Adding a mincardinality restriction for "
						+ parentObject.toString() + " with card >= " + cardinality);
				cons = owlMinCardinality;
			}
			if (obj instanceof OWLMaxCardinality) {
				logger.fine("[OWLDLWrapperFactory.insertRestriction] Adding a maxcardinality restriction for "
						+ parentObject.toString() + " with card <= " + cardinality);
				cons = owlMaxCardinality;
			}

			if (modelDef.isFeatureInUse(1)) {
				owlDLSchema = owlDLSchema.applyAddTransformation(cons, new Object[] { symbol,
						parentObject, propertyObject, cardinality }, null, null);
			} else {
				returnObject = owlDLSchema.createSchemaObject(cons, new Object[] { symbol,
						parentObject, propertyObject, cardinality });
			}
		}
		// This log line reads parentObject, so every path that reaches it needs a non-null parent.
		// Only the hasValue branch fills a missing one.
		logger.fine("***********[OWLDLWrapperFactory.insertRestriction] Finished adding restriction on "
				+ parentObject.getValue() + "*****************");
		return returnObject;
	}// insertRestriction

	/**
	 * insert a logical class (complement, intersection or union)
	 */
	protected SchemaObject insertLogicalClass(SchemaObject parentObject, OWLLogicalClass obj)
			throws AutoMedException {
		// Logical classes are cached in m under their prefixed name, and an already cached name
		// returns the stored value at once.
		String cName = obj.getPrefixedName();
		SchemaObject returnObject = null;

		SchemaObject so = null;
		if (m.containsKey(cName)) {
			logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Already exists: " + cName);
			returnObject = (SchemaObject) m.get(cName);
		} else {
			logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Processing logical restriction on : "
					+ parentObject);
			if (obj instanceof OWLComplementClass) {
				Object complement = ((OWLComplementClass) obj).getComplement();
				String complementName = null;
				SchemaObject complementObject = null;
				// A named complement is looked up in m. An anonymous one is built through
				// insertAnonConstraint against the same parent.
				if (complement instanceof OWLNamedClass) {
					String name = ((OWLNamedClass) complement).getPrefixedName();
					complementObject = (SchemaObject) m.get(name);
				} else {
					complementObject = insertAnonConstraint(parentObject,
							(OWLAnonymousClass) complement);
					logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Adding : "
							+ complementObject
							+ " to the a complement");
				}
				logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Adding complement: "
						+ complementName);
				// The complement scheme is (symbol, parent, complement object).
				String complementSymbol = ((OWLComplementClass) obj).getOperatorSymbol() + "";
				if (modelDef.isFeatureInUse(1)) {
					owlDLSchema = owlDLSchema.applyAddTransformation(owlComplement, new Object[] {
							complementSymbol,
							parentObject, complementObject }, null, null);
				} else {
					returnObject = owlDLSchema.createSchemaObject(owlComplement, new Object[] {
							complementSymbol,
							parentObject, complementObject });
				}
			} else if (obj instanceof OWLNAryLogicalClass) {// it's an OWLIntersectionClass
															// or
															// OWLUnionClass
				Construct c = null;
				if (obj instanceof OWLIntersectionClass)
					c = owlIntersection;
				else if (obj instanceof OWLUnionClass)
					c = owlUnion;

				// Operands are handled in order. Named ones are looked up in m, and anonymous ones
				// are built by insertAnonConstraint with the same parent, which may be null.
				Collection operands = ((OWLNAryLogicalClass) obj).getOperands();

				logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Processing OWLNAryLogical: "
						+ operands.toString());
				Iterator it = operands.iterator();
				Object operand = null;
				ArrayList objectScheme = new ArrayList();
				String symbol = ((OWLNAryLogicalClass) obj).getOperatorSymbol() + "";
				objectScheme.add(symbol);
				// With a parent, the scheme starts [symbol, parent, ...].
				if (parentObject != null)
					objectScheme.add(parentObject);

				while (it.hasNext()) {
					operand = (Object) it.next();

					if (operand instanceof OWLNamedClass) {
						String name = ((OWLNamedClass) operand).getPrefixedName();
						so = (SchemaObject) m.get(name);
						objectScheme.add(so);
					} else {
						SchemaObject restrictionObject = insertAnonConstraint(parentObject,
								(OWLAnonymousClass) operand);
						logger.fine("[OWLDLWrapperFactory.insertLogicalClass] Adding : "
								+ restrictionObject
								+ " to the nary object scheme");
						objectScheme.add(restrictionObject);
					}
				}

				// Without a parent, an anonymous class for this expression is inserted at index 1
				// once the operands are done. For example, B or C gives [symbol, anon, B object, C
				// object].
				if (parentObject == null) {
					parentObject = insertAnonymousClass(obj);
					objectScheme.add(1, parentObject);
				}

				Object newObjectArray[] = objectScheme.toArray();
				if (modelDef.isFeatureInUse(1)) {

					owlDLSchema = owlDLSchema.applyAddTransformation(c, newObjectArray, null, null);
				} else {
					returnObject = owlDLSchema.createSchemaObject(c, newObjectArray);
				}
			}
			// The result is stored even when it is null, which happens under feature 1 because the
			// transformation path leaves returnObject unset.
			m.put(cName, returnObject);
		}// else it already exists
		return returnObject;
	}// insertLogicalClass

	protected SchemaObject insertEnumeration(SchemaObject parentObject, OWLEnumeratedClass obj)
			throws AutoMedException {
		SchemaObject returnObject = null;
		// The scheme starts with the "{}" symbol, followed by one individual object per member in
		// listing order.
		Iterator it = obj.listOneOf();

		ArrayList enumerationScheme = new ArrayList();
		String symbol = "{}";
		enumerationScheme.add(symbol);

		while (it.hasNext()) {
			RDFResource rr = (RDFResource) it.next();

			String individualName = rr.getName();
			// Every member must already be in m under its name. Otherwise the whole enumeration
			// fails with an InconsistentException.
			if (!m.containsKey(individualName)) {
				throw new InconsistentException("The individual " + individualName
						+ " in this enumeration has not been created in AutoMed");
			}

			SchemaObject individualObject = (SchemaObject) m.get(individualName);
			enumerationScheme.add(individualObject);

		}// while
		// An enumeration with no parent becomes an anonymous class of its own before the key below
		// is built from that class's value.
		if (parentObject == null) {
			parentObject = insertAnonymousClass(obj);
		}

		// key of the enumeration schema object
		String enumName = parentObject.getValue() + "EnumCons";

		if (m.containsKey(enumName)) {

			logger.fine("[OWLDLWrapperFactory.insertEnumeration] Getting enumeration for "
					+ parentObject.getValue());
			returnObject = (SchemaObject) m.get(enumName);
		} else {
			// The parent goes in at index 1, giving [{} , parent, member1, member2, ...].
			enumerationScheme.add(1, parentObject);
			Object enumerationArray[] = enumerationScheme.toArray();

			logger.fine("[OWLDLWrapperFactory.insertEnumeration] Adding an enumeration for "
					+ parentObject.getValue());

			if (modelDef.isFeatureInUse(1)) {
				owlDLSchema = owlDLSchema.applyAddTransformation(owlEnumeration, enumerationArray,
						null, null);
			} else {
				returnObject = owlDLSchema.createSchemaObject(owlEnumeration, enumerationArray);
			}

			m.put(enumName, returnObject);
		}
		return returnObject;
	}

	protected void insertDisjoints() throws Exception {

		// Only "class" objects are collected, because disjointness is read from named classes
		// only.
		ArrayList amClasses = new ArrayList();
		Collection automedObjects = m.values();
		Iterator amObjects = automedObjects.iterator();
		while (amObjects.hasNext()) {
			SchemaObject amObject = (SchemaObject) amObjects.next();
			String constructName = amObject.getConstruct().getName();
			if (constructName.equals("class")) {
				amClasses.add(amObject);
			}
		}

		for (int i = 0; i < amClasses.size(); i++) {

			SchemaObject classObject = (SchemaObject) amClasses.get(i);
			String name = classObject.getValue();

			// The class object's value is its prefixed name, which finds the OWL resource again.
			Object o = myOWLModel.getRDFResource(name);

			if (o instanceof OWLNamedClass) {
				OWLNamedClass owlC = (OWLNamedClass) (OWLNamedClass) myOWLModel
						.getRDFResource(name);

				Collection disjoints = owlC.getDisjointClasses();

				String supFullName = owlC.getPrefixedName();
				SchemaObject supC = (SchemaObject) m.get(supFullName);
				Iterator subsIt = disjoints.iterator();
				while (subsIt.hasNext()) {
					OWLClass rr = (OWLClass) subsIt.next();
					// A class listed among its own disjoints is skipped.
					if (!owlC.equals(rr)) {
						String subFullName = rr.getPrefixedName();
						logger.fine("   disjoint class: " + subFullName);
						SchemaObject subC = (SchemaObject) m.get(subFullName);
						/**
						 * now insert the disjoint relationship. Check to see
						 * if the relationship already exists in the schema
						 */
						String tt = "<<owl:disjointFrom," + supC.getValue() + "," + subC.getValue()
								+ ">>";
						if (!owlDLSchema.contains(tt)) {
							// Under feature 1 the disjoint is added by a transformation, and
							// owlDLSchema becomes the returned schema.
							if (modelDef.isFeatureInUse(1)) {
								owlDLSchema = owlDLSchema.applyAddTransformation(owlDisjoint,
										new Object[] { "disjoint", subC, supC }, null, null);
							} else {
								owlDLSchema.createSchemaObject(owlDisjoint, new Object[] {
										"disjoint", subC, supC });
							}
						}
					}
				}
			}

		}

	}

	protected void insertEquivalentProperties() throws Exception {

		// Collects both datatype and object property objects from m, so insertProperties must run
		// first.
		ArrayList amProperties = new ArrayList();
		Collection automedObjects = m.values();
		Iterator amObjects = automedObjects.iterator();
		while (amObjects.hasNext()) {
			SchemaObject amObject = (SchemaObject) amObjects.next();
			String constructName = amObject.getConstruct().getName();
			if (constructName.equals("datatypeproperty")
					|| constructName.equals("objectproperty")) {
				amProperties.add(amObject);
			}
		}

		for (int i = 0; i < amProperties.size(); i++) {

			SchemaObject propertyObject = (SchemaObject) amProperties.get(i);
			String name = propertyObject.getValue();

			// A property object's value is its prefixed name, and that name finds the RDF property
			// again.
			RDFProperty owlP = (RDFProperty) myOWLModel.getRDFResource(name);
			Collection equivs = owlP.getEquivalentProperties();
			Iterator equivsIt = equivs.iterator();
			while (equivsIt.hasNext()) {
				RDFProperty equivProp = (RDFProperty) equivsIt.next();
				if (!owlP.equals(equivProp)) {
					String equivName = (String) equivProp.getPrefixedName();
					SchemaObject equivPropertyObject = (SchemaObject) m.get(equivName);

					// As with disjoints, the schema is checked for the textual form before an
					// equivalentproperty object is created, in the order (symbol, equivalent,
					// this).
					String tt = "<<equivalentproperty," + name + "," + equivName + ">>";
					if (!owlDLSchema.contains(tt)) {
						owlDLSchema.createSchemaObject(owlEquivalentProperty, new Object[] {
								"equivalentproperty",
								equivPropertyObject,
								propertyObject });
					}
				}
			}

		}

	}

	/**
	 * Returns the property's domains or ranges flattened to classes. An empty domain becomes
	 * [owlThing], while an empty range stays empty for the caller to handle. Any option other than
	 * "domain" or "range" throws.
	 */
	protected List getDomainOrRangeList(RDFResource owlP, String domainOrRange, RDFResource owlThing)
			throws Exception {
		List l = new LinkedList();
		// get the collection of the domain or range items
		Collection col;

		if (domainOrRange.equals("domain")) {
			col = ((RDFProperty) owlP).getDomains(false);
		} else if (domainOrRange.equals("range")) {
			col = ((RDFProperty) owlP).getRanges(false);
		} else {
			throw new Exception("Unexpected option: " + domainOrRange);
		}

		// the following call might result in an additional exception
		l = getClasses(col);

		if (domainOrRange.equals("domain") && l.size() == 0) {
			l.add(owlThing);
		}

		for (int i = 0; i < l.size(); i++)
			logger.fine("   [OWLDLWrapperFactory.getDomainOrRangeList] " + domainOrRange
					+ " item: "
					+ ((RDFResource) l.get(i)).getNamespace() + ((RDFResource) l.get(i)).getName());

		return l;

	}

	/**
	 * Flattens union classes into their named operands recursively. For example, domain (A or B)
	 * gives [A, B]. Any entry that is not an RDFSClass throws.
	 */
	protected List getClasses(Collection col) throws Exception {
		List l = new LinkedList();
		Iterator it = col.iterator();
		while (it.hasNext()) {
			Object o = it.next();
			if (o instanceof OWLUnionClass) {// it's a domain or range union
												// class
				l.addAll(getClasses(((OWLUnionClass) o).getNamedOperands())); // get
																				// all
																				// the
																				// named
																				// operands
			} else {
				if (o instanceof RDFSClass)
					l.add(o);
				else
					throw new Exception("Unexpected instance type: " + o.getClass().getName());
			}
		}
		return l;
	}

	protected void insertSameClassAs(OWLModel myOWLModel) throws Exception {
	}

	protected void insertSamePropertyAs(OWLModel myOWLModel) throws Exception {
	}

	/**
	 * Simple holder for a pair of domain and range strings, set once in the constructor.
	 */
	class PropertyTuple {
		String domain;
		String range;

		PropertyTuple(String domain, String range) {
			this.domain = domain;
			this.range = range;
		}

		String getDomain() {
			return domain;
		}

		String getRange() {
			return range;
		}
	}

}
