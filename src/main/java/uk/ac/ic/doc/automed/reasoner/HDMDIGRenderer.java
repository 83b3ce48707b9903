/*
 * Turns an HDM schema into DIG XML under a caller-supplied DOM node: each node-construct object
 * becomes a defconcept followed by its constraint axioms, and each edge-construct object becomes a
 * defrole or defattribute. The node, edge and constraint constructs are looked up once in the
 * constructor and then used by equality to sort schema objects. Separate renderers emit or, not,
 * and, and iset elements for OWL union, complement, intersection and enumerated classes; each
 * first checks the optional reasoner identity, where null means every element counts as supported.
 * Anything that cannot be rendered goes through logErrorOrWarning, which either throws or logs a
 * warning, depending on a global reasoner preference.
 */
package uk.ac.ic.doc.automed.reasoner;

import edu.stanford.smi.protegex.owl.inference.protegeowl.log.ReasonerLogRecord;
import edu.stanford.smi.protegex.owl.inference.protegeowl.log.ReasonerLogRecordFactory;
import edu.stanford.smi.protegex.owl.inference.protegeowl.log.ReasonerLogger;
import edu.stanford.smi.protegex.owl.inference.util.ReasonerPreferences;
import edu.stanford.smi.protegex.owl.inference.util.ReasonerUtil;
import edu.stanford.smi.protegex.owl.model.OWLComplementClass;
import edu.stanford.smi.protegex.owl.model.OWLEnumeratedClass;
import edu.stanford.smi.protegex.owl.model.OWLIndividual;
import edu.stanford.smi.protegex.owl.model.OWLIntersectionClass;
import edu.stanford.smi.protegex.owl.model.OWLLogicalClass;
import edu.stanford.smi.protegex.owl.model.OWLModel;
import edu.stanford.smi.protegex.owl.model.OWLNAryLogicalClass;
import edu.stanford.smi.protegex.owl.model.OWLNamedClass;
import edu.stanford.smi.protegex.owl.model.OWLUnionClass;
import edu.stanford.smi.protegex.owl.model.RDFIndividual;
import edu.stanford.smi.protegex.owl.model.RDFResource;
import edu.stanford.smi.protegex.owl.model.RDFSClass;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Utility class to perform the rendering of domain constraints to DIG.
 */
public class HDMDIGRenderer {

    private HashSet slotsToIgnore;
    private HashSet clsesToIgnore;
    /**
     * Stays null until setReasonerIdentity is called, and while it is null every
     * isSupported*Element check returns true.
     */
    private DIGReasonerIdentity reasonerIdentity;
    /**
     * Set by the constructor together with the three constructs below; the render methods compare
     * each schema object's construct against these with equals().
     */
    Model hdm = null;
    Construct constraint;
    Construct node;
    Construct edge;

    public HDMDIGRenderer() {

        slotsToIgnore = new HashSet();
        clsesToIgnore = new HashSet();
        reasonerIdentity = null;

        try {
            // The four lookups run in order, and the first NotFoundException prints a message and
            // ends the JVM through System.exit(0), so a renderer instance only exists when none of
            // the lookups threw.
            hdm = Model.getModel("hdm");
            node = hdm.getConstruct("node");
            edge = hdm.getConstruct("edge");
            constraint = hdm.getConstruct("constraint");
        } catch (NotFoundException nf) {
            System.out.println("Unable to find HDM Model. Exiting");
            java.lang.System.exit(0);
        }

    }

    /**
     * Set the identity of the reasoner being rendered to. This is used
     * so that unsupported functionality is not rendered.
     *
     * @param reasonerIdentity the reasoner we are rendering for or null if we
     * are rendering blind.
     */
    public void setReasonerIdentity(DIGReasonerIdentity reasonerIdentity) {
        this.reasonerIdentity = reasonerIdentity;
    }

    /**
     * General rendering method. Calls the appropriate render method
     * depending on the classes type.
     *
     * @return true if the class was rendered sucessfully, false otherwise.
     */
    protected boolean renderAppropriateCls(Object aClass, Document doc, Node parentNode) throws DIGReasonerException {

        // Only SchemaObject arguments reach a renderer; any other object, an OWLNamedClass
        // included, leaves rendered false, and callers treat that as a failed render.
        boolean rendered = false;
        if (aClass instanceof SchemaObject) {
            rendered = render((SchemaObject) aClass, doc, parentNode);
        }
        else if (aClass instanceof OWLNamedClass) {
        }

        return rendered;

    }

    /**
     * Render a schemas HDM constructs to DIG.
     */
    public void render(Schema kb, Document doc, Node parentNode) throws DIGReasonerException {

        //RENDER NODES/CONCPETS
        renderHDMNodes(kb, doc, parentNode);

        //RENDER EDGES/PROPERTIES
        renderHDMEdges(kb, doc, parentNode);

    }


    /**
     * Each concept's axioms are appended straight after its defconcept, so parentNode holds a
     * concept's definition before the impliesc, disjoint or equalc elements that mention it.
     */
    protected void renderHDMNodes(Schema kb, Document doc, Node parentNode) throws DIGReasonerException {

        SchemaObject[] objects = kb.getSchemaObjects();

        for (int i=0;i<objects.length;++i) {

            SchemaObject so = (SchemaObject) objects[i];

            if (so.getConstruct().equals(node)) {
                Element curElement = doc.createElement("defconcept");
                // The value must be a String, or the cast throws ClassCastException.
                curElement.setAttribute("name", (String)so.getValue());
                parentNode.appendChild(curElement);
                renderAxioms(so, doc, parentNode);

            }

        }

    }

    protected void renderHDMEdges(Schema kb, Document doc, Node parentNode) throws DIGReasonerException {

        SchemaObject[] objects = kb.getSchemaObjects();


        for (int i=0;i<objects.length;++i) {

            SchemaObject so = (SchemaObject) objects[i];

            if (so.getConstruct().equals(edge)) {
                // Index 0 is taken as the first node and index 1 as the second, so every edge must
                // reference at least two schema objects or the array access throws.
                SchemaObject[] refObjects = so.getReferencedSchemaObjects();
                //Second node is Referenced
                SchemaObject secondNode = (SchemaObject)refObjects[1];
                //To determine whether defrole or defAttribute is needed need
                //to see how many times the secondNode occurs n edge constructs.
                Element curDefPropElement;

                // Counts the edges that depend on the second node: more than one gives defrole,
                // and one (or none) gives defattribute. For example, with edges person_dept and
                // project_dept both ending at dept, dept has 2 dependents, so both edges become
                // defrole.
                if (secondNode.getDependentSchemaObjects(edge).length > 1) {
                    curDefPropElement = doc.createElement("defrole");
                } else {
                    curDefPropElement = doc.createElement("defattribute");
                }

                //Edge names are "<first node>_<second node>"
                String edgeName = refObjects[0].getValue() + "_" + refObjects[1].getValue();
                curDefPropElement.setAttribute("name", edgeName);

            parentNode.appendChild(curDefPropElement);
            }

        }

    }


    /**
     * Renders all the individuals that have been explicitly defined.
     */
    protected void renderIndividuals(OWLModel kb, Document doc, Node parentNode) throws DIGReasonerException {

        // The individuals come from ReasonerUtil for the OWL model, not from the HDM schema, and
        // only their names are written.
        Collection individuals = ReasonerUtil.getInstance().getIndividuals(kb);

        for (Iterator individualsIt = individuals.iterator(); individualsIt.hasNext();)
        {
            OWLIndividual owlIndividual = (OWLIndividual) individualsIt.next();
            Element curElement = doc.createElement("defindividual");
            curElement.setAttribute("name", owlIndividual.getName());
            parentNode.appendChild(curElement);
        }

    }

    /**
     * Always returns true. The catom written here is how a schema object appears as an operand
     * inside axioms, whereas renderHDMNodes declares it with defconcept.
     */
    public boolean render(SchemaObject cls, Document doc, Node parentNode) {

        boolean ret = true;
        String name = (String)cls.getValue();
        Element element = doc.createElement("catom");
        element.setAttribute("name", name);
        parentNode.appendChild(element);
        return ret;
    }

    public boolean render(OWLUnionClass unionCls, Document doc, Node parentNode) throws DIGReasonerException {

        boolean ret = true;

        // If or is unsupported, the method returns false, unless logErrorOrWarning throws because
        // warnings are being treated as errors.
        if (isSupportedLanguageElement("or")) {
            ret = (render(unionCls, doc, parentNode, "or"));
        } else {
            ret = false;
            logErrorOrWarning(unionCls,
                "Union classes (disjunctions) are not supported by this reasoner.",
                "Ignoring this class and attemptng to continue.");
        }

        return ret;

    }


    public boolean render(OWLComplementClass complementCls, Document doc, Node parentNode) throws DIGReasonerException {

        boolean ret = true;

        if (isSupportedLanguageElement("not")) {
            ret = (render(complementCls, doc, parentNode, "not"));
        } else {
            ret = false;
            logErrorOrWarning(complementCls,
                "Complement classes are not supported by this reasoner.",
                "Ignoring this class and attemptng to continue.");
        }

        return ret;

    }


    public boolean render(OWLIntersectionClass intersectionCls, Document doc, Node parentNode) throws DIGReasonerException {

        boolean ret = true;

        if (isSupportedLanguageElement("and")) {
            ret = render(intersectionCls, doc, parentNode, "and");
        } else {
            ret = false;
            logErrorOrWarning(intersectionCls,
                "Intersection classes (conjunctions) are not supported by this reasoner.",
                "Ignoring this class and attemptng to continue.");
        }

        return ret;

    }

    /**
     * Shared by the union, intersection and complement renderers. Operands are rendered into the
     * new element rather than into parentNode, and that element is attached only if every operand
     * succeeded, so a partial or, and or not element never reaches the output.
     */
    protected boolean render(OWLLogicalClass logicalCls, Document doc, Node parentNode, String digTypeName)
        throws DIGReasonerException {

        boolean ret = true;

        Element element = null;

        element = doc.createElement(digTypeName);


        Collection operands = null;

        if (logicalCls instanceof OWLNAryLogicalClass) {
            operands = ((OWLNAryLogicalClass)logicalCls).getOperands();
        } else {
            // Any logical class that is not n-ary is cast to a complement; its single operand is
            // wrapped in a singleton so that one loop serves both cases.
            operands = Collections.singleton(((OWLComplementClass)logicalCls).getComplement());
        }

        for (Iterator operandsIt = operands.iterator(); operandsIt.hasNext();) {
            RDFResource curInstance = (RDFResource) operandsIt.next();

            // A non-class operand is logged (or thrown, if warnings are errors) and ends the loop
            // with ret false.
            if (curInstance instanceof RDFSClass) {
                ret = renderAppropriateCls((RDFSClass) curInstance, doc, element);
            } else {

                logErrorOrWarning(logicalCls,
                    "Intersection, Union and Complement classes may only\ncontain operands that are OWL Classes.",
                    "Ignoring class and attempting to continue.");

                ret = false;

                break;

            }

            // Stops at the first operand that fails to render, so later operands are not
            // attempted.
            if (!ret) {
                break;
            }

        }

        if (ret) {
            parentNode.appendChild(element);
        }

        return ret;

    }


    /**
     * Writes each enumerated value as an individual element inside iset; the iset is attached to
     * parentNode only when every value is an RDFIndividual.
     */
    public boolean render(OWLEnumeratedClass enumerationCls, Document doc, Node parentNode) throws DIGReasonerException {

        boolean ret = true;

        if (isSupportedLanguageElement("iset")) {
            Element element = doc.createElement("iset");
            Collection enumerationValues = enumerationCls.getOneOf();

            for (Iterator enumerationValuesIt = enumerationValues.iterator(); enumerationValuesIt.hasNext();) {
                Object curValue = enumerationValuesIt.next();

                // The first value that is not an individual marks the whole enumeration as failed
                // and stops the loop.
                if (!(curValue instanceof RDFIndividual)) {

                    logErrorOrWarning(enumerationCls, "The ontology is in OWL-Full.\nEnumerated classes can only be made up of enumerations\nof individuals.",
                        "Ignoring enumerated class.");
                    ret = false;
                    break;

                }

                Element individualElement = doc.createElement("individual");
                individualElement.setAttribute("name", ((RDFIndividual) curValue).getName());
                element.appendChild(individualElement);

                if (!ret) {
                    break;
                }

            }

            if (ret) {
                parentNode.appendChild(element);
            }

            return ret;

        } else {

            ret = false;
            logErrorOrWarning(enumerationCls, "Enumeration classes are not supported by this reasoner.",
                "Ignoring this class and attempting to continue.");

            return ret;

        }

    }

    public void renderAxioms(SchemaObject so, Document doc, Node parentNode) throws DIGReasonerException {

        boolean ret = true;

        SchemaObject[] superClses = so.getDependentSchemaObjects(constraint);

        for (int i = 0; i < superClses.length; i++) {

            SchemaObject incConsObject = (SchemaObject) superClses[i];

            SchemaObject[] refObjects = incConsObject.getReferencedSchemaObjects();


            // Only constraints with so in position 0 are rendered here, so a constraint shared by
            // several nodes is emitted once, from the side of its first node.
            if (refObjects[0].equals(so)) {
                SchemaObject superObject = (SchemaObject) refObjects[1];

                Element tellsElement = null;

                //If subsume then rendered as implies
                if (incConsObject.getValue().equals("I")) {
                    tellsElement = doc.createElement("impliesc");
                } else if (incConsObject.getValue().equals("E")) {
                    tellsElement = doc.createElement("disjoint");
                }


                if (tellsElement != null) {

                    // so is rendered first and the other object second; this child order is what
                    // gives impliesc its direction, that is, so implies the other object.
                    ret = render(so, doc, tellsElement);

                    if (ret) {
                        ret = renderAppropriateCls(superObject, doc, tellsElement);
                    }

                    if (ret) {
                        // The axiom is attached only after both operands rendered, so a failed
                        // operand drops the whole axiom.
                        parentNode.appendChild(tellsElement);
                    }

                }


            }

            // For an N constraint with referenced objects [A, B, C] and so equal to A, the output
            // is equalc(catom A, or(catom B, catom C)).
            if (incConsObject.getValue().equals("N") && so.equals(refObjects[0])) {
                Element equalElement = doc.createElement("equalc");

                ret = render(so, doc, equalElement);

                if (ret) {

                    Element orElement = doc.createElement("or");

                    for (int j = 1; j < refObjects.length; j++) {

                        ret = renderAppropriateCls((SchemaObject) refObjects[j], doc, orElement);
                        equalElement.appendChild(orElement);

                    }

                    ret = true;
                    if (ret != false) {
                        parentNode.appendChild(equalElement);
                    }

                }


            }


        }


    }


    /**
     * Returns true when no reasoner identity is set; otherwise the identity decides whether the
     * tell element is supported.
     */
    protected boolean isSupportedTellElement(String elementTagName) {

        boolean retVal = true;

        if (reasonerIdentity != null) {
            retVal = reasonerIdentity.supportsTellElemement(elementTagName);
        }

        return retVal;
    }

    protected boolean isSupportedAskElement(String elementTagName) {

        boolean retVal = true;

        if (reasonerIdentity != null) {
            retVal = reasonerIdentity.supportsAskElement(elementTagName);
        }

        return retVal;
    }

    /**
     * Used by every OWL class renderer above before it emits or, not, and, or iset.
     */
    protected boolean isSupportedLanguageElement(String elementTagName) {

        boolean retVal = true;

        if (reasonerIdentity != null) {
            retVal = reasonerIdentity.supportsLanguageElement(elementTagName);
        }

        return retVal;
    }


    /**
     * Helper method that checks if warnings are treated as
     * errors and throws an exception if they are.
     * Otherwise logs the warning together with a message
     * detailing what the renderer will do to recover
     * from the warning.
     *
     * @param cause
     * @param message
     * @param recoveryMessage
     * @throws DIGReasonerException
     */
    protected void logErrorOrWarning(RDFResource cause, String message, String recoveryMessage) throws DIGReasonerException {

        // When warnings count as errors, only the message goes into the exception and the recovery
        // text is dropped; otherwise the two are joined by a newline and posted as a warning
        // record for the cause resource.
        if (ReasonerPreferences.getInstance().isWarningAsErrors()) {
            throw new DIGReasonerException(message);
        } else {

            String msg = message +"\n"+ recoveryMessage;

            ReasonerLogRecordFactory logRecordFactory = ReasonerLogRecordFactory.getInstance();
            ReasonerLogRecord logRecord = logRecordFactory.createWarningMessageLogRecord(cause, msg, null);
            ReasonerLogger.getInstance().postLogRecord(logRecord);
        }

    }

    public void renderAxioms(OWLNamedClass cls, Document doc, Node parentNode) throws DIGReasonerException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
