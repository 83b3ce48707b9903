package uk.ac.ic.doc.automed.p2p.qproc.operator;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.reps.SchemaI;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;

/**
 * This is the abstract class for all sub-classes that implement 
 * matching operations between two graphs, or between two nodes in two different graphs
 *
 */
public abstract class Match{
	 protected static final String edge="edge";
	 protected static final String node="node";
	 protected static final String constraint="constraint";
	 /**
	  * Debugger section number used by subclasses to switch their debug output on.
	  */
	 protected static final int section=20;
	 protected AppContext cxt;
	 protected Indexer indexer;

   /**
	* constructor that gets Context reference and 
	* instantiates references to other defined components 
	* from it
	*/
	public Match(AppContext cxt)
	{
        this.cxt=cxt;
        // The Indexer is fetched once at construction; the component registered in cxt must be an
        // Indexer, or the cast fails.
        indexer=(Indexer)cxt.getComponent(Indexer.class);
    }

	/**
	 * Template method to be implemented by sub-classes.
	 * @param snode the anchor schema object in the first graph input
	 * @param tnode the anchor schema object in the second graph input
	 * @param inputGraph  the graph in which the snode map is to be found
	 * @param outputGraph the graph in which the resulting mappings found will be placed
	 * @param maxLength maximum length of the path
	 * @param candKey whether candidate keys are sought
	 * @return result of the matching
	 * @exception AutoMedException always in this base class
	 */
	 public Object perform(Object snode, Object tnode, SchemaI inputGraph, SchemaI outputGraph, int maxLength, boolean candKey) 
		 throws AutoMedException
	 {
  		// Subclasses that support graph matching override this; calling the base version always
  		// throws.
  		throw new NotImplementedException("Only serves as a template. To be implemented by sub-classes");
	 }

	 /**
	  * generic perform method that matches two given objects with no input graph constraints
	  * @param obj1 object 1 
	  * @param obj2 object 2
	  * @return result of matching object 1 against object 2
	  * @throws AutoMedException if error 
	  */
	 public Object perform(Object obj1, Object obj2)
	 throws AutoMedException
	 {
		 // Subclasses that support pairwise matching override this; calling the base version
		 // always throws.
		 throw new NotImplementedException("Only serves as a template. To be implemented by sub-classes");
	 }   
}
