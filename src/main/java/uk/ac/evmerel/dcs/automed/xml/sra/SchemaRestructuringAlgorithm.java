package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

import uk.ac.evmerel.dcs.automed.modelmanagement.XMLDSSModelDef;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.SchemasNotIdenticalException;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * Runs initialisation, the optional Phase 1 (synthetic constructs), the Phase 2 growing passes and
 * the ident phase over shared fields that the phase objects read and write. The working tables are
 * created only in the constructor and are not cleared by restructure, so a second call on the same
 * instance sees the entries left by the first.
 */
public class SchemaRestructuringAlgorithm {

	protected Logger logger = QProcLogger.getLogger();
	/**
	 * The Element construct in the AutoMed repository
	 */
	protected Construct elemCons;
	/**
	 * The Attribute construct in the AutoMed repository
	 */
	protected Construct attrCons;
	/**
	 * The ElementRel construct in the AutoMed repository
	 */
	protected Construct nestCons;

	SRAInitialisation srai;
	SRAPhase1 sraP1;
	SRAPhase2 sraP2;
	SRAStatistics sras;

	//Set after initialisation method
	int initialSourceSID;               // to reference source schema in the later traversals
	int initialTargetSID;               // to reference target schema in the later traversals
	Schema finalSourceSchema;           // to return the final incremented source schema
	Schema finalTargetSchema;           // to return the final incremented target schema
	Document sourceUIDXMLDSS;           // to contain the source schema's XMLDSS with the UIDs as node values
	Document targetUIDXMLDSS;           // to contain the target schema's XMLDSS with the UIDs as node values
	//SchemaObjects representing the extent of the _text objects that are inserted in the growing phase,
	//these are used in generating the transformations from _text objects to nodes
	SchemaObject sTextSO;               // to contain the SchemaObject representing the _text extent of the source
	SchemaObject tTextSO;               // to contain the SchemaObject representing the _text extent of the target		

	Map tableIa;                // to contain the content of table Ia (see mapping document)
	Map tableIb;                // to contain the content of table Ib
	Map tableIc;                // to contain the content of table Ic
	Map tableId;                // to contain the content of table Id
	Map tableIIa;               // to contain the list of elements used in the concepts of the source schema
	Map tableIIb;               // to contain the list of element used in the concepts of the target schema
	Map tableIVa;               // to contain the tableIV values for the source schema
	Map tableIVb;               // to contain the tableIV values for the target schema
	Map tableIIIa;              // to contain the tableIII values for the source schema
	Map tableIIIb;              // to contain the tableIII values for the target schema
	Set insertedSourceSynthConstructs;  // to contain the synthetic constructs inserted into the source schema in Phase 1
	Set insertedTargetSynthConstructs;  // to contain the synthetic constructs inserted into the target schema in Phase 1
	Map sourceSyntheticStuff;           // to contain the set of synthetic constructs to apply to nodes in the source schema
	Map targetSyntheticStuff;           // to contain the set of synthetic constructs to apply to nodes in the target schema
	Map sourceCards;       // to contain the structural links in the source
	Map targetCards;       // to contain the structural links in the target

	boolean classSubClassSwitch = false;

	/**
	 * Overwritten by every restructure call; Phase 2 reads this field, not the argument.
	 */
	boolean syntheticOn = true;


	/**
	 * Constructor.
	 * Initialises the working tables, ensures the XMLDSS model exists and
	 * retrieves its constructs from the repository
	 */
	public SchemaRestructuringAlgorithm() {
		//Initialise
		this.sourceSyntheticStuff = new HashMap();
		this.targetSyntheticStuff = new HashMap();

		this.tableIa = new HashMap();
		this.tableIb = new HashMap();

		this.tableIIa = new HashMap();
		this.tableIIb = new HashMap();

		this.insertedSourceSynthConstructs = new HashSet();
		this.insertedTargetSynthConstructs = new HashSet();

		this.tableIVa = new HashMap();
		this.tableIIIa = new HashMap();

		this.tableIVb = new HashMap();
		this.tableIIIb = new HashMap();
		this.tableIc = new HashMap();
		this.tableId = new HashMap();

		this.sourceCards = new HashMap();
		this.targetCards = new HashMap();

		//Ensure the XMLDSS model exists
		XMLDSSModelDef xmlModDef = new XMLDSSModelDef();
		// The model is created only when absent, so repeated construction reuses the repository
		// model.
		if (!Model.exists(xmlModDef.getAutoMedModelName()))
			xmlModDef.createAutoMedModel();

		//initialise the constructs
		try {
			// All three constructs must resolve; any failure here surfaces as an unchecked
			// RuntimeException from the constructor.
			Model xml = Model.getModel(xmlModDef.getModelName());
			this.elemCons = xml.getConstruct("xmlElement");
			this.attrCons = xml.getConstruct("xmlAttribute");
			this.nestCons = xml.getConstruct("xmlElementRel");
		}
		catch (Exception ex) {
			throw new RuntimeException("Could not retrieve XML constructs.");
		}
	}


	/**
	 * Using the existing mapping document, restructures the source and target schema and creates
	 * a transformation pathway between the two
	 */
	public void restructure(
			boolean syntheticOn,
			Schema sourceSchema, Document sourceUIDXMLDSS,
			Schema targetSchema, Document targetUIDXMLDSS,
			Document cardinalitiesFile, Document mappingsFile
	                       ) throws SchemaRestructuringException {
		logSchema(sourceSchema, logger);
		logSchema(targetSchema, logger);

		sras = new SRAStatistics();

		// Fresh phase objects per call; Phase 1 and Phase 2 receive this instance and work through
		// its fields.
		srai = new SRAInitialisationBasic();
		sraP1 = new SRAPhase1(this);
		sraP2 = new SRAPhase2Basic(this);

		sras.setOverallTime(System.currentTimeMillis());


		// Assigned before initialisation so every later phase reads the same setting.
		this.syntheticOn = syntheticOn;

		//Initialisation

		srai.initialise(this, sourceSchema, sourceUIDXMLDSS, targetSchema,
		                targetUIDXMLDSS, cardinalitiesFile, mappingsFile);


		//Phase 1 (can be ignored if none of the schemas are going to use any synthetic constructs)


		if (syntheticOn) {
			// Holds the start timestamp until it is replaced by the elapsed time after both Phase
			// 1 calls.
			sras.setPhase1Time(System.currentTimeMillis());

			//Initialise the schemas with the synthetic elements
			finalSourceSchema = sraP1.apply(
					this.finalSourceSchema,
					this.sourceCards,
					this.targetCards,
					this.sTextSO,
					sourceUIDXMLDSS,
					targetUIDXMLDSS,
					this.tableIa,
					this.tableIb,
					this.tableIIa,
					this.sourceSyntheticStuff,
					this.insertedSourceSynthConstructs
			        );

			// Mirror of the source call: the target's own cards, text object and tables come first
			// and the source's take the "other side" slots.
			finalTargetSchema = sraP1.apply(
					this.finalTargetSchema,
					this.targetCards,
					this.sourceCards,
					this.tTextSO,
					targetUIDXMLDSS,
					sourceUIDXMLDSS,
					this.tableIb,
					this.tableIa,
					this.tableIIb,
					this.targetSyntheticStuff,
					this.insertedTargetSynthConstructs
			        );

			// Start time was stored in the same field, so this converts it to a duration; Phase 2
			// and the overall time use the same pattern.
			sras.setPhase1Time(System.currentTimeMillis() - sras.getPhase1Time());

			sraP1.showSet(insertedSourceSynthConstructs,"insertedSourceSynthConstructs");
			sraP1.showSet(insertedTargetSynthConstructs, "insertedTargetSynthConstructs");

			sraP1.showSyntheticStuffMap(sourceSyntheticStuff,"sourceSyntheticStuff");
			sraP1.showSyntheticStuffMap(targetSyntheticStuff,"targetSyntheticStuff");
		}
		else {
			logger.fine("------------ SKIPPED PHASE 1 --------------------------------------------------------------------");
		}    //end else


		//Phase 2
		sras.setPhase2Time(System.currentTimeMillis());
		logger.fine("----------- STARTING PHASE 2 --------------------------------------------------------------------");
		// Step counters only number the log lines.
		int stepsI = 0;
		int stepsJ = 0;


		// Walks only elements in document order; the walker's root is the Document, so the first
		// nextNode returns the document element.
		TreeWalker targetTW = ((DocumentTraversal) targetUIDXMLDSS).createTreeWalker(targetUIDXMLDSS, NodeFilter.SHOW_ELEMENT, null, false);
		Element currentTargetElem;
		logger.fine("---- RESTRUCTURING SOURCE SCHEMA ----------------------------------------------------------------");
		// The source schema is grown once for every target element; each call returns the new
		// source schema, which the next call builds on.
		while ((currentTargetElem = (Element) targetTW.nextNode()) != null) {
			logger.fine("[SRAPhase2] Step " + ++stepsI);
			//Phase 2 - For each element in the target grow the source schema accordingly
			finalSourceSchema = sraP2.treatNodeGrowingPhase(
					this.insertedSourceSynthConstructs,
					this.initialSourceSID,
					this.finalSourceSchema,
					this.tableIa,
					this.tableIIa,
					this.tableIIb,
					this.sourceSyntheticStuff,
					currentTargetElem,
					this.tableIIIb,
					this.tableIVb,
					this.tableIc,
					this.sTextSO,
					this.targetCards,
					this.syntheticOn,
					this.classSubClassSwitch
			        );
		}

		logger.fine("-------------------------------------------------------------------------------------------------");


		TreeWalker sourceTW = ((DocumentTraversal) sourceUIDXMLDSS).createTreeWalker(sourceUIDXMLDSS, NodeFilter.SHOW_ELEMENT, null, false);
		Element currentSourceElem;
		logger.fine("---- RESTRUCTURING TARGET SCHEMA ----------------------------------------------------------------");
		// Second pass swaps roles: every source element grows the target schema, with the a/b
		// tables exchanged.
		while ((currentSourceElem = (Element) sourceTW.nextNode()) != null) {
			logger.fine("[SRAPhase2] Step " + ++stepsJ);
			//Phase 2 - For each element in the source grow the target schema accordingly
			finalTargetSchema = sraP2.treatNodeGrowingPhase(
					this.insertedTargetSynthConstructs,
					this.initialTargetSID,
					this.finalTargetSchema,
					this.tableIb,
					this.tableIIb,
					this.tableIIa,
					this.targetSyntheticStuff,
					currentSourceElem,
					this.tableIIIa,
					this.tableIVa,
					this.tableId,
					this.tTextSO,
					this.sourceCards,
					this.syntheticOn,
					this.classSubClassSwitch
			        );
		}
		logger.fine("------------ END OF PHASE 2 ---------------------------------------------------------------------");
		sras.setPhase2Time(System.currentTimeMillis() - sras.getPhase2Time());

		//Phase 3 - Use ident
		identPhase();

		//Wrap up the restructure
		sras.setOverallTime(System.currentTimeMillis() - sras.getOverallTime());


		//Log the Pathway between the initial schemas


		try {
			// Logs the pathway between the two schemas as they were before restructuring; lookup
			// failures are only printed and do not stop restructure.
			Pathway p1 = Pathway.findShortestPathway(Schema.getSchema(initialSourceSID), Schema.getSchema(initialTargetSID));
			Transformation[] ts1 = p1.getTransformations();
			logger.finest("Transformation pathway from " + Schema.getSchema(initialSourceSID).getName() + " to " + Schema.getSchema(initialTargetSID).getName());
			for (int i = 0; i < ts1.length; i++) {
				logger.finest(ts1[i].toString());
			}
		}
		catch (IntegrityException e) {
			e.printStackTrace();
		}
		catch (NotFoundException e) {
			e.printStackTrace();
		}


	}//end restructure


	/**
	 * Applies the ident transformation between the set of constructs synthesised by the restructuring process.
	 * Is a 'self contained' method so can be easily removed and the restructuring exited before this stage if required.
	 */
	private void identPhase() throws SchemaRestructuringException {
		try {
			logger.fine("------------- IDENT PHASE -----------------------------------------------------------------------");
			long temp = System.currentTimeMillis();
			// Succeeds only if the grown source and target schemas contain identical constructs;
			// the elapsed time is counted as IO time.
			finalSourceSchema.applyIdentTransformation(finalTargetSchema);
			sras.addToIOTime(System.currentTimeMillis() - temp);
			logger.fine("                Success!                ");
			logger.fine("-------------------------------------------------------------------------------------------------");
		}
		catch (SchemasNotIdenticalException e) {
			logger.fine("Restructured schemas not identical.");
			// Constructs in the target but not in the source mean the source growing pass left
			// them out; the next check covers the opposite direction.
			SchemaObject[] diffSO = finalTargetSchema.differenceByName(finalSourceSchema);
			if (diffSO.length > 0) {
				logger.fine("Growing phase incomplete for source schema; following constructs were not inserted:");
				for (int j = 0; j < diffSO.length; j++)
					logger.fine("   " + diffSO[j].getSchemeNamesString(false));
			}
			diffSO = finalSourceSchema.differenceByName(finalTargetSchema);
			if (diffSO.length > 0) {
				logger.fine("Growing phase incomplete for target schema; following constructs were not inserted:");
				for (int j = 0; j < diffSO.length; j++)
					logger.fine("   " + diffSO[j].getSchemeNamesString(false));
			}
			logger.fine("-----------------------------------------");
			e.printStackTrace();
			finalSourceSchema.listSchema();
			finalTargetSchema.listSchema();
			// A mismatch is reported to the caller of restructure as a SchemaRestructuringException.
			throw new SchemaRestructuringException("Restructured schemas not identical.");
		}
	}//end method

	/**
	 * Returns the basic statistics generated during the restructuring
	 *
	 * @return Restructuring statistics
	 */
	public SRAStatistics getStatistics() {
		return this.sras;
	}


	/**
	 * Convenience method for writing a schema to a logger
	 * @param s
	 * @param logger
	 */
		static void logSchema(Schema s, Logger logger) {
		// Everything is logged at FINEST, so this produces no output unless that level is enabled.
		logger.finest("[SchemaRestructuringAlgorithm] ----------------------");
		logger.finest("[SchemaRestructuringAlgorithm] ---LOG SCHEMA START---");

		logger.finest("[SchemaRestructuringAlgorithm] Schema: " + s.getName());
		SchemaObject[] sos = s.getSchemaObjects();
		for (int i = 0; i < sos.length; i++)
			logger.finest("[SchemaRestructuringAlgorithm] " + sos[i].getSchemeNamesString());

		logger.finest("[SchemaRestructuringAlgorithm] ----LOG SCHEMA END----");
		logger.finest("[SchemaRestructuringAlgorithm] ----------------------");
	}//end method logSchema

	/**
	 * Convenience method that returns a query that returns the extent
	 * of a nestedRel via the inverted extent of the relationship in the schema
	 * @param parent
	 * @param element
	 * @return 
	 */
	static String getInvertedElementRelExtent(Element parent, Element element) {
		// Build the chain of parent-child generators from element up to parent, e.g.
		// {v2,v1}<-<<o2,...>>;{v1,v0}<-<<o1,...>>]
		Element child = element;
		// Generators are prepended, so the string starts with the closing bracket and each step
		// adds ";generator" in front. For an element two levels below parent: step 0 gives
		// ";{v1,v0}<-<<o1,P1,C>>]", step 1 prepends ";{v2,v1}<-<<o2,P,P1>>", and i ends at 2.
		String path = "]";  //will contain the parent-child query
		int i = 0;
		// parent must be a proper ancestor of element; otherwise the walk climbs past the root
		// element.
		do {
			String parentSLI = UIDUtility.getAutoMedID(child.getParentNode());
			String childSLI = UIDUtility.getAutoMedID(child);
			// The order value is part of the ElementRel scheme, so it must match the position the
			// node has in the schema.
			int order = XMLUtilities.getNodeOrder(child);    //including order as that's how the node appears in the source / target schema

			path =
					";" +
							"{v" + (i + 1) + ",v" + i + "}<-<<" + order + "," + parentSLI + "," + childSLI + ">>"
					+ path;

			i++;

			child = (Element) child.getParentNode();

		} while (child != parent);


		// turn the chain into a comprehension over {top,bottom} pairs
		path = "[{v" + i + ",v" + 0 + "}|" + path.substring(1);

		// pSLI ranges over parent instances; eSLI names the element for generated UIDs when a
		// parent has no such descendant.
		String pSLI = UIDUtility.getAutoMedID(parent);
		String eSLI = UIDUtility.getAutoMedID(element);

		// for each instance p1 of parent: if p1 has descendants of the element type, pair each of them
		// with p1, otherwise pair p1 with a generated UID for a synthetic element
		String q2 =
				"if(member [p|{p,e}<-" + path + "] p1) " +
						"[{e,p}|{p,e}<-" + path + ";p=p1] " +
						"[{(" + "generateUID '" + eSLI + "' [p1]),p1}]";

		// Each parent instance p1 yields a list of {element,parent} pairs, so the per-parent lists
		// are flattened into one collection.
		String q1 = "unnestCollection [" + q2 + "|p1<-<<" + pSLI + ">>]";

		return q1;
	}
}
