package uk.ac.evmerel.dcs.automed.xml.sca;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.pathgen.PathwayGenerator;
import uk.ac.evmerel.dcs.automed.qproc.ProviderInitialisationException;
import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.optimise.QueryOptimisationFactory;
import uk.ac.evmerel.dcs.automed.qproc.optimise.StandardOptimisationProvider;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.OptimisationUtility;
import uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers.UnnestOptimiser;
import uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider;
import uk.ac.evmerel.dcs.automed.xml.XMLException;
import uk.ac.evmerel.dcs.automed.xml.functions.OntologyFunctionTable;
import uk.ac.evmerel.dcs.automed.xml.utilities.PrintUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;
import uk.ac.ic.doc.automed.qproc.refo.QueryReformulationException;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * This provides static methods for applying the schema conformance algorithm to
 * produce a pathway as well as methods for reformulating schema conformance
 * rules.
 */
public class SchemaConformanceAlgorithm {

    /**
     * Shared by every static method here, so log levels are set on the query processor's logger
     * rather than in this class.
     */
    protected static Logger logger = QProcLogger.getLogger();

    /**
     * <p>
     * <code>applySCA</code> applies the schema conformance algorithm to
     * generate a pathway from the filename of an XML file describing the schema
     * conformance rules, then passes this pathway to the AutoMed pathway
     * generator, which returns the new Schema in the repository.
     * </p>
     * 
     * @param rulesDocURI
     * @return
     * @throws Exception
     */
    public static Schema applySCA(String rulesDocURI) throws Exception {
        // The rules are first turned into a matches document. The pathway generator only ever sees
        // that matches document, never the rules themselves.
        Document rulesDoc = XMLUtilities.parseFile(rulesDocURI, false);
        Document pathGenDoc = processRulesDoc(rulesDoc);

        PathwayGenerator pg = new PathwayGenerator();
        Schema s = pg.perform(pathGenDoc);
        return s;
    }

    /**
     * 
     * @param rulesDoc
     * @return
     * @throws XMLException
     */
    public static Document processRulesDoc(Document rulesDoc)
            throws XMLException {
        try {
            // Both names come from attributes on the root element. The conformed schema name joins
            // them, so schema "S" and ontology "O" give "S_conformedto_O".
            String targetOntologyName = rulesDoc.getDocumentElement()
                    .getAttribute("ontology");
            String schemaName = rulesDoc.getDocumentElement().getAttribute(
                    "schema");
            String confSchemaName = schemaName + "_conformedto_"
                    + targetOntologyName;
            Document matchesDoc = PathwayGenerator.createMatchesDoc(schemaName,
                    confSchemaName);

            // keeps track of suffix to add to rule group's new construct name
            Map usedNames = new HashMap();

            List rulesList = getRules(rulesDoc);

            // Groups are handled in document order, and each may append a match item to
            // matchesDoc, so the order of groups in the rules file is the order of the match
            // items.
            Iterator it = rulesList.iterator();
            while (it.hasNext()) {
                SchemaConformanceRuleGroup scrg = (SchemaConformanceRuleGroup) it
                        .next();
                processSchemaConformanceRule(matchesDoc, scrg, usedNames);
            }
            // Printing happens on every successful call; it does not change the returned document.
            PrintUtility.prettyPrint(matchesDoc);
            return matchesDoc;
        } catch (Exception e) {
            e.printStackTrace();
            throw new XMLException("Problem conforming schema.");
        }
    }

    /**
     * 
     * @param matchesDoc
     * @param scrg
     * @param usedNames
     * @throws XMLException
     */
    protected static void processSchemaConformanceRule(Document matchesDoc,
            SchemaConformanceRuleGroup scrg, Map usedNames) throws XMLException {
        // Types 4 and 5 are written as RULE_ELEMENT + 3 and RULE_ATTRIBUTE + 3. A type that
        // matches no case falls to the default and adds nothing to matchesDoc, without error.
        switch (scrg.getType()) {
        case SchemaConformanceRule.RULE_ELEMENT:
        case SchemaConformanceRule.RULE_ATTRIBUTE:
            processGroupRule1Or2(matchesDoc, scrg, usedNames);
            break;
        case SchemaConformanceRule.RULE_ELEMENTREL:
            processGroupRule3(matchesDoc, scrg, usedNames);
            break;
        case (SchemaConformanceRule.RULE_ELEMENT + 3):
        case (SchemaConformanceRule.RULE_ATTRIBUTE + 3):
            processGroupRule4Or5(matchesDoc, scrg, usedNames);
            break;
        case 6:
        case 7:
            processGroupRule6Or7(matchesDoc, scrg, usedNames);
            break;
        default:
            break;
        }
    }

    /**
     * 
     * @param matchesDoc
     * @param scrg
     * @param usedNames
     * @throws XMLException
     */
    protected static void processGroupRule1Or2(Document matchesDoc,
            SchemaConformanceRuleGroup scrg, Map usedNames) throws XMLException {
        try {
            // Only the first rule of the group is read. An empty group throws here and is reported
            // as the rule type 1/2 failure below.
            SchemaConformanceRule scr = (SchemaConformanceRule) scrg.getRules()
                    .get(0);
            ASG extent = scr.getExtent();
            SchemeInfo construct = scr.getConstruct();
            String newName = scr.getNewConstructName();

            // The match pairs the original construct, queried through the new name, with the new
            // construct, whose target query is the rule's extent. Each of the four lists holds
            // exactly one entry.
            List sourceConstructs = new LinkedList();
            sourceConstructs.add(construct.getSchemeNamesString(false));

            List sourceQueries = new LinkedList();
            sourceQueries.add(newName);

            List targetConstructs = new LinkedList();
            targetConstructs.add(newName);

            List targetQueries = new LinkedList();
            targetQueries.add(extent.toString());

            PathwayGenerator.addMatchItem(matchesDoc, "xmldss",
                    sourceConstructs, sourceQueries, targetConstructs,
                    targetQueries);
        } catch (Exception e) {
            e.printStackTrace();
            throw new XMLException("Problem applying rule type 1/2.");
        }
    }

    /**
     * 
     * @param matchesDoc
     * @param scrg
     * @param usedNames
     * @throws XMLException
     */
    protected static void processGroupRule3(Document matchesDoc,
            SchemaConformanceRuleGroup scrg, Map usedNames) throws XMLException {
        throw new NotImplementedException();
    }

    /**
     * 
     * @param matchesDoc
     * @param scrg
     * @param usedNames
     * @throws XMLException
     */
    protected static void processGroupRule4Or5(Document matchesDoc,
            SchemaConformanceRuleGroup scrg, Map usedNames) throws XMLException {
        throw new NotImplementedException();
    }

    /**
     * 
     * @param matchesDoc
     * @param scrg
     * @param usedNames
     * @throws XMLException
     */
    protected static void processGroupRule6Or7(Document matchesDoc,
            SchemaConformanceRuleGroup scrg, Map usedNames) throws XMLException {
        throw new NotImplementedException();
    }

    /**
     * 
     * @param rulesDoc
     * @return
     * @throws XMLException
     */
    protected static List getRules(Document rulesDoc) throws XMLException {
        // Every element child of the root is treated as a group, and every element child of a
        // group as one rule, whatever their tag names.
        List rootChildren = XMLUtilities.getElementChildren(rulesDoc
                .getDocumentElement());
        List rulesList = new LinkedList();

        for (int i = 0; i < rootChildren.size(); i++) {
            List groupRulesElements = XMLUtilities.getElementChildren(
                    (Element) rootChildren.get(i));
            List groupList = new LinkedList();

            for (int j = 0; j < groupRulesElements.size(); j++) {
                Element groupRulesItem = (Element) groupRulesElements.get(j);
                String construct = groupRulesItem.getAttribute("construct");
                // Each rule item needs an extent child and a path child, and only the first of
                // each is read. A missing one throws IndexOutOfBoundsException; an empty one has
                // no first child and throws NullPointerException. Neither is wrapped in
                // XMLException.
                Node extentNode = (Node) XMLUtilities.getElementChildren(
                        groupRulesItem, "extent").get(0);
                Node pathNode = (Node) XMLUtilities.getElementChildren(
                        groupRulesItem, "path").get(0);
                // The text is passed on with any CDATA markers still in it; the constructor
                // removes them.
                SchemaConformanceRule scr = new SchemaConformanceRule(
                        construct, extentNode.getFirstChild().getNodeValue(),
                        pathNode.getFirstChild().getNodeValue());
                groupList.add(scr);
            }
            SchemaConformanceRuleGroup scrg = new SchemaConformanceRuleGroup(
                    groupList);
            logger.info(scrg.toString());
            rulesList.add(scrg);
        }
        return rulesList;
    }

    /**
     * <p>
     * <code>getSuffix</code> deals with the addition of a suffix to new
     * construct names if there are other construct names that can be derived
     * with the same name. For example, the me_joint_venture construct below
     * will need a suffix in the schema:
     * </p>
     * 
     * <code>
     * [{x,y}|{x,y}<-me_market; [x,y] member joint_venture] <br>
     * [a|a<-me_joint_venture; a member joint_venture] </code>
     * 
     * <p>
     * The first time a name is used, it will return $1, whereas on the second
     * and subsequent calls it will return $2, $3, etc...
     * </p>
     * 
     * @param newName
     * @param usedNames
     * @return
     */
    protected static String getSuffix(String newName, Map usedNames) {
        // Counts are kept as decimal strings and parsed back on each call, so usedNames must hold
        // only values written by this method. Each name has its own counter: a third call for the
        // same name reads "2", stores "3" and returns "$3".
        if (usedNames.containsKey(newName)) {
            int i = new Integer(usedNames.get(newName).toString()).intValue();
            usedNames.put(newName, String.valueOf(i + 1));
        } else {
            usedNames.put(newName, "1");
        }
        return "$" + usedNames.get(newName).toString();
    }

    /**
     * <p>
     * Returns a <code>Document</code> object created from the input doc by
     * reformulating the paths and updating the construct names.
     * </p>
     * 
     * @param doc
     * @param source
     * @param target
     * @return reformulated <code>Document</code>
     * @throws XMLException
     */
    public static Document reformulateCorrespondences(Document doc,
            Schema source, Schema target) throws XMLException {
        // Rules are read from the input document while edits go to the copy, so doc itself is left
        // unchanged.
        try {
            // duplicate the original document object
            Document newDoc = XMLUtilities.duplicateDOM(doc);

            // iterate through each path in each rule
            List rules = ((SchemaConformanceRuleGroup) getRules(doc).get(0)).getRules();
            Iterator it = rules.iterator();

            // One optimiser and one configuration serve every rule. The ontology function table
            // has to be registered before any path is reformulated or optimised.
            UnnestOptimiser uo = new UnnestOptimiser(
                    new StandardOptimisationProvider());
            QueryProcessorConfiguration qpc = new QueryProcessorConfiguration();
            qpc.addFunctionTable(new OntologyFunctionTable());
            logger.fine("[SchemaConformanceAlgorithm] Source schema: "
                    + source.getName());
            logger.fine("[SchemaConformanceAlgorithm] Target schema: "
                    + target.getName());

            while (it.hasNext()) {
                // first reformulate to the target ontology
                SchemaConformanceRule scr = (SchemaConformanceRule) it.next();
                // The path is copied so the rule keeps its old path unless the result below is
                // accepted.
                ASG newPath = scr.getPath().copyOfASG();
                logger.fine("[SchemaConformanceAlgorithm] Rule: " + scr);
                logger.fine("[SchemaConformanceAlgorithm] Old path: "
                        + scr.getPath());

                reformulate(newPath, qpc, source,
                        new Schema[] { target }, "(++)");
                uo.optimise(newPath, qpc);
                OptimisationUtility.simplifyBasedOnQualifiers(newPath.root());
                // An empty list result is treated as Void so that the check below discards it too.
                if (newPath.toString().equals("[]")) {
                    newPath = new ASG("Void");
                }
                // Scheme cells keep only their scheme items, which are what the derived name and
                // the written path use.
                stripSchemesFromExtraInformation(newPath.root());
                // A path that reformulates to Void, Any or Range Void Any says nothing about the
                // target, so the rule keeps its old path and name. setPath also rederives the new
                // construct name.
                if (!newPath.equals(new ASG("Void")) && !newPath.equals(new ASG("Any")) && !newPath.equals(new ASG("Range Void Any"))) {
                    scr.setPath(newPath);
                }
                logger.fine("[SchemaConformanceAlgorithm] New path: "
                        + scr.getPath());
            }

            // update document
            updateCorrespondencesDocument(newDoc, rules, target.getName());
            return newDoc;
        } catch (NotFoundException e) {
            e.printStackTrace();
            throw new XMLException("Exception thrown while reformulating path.");
        } catch (QProcException e) {
            e.printStackTrace();
            throw new XMLException("Exception thrown while reformulating path.");
        } catch (ParseException e) {
            e.printStackTrace();
            throw new XMLException("Exception thrown while reformulating path.");
        }
    }
    
    /**
     * Recursion stops at scheme cells and at null children, so only the binary tree above the
     * schemes is walked. Recursion depth grows with the tree's height.
     */
    protected static void stripSchemesFromExtraInformation(Cell c) {
        if (c == null)
            return;
        if (c.isScheme()) {
            ((SchemeInfo)c.data()).setPeerName("");
            ((SchemeInfo)c.data()).setModelName("");
            ((SchemeInfo)c.data()).setSchemaName("");
            ((SchemeInfo)c.data()).setConstructName("");
            ((SchemeInfo)c.data()).setType("");
        } else {
            stripSchemesFromExtraInformation(c.l());
            stripSchemesFromExtraInformation(c.r());
        }
    }

    /**
     * <p>
     * Updates the input <code>Document</code> object according to the reformulated rules.
     * </p>
     * 
     * @param doc
     * @param rules
     */
    protected static void updateCorrespondencesDocument(Document doc,
            List rules, String targetName) {
        // update attributes of root element
        doc.getDocumentElement().setAttribute("sourceOntology",
                doc.getDocumentElement().getAttribute("targetOntology"));
        // sourceOntology must be copied from the old targetOntology before targetOntology is
        // overwritten; in the other order both would hold targetName.
        doc.getDocumentElement().setAttribute("targetOntology", targetName);

        // update path elements
        Element rulesElement = (Element) doc.getDocumentElement()
                .getElementsByTagName("rules").item(0);
        List oldChildren = XMLUtilities.getElementChildren(rulesElement);
        Iterator it = rules.iterator();
        Element e;
        // Replacement is by position: the i-th old child is replaced by the i-th rule. The number
        // of old children drives the loop, so rules needs at least that many entries or next()
        // throws NoSuchElementException. Any extra rules are ignored.
        for (int i = 0; i < oldChildren.size(); i++) {
            SchemaConformanceRule scr = (SchemaConformanceRule) it.next();
            e = scr.toXMLElement(doc);
            rulesElement.replaceChild(e, (Node) oldChildren.get(i));
        }
    }

    /**
     * <p>
     * If the source and target ontologies are not <code>null</code>, then this
     * method will reformulate the path.
     * </p>
     */
    protected static void reformulate(ASG g, QueryProcessorConfiguration qpc,
            Schema source, Schema[] targets, String integrationSemantics)
            throws QProcException, NotFoundException {
        GAVQueryReformulationProvider _refProvider;

        // With no source or no target, the graph is left unchanged and no error is raised. Callers
        // cannot tell a skipped reformulation from one that changed nothing.
        if ((source == null) || (targets == null) || (targets.length <= 0)) {
            logger.fine("[SchemaConformanceAlgorithm] Bypassing reformulation as source and/or target schemas not specified.");
            return;
        }

        try {
            logger.fine("[SchemaConformanceAlgorithm] Using new QueryReformulator.");
            // A fresh provider is built on every call from the given source, targets and
            // configuration.
            _refProvider = new GAVQueryReformulationProvider(source, targets,
                    qpc);

            _refProvider.reformulate(g, qpc);
            logger.fine("[SchemaConformanceAlgorithm] After reformulation: " + g);
        } catch (QueryReformulationException e) {
            // The cause is chained here, unlike the XMLExceptions above.
            throw new QProcException("Reformulation failed.", e);
        }
    }

    /**
     * @param g
     * @param source
     * @param targets
     * @param qpc
     * @throws QProcException
     * 
     */
    protected static void optimise(ASG g, Schema source, Schema[] targets,
            QueryProcessorConfiguration qpc) throws QProcException {
        // Range simplification depends only on the range semantics setting, and it runs even when
        // optimisation is switched off.
        if (qpc.getRangeSemantics() == 11) {
            OptimisationUtility.simplifyRange(g.root());
            logger.fine("DBG - After Range simplification: \n" + g);
        }

        if (qpc.getOptimisationState()) {
            try {
                // The optimiser is looked up by name from the configuration on each call.
                QueryOptimisationProvider _optProvider = QueryOptimisationFactory
                        .getProviderInstance(qpc.getOptimiser());
                _optProvider.optimise(g, targets, qpc);
            } catch (QueryOptimisationException e) {
                throw new QProcException("Optimisation failed.", e);
            } catch (ProviderInitialisationException e) {
                throw new QProcException("Could not initialise query optimiser "
                        + qpc.getOptimiser(), e);
            }
        }

    }
}
