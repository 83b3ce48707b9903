package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.QProcFormatter;
import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.VariableUnifier;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.qproc.refo.QueryReformulationException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Scheme;
import uk.ac.ic.doc.automed.reps.Transformation;

/**
 * The class is to transform a query in the virtual integrated
 * schema using GAV(global-as-view) approach.
 * 
 * The view definitions are built by walking all transformation pathways
 * from the source schema to the target schemata, branching where a schema
 * leads to several schemas and substituting the schemes of each add, delete
 * or rename transformation in the view expressions.
 **/
public class NewGAVQueryReformulationProvider
{

	//java.util.logging logger 
	protected Logger logger = QProcLogger.getLogger();
	/**
	 * The source schema that contains the view expressions
	 */
	protected Schema sourceSchema;
	/**
	 * The schemata contained in the  integration
	 */
	protected Schema[] targetSchemata;

	/**
	 *  this map connects the terms in the schemas with 
	 *  views' defining expressions in the schemas.
	 *  Every term in each schema has at most only
	 *  one view defining expression in viewmap.
	 */
	protected Map viewmap;

	/**
	 * The query processor configuration object.
	 */
	private QueryProcessorConfiguration _qpc;

	/**
	 * Maintain a cache of view definitions for quick access for the next time
	 * when the NewGAVQueryReformulationProvider is called. 
	 */
	private static Map viewmap_cache = new HashMap();

	/**
	 * Constructor. Creates an empty query reformulation object.
	 **/
	protected NewGAVQueryReformulationProvider()
	{
	}

	/**
	 * Constructor. Creates a query reformulation object for a given set of schemas 
	 * and builds the GAV view expressions, unless they are already cached. 
	 * @param           sourceSchema - the schema to be queried
	 * @param           targetSchemata - the schemas contained in the target schema (materialized)
	 * @param           qpc - the query processor configuration object.
	 * @throws QueryReformulationException in the case of error while building the views.
	 **/
	public NewGAVQueryReformulationProvider(Schema sourceSchema, Schema[] targetSchemata, QueryProcessorConfiguration qpc) throws QueryReformulationException
	{
		// The provider works on the subnet schema of each given target, so the cache key and the
		// path search below both use these, not the schemas passed in.
		_qpc = qpc;
		this.sourceSchema = sourceSchema;
		Schema[] datasourceTargets = new Schema[targetSchemata.length];
		for (int i = 0; i < targetSchemata.length; i++)
			datasourceTargets[i] = targetSchemata[i].getSubnetSchema();
		this.targetSchemata = datasourceTargets;

		//look if the views were computed before
		String key = this.sourceSchema.getName() + "#" + _qpc.getRangeSemantics() + "#";
		for (int i = 0; i < this.targetSchemata.length; i++)
		{
			key += this.targetSchemata[i].getName();
		}

		if (!viewmap_cache.containsKey(key))
		{
			buildViews();
		}
		else
		{
			// The cached map is shared by every provider with this key, so its cells must not be
			// changed in place; reformulate copies a definition before splicing it in.
			viewmap = (Map) viewmap_cache.get(key);
		}
	}

	/**
	 * Prepares the views for all the schema in the schema orderings. The View expressions
	 * are stored in the appropriate view maps for each unique pair of source schema 
	 * and schema order. 
	 **/
	protected void buildViews() throws QueryReformulationException
	{
		try
		{
			ArrayList allpaths = new ArrayList();
			for (int j = 0; j < targetSchemata.length; j++)
			{
				//find all paths from the source schema to the virtual schema
				List pathways = sourceSchema.findAllPathways(targetSchemata[j]);
				for (int j1 = 0; j1 < pathways.size(); j1++)
				{
					Schema[] pathway = (Schema[]) pathways.get(j1);
					allpaths.add(pathway);
				}
			}

			int numpaths = allpaths.size();
			final Schema paths[][] = new Schema[numpaths][];
			for (int i = 0; i < allpaths.size(); i++)
			{
				paths[i] = (Schema[]) allpaths.get(i);
			}

			//initiating the view map with the left-hand side of the 
			//view expressions
			viewmap = new HashMap();
			populateViewMapLHS(sourceSchema);

			// All paths are walked in lock step: step i looks at the edge from position i to i+1
			// on every path. ignore[j] is set when path j has ended or when its edge repeats one
			// already recorded at this step, so each distinct edge is processed once. The loop
			// stops after the first step in which every path is ignored.
			boolean[] ignore = new boolean[numpaths];
			boolean finished = false;
			int i = 0;
			while (!finished)
			{
				//map all source -> target relationships on this sub-transformation
				final HashMap fromToMap = new HashMap();
				for (int j = 0; j < numpaths; j++)
				{
					if (paths[j].length > i + 1)
					{
						final HashSet toSet = (HashSet) fromToMap.get(paths[j][i]);
						if (toSet != null)
						{
							ignore[j] = !toSet.add(paths[j][i + 1]);
						}
						else
						{
							HashSet toset = new HashSet();
							toset.add(paths[j][i + 1]);
							fromToMap.put(paths[j][i], toset);
							ignore[j] = false;
						}
					}
					else
						ignore[j] = true;
				}

				// branch as necessary
				for (final Iterator fromToMapIterator = fromToMap.keySet().iterator(); fromToMapIterator.hasNext();)
				{
					final Schema fromSchema = (Schema) fromToMapIterator.next();
					final HashSet toSet = (HashSet) fromToMap.get(fromSchema);
					if (toSet.size() > 1)
					{
						// branch each cell n in viewmap on appropriate schemas.
						for (final Iterator it = viewmap.values().iterator(); it.hasNext();)
							branch((Cell) it.next(), fromSchema, toSet.toArray());
					}

					else
						// Don't branch, but replace all instances of fromSchema with unique to 
						for (final Iterator it = viewmap.values().iterator(); it.hasNext();)
							changeSchemaRef((Cell) it.next(), fromSchema, (Schema) toSet.toArray()[0]);
				}

				finished = true;
				for (int j = 0; j < numpaths; j++)
				{
					if (ignore[j]) // Been there, done that. I don't need to see it again.
						continue;
					finished = false;
					processTransformation(paths[j][i], paths[j][i + 1]);
				}
				i++;
			}

			// Unification, logging and scheme completion run only once all pathways have been
			// applied, so they see the final view expressions.
			unifyViewDefinitions();
			showViewMap();
			updateSchemeInfoInViewMap();

			//add the computed map to the viewmap cache
			String key = sourceSchema.getName() + "#" + _qpc.getRangeSemantics() + "#";
			for (int k = 0; k < targetSchemata.length; k++)
			{
				key += targetSchemata[k].getName();
			}
			viewmap_cache.put(key, viewmap);

		}
		catch (IntegrityException ie)
		{
			throw new QueryReformulationException("Exception while building views.", ie);
		}
		catch (NotFoundException nfe)
		{
			throw new QueryReformulationException("Exception while building views.", nfe);
		}
	}

	private void showViewMap()
	{
		final Iterator it = viewmap.entrySet().iterator();
		logger.finest("-------------------- QUERY REFORMULATOR VIEWMAP ---------------------");
		while (it.hasNext())
		{
			final Map.Entry e = (Map.Entry) it.next();
			logger.finest("LHS: " + e.getKey());
			logger.finest("RHS: " + new ASG((Cell) e.getValue()));
		}
		logger.finest("---------------------------------------------------------------------");
	}

	/**
	 * For each construct in the source Schema, populates the viewmap's left hand 
	 * side with a reference to itself as it may not be present on the right hand side
	 * by any other means.
	 */
	private void populateViewMapLHS(Schema sourceSchema)
	{
		// Each construct of class 1, 2 or 3 is keyed under both its short and long scheme string.
		// Each key gets its own cell, so the two entries are rewritten independently later.
		final SchemaObject[] sObjects = sourceSchema.getSchemaObjects();

		for (int i = 0; i < sObjects.length; i++)
		{
			final SchemaObject so = sObjects[i];
			final Construct con = so.getConstruct();
			int cClass = con.getConstructClass();

			if (cClass == 1 || cClass == 3 || cClass == 2)
			{

				String scheme = so.getSchemeNamesString(true);
				viewmap.put(scheme, new Cell(5, new SchemeInfo(sourceSchema.getName(), scheme)));
				scheme = so.getSchemeNamesString(false);
				viewmap.put(scheme, new Cell(5, new SchemeInfo(sourceSchema.getName(), scheme)));
			}
		}
	}

	/**
	 * Uses the VariableUnifier algorithm to unify the right-hand sides of view
	 * definitions for each scheme in the source schema.
	 */
	private void unifyViewDefinitions() throws QueryReformulationException
	{
		try
		{
			// mimicThisCell writes the unified graph into the cell already held by the map, so the
			// map's values keep their identity.
			Object[] asgs = viewmap.values().toArray();
			for (int j = 0; j < asgs.length; j++)
			{
				ASG asg = new ASG((Cell) asgs[j]);
				VariableUnifier.unify(asg);
				((Cell) asgs[j]).mimicThisCell(asg.root());
			}
		}
		catch (QProcException qpe)
		{
			throw new QueryReformulationException("Exception while unifying view definitions.", qpe);
		}
	}

	/**
	 * To minimize overhead during query reformulation, ensure that all 
	 * SchemeInfo objects in the viewmap are "complete"
	 */
	private void updateSchemeInfoInViewMap() throws NotFoundException
	{
		final Iterator mapIt = viewmap.entrySet().iterator();
		while (mapIt.hasNext())
		{
			Cell c = (Cell) ((Map.Entry) mapIt.next()).getValue();
			updateSchemeInfo(c);
		}
	}

	private void updateSchemeInfo(Cell c) throws NotFoundException
	{
		if (c == null)
			return;
		if (c.data() instanceof SchemeInfo)
		{
			SchemeInfo si = (SchemeInfo) c.data();
			// A schema that cannot be found propagates NotFoundException. A scheme missing from
			// its schema is ignored and leaves the construct and model names unset.
			Schema s = Schema.getSchema(si.getSchemaName());
			try
			{
				SchemaObject so = s.getSchemaObject(si.getSchemeNamesString(false));
				Construct ct = so.getConstruct();
				si.setConstructName(ct.getName());
				si.setModelName(ct.getModel().getName());
			}
			catch (NotFoundException dontCare)
			{
			}
		}
		else
		{
			updateSchemeInfo(c.l());
			updateSchemeInfo(c.r());
		}
	}

	/**
	 * Updates a view map in accordance with the transformation from fromSchema to toSchema. 
	 * @param fromSchema the schema the transformation starts from
	 * @param toSchema the schema the transformation leads to
	 * @throws QueryReformulationException 
	 */
	private void processTransformation(Schema fromSchema, Schema toSchema) throws NotFoundException, QueryReformulationException
	{
		Transformation t = Transformation.getTransformation(fromSchema, toSchema);
		int action = t.getActionFrom(fromSchema);

		// Only actions 2, 3 and 5 change the view map; any other action leaves it untouched.
		if (action == 2 || action == 5 || action == 3)
		{
			if (action == 3)
			{
				// Old and new schemes are paired by index, so both arrays are expected to have the
				// same length. Both sides are named after toSchema because references were already
				// moved there.
				final Scheme[] oldones = t.getSchemaObject(fromSchema).getSchemeObjects();
				final Scheme[] newones = t.getSchemaObject(toSchema).getSchemeObjects();

				for (int i = 0; i < oldones.length; i++)
				{
					SchemeInfo oldscheme = new SchemeInfo(toSchema.getName(), oldones[i].getRefSchemaObject().getSchemeNamesString(true));
					SchemeInfo newscheme = new SchemeInfo(toSchema.getName(), newones[i].getRefSchemaObject().getSchemeNamesString(true));

					// replace oldscheme by newscheme in all cells in the graph.
					Object[] graphs = viewmap.values().toArray();
					for (int j = 0; j < graphs.length; j++)
					{
						replace(oldscheme, new Cell(5, newscheme), (Cell) graphs[j]);
					}
				}
			}
			else
			{
				SchemaObject fromObj = t.getSchemaObject(fromSchema);
				SchemeInfo oldscheme = new SchemeInfo(toSchema.getName(), fromObj.getSchemeNamesString(true));

				String fun = t.getFunction();
				logger.finest("del/con1: " + fromObj.getLabel());
				logger.finest("del/con2: " + oldscheme.getSchemeNamesString(false));
				logger.finest("del/con3: " + fun);

				Cell query = null;
				// With no function, the default query for the configured range semantics replaces
				// the scheme.
				if (fun != null)
				{
					try
					{
						// range defined by transformation
						if (fun.startsWith("Range"))
						{
							query = new ASG(fun).root();

							// Range semantics 12 keeps the l().r() subexpression of the parsed
							// range, 13 keeps its r() subexpression, and 11 keeps the whole
							// expression. Any other value is rejected.
							if (_qpc.getRangeSemantics() == 12)
							{
								query = new ASG(query.l().r()).root();
							}
							else if (_qpc.getRangeSemantics() == 13)
							{
								query = new ASG(query.r()).root();
							}
							else if (_qpc.getRangeSemantics() == 11)
							{
								query = new ASG(fun).root();
							}
							else
								throw new QueryReformulationException("Unexpected functionType: " + _qpc.getRangeSemantics());

							logger.finest("del/con3.5: " + query);
						}
						else
						{
							query = new ASG(fun).root();
						}
						// Schemes in the function with no schema name are given toSchema's name.
						// This lets later replace calls match them, and lets changeSchemaRef and
						// branch look their schema up by name.
						replaceNullSchemaRefs(query, toSchema.getName());
					}
					catch (ParseException pe)
					{
						throw new QueryReformulationException("Cannot parse query: " + query, pe);
					}
				}
				else
					query = ReformulationUtility.getDefaultQuery(_qpc.getRangeSemantics());

				// replace oldscheme by query in all graphs in viewmap
				Object[] graphs = viewmap.values().toArray();
				for (int i = 0; i < graphs.length; i++)
				{
					replace(oldscheme, query, (Cell) graphs[i]);
				}
			}
		}
	}

	/**
	 * Replaces SchemeInfo objects with null "schemaName" members with the specified string.  
	 * @param r The root cell of the expression which may contain SchemeInfo objects whose schemaName members should not be null.
	 * @param sName The name of the schema that will be used for replacing the null schemaName members for SchemeInfo objects.
	 */
	private void replaceNullSchemaRefs(Cell r, String sName)
	{
		if (r == null)
			return;
		if (r.isScheme())
		{
			SchemeInfo si = (SchemeInfo) r.data();
			if (si.getSchemaName() == null || si.getSchemaName().equals(""))
				si.setSchemaName(sName);
		}
		replaceNullSchemaRefs(r.l(), sName);
		replaceNullSchemaRefs(r.r(), sName);
	}

	private void replace(SchemeInfo si, Cell q, Cell root)
	{
		if (root == null)
			return;
		if (!root.isScheme())
		{
			replace(si, q, root.l());
			replace(si, q, root.r());
		}
		else
		{
			SchemeInfo rSI = (SchemeInfo) root.data();
			if (rSI.equals(si))
			{
				logger.finest("equal: " + rSI.getSchemeNamesString(true) + " and " + si.getSchemeNamesString(true));
				logger.finest("si, q, root: " + si.getSchemeNamesString(true) + ", " + new ASG(q) + ", " + new ASG(root));
				logger.finest("replace: changing " + new ASG(root) + " to " + new ASG(q));
				// The matching scheme cell takes on q in place, so every parent of the cell sees
				// the substitution.
				root.mimicThisCell(q);
			}
		}
	}

	private void changeSchemaRef(Cell n, Schema fromSchema, Schema to) throws NotFoundException
	{
		if (n == null)
			return;
		if (!n.isScheme())
		{
			changeSchemaRef(n.l(), fromSchema, to);
			changeSchemaRef(n.r(), fromSchema, to);
		}
		else
		{
			SchemeInfo si = (SchemeInfo) n.data();
			// Only scheme cells already pointing at fromSchema are moved. The scheme string is
			// kept and only the schema name changes.
			if (Schema.getSchema(si.getSchemaName()).equals(fromSchema))
			{
				n.setData(new SchemeInfo(to.getName(), si.getSchemeNamesString(false)));
			}
		}
	}

	private void branch(Cell n, Schema fromSchema, Object[] tos) throws NotFoundException, QueryReformulationException
	{
		if (n == null)
			return;

		if (!n.isScheme())
		{
			branch(n.l(), fromSchema, tos);
			branch(n.r(), fromSchema, tos);
		}
		else if (n.isScheme())
		{
			logger.fine("Branch: cell " + n.text() + ", fromSchema " + fromSchema.getName() + ", tos: " + tos);
			SchemeInfo si = (SchemeInfo) n.data();
			if (Schema.getSchema(si.getSchemaName()).equals(fromSchema))
			{
				// we only care about this one if the fromSchema is fromSchema.
				String schemeString = si.getSchemeNamesString(false);
				// build an alternation of all possible schemes.
				Cell schemeNode = new Cell(5, new SchemeInfo(((Schema) tos[0]).getName(), schemeString));

				for (int i = 1; i < tos.length; i++)
				{
					Cell altScheme = new Cell(5, new SchemeInfo(((Schema) tos[i]).getName(), schemeString));

					Transformation t = Transformation.getTransformation(fromSchema, (Schema) tos[i]);
					logger.finest("Transformation from " + fromSchema.getName() + " to " + ((Schema) tos[i]).getName());

					if (t.getActionNameFrom(fromSchema).equals("ident"))
					{
						logger.finest("  Action: ident");
						try
						{
							// For an ident transformation, its IQL_function property combines the
							// two alternatives. If the property is absent, "choose" is used; any
							// other action uses "(++)".
							schemeNode = new Cell(new Cell(new Cell(8, t.getProperty("IQL_function")), schemeNode), altScheme);
							logger.finest("    Using PROPERTY_IQL_FUNCTION: " + t.getProperty("IQL_function"));
						}
						catch (NotFoundException nfe)
						{
							schemeNode = new Cell(new Cell(new Cell(8, "choose"), schemeNode), altScheme);
							logger.finest("    Using PROPERTY_IQL_FUNCTION_DEFAULT_VALUE: choose");
						}
					}
					else
					{
						logger.finest("  Action: not an ident, using append.");
						schemeNode = new Cell(new Cell(new Cell(8, "(++)"), schemeNode), altScheme);
					}
				}
				n.mimicThisCell(schemeNode);
			}
		}
	}

	/**
	 * Reformulate an ASG by replacing each scheme in it with its view definition.
	 * @param g The ASG whose query will be reformulated.
	 * @throws QueryReformulationException if a scheme has no view definition
	 */
	public void reformulate(ASG g, QueryProcessorConfiguration qpc) throws QueryReformulationException
	{
		final LinkedList stack = new LinkedList();
		stack.add(g.root());
		while (!stack.isEmpty())
		{
			// This is a breadth-first walk. A scheme cell that has been replaced is not pushed
			// again, so the inserted definition is not expanded a second time.
			Cell current = (Cell) stack.removeFirst();

			if (current.isScheme())
			{
				SchemeInfo csi = (SchemeInfo) current.data();
				Cell n = (Cell) viewmap.get(csi.getSchemeNamesString(false));
				if (n != null)
				{
					// The copy keeps the shared, possibly cached, view definition unchanged.
					Cell nc = n.copyOfGraph();
					Object ndata = nc.data();
					// The peer name is carried over only when the whole definition is a single
					// scheme cell.
					if (ndata != null && ndata instanceof SchemeInfo)
					{
						String pname = csi.getPeerName();
						SchemeInfo nsi = (SchemeInfo) ndata;
						nsi.setPeerName(pname);
					}
					current.mimicThisCell(nc);
				}
				else
				{
					// The queried schema is listed before the exception is thrown.
					sourceSchema.listSchema();
					throw new QueryReformulationException("Scheme " + current.text() + " not present in queried schema " + sourceSchema.getName());
				}
			}
			else
			{
				if (current.l() != null)
					stack.add(current.l());
				if (current.r() != null)
					stack.add(current.r());
			}
		}
	}

	//garbage collection - release the viewmap of this provider
	@Override
	public void finalize()
	{
		viewmap = null;
	}

	/* --------------------------------------------------------------
	 * the following method is not a part of the query reformulation
	 * but another check method to test that all constructs of
	 * source schemas are in the mapped schema, as it must be for LAV.
	 ---------------------------------------------------------------*/

	private void checkFinalConstructs()
	{
		boolean bFound = true;

		Schema source = sourceSchema;
		// Only the first target schema is reported on.
		Schema target = targetSchemata[0];

		o("-------Testing if all source schema objects are covered by the LAV views-----");
		o("Source Schema Name: " + source.getName());
		o("Target Schema Name: " + target.getName());
		final SchemaObject[] sourceObjects = source.getSchemaObjects();
		final Set finalObjects = new HashSet();

		for (int i = 0; i < sourceObjects.length; i++)
		{
			String so = sourceObjects[i].getSchemeNamesString(true);
			String soLong = sourceObjects[i].getSchemeNamesString(false);
			int cClass = sourceObjects[i].getConstruct().getConstructClass();
			// The same construct classes as in populateViewMapLHS. Any view map key outside them
			// is printed as a non-final construct.
			if (cClass == 1 || cClass == 3 || cClass == 2)
			{
				finalObjects.add(so);
				finalObjects.add(soLong);
			}
		}

		Iterator it = viewmap.keySet().iterator();
		String viewConstruct;
		o("---Non-final constructs in GAV View Map----");

		while (it.hasNext())
		{
			viewConstruct = (String) it.next();

			if (!finalObjects.contains(viewConstruct))
			{
				bFound = false;
				o(viewConstruct);
			}
		}

		if (bFound)
			o("All constructs found.");
		o("---------Testing complete-----------");
	}

	private static void o(Object s)
	{
		System.out.println(s);
	}

	public static void main(String[] args) throws Exception
	{
		StreamHandler sh = new StreamHandler(System.out, new QProcFormatter());
		sh.setLevel(Level.FINEST);
		NewGAVQueryReformulationProvider reform = new NewGAVQueryReformulationProvider(Schema.getSchema("s1sp"), new Schema[] { Schema.getSchema("s1") }, new QueryProcessorConfiguration());

		// The handler is attached after the constructor has built the views, so log output from
		// building is not sent to it.
		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();

		reform = new NewGAVQueryReformulationProvider(Schema.getSchema("s1"), new Schema[] { Schema.getSchema("s1sp") }, new QueryProcessorConfiguration());

		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();

		reform = new NewGAVQueryReformulationProvider(Schema.getSchema("s2sp"), new Schema[] { Schema.getSchema("s2") }, new QueryProcessorConfiguration());

		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();

		reform = new NewGAVQueryReformulationProvider(Schema.getSchema("s3sp"), new Schema[] { Schema.getSchema("s3") }, new QueryProcessorConfiguration());

		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();
	}

} //end of class
