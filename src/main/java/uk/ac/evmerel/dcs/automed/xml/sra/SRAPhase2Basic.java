package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The basic growing phase: an element of the other schema missing from this one is extended
 * with Range Void Any; a missing element relationship is added with a query over this schema
 * when its ends are here (the same edge at another position, an inverted edge, or a path of
 * Table II), else extended; missing attributes are extended and missing text relationships added.
 * Constructs already in the schema (among them those Phase 1 inserted) are left as they are.
 */
public class SRAPhase2Basic extends SRAPhase2 {

	protected SchemaRestructuringAlgorithm sra;

	SRAPhase2Basic(SchemaRestructuringAlgorithm sra) {
		this.sra = sra;
	}

	@Override
	Schema treatNodeGrowingPhase(Set insertedSynthConstructs, int schemaSID, Schema s, Map tableIa, Map tableIIa,
			Map tableIIb, Map syntheticStuff, Element cte, Map tableIIIb, Map tableIVb, Map tableIc,
			SchemaObject textSO, Map otherCards, boolean syntheticOn, boolean classSubClassSwitch)
			throws SchemaRestructuringException {
		String eSLI = UIDUtility.getAutoMedID(cte);
		Node pcte = cte.getParentNode();
		int cteOrder = XMLUtilities.getNodeOrder(cte);
		Element cse = (Element) tableIa.get(eSLI);
		sra.sras.increaseRepositoryInteraction(1);
		sra.logger.fine("[SRAPhase2Basic] Node " + eSLI + " with parent " + pcte.getNodeName() + ", order: " + cteOrder);

		// No query over this schema gives the element's extent, so it is extended with Void Any.
		if (!s.contains(getElementScheme(eSLI)))
			s = grow(s, false, sra.elemCons, new Object[] { eSLI }, Transformation.VOID_ANY);

		// The root element's parent is the Document, which gets no element relationship.
		if (pcte instanceof Element) {
			String pcteSLI = UIDUtility.getAutoMedID(pcte);
			if (!s.contains(getElementRelScheme(cteOrder, pcteSLI, eSLI)))
				s = growElementRel(s, pcteSLI, eSLI, cteOrder, cse, (Element) tableIa.get(pcteSLI), tableIIb);
		}

		NamedNodeMap atts = cte.getAttributes();
		for (int i = 0; i < atts.getLength(); i++) {
			String attName = atts.item(i).getNodeName();
			// AutoMedID holds the SLI, not data, so it is never grown as an attribute.
			if (!attName.equals(UIDUtility.ID_ATTRIBUTE) && !s.contains(getAttributeScheme(eSLI, attName)))
				s = grow(s, false, sra.attrCons, new Object[] { "_", element(s, eSLI), attName, "_" }, Transformation.VOID_ANY);
		}

		// the i-th text child here stands for the i-th text child of the element in this schema
		List texts = XMLUtilities.getTextNodes(cte);
		List cseTexts = cse == null ? null : XMLUtilities.getTextNodes(cse);
		for (int i = 0; i < texts.size(); i++) {
			int order = XMLUtilities.getNodeOrder((Node) texts.get(i));
			if (s.contains(getElementRelScheme(order, eSLI, "text")))
				continue;
			String query = Transformation.VOID_ANY;
			if (cseTexts != null && i < cseTexts.size())
				query = "[{e,t}|{e,t}<-" + getElementRelScheme(XMLUtilities.getNodeOrder((Node) cseTexts.get(i)), eSLI, "text") + "]";
			// Added when a matching text relationship exists here, otherwise only extended.
			s = grow(s, !query.equals(Transformation.VOID_ANY), sra.nestCons,
					new Object[] { String.valueOf(order), element(s, eSLI), element(s, "text"), "_" }, query);
		}
		return s;
	}

	/**
	 * Grows s with the element relationship &lt;&lt;order,pSLI,eSLI&gt;&gt;; cse and pcse are the
	 * elements of this schema's XMLDSS with the child's and the parent's SLI, if any.
	 */
	private Schema growElementRel(Schema s, String pSLI, String eSLI, int order, Element cse, Element pcse,
			Map tableII) throws SchemaRestructuringException {
		String query = Transformation.VOID_ANY;
		boolean add = true;
		SRAElementRelMappingItem nlmi = (SRAElementRelMappingItem) tableII.get(getElementRelScheme(order, pSLI, eSLI));
		// The same parent and child SLIs, differing only in order.
		if (cse != null && cse.getParentNode() == pcse) {
			// the same edge at another position
			query = "[{p,c}|{p,c}<-" + getElementRelScheme(XMLUtilities.getNodeOrder(cse), pSLI, eSLI) + "]";
		} else if (cse != null && pcse != null && isAncestor(cse, pcse)) {
			// the parent is below the child here
			query = SchemaRestructuringAlgorithm.getInvertedElementRelExtent(cse, pcse);
		} else if (nlmi != null && nlmi.getTargetPathType() == 1) {
			query = nlmi.getTargetPathIQL();
		} else {
			add = false;
			if (nlmi != null)
				query = "Range (" + nlmi.getTargetPathIQL() + ") (" + nlmi.getTargetPathIQL() + " ++ Any)";
		}
		return grow(s, add, sra.nestCons,
				new Object[] { String.valueOf(order), element(s, pSLI), element(s, eSLI), "_" }, query);
	}

	private static boolean isAncestor(Node ancestor, Node n) {
		// The walk starts at n's parent, so a node is not its own ancestor.
		for (Node p = n.getParentNode(); p != null; p = p.getParentNode())
			if (p == ancestor)
				return true;
		return false;
	}

	private SchemaObject element(Schema s, String sli) throws SchemaRestructuringException {
		try {
			return s.getSchemaObject(getElementScheme(sli));
		} catch (Exception e) {
			throw new SchemaRestructuringException("No element " + sli + " in " + s.getName(), e);
		}
	}

	/** Adds (add true) or extends s with an object of construct c, its extent given by query. */
	Schema grow(Schema s, boolean add, Construct c, Object[] scheme, String query)
			throws SchemaRestructuringException {
		try {
			// Only the repository call is timed, and the time is added to the IO time.
			long temp = System.currentTimeMillis();
			s = add ? s.applyAddTransformation(c, scheme, query, null)
					: s.applyExtendTransformation(c, scheme, query, null);
			sra.sras.addToIOTime(System.currentTimeMillis() - temp);
			sra.sras.increaseNumberOfTransformations();
			sra.logger.fine("    [SRAPhase2Basic]    " + (add ? "Added " : "Extended ") + c.getName() + " "
					+ SchemaObject.getSchemeNamesString(scheme) + ": " + query);
		} catch (Exception e) {
			throw new SchemaRestructuringException("Unable to grow " + s.getName() + " with "
					+ SchemaObject.getSchemeNamesString(scheme) + ": " + e.getMessage(), e);
		}
		return s;
	}

	String getElementScheme(String sli) {
		// s.contains matches these strings exactly, so the scheme format must agree with the
		// schema's names.
		return "<<" + sli + ">>";
	}

	String getAttributeScheme(String elSLI, String att) {
		return "<<" + elSLI + "," + att + ">>";
	}

	String getElementRelScheme(int order, String parent, String child) {
		return "<<" + order + "," + parent + "," + child + ">>";
	}

	/** The first child element of cse with the given name, or null. */
	protected Element getElementFromListOfChildren(Element cse, String name) {
		List children = XMLUtilities.getElementChildren(cse);
		for (int i = 0; i < children.size(); i++)
			if (((Element) children.get(i)).getNodeName().equals(name))
				return (Element) children.get(i);
		return null;
	}
}
