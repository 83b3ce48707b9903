package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
 * Generates the GAV views that we need to use to reformulate the queries.
 * 
 * The views are built by following the transformation paths from the source schema to
 * each target schema, replacing the scheme references in the view definitions step by step.
 * Built view maps are cached per source/target combination.
 */

public class GAVQueryReformulationProvider {

	protected Logger logger = QProcLogger.getLogger();		// logger for info/debug messages
	protected Schema sourceSchema;							// schema to be built from other ones
	protected Schema[] targetSchemata;						// schemata it's built from 
	protected Map viewmap;									// the set of views to build sourceSchema from the target ones
	private QueryProcessorConfiguration _qpc;
	
	/**
	 * Shared by every instance: one built view map is reused by all providers whose source and
	 * subnet target names give the same key. reformulate copies cells out of it, so queries never
	 * alter the cached graphs.
	 */
	private static Map viewmap_cache = new HashMap();
	
	protected GAVQueryReformulationProvider() {
		// Default constructor for subclasses
	}
	
	/**
	 * This constructor must be used to produce reformulators for finest granularities!
	 * @param sourceSchema The source schema (the one lacking data)
	 * @param targetSchemata The targets of sourceSchema
	 * @param qpc The map of options 
	 * @throws QueryReformulationException If it can't generate the views
	 */
	public GAVQueryReformulationProvider(Schema sourceSchema, Schema[] targetSchemata, QueryProcessorConfiguration qpc)
		throws QueryReformulationException {
		
		_qpc = qpc;
		this.sourceSchema = sourceSchema;
		
		// change targets to their subnet schemas.
		Schema[] datasourceTargets = new Schema[targetSchemata.length];
		for (int i = 0; i < targetSchemata.length; i++) {
			datasourceTargets[i] = targetSchemata[i].getSubnetSchema();
		}
		this.targetSchemata = datasourceTargets;
		
		// create a key to act as cache lookup.
		String key = this.sourceSchema.getName() + "#" + _qpc.getRangeSemantics() + "#";
		// The key is the source name followed by each target name in array order, so the same
		// targets in a different order get their own cache entry.
		for (int i = 0; i < this.targetSchemata.length; i++) 
			key += this.targetSchemata[i].getName();
	
		// check cache.
		if (!viewmap_cache.containsKey(key))
			buildViews();
		else
			this.viewmap = (Map)viewmap_cache.get(key);
	}
	
	/**
	 * Build the viewmap. Starting at the source schema, the paths to each of the targetSchemata are
	 * followed step by step; where paths branch out from one schema to several, the scheme references
	 * are branched accordingly. The view definitions are unified at the end.
	 * @throws QueryReformulationException
	 */
	protected void buildViews() throws QueryReformulationException {
		try {
			int j, 
				numpaths = this.targetSchemata.length;
			
			// solve any paths from sourceSchema to targetSchemata.
			Schema paths[][] = new Schema[numpaths][];
			for (j = 0; j < numpaths;j++) {
				paths[j] = this.sourceSchema.findShortestPath(this.targetSchemata[j]);
			}
			
			// init viewmap
			this.viewmap = new HashMap();
			populateViewMapLHS(this.sourceSchema);
			
			// ignore[j] is true when path j has no step after i, or when another path already
			// claimed the same from/to step at i. Each transformation is then processed once per
			// step.
			boolean[] ignore = new boolean[numpaths];
			boolean finished = false;
			// All paths are walked in lockstep, one step index per pass. The loop stops at the
			// first pass in which no path has a step left to process.
			for (int i = 0; !finished; i++) {
				// build up a local map of connection from each step to each other step.
				HashMap fromToMap = new HashMap();
				for (j = 0; j < numpaths; j++) {
					if (paths[j].length > i+1) { // if there is a next step...
						HashSet toSet = (HashSet)fromToMap.get(paths[j][i]);
						if (toSet != null) {
							// A false return from add means this from/to step was already recorded
							// by an earlier path, so path j is skipped here.
							ignore[j] = !toSet.add(paths[j][i+1]);
						} else {
							toSet = new HashSet();
							toSet.add(paths[j][i+1]);
							fromToMap.put(paths[j][i], toSet);
							ignore[j] = false;
						}
					} else {
						ignore[j] = true;
					}
				}
				
				for (Iterator fromToMapIterator = fromToMap.keySet().iterator();
					fromToMapIterator.hasNext();) {
					Schema fromSchema = (Schema)fromToMapIterator.next();
					HashSet toSet = (HashSet)fromToMap.get(fromSchema);
					// References are moved onto the next schema before the transformations run,
					// because processTransformation matches scheme references by the to-schema's
					// name.
					if (toSet.size()>1) { // check for branches
						// several next steps from this schema: branch the scheme references
						// that point to it.
						for (Iterator it = this.viewmap.values().iterator();it.hasNext();) {
							branch((Cell)it.next(), fromSchema, toSet.toArray());
						}
					} else {
						for (Iterator it = this.viewmap.values().iterator();it.hasNext();) {
							// Without a branch the set holds exactly one schema.
							changeSchemaRef((Cell)it.next(), fromSchema, (Schema)toSet.toArray()[0]);
						}
					}
				}
				
				// go through each of the paths and process if appropriate.
				finished = true;
				for (j = 0; j < numpaths; j++) {
					if (!ignore[j]) {
						finished = false;
						// Runs the transformation from step i to step i+1 of this path.
						processTransformation(paths[j][i], paths[j][i+1]); // process next transformation
					}
				}
			}
			
			// Unify all view definitions together on rhs!
			unifyViewDefinitions();
			showViewMap();
			updateSchemeInfoInViewMap();
			
			// cache this viewmap.
			String key = this.sourceSchema.getName() + "#" + _qpc.getRangeSemantics() + "#";
			for (int k = 0; k < this.targetSchemata.length; k++) 
				key += this.targetSchemata[k].getName();
			viewmap_cache.put(key, this.viewmap);
		} catch (IntegrityException ie) {
			throw new QueryReformulationException("Exception while building views.", ie);
		} catch (NotFoundException nfe) {
			throw new QueryReformulationException("Exception while building views.", nfe);
		}
	}
	
	private void showViewMap() 
	{
		Iterator it = this.viewmap.entrySet().iterator();
		logger.finest("-------------------- QUERY REFORMULATOR VIEWMAP ---------------------");
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry )it.next();
			logger.finest("LHS: " + e.getKey());
			logger.finest("RHS: " + new ASG((Cell)e.getValue()));
		}
		logger.finest("---------------------------------------------------------------------");
	}
	
	/**
	 * Iterates through all the schema objects in the given schema, adding them to viewmap
	 * as LHS and initialising their definition to be the object itself
	 * @param sourceSchema
	 */
	private void populateViewMapLHS(Schema sourceSchema)
	{
		SchemaObject[] sObjects = sourceSchema.getSchemaObjects();
		for (int i = 0; i < sObjects.length; i++)
		{
			SchemaObject so = sObjects[i];
			Construct con = so.getConstruct();
			int cClass = con.getConstructClass();
			// Only objects of these construct classes get view entries; checkFinalConstructs
			// applies the same filter.
			if (   cClass == 1
			    || cClass == 3
			    || cClass == 2
			    )
			{
				// The short scheme name
				String scheme = so.getSchemeNamesString(true);
				// The short and long names each get their own Cell, starting as a reference to the
				// object in sourceSchema. If both names are the same string, the second put
				// replaces the first.
				viewmap.put(scheme, new Cell(5, new SchemeInfo(sourceSchema.getName(), scheme)));		
				// The long scheme name
				scheme = so.getSchemeNamesString(false);
				viewmap.put(scheme, new Cell(5, new SchemeInfo(sourceSchema.getName(), scheme)));
			}
		}
		
	}
	

	/**
	 * Unify (\su -> exp) = (\su -> (\su -> exp)) == (\su -> exp)
	 * @throws QueryReformulationException
	 *
	 */
	private void unifyViewDefinitions() throws QueryReformulationException
	{
		try {
			// The values are copied to an array up front. mimicThisCell changes each Cell in
			// place, so the map keeps the same value objects.
			Object[] asgs = viewmap.values().toArray();
			for (int j = 0; j < asgs.length; j++) {
				ASG asg = new ASG((Cell)asgs[j]);
				VariableUnifier.unify(asg);
				((Cell)asgs[j]).mimicThisCell(asg.root());
			}
		} catch (QProcException re) {
			throw new QueryReformulationException("Exception while unifying view definitions.", re);
		}
	}
	
	/**
	 * Updates the scheme info objects in Cell.data of the viewmap with their construct name
	 * and model name.
	 * 
	 * @throws NotFoundException
	 */
	private void updateSchemeInfoInViewMap() throws NotFoundException
	{
		Iterator mapIt = viewmap.entrySet().iterator();
		while (mapIt.hasNext()) {
			Cell c = (Cell)(((Map.Entry )mapIt.next())).getValue();
			updateSchemeInfo(c);
		}
	}	
	
	private void updateSchemeInfo(Cell c) throws NotFoundException
	{
		// Recursion stops at scheme cells. If a scheme object is missing, its construct and model
		// names are simply left unset; an unknown schema name still throws.
		if (c == null) return;
		if (c.data() instanceof SchemeInfo)
		{
			SchemeInfo si = (SchemeInfo )c.data();
			Schema s = Schema.getSchema(si.getSchemaName());
			SchemaObject so = null;
			try
			{
				so = s.getSchemaObject(si.getSchemeNamesString(false));
				Construct ct = so.getConstruct();
				si.setConstructName(ct.getName());
				si.setModelName(ct.getModel().getName());
			}
			catch (NotFoundException ignore) { }
		}
		else
		{
			updateSchemeInfo(c.l());
			updateSchemeInfo(c.r());
		}
	}
	

	/**
	 * Processes the transformation from fromSchema to toSchema, replacing the affected scheme
	 * references in the viewmap: renamed schemes by their new names, other schemes by the
	 * transformation's query (or the default query if there is none).
	 * @param fromSchema
	 * @param toSchema
	 * @throws NotFoundException
	 * @throws QueryReformulationException
	 */
	private void processTransformation(Schema fromSchema, Schema toSchema) throws NotFoundException, QueryReformulationException {
		Transformation t = Transformation.getTransformation(fromSchema, toSchema);
		
		// Only these three action codes add view definitions; any other action leaves the view map
		// unchanged.
		int action = t.getActionFrom(fromSchema);
		if (action != 2 &&
			action != 5 &&
			action != 3)
			return; // do nothing in this case - no view definitions to add
		
		if (action == 3) {
			// if there are any renames go through and replace all these objects.
			Scheme[] oldones = t.getSchemaObject(fromSchema).getSchemeObjects();
			Scheme[] newones = t.getSchemaObject(toSchema).getSchemeObjects();
			// Old and new scheme objects are paired by index. Both arrays must list them in the
			// same order, and newones must be at least as long as oldones.
			for (int i = 0; i < oldones.length; i++) {  // should all be getting same number of scheme objects
				// Both the old and new SchemeInfo use toSchema's name, because references were
				// already moved to toSchema earlier in this step.
				SchemeInfo oldscheme = new SchemeInfo(toSchema.getName(), oldones[i].getRefSchemaObject().getSchemeNamesString(true));
				SchemeInfo newscheme = new SchemeInfo(toSchema.getName(), newones[i].getRefSchemaObject().getSchemeNamesString(true));
				Object[] graphs = viewmap.values().toArray();
				for (int j = 0; j < graphs.length; j++) {
					replace(oldscheme, new Cell(5, newscheme), (Cell)graphs[j]);
				}
			}
		} else {
			SchemaObject fromObj = t.getSchemaObject(fromSchema);
			// The deleted or contracted object is matched under toSchema's name, for the same
			// reason as in the rename case above.
			SchemeInfo oldscheme = new SchemeInfo(toSchema.getName(), fromObj.getSchemeNamesString(true));
			String fun = t.getFunction();
		
			logger.finest("del/con1: " + fromObj.getLabel());
			logger.finest("del/con2: " + oldscheme.getSchemeNamesString(false));
			logger.finest("del/con3: " + fun);
			
			Cell query = null;
			if (fun != null) {
				try {
					// parse the query; for a Range pick the part required by the range semantics.
					if (fun.startsWith("Range")) {
						query = new ASG(fun).root();
						if (_qpc.getRangeSemantics() == 12)
							query = new ASG(query.l().r()).root();
						else if (_qpc.getRangeSemantics() == 13)
							query = new ASG(query.r()).root();
						else if (_qpc.getRangeSemantics() == 11)
							query = new ASG(fun).root();
						else
							throw new QueryReformulationException("Unexpected functionType: " +_qpc.getRangeSemantics());
						logger.finest("del/con3.5: " + query);
					} else
						query = new ASG(fun).root();
		
					// Scheme references parsed from the function may carry no schema name. They
					// are bound to toSchema so they match later changeSchemaRef and replace calls.
					replaceNullSchemaRefs(query, toSchema.getName());
				} catch (ParseException e2) {
					// If parsing the function fails, query may still be null in this message.
					throw new QueryReformulationException("Cannot parse query: " + query, e2);
				}
			} else {
				// the default.
				query = ReformulationUtility.getDefaultQuery(_qpc.getRangeSemantics());
			}
			// find in ViewMap all occurrences of the old construct and replace
			Object[] graphs = viewmap.values().toArray();
			for (int i = 0; i < graphs.length; i++) {
				replace(oldscheme, query, (Cell)graphs[i]);
			}
		}
	}
	
	/**
	 * Changes any null or "" schema names of scheme references in the graph to the given schema name.
	 * @param r
	 * @param sName
	 */
	private void replaceNullSchemaRefs(Cell r, String sName) {
		if (r == null) return;
		if (r.isScheme()) {
			SchemeInfo si = (SchemeInfo)r.data();
			if (si.getSchemaName() == null || si.getSchemaName().equals(""))
				si.setSchemaName(sName);
		}
		replaceNullSchemaRefs(r.l(), sName);
		replaceNullSchemaRefs(r.r(), sName);
	}
	
	/**
	 * go through the graph finding each occurrence of si and replacing it with q.
	 * @param si
	 * @param q
	 * @param root - root of the ASG tree to replace occurrences of si in.
	 */
	private void replace(SchemeInfo si, Cell q, Cell root) {
		// go through nodes making replacements according to this transformation.
		if (root == null) return;
		if (!root.isScheme()) {
			replace(si, q, root.l());
			replace(si, q, root.r());
		} else {
			// if root (scheme in the tree we're looking at) equals the oldscheme we're deleting
			SchemeInfo rSI = (SchemeInfo)root.data();
			// Matching depends on SchemeInfo.equals, so the schema name and the scheme name string
			// both have to agree.
			if (rSI.equals(si)) {
				// replace with the query.
				logger.finest("equal: " + rSI.getSchemeNamesString(true) + " and " + si.getSchemeNamesString(true));
				logger.finest("si, q, root: " + si.getSchemeNamesString(true) + ", " + (new ASG(q)) + ", " + (new ASG(root)));
				logger.finest("replace: changing " + new ASG(root) + " to " + new ASG(q));
				root.mimicThisCell(q);
			}
		}
	}
	
	/**
	 * Changes every scheme reference in the graph that refers to fromSchema so that it refers
	 * to the schema to instead.
	 * @param n
	 * @param fromSchema The schema whose scheme references are changed
	 * @param to The schema the scheme references are changed to
	 * @throws NotFoundException 
	 */
	private void changeSchemaRef(Cell n, Schema fromSchema, Schema to) throws NotFoundException {
		if (n == null) return;
		if (!n.isScheme()) {
			changeSchemaRef(n.l(), fromSchema, to);
			changeSchemaRef(n.r(), fromSchema, to);
		} else {
			SchemeInfo si = (SchemeInfo)n.data();
			// Each reference's schema is looked up by name. An unknown name throws
			// NotFoundException out of buildViews.
			if (Schema.getSchema(si.getSchemaName()).equals(fromSchema)) {
				n.setData(new SchemeInfo(to.getName(), si.getSchemeNamesString(false)));
			}
		}
	}
	
	/**
	 * Replaces every scheme reference in the graph that refers to fromSchema by a combination of
	 * the same scheme in each of the schemas in tos. The alternatives are combined with the
	 * transformation's IQL function for ident transformations (default "choose") and with
	 * append (++) otherwise.
	 * 
	 * @param n The current cell of the graph
	 * @param fromSchema The schema from which we used the current graph from viewmap
	 * @param tos The schemas reached from fromSchema
	 */
	private void branch(Cell n, Schema fromSchema, Object[] tos) throws NotFoundException, QueryReformulationException {
		if (n == null) return;
		if (!n.isScheme()) {
			branch(n.l(), fromSchema, tos);
			branch(n.r(), fromSchema, tos);
		} else if (n.isScheme()) {
			logger.fine("Branch: cell " + n.text() + ", fromSchema " + fromSchema.getName() + ", tos: " + tos);
			
			SchemeInfo si = (SchemeInfo)n.data();
			
			// test if this is applicable to this case.
			if (!Schema.getSchema(si.getSchemaName()).equals(fromSchema))
				return;
			
			String schemeString = si.getSchemeNamesString(false);

			// create alternative tos of this scheme 
			Cell schemeNode = new Cell(5, new SchemeInfo(((Schema)tos[0]).getName(), schemeString));
			for (int i = 1; i < tos.length;i++) {
			
				Cell altScheme = new Cell(5, new SchemeInfo(((Schema)tos[i]).getName(), schemeString));
				
				Transformation t = Transformation.getTransformation(fromSchema, (Schema)tos[i]);
				logger.finest("Transformation from " + fromSchema.getName() + " to " + ((Schema)tos[i]).getName());
				// Only the transformation to tos[i] decides the combining function for that
				// element; tos[0] is never checked.
				if (t.getActionNameFrom(fromSchema).equals("ident")) {
					logger.finest("  Action: ident");
					try {
						// use the function given by the transformation's property.
						schemeNode = new Cell(
								new Cell(
									new Cell(
										8,
										t.getProperty("IQL_function")),
									schemeNode),
								altScheme
							);
						logger.finest("    Using PROPERTY_IQL_FUNCTION: " + t.getProperty("IQL_function"));
					} catch (NotFoundException nfe2) {
						// there's no property so use the default.
						schemeNode = new Cell(
								new Cell(
									new Cell(
										8,
										"choose"),
									schemeNode),
								altScheme
							);
						logger.finest("    Using PROPERTY_IQL_FUNCTION_DEFAULT_VALUE: choose");
					}
				} else {
					logger.finest("  Action: not an ident, using append.");
					schemeNode = new Cell(
							new Cell(
								new Cell(
									8,
									"(++)"),
								schemeNode),
							altScheme
						);
				}
			}
			
			// now the full tree is in schemeNode - replace the n node.
			n.mimicThisCell(schemeNode);
		}
	}
	
	/**
	 * Replace any scheme references within the ASG with an equivalent subgraph in the viewmap.
	 * @param g The ASG to replace schemes references in.
	 * @param qpc The query processor configuration
	 * @throws QueryReformulationException 
	 */
	public void reformulate(ASG g, QueryProcessorConfiguration qpc) throws QueryReformulationException {
		// The walk is breadth-first. An expanded scheme node is not descended into, so view
		// definitions are never expanded a second time.
		Cell current;
		LinkedList stack = new LinkedList();
		stack.add(g.root());
		while (!stack.isEmpty()) {
			current = (Cell)stack.removeFirst();
			if (current.isScheme()) {
				// Lookup uses the long scheme name. Both the short and long names are keys, so the
				// map covers queries written either way.
				Cell n = (Cell)this.viewmap.get(((SchemeInfo)current.data()).getSchemeNamesString(false));
				if (n != null)
					current.mimicThisCell(n.copyOfGraph());
				else {
					sourceSchema.listSchema();
					throw new QueryReformulationException("Scheme " + current.text() + " not present in queried schema " + this.sourceSchema.getName());
				}
				continue;
			}
			if (current.l() != null) stack.add(current.l());
			if (current.r() != null) stack.add(current.r());
		}	
	}
	
	@Override
	public void finalize() {
		// This only drops this instance's reference; the map stays in viewmap_cache.
		this.viewmap = null;
	}
	
	/**
	 * This method tests if all the (final) constructs in the source schema are covered by the view map
	 *  
	 */
	private void checkFinalConstructs()
	{
		// Reports view map keys that do not belong to a source object of the filtered construct
		// classes. Only the first target is named in the output.
		boolean bFound = true;
		Schema source = this.sourceSchema;
		Schema target = this.targetSchemata[0];	
		o("-------Testing if all source schema objects are covered by the LAV views-----");
		o("Source Schema Name: "+source.getName());
		o("Target Schema Name: "+target.getName());
		SchemaObject[] sourceObjects = source.getSchemaObjects();
		Set finalObjects = new HashSet();
		for (int i = 0; i < sourceObjects.length; i++)
		{
			String so = sourceObjects[i].getSchemeNamesString(true);
			String soLong = sourceObjects[i].getSchemeNamesString(false);
			int cClass = sourceObjects[i].getConstruct().getConstructClass();
			if (   cClass == 1
			    || cClass == 3
			    || cClass == 2)
			{finalObjects.add(so);finalObjects.add(soLong);}
		}
		Iterator it = this.viewmap.keySet().iterator();
		o("---Non-final constructs in GAV View Map----");
		while (it.hasNext())
		{
			String viewConstruct = (String)it.next(); 
			if (!finalObjects.contains(viewConstruct)) {bFound = false; o(viewConstruct);}
		}
		if (bFound) o("All constructs found.");
		o("---------Testing complete-----------");
	}

	/**
	 * Print to system.out
	 */
	private static void o(Object s){System.out.println(s);}

	
	/**
	 * used for testing
	 */
	public static void main(String[] args) throws Exception {
		// The handler passes FINEST records, but the logger's own level still decides which
		// records reach it.
		StreamHandler sh = new StreamHandler(
				System.out, new QProcFormatter());
		sh.setLevel(Level.FINEST);
		
		GAVQueryReformulationProvider reform = new GAVQueryReformulationProvider(
				Schema.getSchema("s1sp"),
				new Schema[] {Schema.getSchema("s1")},
				new QueryProcessorConfiguration()
				);
		
		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();
		
		// Swapping source and target produces a different cache key, so a separate view map is
		// built.
		reform = new GAVQueryReformulationProvider(
				Schema.getSchema("s1"),
				new Schema[] {Schema.getSchema("s1sp")},
				new QueryProcessorConfiguration()
				);
		
		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();
		
		reform = new GAVQueryReformulationProvider(
				Schema.getSchema("s2sp"),
				new Schema[] {Schema.getSchema("s2")},
				new QueryProcessorConfiguration()
				);
		
		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();
		
		reform = new GAVQueryReformulationProvider(
				Schema.getSchema("s3sp"),
				new Schema[] {Schema.getSchema("s3")},
				new QueryProcessorConfiguration()
				);
		
		reform.logger.addHandler(sh);
		reform.checkFinalConstructs();
	}

	
}
