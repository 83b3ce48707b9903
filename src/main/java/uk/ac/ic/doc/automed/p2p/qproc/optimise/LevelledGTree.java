/*
 * Extends GTree with a record of each node's depth, kept as one list of nodes per level. Callers
 * must set a node's level before querying it.
 */
package uk.ac.ic.doc.automed.p2p.qproc.optimise;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

public class LevelledGTree extends GTree
{
	private List levels = new LinkedList();
	
	public void setLevel (Node n,int level)
	{
		List l = null;
		///level is 0 based
		if (levels.size() <= level)
		{
			for (int i=0;i<=level-levels.size();i++)
			{
				l = new LinkedList();
				levels.add(l);	
			}
		}
		else
			l = (List)levels.get(level);
		l.add(n);
	}
	
	/**
	 * Returns the index of the first level list holding the node, or -1 if the node was never
	 * given a level.
	 */
	public int getLevel (Node n)
	{
		int level = 0;
		List l;
		Iterator it = levels.iterator();
		while (it.hasNext())
		{
			l = (List) it.next();
			if (l.contains(n)) 
				return level;
			else
				level++;
		}
		return -1;
	}
}
