package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.w3c.dom.Node;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.xml.utilities.UIDUtility;
import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;

/**
 * <p>
 * Denotes information about missing instances of elementrel, see Table II.
 * </p>
 */
class SRAElementRelMappingItem 
{

	protected Logger logger = QProcLogger.getLogger();
	
	private String elementRel;
	
	private String iql;
	
	private String sourceParentSLI;

	private String sourceChildSLI;

	private int pathType;

	private int sourceOrdering;
	
	private LinkedList goingUpPath;

	private LinkedList goingDownPath;
	
	/**
	 * Construct a new item.
	 * 
	 * @param sourceParentSLI
	 * 		the source SLI for the parent node
	 * @param sourceChildSLI
	 * 		the source SLI for the child node
	 * @param sourceOrdering
	 * 		the numbering of the source edge
	 * @param parentNodeInTarget
	 * 		the parent node in the target schema
	 * @param childNodeInTarget
	 * 		the child node in the target schema
	 */
	SRAElementRelMappingItem(String sourceParentSLI, String sourceChildSLI, 
							 int sourceOrdering, Node parentNodeInTarget,
							 Node childNodeInTarget)
	{		
		this.sourceParentSLI = sourceParentSLI;
		this.sourceChildSLI = sourceChildSLI;
		this.sourceOrdering = sourceOrdering;
		
		// Key for Table II, e.g. ordering 2, parent "a", child "b" gives "<<2,a,b>>".
		this.elementRel = "<<" + sourceOrdering + "," + sourceParentSLI + "," 
			+ sourceChildSLI + ">>";

		goingUpPath = new LinkedList();
		goingDownPath = new LinkedList();
		// findPath fills both lists in place, so they must exist before this call and be filled
		// before formulateIQL reads them.
		pathType = XMLUtilities.findPath(childNodeInTarget, parentNodeInTarget, 
										 goingUpPath, goingDownPath);
		this.iql = formulateIQL(goingUpPath, goingDownPath, pathType);
	}

	
	void print()
	{
		logger.fine("    -------");
		logger.fine("    PT: " + pathType);
		logger.fine("    GUP: " + goingUpPath);
		logger.fine("    GDP: " + goingDownPath);
		logger.fine("    Source Parent: " + sourceParentSLI);
		logger.fine("    Source Child: " + sourceChildSLI);
		logger.fine("    -------");
	}
	
	String getSourceParentSLI()
	{
		return sourceParentSLI;
	}

	String getSourceChildSLI()
	{
		return sourceChildSLI;
	}

	String getSourceElementRel()
	{
		return elementRel;
	}

	int getSourceElementRelOrder()
	{
		return sourceOrdering;
	}

	int getTargetPathType()
	{
		return pathType;
	}

	LinkedList getTargetPathGoingUp()
	{
		return goingUpPath;
	}

	LinkedList getTargetPathGoingDown()
	{
		return goingDownPath;
	}

	String getTargetPathIQL()
	{
		return iql;
	}
	
	
	/**
	 * Formulates the IQL for inserting an elementrel instance in the target schema
	 * of SRA. 
	 * @param goingUpPath 	the path that goes up to the least common ancestor of
	 * 						the nodes to be connected
	 * @param goingDownPath the path that goes down from the least common 
	 * 						ancestor of the nodes to be connected
	 * @param pathType 		the path type (see Table II)
	 * @return 				a string containing the IQL query for the elementrel
	 * 						instance in the target schema
	 */
	private String formulateIQL(List goingUpPath, List goingDownPath, int pathType) 
	{
		int upPathSize = goingUpPath.size();
		int downPathSize = goingDownPath.size();
		
		String iql = "";
		// construct the going up path
		for (int i=upPathSize-1; i>0; i--)
		{
			// the edge expected in the target schema,
			// i.e. {p(i-1),p(i)} <- <<order,<parent UID>,<child UID>>>
			iql = "{p" + (i-1) + ",p" + i + "}<-<<" 
				  + XMLUtilities.getNodeOrder((Node)goingUpPath.get(i)) + ","
				  + UIDUtility.getAutoMedID((Node)goingUpPath.get(i-1)) + ','
				  + UIDUtility.getAutoMedID((Node)goingUpPath.get(i)) + ">>;" 
				  + iql;
		}
		// link the top of the going up path to the going down path, if at least
		// one node goes down in the path and the path type is 3, 4, or 5
		if ( (pathType==3) || (pathType==4) || (pathType==5) )
		{
			// Links the top of the going-up path to the last node of the going-down path, which is
			// the child of that top node.
			if (downPathSize > 0) 
			{
				// the edge {p0,p(m)}, where m is the size of the going up path
				iql = "{p0,p" + upPathSize + "}<-<<" 
					+ XMLUtilities.getNodeOrder((Node)goingDownPath.get(downPathSize-1)) + ","
					+ UIDUtility.getAutoMedID((Node)goingUpPath.get(0)) + ','
					+ UIDUtility.getAutoMedID((Node)goingDownPath.get(downPathSize-1)) + ">>;" 
					+ iql;
			}
		}
		
		// construct the going down path
		for (int i=downPathSize-1; i>0; i--)
		{
			// get the name of the edge expected as inserted to the target schema
			iql = iql + "{p" + (upPathSize+downPathSize-1-i) + ",p" + (upPathSize+downPathSize-i) + "}<-<<" 
				  + XMLUtilities.getNodeOrder((Node)goingDownPath.get(i-1)) + ","
				  + UIDUtility.getAutoMedID((Node)goingDownPath.get(i)) + ','
				  + UIDUtility.getAutoMedID((Node)goingDownPath.get(i-1)) + ">>;";
		}
		
		// the endpoints of the virtual path in the target schema
		// (one less if either of the paths is empty)
		int totalSize = upPathSize + downPathSize;
		// Both paths are counted from the shared top node. When one of them is empty, that node is
		// counted only once.
		if ( (upPathSize == 0) || (downPathSize == 0) )
		{
			totalSize--;
		}
		// Example: type 1 with three nodes going up and none going down gives totalSize 2, so the
		// header is "[{p0,p2}|" followed by the edges {p0,p1} and {p1,p2}.
		if (pathType == 1) 
		{
			iql = "[{p0,p"+totalSize+"}|" + iql;
		}
		else if (pathType == 2) 
		{
			iql = "[{p"+totalSize+",p0}|" + iql;
		}
		else 
		{
			iql = "[{p"+(totalSize-1)+",p"+(upPathSize-1)+"}|" + iql;
		}

		// remove the last ";" and add "]" to the end of the query
		iql = iql.substring(0,iql.length()-1) + ']';
		
		return iql;
	}
}
