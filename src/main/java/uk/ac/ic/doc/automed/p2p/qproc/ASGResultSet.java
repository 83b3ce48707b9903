package uk.ac.ic.doc.automed.p2p.qproc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.evmerel.dcs.automed.qproc.QProcException;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.IQLUtility;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.ic.doc.automed.p2p.util.DataToolKit;

/**
 * The Result set abstraction. An ASGResultSet will be initialised given a 
 * query, which will establish the headers required from the variables 
 * of the query.
 */
public class ASGResultSet
{
 				/////////////////////////////////////
				//                               //
				//          Constraints          //
			    //                               //
				/////////////////////////////////////
	
	/**
	 * Object and tabular result set constraints
	 */
	public static int CONSTRAINT_UNIQUE = 1;
	/**
	 * Constraint codes are distinct bits (1, 4, 8), so a summed value can be split back into its
	 * parts. For example, U plus M gives 5, and CONSTRAINT_KEY is 13, all three.
	 */
	public static int CONSTRAINT_MANDATORY = 4;
	public static int CONSTRAINT_REFLEXIVE = 8;
	public static int CONSTRAINT_KEY = CONSTRAINT_UNIQUE + CONSTRAINT_MANDATORY + CONSTRAINT_REFLEXIVE;
	
	
	
				/////////////////////////////////////
				//                               //
				//          Attributes           //
			    //                               //
				/////////////////////////////////////
	
	private ASG _query;
	/**
	 * Stays null until setResult receives a non-null ASG. Until then size() is 0 and
	 * tupleIterator() returns null.
	 */
	private List _tuples;
	private List _headVars;
	private List _headers;


				/////////////////////////////////////
				//                               //
				//           Methods             //
			    //                               //
				/////////////////////////////////////
	
	public ASGResultSet(ASG query) throws QProcException
	{
		_query = query;
		init(); 
	}
	
	/**
	 * Initialse the result set headers given the query passed in.
	 */
	protected void init() throws QProcException
	{
		if(_query!=null)  // column headers
		{
			_headers = new LinkedList();
			
			// Each header is the first generator string of a variable's entry. Header order
			// follows the map's iteration order.
			Map varMap = IQLUtility.getVarMap(_query, true);
			if(varMap!=null)
			{
				for(Iterator vit=varMap.entrySet().iterator();vit.hasNext();)
				{
					Map.Entry e = (Map.Entry) vit.next();
					String var = (String) e.getKey();
					String gen = ((String) ((ArrayList) e.getValue()).get(0)).toString();
					_headers.add(gen);
				}

			}
			
							
		} 
	}

	/**
	 * Sets the result of this result set: either the 
	 * incremental or the intermediate result.
	 * 
	 * @param result intermediate query result (incremental or intermediate) value 
	 */
	public void setResult(ASG result)
	{
		// A null result keeps the previously parsed tuples.
		if(result!=null)
		{
			_tuples = DataToolKit.parseASGIndexResultSet(result); 
		}	
	}
	
	public List getResult()
	{
		return _tuples;
	}

	
	/**
	 * Returns whether result is a single column result
	 */
	public boolean isSingleColumn()
	{
		// An empty or unset result is treated as single column.
		if(_tuples!=null && _tuples.size()>0)
		{
			Cell c = (Cell) _tuples.get(0);
			return !c.representsCollection();
		}
		else
			return true; // ambiguous case ?

	}
	
	/**
	 * Returns the values of a tuple as a list
	 * 
	 * @param tupleObj
	 * @return cell values
	 */
	public List parseTuple(Object tupleObj) 
	{
		try
		{
			if(tupleObj==null)
				return null;
			
			Cell c = (Cell) tupleObj;
			// A non-tuple cell is wrapped in a one-element list, so callers get a list either way.
			// On any exception the trace is printed and null is returned.
			if(c.representsTuple()>-1)
				return ASG.fromASGTuple(c);
			else
			{
				List l = new LinkedList();
				l.add(c);
				return l;
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns the headers of this resultant table.
	 * @return a list of headers
	 */
	public List getHeaders()
	{
		return _headers;
	}
	
	public Iterator tupleIterator()
	{
		if(_tuples!=null)
			return _tuples.iterator();
		else
			return null;
	}
	
	/**
	 * Returns the number of objects in the result set.
	 * @return  result object size
	 */
	public int size()
	{
		if(_tuples!=null)
		{
			return _tuples.size();
		}	
		return 0;
	}

	/**
	 * Produces a sorted list of HDM constructs, sorted by their types
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		Map objSortMap = new HashMap();
		Set nodes = new HashSet();
		Set edges = new HashSet();
		Set cons = new HashSet();
		Set others = new HashSet();
		objSortMap.put("node", nodes);
		objSortMap.put("edge", edges);
		objSortMap.put("constraint", cons);
		objSortMap.put("rules", others);
		
		// edge summary map
		Map edgeMap = new HashMap();
		
		if(_tuples!=null)
		for(Iterator tit=_tuples.iterator();tit.hasNext();)
		{
			Cell entry = (Cell) tit.next();
			List citems = ASG.fromASGTuple(entry);
			SchemeInfo si = null;
			
			for(Iterator itemIt= citems.iterator();itemIt.hasNext();)
			{
				Cell item = (Cell) itemIt.next();
				String schemeStr = (String)item.data();
				
				// Quotes are stripped and colon-bearing schemes are normalised to the ":...:"
				// form, for example "a:b" becomes ":a:b:". Text starting with "[" or "L[" keeps
				// its leading form.
				if(schemeStr.indexOf("'")>-1)
					schemeStr = schemeStr.replaceAll("'","");
				
				schemeStr = schemeStr.trim();
				if(schemeStr.indexOf(":")>-1 && !schemeStr.startsWith(":") && !schemeStr.startsWith("L[") && !schemeStr.startsWith("["))
					schemeStr = ":" + schemeStr;
				
				if(schemeStr.indexOf(":")>-1 && !schemeStr.endsWith(":") && !schemeStr.endsWith("]"))
					schemeStr = schemeStr + ":";
				
				Cell vrule = null;
				// Bracketed items are parsed as rules and keyed by si, the SchemeInfo from the
				// previous item of the same tuple, or null when the rule comes first.
				if(schemeStr.startsWith("[") ||  schemeStr.startsWith("L["))
				{
					try
					{
						vrule = new ASG(schemeStr).root();
						Map l = new HashMap();
						l.put((Object) si, (Object) vrule);
						others.add(l);	
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				else
				{
					try
					{
						ASG schemeasg= new ASG(schemeStr);
						si = (SchemeInfo) schemeasg.root().data();
						String ctype = si.getConstructType();
						if(ctype.equals(QProcConstants.HDM_NODE))
							nodes.add(si);
						else
							if(ctype.equals(QProcConstants.HDM_EDGE))
								edges.add(si);
							else
								if(ctype.equals(QProcConstants.HDM_CONSTRANT))
								{
									// Element 0 is the constraint name (U, M or R) and element 2
									// the constrained scheme. Any other name leaves consType at 0.
									String sstr = si.getSchemeNamesString(false);
									List elements = IQLUtility.parseSchemeStringElements(sstr); // [U ...]
									String cname = (String) elements.get(0);
									int consType = 0;
									if(cname.equals("U"))
										consType = CONSTRAINT_UNIQUE;
									else
										if(cname.equals("M"))
											consType = CONSTRAINT_MANDATORY;
										else
											if(cname.equals("R"))
												consType = CONSTRAINT_REFLEXIVE;

									// Only edges already collected are searched, so an edge must
									// come earlier in _tuples than its constraint to be matched.
									List mschemes = findMatchingSchemes((String)elements.get(2),si,edges);

									if(mschemes!=null)
									{
										for(Iterator meIt=mschemes.iterator();meIt.hasNext();)
										{
											SchemeInfo edge = (SchemeInfo) meIt.next(); 
											// Several constraints on one edge are summed, for
											// example U then R gives 9.
											Integer constraint = (Integer) edgeMap.get(edge);
											if(constraint==null) // create the summary map for multiple constraints
												constraint = new Integer(consType);
											else
												constraint = new Integer(constraint.intValue() + consType);
											
											edgeMap.put(edge,constraint);
										}
									}
									cons.add(si);
								}
								else
									if(schemeStr.indexOf(":") == -1)
										nodes.add(si);// nodes with no global ref
									else
										others.add(si);
					
					}catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				
			}
			
			
		}
		
		// print the nodes/edges/constraints etc tuples in order
		for(Iterator entries=objSortMap.entrySet().iterator();entries.hasNext();)
		{
			Map.Entry e = (Map.Entry) entries.next();
			String kind = (String) e.getKey();
			Set schemes = (Set) e.getValue();
			sb.append(kind.toUpperCase()).append(":");
			
			for(Iterator schemeIt=schemes.iterator();schemeIt.hasNext();)
			{
				Object obj = schemeIt.next();
				if(obj instanceof SchemeInfo)
				{
					SchemeInfo si = (SchemeInfo) obj;
					sb.append("\n[-] ").append(si.getSchemeNamesString(true));	
				}
				else
					sb.append("\n[-] ").append(obj+"");	
			}
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	/**
	 * Finds matching schemes given a constraint scheme 
	 * 
	 * @param scheme
	 * @param sourceSI
	 * @param schemeObjects
	 * @return the matching schemes, or null if there are none
	 */
	public List findMatchingSchemes(String scheme, SchemeInfo sourceSI, Collection schemeObjects)
	{
		// A match needs the same peer, schema and model and an identical scheme name string. The
		// method returns null rather than an empty list.
		List msi = new LinkedList();
		for(Iterator it=schemeObjects.iterator();it.hasNext();)
		{
			SchemeInfo si = (SchemeInfo) it.next();
			String pname = si.getPeerName();
			String sname = si.getSchemaName();
			String mname = si.getModelName();
			
			String spname = sourceSI.getPeerName();
			String ssname = sourceSI.getSchemaName();
			String smname = sourceSI.getModelName();

			if( pname.equals(spname) && 
				sname.equals(ssname) &&
				mname.equals(smname) &&
				si.getSchemeNamesString(false).equals(scheme) 
			  )
				msi.add(si);	
		}
			
		return (msi.size()>0)?msi:null;
	}
	
	
}
