package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * Phase 1 of the schema restructuring algorithm: where an element relationship &lt;&lt;o,p,c&gt;&gt;
 * of a schema is a longer path p, n1, ..., nk, c in the other schema and none of n1..nk is in
 * this schema, the nodes n1..nk are inserted as synthetic elements, one instance of each per
 * instance {x,y} of the relationship (generateUID 'ni' [x,y]), together with the element
 * relationships of the path.
 */
class SRAPhase1 {

	private SchemaRestructuringAlgorithm sra;
	private SRAPhase2Basic schemes;

	SRAPhase1(SchemaRestructuringAlgorithm sra) {
		this.sra = sra;
		this.schemes = new SRAPhase2Basic(sra);
	}

	/**
	 * Inserts the synthetic constructs into s, records each one's extent in syntheticStuff (by
	 * element SLI or element relationship scheme) and its key in insertedSynth.
	 *
	 * @return the grown schema
	 */
	Schema apply(Schema s, Map ownCards, Map otherCards, SchemaObject textSO, Document ownUIDXMLDSS,
			Document otherUIDXMLDSS, Map tableIown, Map tableIother, Map tableIIown, Map syntheticStuff,
			Set insertedSynth) throws SchemaRestructuringException {
		// Insertion order fixes the order of growing. Relationships contributing to the same node
		// are merged into one extent.
		Map elements = new LinkedHashMap(), elementRels = new LinkedHashMap();
		Iterator it = tableIIown.values().iterator();
		while (it.hasNext()) {
			SRAElementRelMappingItem nlmi = (SRAElementRelMappingItem) it.next();
			List path = nlmi.getTargetPathGoingUp();
			// Only paths of type 1 are taken, and only those where none of the inner nodes is an
			// element here.
			if (nlmi.getTargetPathType() != 1 || !missing(path, tableIown))
				continue;
			String edge = nlmi.getSourceElementRel();
			// Each pair of consecutive nodes is one element relationship. The first node is x, the
			// last is y, and the inner nodes are generateUID over [x,y], so a node's instances
			// agree in its element extent and in both relationships touching it. For p,n1,c: n1
			// gets [generateUID 'n1' [x,y]|...], and the relationships are {x,n1-uid} and
			// {n1-uid,y}.
			for (int i = 1; i < path.size(); i++) {
				String a = UIDUtility.getAutoMedID((Node) path.get(i - 1));
				String b = UIDUtility.getAutoMedID((Node) path.get(i));
				String aTerm = i == 1 ? "x" : "(generateUID '" + a + "' [x,y])";
				String bTerm = i == path.size() - 1 ? "y" : "(generateUID '" + b + "' [x,y])";
				// The path's end nodes already exist, so only inner nodes get element extents.
				if (i < path.size() - 1)
					extent(elements, b, edge, "[" + bTerm + "|{x,y}<-" + edge + "]");
				extent(elementRels, schemes.getElementRelScheme(XMLUtilities.getNodeOrder((Node) path.get(i)), a, b),
						edge, "[{" + aTerm + "," + bTerm + "}|{x,y}<-" + edge + "]");
			}
		}
		// Elements are grown first because the relationships below look up their end elements in
		// s.
		Iterator e = elements.values().iterator();
		while (e.hasNext()) {
			SRASyntheticExtent se = (SRASyntheticExtent) e.next();
			s = schemes.grow(s, true, sra.elemCons, new Object[] { se.getName() }, se.getQuery());
			syntheticStuff.put(se.getName(), se);
			insertedSynth.add(se.getName());
		}
		Iterator r = elementRels.values().iterator();
		while (r.hasNext()) {
			SRASyntheticExtent se = (SRASyntheticExtent) r.next();
			// <<order,a,b>> with the brackets stripped and split on commas gives order, parent SLI
			// and child SLI.
			String[] items = se.getName().substring(2, se.getName().length() - 2).split(",");
			try {
				s = schemes.grow(s, true, sra.nestCons, new Object[] { items[0],
						s.getSchemaObject(schemes.getElementScheme(items[1])),
						s.getSchemaObject(schemes.getElementScheme(items[2])), "_" }, se.getQuery());
			} catch (SchemaRestructuringException ex) {
				// Rethrown as it is; other failures are wrapped below.
				throw ex;
			} catch (Exception ex) {
				throw new SchemaRestructuringException("Cannot insert " + se.getName() + ": " + ex.getMessage(), ex);
			}
			syntheticStuff.put(se.getName(), se);
			insertedSynth.add(se.getName());
		}
		return s;
	}

	/** Whether no inner node of the path is an element of this schema. */
	private static boolean missing(List path, Map tableIown) {
		// Only the inner nodes are checked, so a path of two nodes always counts as missing.
		for (int i = 1; i < path.size() - 1; i++)
			if (tableIown.containsKey(UIDUtility.getAutoMedID((Node) path.get(i))))
				return false;
		return true;
	}

	private static void extent(Map m, String key, String edge, String query) {
		SRASyntheticExtent se = (SRASyntheticExtent) m.get(key);
		if (se == null)
			m.put(key, se = new SRASyntheticExtent(key));
		se.append(edge, query);
	}

	void showSet(Set s, String name) {
		sra.logger.finest("[SRAPhase1] " + name + ": " + s);
	}

	void showSyntheticStuffMap(Map m, String name) {
		sra.logger.finest("[SRAPhase1] ---- " + name + " ----");
		Iterator it = m.values().iterator();
		while (it.hasNext())
			sra.logger.finest("[SRAPhase1]   " + it.next());
	}
}
