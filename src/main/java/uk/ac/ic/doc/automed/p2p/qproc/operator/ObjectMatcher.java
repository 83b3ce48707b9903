package uk.ac.ic.doc.automed.p2p.qproc.operator;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.qproc.QProcToolKit;
import uk.ac.ic.doc.automed.util.graph.impl.DNode;

/**
 * This class implements the operation of matching between two node objects
 *
 */
public class ObjectMatcher extends Match{

	public ObjectMatcher(AppContext cxt)
	{
        super(cxt);
	}
	
	/**
	 * @param obj1 the first schemaObject
	 * @param obj2 the second schemaObject
	 * @return Boolean result of comparing the types of the two objects; null if either is not a DNode
	 * @throws AutoMedException if an error occurs
	 */
	public Object perform(Object obj1, Object obj2)
	throws AutoMedException
	{
	    // Stays null when either argument is not a DNode, so callers must handle null as well as
	    // TRUE and FALSE.
	    Object result = null;
	    if(obj1 instanceof DNode && obj2 instanceof DNode){
	        String t1 = ((DNode)obj1).getSchemaObjectTypeName();
	        String t2 = ((DNode)obj2).getSchemaObjectTypeName();
	        int t1b = QProcToolKit.translateDTypeToBinary(t1);
	        int t2b = QProcToolKit.translateDTypeToBinary(t2);
	        // The types match when their binary forms share at least one bit; for example 0b0110 &
	        // 0b0011 = 0b0010, which is non-zero, so the result is true.
	        int tm = t1b & t2b;
	        if(tm!=0)
	            result=new Boolean(true);
	        else result=new Boolean(false);
	    }
		return result;
	}  
}
