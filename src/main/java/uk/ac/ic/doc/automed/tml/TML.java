/*
 * Computes the conditions of one schema transformation as four sets of schema object OBIDs:
 * positive and negative preconditions and postconditions, each with a parallel set of scheme-name
 * strings. The main constructor takes the action, objects and query from the Transformation
 * between two schemas, or otherwise from its arguments. It fills the sets from the objects that
 * the added or removed object references and from the schemes named in its query, and for ident it
 * removes entries common to all four sets. Instances built from a schema pair are cached in a
 * static map keyed by schema names, which getTML consults before building a new one.
 */
package uk.ac.ic.doc.automed.tml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.util.SetUtil;

public class TML {

	/**
	 * Integer OBIDs that must exist before the transformation; nPre holds those that must not, and
	 * pPost and nPost hold the same for after it.
	 */
	private HashSet pPre;
	private HashSet nPre;
	private HashSet pPost;
	private HashSet nPost;

	/**
	 * Scheme-name strings kept alongside the four OBID sets; the copy constructor leaves the OBID
	 * sets null and starts only these.
	 */
	private HashSet pPreString;
	private HashSet nPreString;
	private HashSet pPostString;
	private HashSet nPostString;

	/**
	 * Action code, 1 to 6 as listed on the main constructor; getTML passes -1, which the
	 * transformation's own action then replaces.
	 */
	private int action;

	private Schema fromSchema;
	private Schema toSchema;
	private SchemaObject fromObj;
	private SchemaObject toObj;
	/**
	 * Static cache shared by all instances, keyed by "fromName-->toName"; entries are added by the
	 * main constructor, and nothing in this class removes them.
	 */
	private static HashMap tmlMap = new HashMap();

	private String function;
	private String constraint;

	private Transformation repTran;

	/**
	 * True for instances from the one-argument constructors and false for those from the main one;
	 * toString picks its format from it.
	 */
	private boolean changedRefTML = false;

	private static String[] tranActionNames = { "add", "del", "ren", "ext",
			"con", "ident" };

	public TML(Transformation tran) {
		// Always throws, so instances come only from the protected constructors.
		throw new InconsistentException("Code added by jdoe should never be used! Ask asmith to fix");
	}

	/**
	 * Starts empty condition sets for the given target object, with no schemas, transformation or
	 * source object.
	 */
	protected TML(SchemaObject to) {
		pPre = new HashSet();
		nPre = new HashSet();
		pPost = new HashSet();
		nPost = new HashSet();

		pPreString = new HashSet();
		nPreString = new HashSet();
		pPostString = new HashSet();
		nPostString = new HashSet();

		fromSchema = null;
		toSchema = null;

		function = null;
		constraint = null;
		repTran = null;
		changedRefTML = true;
		fromObj = null;
		toObj = to;
	}

	/**
	 * Copies only the source and target objects of the given TML; the OBID condition sets are left
	 * null and the string sets start empty.
	 */
	protected TML(TML tml) {
		pPre = null;
		nPre = null;
		pPost = null;
		nPost = null;

		pPreString = new HashSet();
		nPreString = new HashSet();
		pPostString = new HashSet();
		nPostString = new HashSet();

		fromSchema = null;
		toSchema = null;

		function = null;
		constraint = null;
		repTran = null;
		changedRefTML = true;
		fromObj = tml.getFromObject();
		toObj = tml.getToObject();
	}

	/**
	 * Builds the pre- and postconditions of a transformation. If both schemas
	 * are given, the transformation between them supplies the action, objects,
	 * function and constraint; otherwise the remaining arguments are used.
	 * Action codes: 1 add, 2 delete, 3 rename, 4 extend, 5 contract, 6 ident.
	 */

	protected TML(int actionArg, Schema fromSchemaArg, Schema toSchemaArg,
			SchemaObject fromObjArg, SchemaObject toObjArg,
			String functionArg, String constraintArg)
			throws NotFoundException, InconsistentException {

		pPre = new HashSet();
		nPre = new HashSet();
		pPost = new HashSet();
		nPost = new HashSet();

		pPreString = new HashSet();
		nPreString = new HashSet();
		pPostString = new HashSet();
		nPostString = new HashSet();

		fromSchema = fromSchemaArg;
		toSchema = toSchemaArg;

		// With both schemas given, the stored transformation overrides every other argument,
		// including actionArg.
		if (fromSchema != null && toSchema != null) {
			Transformation transformation = Transformation.getTransformation(
					fromSchema, toSchema);
			repTran = transformation;

			action = transformation.getActionTo(toSchema);
			toObj = transformation.getKnownSchemaObject(toSchema);
			fromObj = transformation.getKnownSchemaObject(fromSchema);

			function = transformation.getFunction();
			constraint = transformation.getConstraint();
		} else {
			repTran = null;
			action = actionArg;
			fromObj = fromObjArg;
			toObj = toObjArg;
			function = functionArg;
			constraint = constraintArg;
		}

		// add, extend, rename, ident
		if (action == 1 || action == 4
				|| action == 3
				|| action == 6) {

			// Rename and ident pass through both this block and the delete/contract block below,
			// so they collect conditions on both the target and the source side.
			if (action == 3
					|| action == 6) {

				// For rename and ident, the conditions come from each scheme's referenced object
				// rather than from toObj itself.
				Scheme[] toObjSchemes = toObj.getSchemeObjects();

				// OBIDs of toObj's own scheme objects, used below to keep them out of pPre.
				HashSet toObjSchemesSet = new HashSet();
				for (int i = 0; i < toObjSchemes.length; i++) {
					SchemaObject so = toObjSchemes[i].getRefSchemaObject();
					toObjSchemesSet.add(new Integer(so.getOBID()));
				}

				for (int i = 0; i < toObjSchemes.length; i++) {
					SchemaObject so = toObjSchemes[i].getRefSchemaObject();
					pPost.add(new Integer(so.getOBID()));
					nPre.add(new Integer(so.getOBID()));
					pPostString.add(so.getSchemeNamesString());
					nPreString.add(so.getSchemeNamesString());
					SchemaObject[] refObjs = so.getReferencedSchemaObjects();
					for (int j = 0; j < refObjs.length; j++) {
						SchemaObject refSO = refObjs[j];
						Integer refSOobid = new Integer(refSO.getOBID());
						// A referenced object that is also one of toObj's scheme objects is put in
						// nPre by this loop, so it is kept out of pPre. The set is built in a
						// separate first pass, so this check also covers schemes later in the
						// array. Every referenced object still goes into pPost.
						if (!toObjSchemesSet.contains(refSOobid)) {
							pPre.add(refSOobid);
							pPreString.add(refSO.getSchemeNamesString());
						}
						pPost.add(refSOobid);
						pPostString.add(refSO.getSchemeNamesString());
					}
				}
			}

			else {
				// Add and extend: every object toObj references must exist both before and after.
				SchemaObject[] refObjs = toObj.getReferencedSchemaObjects();
				for (int i = 0; i < refObjs.length; i++) {
					SchemaObject so = refObjs[i];
					pPre.add(new Integer(so.getOBID()));
					pPost.add(new Integer(so.getOBID()));
					pPreString.add(so.getSchemeNamesString());
					pPostString.add(so.getSchemeNamesString());
				}

				// The new object itself must be absent before and present after.
				pPost.add(new Integer(toObj.getOBID()));
				nPre.add(new Integer(toObj.getOBID()));
				pPostString.add(toObj.getSchemeNamesString());
				nPreString.add(toObj.getSchemeNamesString());

				// The query is parsed only when both schemas are present; its schema objects must
				// then exist before and after.
				if (function != null && fromSchema != null && toSchema != null) {
					ArrayList queryOBIDs = getQuerySchemaObjects(action,
							function, fromSchema);
					for (int i = 0; i < queryOBIDs.size(); i++) {
						pPre.add(queryOBIDs.get(i));
						pPost.add(queryOBIDs.get(i));
						pPreString.add(SchemaObject.getSchemaObject(
								(Integer) queryOBIDs.get(i))
								.getSchemeNamesString());
						pPostString.add(SchemaObject.getSchemaObject(
								(Integer) queryOBIDs.get(i))
								.getSchemeNamesString());
					}
				}
			}

		}

		// delete, contract, rename, ident
		if (action == 2
				|| action == 5
				|| action == 3
				|| action == 6) {

			if (action == 3
					|| action == 6) {

				// Mirror of the target-side case: the scheme objects of fromObj must exist before
				// and be absent after.
				Scheme[] fromObjSchemes = fromObj.getSchemeObjects();

				HashSet fromObjSchemesSet = new HashSet();
				for (int i = 0; i < fromObjSchemes.length; i++) {
					SchemaObject so = fromObjSchemes[i].getRefSchemaObject();
					fromObjSchemesSet.add(new Integer(so.getOBID()));
				}

				for (int i = 0; i < fromObjSchemes.length; i++) {
					SchemaObject so = fromObjSchemes[i].getRefSchemaObject();
					pPre.add(new Integer(so.getOBID()));
					nPost.add(new Integer(so.getOBID()));
					pPreString.add(so.getSchemeNamesString());
					nPostString.add(so.getSchemeNamesString());
					SchemaObject[] refObjs = so.getReferencedSchemaObjects();
					for (int j = 0; j < refObjs.length; j++) {
						SchemaObject refSO = refObjs[j];
						Integer refSOobid = new Integer(refSO.getOBID());
						// Referenced objects that are not among fromObj's own scheme objects
						// survive, so they stay in pPost; all of them go into pPre.
						if (!fromObjSchemesSet.contains(refSOobid)) {
							pPost.add(new Integer(refSO.getOBID()));
							pPostString.add(refSO.getSchemeNamesString());
						}
						pPre.add(new Integer(refSO.getOBID()));
						pPreString.add(refSO.getSchemeNamesString());
					}
				}
			}

			else {
				// Delete and contract: objects fromObj references must exist before and after,
				// while fromObj itself must exist before and be absent after.
				SchemaObject[] refObjs = fromObj.getReferencedSchemaObjects();
				for (int i = 0; i < refObjs.length; i++) {
					SchemaObject so = refObjs[i];
					pPre.add(new Integer(so.getOBID()));
					pPost.add(new Integer(so.getOBID()));
					pPreString.add(so.getSchemeNamesString());
					pPostString.add(so.getSchemeNamesString());
				}

				pPre.add(new Integer(fromObj.getOBID()));
				nPost.add(new Integer(fromObj.getOBID()));
				pPreString.add(fromObj.getSchemeNamesString());
				nPostString.add(fromObj.getSchemeNamesString());

				if (function != null && fromSchema != null && toSchema != null) {
					ArrayList queryOBIDs = getQuerySchemaObjects(action,
							function, fromSchema);
					for (int i = 0; i < queryOBIDs.size(); i++) {
						pPre.add(queryOBIDs.get(i));
						pPost.add(queryOBIDs.get(i));
						pPreString.add(SchemaObject.getSchemaObject(
								(Integer) queryOBIDs.get(i))
								.getSchemeNamesString());
						pPostString.add(SchemaObject.getSchemaObject(
								(Integer) queryOBIDs.get(i))
								.getSchemeNamesString());
					}
				}
			}
		}

		// ident: drop what appears in all four condition sets
		if (action == 6) {
			// Example: if OBID 7 is in pPre, nPre, pPost and nPost, it is removed from all four,
			// while an OBID found in only three of them stays. The string sets are trimmed the
			// same way, independently of the OBID sets.
			Set commonOBIDs;
			Set set1 = SetUtil.setIntersection(pPre, nPre);
			Set set2 = SetUtil.setIntersection(set1, pPost);
			commonOBIDs = SetUtil.setIntersection(set2, nPost);
			pPre = (HashSet) SetUtil.setDifference(pPre, commonOBIDs);
			nPre = (HashSet) SetUtil.setDifference(nPre, commonOBIDs);
			pPost = (HashSet) SetUtil.setDifference(pPost, commonOBIDs);
			nPost = (HashSet) SetUtil.setDifference(nPost, commonOBIDs);

			Set set1String = SetUtil.setIntersection(pPreString, nPreString);
			Set set2String = SetUtil.setIntersection(set1String, pPostString);
			Set commonString = SetUtil.setIntersection(set2String, nPostString);
			pPreString = (HashSet) SetUtil.setDifference(pPreString,
					commonString);
			nPreString = (HashSet) SetUtil
					.setDifference(nPreString, commonString);
			pPostString = (HashSet) SetUtil.setDifference(pPostString,
					commonString);
			nPostString = (HashSet) SetUtil.setDifference(nPostString,
					commonString);
		}

		// Only instances tied to a schema pair are cached, and each replaces any earlier entry
		// under the same name.
		if (fromSchema != null && toSchema != null) {
			String mapName = getMapName(fromSchema, toSchema);
			tmlMap.put(mapName, this);
		}

	}

	/**
	 * Lists the schema objects a transformation query mentions. Extend and contract queries hold a
	 * lower and an upper bound, which are split and parsed separately; other queries are parsed
	 * whole by ASG. Returns Integer OBIDs resolved in fromSchema, or the raw scheme strings when
	 * fromSchema is null. Any ASG failure is rethrown as InconsistentException.
	 */
	protected static ArrayList getQuerySchemaObjects(int actionType,
			String query, Schema fromSchema) throws InconsistentException,
			NotFoundException {
		ArrayList obids = new ArrayList();
		ArrayList querySoNames = new ArrayList();
		// neither extend (4) nor contract (5)
		if (actionType != 4
				&& actionType != 5) {
			try {
				ASG asg = new ASG(query);
				querySoNames = asg.listOfSchemes(true);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				throw new InconsistentException(
						"Exception caught while trying to extract schema objects from queries.\nOriginal Exception thrown by ASG class:\n"
								+ ex.getMessage());
			}
		} else {
			// Accepted bound forms: range(lbq,ubq), range lbq ubq and Range lbq ubq.
			int index1 = query.indexOf("range(");
			if (index1 < 0)
				index1 = query.indexOf("range ");
			if (index1 < 0)
				index1 = query.indexOf("Range ");
			if (index1 < 0)
				throw new InconsistentException(
						"The lower and upper bound queries of "
								+ ((actionType == 4) ? "extend"
										: "contract")
								+ " transformation with fromSchema "
								+ fromSchema
								+ " should be enclosed within the string "
								+ "\"range(\" and \")\" or in the form range lbq ubq");

			// Removes the first six characters, the length of each accepted prefix.
			String query1 = query.substring(6, query.length());
			String qLower, qUpper;
			// A lower bound starting with [ ends at the first ]. For example, range([x],[y]) gives
			// qLower [x] and, after the comma, qUpper [y], with the closing parenthesis dropped.
			if (query1.startsWith("[")) {
				int index2 = query1.indexOf("]");
				qLower = query1.substring(0, index2 + 1);
				if (!query.startsWith("range(")) // bounds separated by spaces, no closing parenthesis
					qUpper = query1.substring(index2 + 1).trim();
				else {
					int index3 = query1.indexOf(",", index2);
					qUpper = query1.substring(index3 + 1, query1.length() - 1);
				}
			} else if (query.startsWith("range(")) { // bounds separated by ","
				// The first comma ends the lower bound; the last character, the closing
				// parenthesis, is dropped from the upper bound.
				int index2 = query1.indexOf(",");
				qLower = query1.substring(0, index2).trim();
				qUpper = query1.substring(index2 + 1, query1.length() - 1);
			} else { // bounds separated by some spaces
				int indexFirstSpace = query.indexOf(" ");
				// When the query ends in ], the upper bound starts at the last [. For example,
				// range a [b] gives qLower a and qUpper [b].
				if (query.trim().endsWith("]")) { // case1. [] [], case2: bq []
					int indexStartUpperQ = query.lastIndexOf("[");
					qLower = query.substring(indexFirstSpace + 1,
							indexStartUpperQ).trim();
					qUpper = query.substring(indexStartUpperQ,
							query.length()).trim();
				} else { // upper bound starts after the last space
					// Example: in range q1 q2 the first space is at 5 and the last at 8, giving
					// qLower q1 and qUpper q2.
					int indexStartUpperQ = query.lastIndexOf(" ");
					qLower = query.substring(indexFirstSpace + 1,
							indexStartUpperQ).trim();
					qUpper = query.substring(indexStartUpperQ,
							query.length()).trim();
				}
			}

			try {
				ASG asgLower = new ASG(qLower);
				ASG asgUpper = new ASG(qUpper);

				ArrayList queryLowerSchemes = asgLower.listOfSchemes(true);
				ArrayList queryUpperSchemes = asgUpper.listOfSchemes(true);

				querySoNames.addAll(queryLowerSchemes);
				querySoNames.addAll(queryUpperSchemes);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				throw new InconsistentException(
						"Exception caught while trying to extract schema objects from queries.\nOriginal Exception thrown by ASG class:\n"
								+ ex.getMessage());
			}
		}

		// Without a schema the names cannot be resolved, so the caller gets strings instead of
		// OBIDs.
		if (fromSchema == null)
			return querySoNames;

		// obtain obids of query schema objects
		for (int i = 0; i < querySoNames.size(); i++) {
			String soSchemeString = (String) querySoNames.get(i);
			SchemaObject so = fromSchema.getSchemaObject(soSchemeString);
			obids.add(new Integer(so.getOBID()));
		}

		return obids;

	}

	/**
	 * Cache key built from the two schema names, for example S1-->S2.
	 */
	private static String getMapName(Schema fromSchema, Schema toSchema) {
		String fsStr = fromSchema.getName();
		String tsStr = toSchema.getName();
		return fsStr + "-->" + tsStr;

	}

	/**
	 * @return the cached TML for the transformation between the two schemas,
	 *         or a newly built one if none is cached
	 */
	public static TML getTML(Schema fromSchema, Schema toSchema)
			throws NotFoundException {
		// A new TML registers itself in tmlMap from its constructor, so the next call with the
		// same names hits the cache.
		String mapName = getMapName(fromSchema, toSchema);
		if (tmlMap.containsKey(mapName))
			return (TML) tmlMap.get(mapName);
		else
			return new TML(-1, fromSchema, toSchema, null, null, null, null);
	}

	public int getAction() {
		return action;
	}

	/**
	 * The getters return the live sets, so changes made by callers show up in this TML.
	 */
	public HashSet getPositivePreconditions() {
		return pPre;
	}

	public HashSet getNegativePreconditions() {
		return nPre;
	}

	public HashSet getPositivePostconditions() {
		return pPost;
	}

	public HashSet getNegativePostconditions() {
		return nPost;
	}

	HashSet getPosPreString() {
		return pPreString;
	}

	HashSet getNegPreString() {
		return nPreString;
	}

	HashSet getPosPostString() {
		return pPostString;
	}

	HashSet getNegPostString() {
		return nPostString;
	}

	protected void addToPosPreString(String str) {
		pPreString.add(str);
	}

	protected void addToNegPreString(String str) {
		nPreString.add(str);
	}

	protected void addToPosPostString(String str) {
		pPostString.add(str);
	}

	protected void addToNegPostString(String str) {
		nPostString.add(str);
	}

	/**
	 * Accepts either form that getQuerySchemaObjects returns and tells them apart by the type of
	 * the first element. Strings go only into the string sets; Integer OBIDs go into the OBID
	 * sets, with their resolved scheme strings added to the string sets. An empty list changes
	 * nothing.
	 */
	protected void addQuerySchemaObjectsToConditions(
			ArrayList querySchemaObjects) throws NotFoundException {
		if (querySchemaObjects.size() > 0) {
			Object o = querySchemaObjects.get(0);
			// list contains scheme strings
			if (o instanceof String) {
				for (int i = 0; i < querySchemaObjects.size(); i++) {
					pPreString.add(querySchemaObjects.get(i));
					pPostString.add(querySchemaObjects.get(i));
				}
			} else {
				// list contains SchemaObject object IDs
				for (int i = 0; i < querySchemaObjects.size(); i++) {
					pPre.add(querySchemaObjects.get(i));
					pPost.add(querySchemaObjects.get(i));
					pPreString.add(SchemaObject.getSchemaObject(
							(Integer) querySchemaObjects.get(i))
							.getSchemeNamesString());
					pPostString.add(SchemaObject.getSchemaObject(
							(Integer) querySchemaObjects.get(i))
							.getSchemeNamesString());
				}
			}
		}
	}

	/**
	 * Codes outside 1 to 6 give notFound.
	 */
	public String toActionString(int actionType) {
		if (actionType == 1)
			return "add";
		else if (actionType == 2)
			return "delete";
		else if (actionType == 4)
			return "extend";
		else if (actionType == 5)
			return "contract";
		else if (actionType == 3)
			return "rename";
		else if (actionType == 6)
			return "ident";
		else
			return "notFound";
	}

	public String getActionString() {
		return toActionString(action);
	}

	public Schema getFromSchema() {
		return this.fromSchema;
	}

	public Schema getToSchema() {
		return this.toSchema;
	}

	public SchemaObject getFromObject() {
		return this.fromObj;
	}

	public SchemaObject getToObject() {
		return this.toObj;
	}

	public String getFunction() {
		return this.function;
	}

	public String getConstraint() {
		return this.constraint;
	}

	public Transformation getRepTran() {
		return this.repTran;
	}

	public boolean isChangedRefTML() {
		return changedRefTML;
	}

	/**
	 * The labels a, b, c and d stand for the positive pre, negative pre, positive post and
	 * negative post string sets.
	 */
	public String toString() {
		String str = "";
		// The cast to TempTML succeeds only if this object is one; both one-argument constructors
		// set the flag.
		if (isChangedRefTML()) {// changedRef TML
			str += "ChangedRef TML ";
			str += ((TempTML) this).getRefActionString();
			str += " fo: " + ((TempTML) this).getRefFromObjName();
			str += " to: " + ((TempTML) this).getRefToObjName();
			str += "\na:{" + getPosPreString() + "}, ";
			str += "b:{" + getNegPreString() + "}, ";
			str += "c:{" + getPosPostString() + "}, ";
			str += "d:{" + getNegPostString() + "}, ";
		} else {//non-changedRef TML
			str += "non-changedRef TML ";
			str += getActionString();
			str += "  fo: " + getFromObject();
			str += "  to: " + getToObject();
			str += "\na:{" + getPosPreString() + "}, ";
			str += "b:{" + getNegPreString() + "}, ";
			str += "c:{" + getPosPostString() + "}, ";
			str += "d:{" + getNegPostString() + "}, ";
		}
		return str;
	}

	/**
	 * Renders the OBID sets as {p:..}{n:..}_t_{p:..}{n:..}, with names concatenated without
	 * separators in HashSet iteration order.
	 */
	public String toPrintString() throws IntegrityException {
		String pPreStr = "p:";
		String[] ppsoStr = getSchemaObjectStr(pPre);
		for (int i = 0; i < ppsoStr.length; i++) {
			pPreStr = pPreStr + ppsoStr[i];
		}

		String nPreStr = "n:";
		String[] npsoStr = getSchemaObjectStr(nPre);
		for (int i = 0; i < npsoStr.length; i++) {
			nPreStr = nPreStr + npsoStr[i];
		}

		String pPostStr = "p:";
		String[] posoStr = getSchemaObjectStr(pPost);
		for (int i = 0; i < posoStr.length; i++) {
			pPostStr = pPostStr + posoStr[i];
		}

		String nPostStr = "n:";
		String[] nosoStr = getSchemaObjectStr(nPost);
		for (int i = 0; i < nosoStr.length; i++) {
			nPostStr = nPostStr + nosoStr[i];
		}

		return "{" + pPreStr + "}{" + nPreStr + "}_t_{" + pPostStr + "}{"
				+ nPostStr + "}";
	}

	/**
	 * Maps each Integer OBID in the set to its scheme-names string through
	 * SchemaObject.getKnownSchemaObject.
	 */
	private String[] getSchemaObjectStr(Set set) throws IntegrityException {
		Iterator it = set.iterator();
		ArrayList names = new ArrayList();
		while (it.hasNext()) {
			int obid = ((Integer) it.next()).intValue();
			SchemaObject so = SchemaObject.getKnownSchemaObject(obid);
			String soName = so.getSchemeNamesString();
			names.add(soName);
		}

		return (String[]) names.toArray(new String[0]);

	}

}
