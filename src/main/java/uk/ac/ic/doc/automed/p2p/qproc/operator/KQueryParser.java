package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.qproc.QProcConstants;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

/**
 * This class parses K-expressions (range expressions) in queries.
 * A K-expression is formatted as fname[range-expression], where fname
 * is one of the range functions defined in QProcConstants.
 * For the function "in", a range of the form (lv,rv), [lv,rv], (lv,rv] or [lv,rv)
 * is translated to [{lv,'>'},{rv,'<'}] with '>=' / '<=' for inclusive bounds.
 */
public class KQueryParser{
//	 set up logger 
    private Logger logger=QProcLogger.getLogger();
   
    public static final String SCHEME_OPEN_BRACKET="<<";
    public static final String SCHEME_CLOSED_BRACKET=">>";
    private static final String[] misc ={"[", "]", "{", "}"};
    private static List reserved=new ArrayList();
    	
    /**
     * Fills reserved with every range function name and every logical connective from
     * QProcConstants.
     */
    static
    {
    	String[] funcs=QProcConstants.funcs;
    	//reserved words: range functions and logical connectives
        String[] lconnectives=QProcConstants.lconnectives;
        	
    	for(int i=0; i<funcs.length; i++)
    	{
    		String f=funcs[i];
        	reserved.add(f);
    	}
        for(int i=0; i<lconnectives.length; i++)
        	reserved.add(lconnectives[i]);
   	}
    	
	/**
	 * Method to parse K-Expressions in IQL queries. Not yet implemented.
	 * @param objects arg 0 the query text  
	 * @return  null if objects is null
	 * @throws NotImplementedException otherwise
	 */
	public Object[] perform(Object[] objects) throws OperatorException {
		if (objects == null)
			return null;
		// The first argument must be a String, otherwise a ClassCastException is thrown before the
		// NotImplementedException.
		String q = (String) objects[0];
		Graph result = new Graph();
		throw new NotImplementedException("Not yet implemented");
	}
      
	/** parse a K-expression and create a KRange instance from it
	 * @param kstr the textual expression containing the constraint
	 * @return the KRange, or null if kstr is null or "[]"
	 */
	public static KRange parseKExpression(String kstr) throws ParseException
	{
	    KRange kr=null;
	    if(kstr==null) return null;
   	    kstr=kstr.trim(); // get rid of spaces at both ends
   	    String fname=null; //specify the function that applies on the propositional logic expression
	    String LEFT_BRACKET="[";
	    String EMPTY="";
	    String rs=null;
		
	    int pos;
		// The function name is the text before the first "["; a string with no "[" at all makes
		// substring(0, -1) throw StringIndexOutOfBoundsException.
		if(!kstr.startsWith(LEFT_BRACKET)){
	        pos=kstr.indexOf(LEFT_BRACKET);
	      	fname=kstr.substring(0, pos); // get the range function name, e.g. cover
	      	fname=fname.trim();
	      	if(fname.equals(EMPTY))
	       	    fname=null;
	       	else
	       	    rs=kstr.substring(pos); // rs is the raw range string
		}else
	   		rs=kstr;

	    // Only the exact text "[]" yields null; "in[]" still needs a valid function and is parsed.
	    // Any other string starting with "[" has no function name and is rejected.
	    if(!kstr.equals("[]")){
	       if(fname==null)
	       	  throw new ParseException("No function name specified for "+kstr);
		   	  
		   if(!isValidFunction(fname))
		      throw new ParseException("Function "+fname+" is not valid");
		   	  
		   if(rs==null)
 	          throw new ParseException("Could not parse: "+kstr);
	       // For example "in[1,5)" gives rs "[1,5)", which becomes "[{1,'>='},{5,'<'}]".
	       if(fname.equals("in")){
		   // translate the interval to the [{lv,'>'},{rv,'<'}] format
				  rs=translate(rs);
			}
	        kr=new KRange(rs, fname);
		}
		return kr;
	}
	
	/**
	 * translate a single interval such as (lv,rv] to [{lv,'>'},{rv,'<='}];
	 * strings with more than one comma are returned unchanged
	 * @param ustr the String containing the raw range
	 */
	private static String translate(String ustr)
	{
	    String comma=",";
	      
	    // With more than one comma the string is returned unchanged. With no comma both indexes
	    // are -1, and the substring for lv below throws.
	    if(ustr.indexOf(comma)!=ustr.lastIndexOf(comma))
	       	return ustr;
	     
	    StringBuffer sb=new StringBuffer("[{"); 
	    // The first and last characters are the bounds; anything other than "(" counts as
	    // inclusive on the left and anything other than ")" as inclusive on the right.
	    String ls=ustr.substring(0, 1);
	    String rs=ustr.substring(ustr.length()-1);
	    int ind=ustr.indexOf(comma);
	    // lv and rv are copied without trimming, so spaces inside the brackets are kept.
	    String lv=ustr.substring(1, ind);
	    String rv=ustr.substring(ind+1, ustr.length()-1);
	    sb.append(lv).append(comma);
	 	
	    if(ls.equals("("))
	       	sb.append("'>'");
	    else
	       	sb.append("'>='");
	    sb.append("},{").append(rv).append(comma);
	    if(rs.equals(")"))
	       	sb.append("'<'");
	    else
	       	sb.append("'<='");
	    sb.append("}]");
	    return sb.toString();
	}
	
	/**
	 * verify if the given range function is valid against those defined in QProcConstants.java
	 * @param fname the range function name in a raw range expression
	 * @return true if fname is valid, otherwise, false
	 */
	private static boolean isValidFunction(String fname)
	{
		int num=QProcConstants.funcs.length;
		for(int i=0; i<num; i++)
		{
			// Exact, case-sensitive comparison against the function names.
			if(QProcConstants.funcs[i].equals(fname))
			  	return true;
		}
		return false;
	}
		
}
