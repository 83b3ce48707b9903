package uk.ac.evmerel.dcs.automed.dataWarehousing.dlt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * <p>Traces the lineage of data of a target schema back along the pathway from a source
 * schema: the data items of the source constructs that produced it.</p>
 * <p>The tracing data is first made a list of items of the target construct. Then the pathway
 * is walked backwards. An add or extend step that made a traced construct with a comprehension
 * <code>[h | q1; ...; qn]</code> gives, for each generator <code>p &lt;- &lt;&lt;C&gt;&gt;</code>,
 * the items <code>distinct [p | q1; ...; qn; member L h]</code> of C, L being the traced items;
 * a query that is a scheme passes the items found in it; <code>++</code> and <code>union</code>
 * trace both operands; the lower bound of a range is traced (Void gives no lineage); any other
 * query gives all the data of the schemes it reads. A rename gives the traced construct its old
 * scheme. Queries are evaluated by the query processor over the data sources of the source
 * schema: its attached (wrapped) schemas, or else the schemas it derives from.</p>
 */
public class DataLineageTracing {

	private Schema target;
	private Schema[] schemas;
	private Transformation[] steps;
	private Schema[] dataSources;

	/** The pathway from source to target; NotFoundException when there is none. */
	public DataLineageTracing(Schema source, Schema target) throws AutoMedException {
		this.target = target;
		// The code relies on step i leading from schemas[i] to schemas[i+1], so schemas holds one
		// more entry than steps.
		Pathway p = Pathway.findShortestPathway(source, target);
		schemas = p.getSchemas();
		steps = p.getTransformations();
		Schema[] attached = source.getAttachedSchemas(3);
		// Schemas attached to the source supply the data when there are any; otherwise the schemas
		// it derives from do.
		dataSources = attached.length > 0 ? attached : roots(source);
	}

	/** The schemas source derives from that derive from no other. */
	private static Schema[] roots(Schema s) {
		List result = new ArrayList();
		List queue = new ArrayList();
		Set seen = new HashSet();
		queue.add(s);
		seen.add(s);
		while (!queue.isEmpty()) {
			Schema c = (Schema) queue.remove(0);
			Transformation[] ts = c.getTransformations();
			boolean root = true;
			for (int i = 0; i < ts.length; i++) {
				// Only steps that end at c lead back to a schema it derives from. An ident step
				// into c does not stop c from counting as a root.
				if (ts[i].getToSchema() != c || ts[i].getActionName().equals("ident"))
					continue;
				root = false;
				// The seen set queues each schema once, even when several steps lead to it.
				if (seen.add(ts[i].getFromSchema()))
					queue.add(ts[i].getFromSchema());
			}
			if (root)
				result.add(c);
		}
		return (Schema[]) result.toArray(new Schema[result.size()]);
	}

	/** The steps of the pathway from source to target, as TransfStep. */
	public ArrayList getTransformationSteps() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < steps.length; i++) {
			String query;
			try {
				query = steps[i].getFunction();
			} catch (AutoMedException e) {
				// A step whose query cannot be read is listed with an empty query, never null.
				query = null;
			}
			result.add(new TransfStep(steps[i].getActionNameFrom(schemas[i]), schemas[i + 1].getName(),
					query == null ? "" : query));
		}
		return result;
	}

	/** The value of an IQL query posed on schema s. */
	private ASG evaluate(String iql, Schema s) throws AutoMedException {
		ASG q = new ASG(iql);
		new QueryProcessor().process(q, s, dataSources, "++", new QueryProcessorConfiguration());
		return q;
	}

	/** The extent of an object of the target schema, given by its scheme. */
	public ASG getExtentOf(String schemaObjectText) throws AutoMedException {
		return evaluate(schemaObjectText, target);
	}

	private static String text(Cell c) {
		return ASG.fromASG(c);
	}

	private static String and(String[] constraints) {
		StringBuffer sb = new StringBuffer();
		// Null constraints give an empty string. Each constraint gets a "; " prefix so the result
		// can follow a generator, e.g. {"x > 3"} gives "; x > 3".
		for (int i = 0; constraints != null && i < constraints.length; i++)
			sb.append("; ").append(constraints[i]);
		return sb.toString();
	}

	/** The tracing data as the query of the target items it stands for. */
	private static String selection(Lineage l) {
		String o = l.getConstruct();
		Cell d = l.getLinegeData();
		String dt = text(d).trim();
		// Real data is used as a list: a list stays as it is, and a single value such as 5 becomes
		// [5].
		if (!l.isVirtual())
			return dt.startsWith("[") ? dt : "[" + dt + "]";
		// $V stands for all data of the construct, so its scheme alone is the query.
		if (dt.equals("$V"))
			return o;
		// For example, element expression x, constraint "x > 3" and construct <<p>> give [x | x <-
		// <<p>>; x > 3].
		if (dt.equals("$Vc"))
			return "[" + l.getElementExpr() + " | " + l.getElementExpr() + " <- " + o + and(l.getConstraints()) + "]";
		// {a,$V} or {a,$Vc}
		String a = text((Cell) ASG.fromASGTuple(d).get(0));
		String second = text((Cell) ASG.fromASGTuple(d).get(1)).trim();
		// With $V the second component is the fresh variable dltv2, and the constraints are left
		// out.
		String e = second.equals("$Vc") ? l.getElementExpr() : "dltv2";
		String pattern = "{dltv1," + e + "}";
		// For example, {'a1',$V} on <<p,q>> gives [{dltv1,dltv2} | {dltv1,dltv2} <- <<p,q>>; dltv1
		// = 'a1'].
		return "[" + pattern + " | " + pattern + " <- " + o + "; dltv1 = " + a
				+ (second.equals("$Vc") ? and(l.getConstraints()) : "") + "]";
	}

	/**
	 * The lineage of the tracing data in the constructs of the source schema, as a list of
	 * Lineage (one per source construct reached by a generator).
	 */
	public ArrayList getDataLineageOf(Lineage tracingData) throws AutoMedException {
		ArrayList traced = new ArrayList();
		// The tracing data is first evaluated on the target. From here on every entry holds real
		// items, without constraints or element expression.
		traced.add(new Lineage(evaluate(selection(tracingData), target), tracingData.getConstruct(), null, null, false,
				tracingData.isVirtualTarget()));
		// The walk runs from the last step back to the first, so each step sees the items traced
		// through all later steps.
		for (int i = steps.length - 1; i >= 0; i--) {
			Schema before = schemas[i], after = schemas[i + 1];
			int action = steps[i].getActionFrom(before);
			// Only codes 1, 3 and 4 (add, rename, extend) make an object in the later schema;
			// other steps leave the traced constructs as they are.
			if (action != 1 && action != 3 && action != 4)
				continue;
			SchemaObject made = steps[i].getSchemaObject(after);
			String scheme = made.getSchemeNamesString();
			ArrayList next = new ArrayList();
			for (int k = 0; k < traced.size(); k++) {
				Lineage l = (Lineage) traced.get(k);
				// Entries for other constructs pass unchanged. A rename keeps the items under the
				// old scheme. An add or extend replaces the entry with one per source construct
				// its query reaches, evaluated on the earlier schema.
				if (!l.getConstruct().equals(scheme))
					next.add(l);
				else if (action == 3)
					next.add(new Lineage(l.getData(), steps[i].getSchemaObject(before).getSchemeNamesString(), null, null,
							false, l.isVirtualTarget()));
				else
					trace(new ASG(steps[i].getFunction()).root(), text(l.getLinegeData()), before, next, l.isVirtualTarget());
			}
			// After the last iteration, traced holds lineage in the constructs of schemas[0], the
			// source.
			traced = next;
		}
		return traced;
	}

	/** Adds to result the lineage of the items L of the value of query q posed on schema s. */
	private void trace(Cell q, String items, Schema s, List result, boolean virtualTarget) throws AutoMedException {
		if (q.isScheme()) {
			String c = ((SchemeInfo) q.data()).getSchemeNamesString(false);
			// For example, items [1,2] with scheme <<p>> give [dltx | dltx <- <<p>>; member [1,2]
			// dltx].
			result.add(new Lineage(evaluate("[dltx | dltx <- " + c + "; member " + items + " dltx]", s), c, null, null,
					false, virtualTarget));
			return;
		}
		List args = q.spineArguments();
		Cell head = q.spineHead();
		// Both operands of ++ or union are traced with the same items, and both sets of lineage
		// are added.
		if (args.size() == 2 && head.isFunction() && ("(++)".equals(head.data()) || "(union)".equals(head.data()))) {
			trace((Cell) args.get(0), items, s, result, virtualTarget);
			trace((Cell) args.get(1), items, s, result, virtualTarget);
			return;
		}
		// Only the lower bound of a range is traced. A Void lower bound gives no lineage at all.
		if (args.size() == 2 && "Range".equals(head.data())) {
			if (!((Cell) args.get(0)).isConstructor("Void"))
				trace((Cell) args.get(0), items, s, result, virtualTarget);
			return;
		}
		if (q.representsComprehension()) {
			List quals = ASG.getQualifiers(q);
			StringBuffer qs = new StringBuffer();
			for (int i = 0; i < quals.size(); i++) {
				Cell g = (Cell) quals.get(i);
				// The qualifiers are written back as text, each generator as its pattern "<-" its
				// source.
				qs.append(i > 0 ? "; " : "").append(g.representsGenerator() ? text(g.l().r()) + " <- " + text(g.r()) : text(g));
			}
			String h = text(ASG.getHead(q));
			List gens = ASG.getGenerators(q);
			for (int i = 0; i < gens.size(); i++) {
				Cell g = (Cell) gens.get(i);
				// A generator over anything but a scheme adds no lineage entry.
				if (!g.r().isScheme())
					continue;
				String c = ((SchemeInfo) g.r().data()).getSchemeNamesString(false);
				// For example, [{x,y} | x <- <<a>>; y <- <<b>>] with items L gives, for <<a>>,
				// distinct [x | x <- <<a>>; y <- <<b>>; member L ({x,y})]. The head is
				// parenthesised so that member tests the whole head.
				result.add(new Lineage(evaluate("distinct [" + text(g.l().r()) + " | " + qs + "; member " + items + " ("
						+ h + ")]", s), c, null, null, false, virtualTarget));
			}
			return;
		}
		// Here the traced items do not narrow the result: each scheme the query reads gives all
		// its data, without duplicates.
		ArrayList read = new ASG(q).listOfSchemes(true);
		for (int i = 0; i < read.size(); i++)
			result.add(new Lineage(evaluate("distinct " + read.get(i), s), (String) read.get(i), null, null, false,
					virtualTarget));
	}
}
