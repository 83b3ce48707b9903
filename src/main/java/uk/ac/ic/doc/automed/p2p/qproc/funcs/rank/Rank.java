/*
 * Scales a quality rank by a keyword count as rank=(quality+kwc)/scale, keeps the result in state
 * and prints numbers with at least ten fraction digits.
 */
package uk.ac.ic.doc.automed.p2p.qproc.funcs.rank;

import java.text.NumberFormat;

import uk.ac.ic.doc.automed.p2p.qproc.funcs.Function;
import uk.ac.ic.doc.automed.p2p.qproc.funcs.FunctionException;

public class Rank extends Function{

	private static final long serialVersionUID = 389278167000013003L;
	
	private static NumberFormat fmt;
	
	public Rank(String name){
		super(name);
		// Argument 0 must be exactly a RankQual, and arguments 1 and 2 must be Integers.
		requiredArgs=new Class[]{RankQual.class,Integer.class,Integer.class};	
		if(fmt==null){
			fmt=NumberFormat.getInstance();
			fmt.setMinimumFractionDigits(10);
		}
	}
	
	public Object getLowerBound() {
		return 0;
	}
	
	public Object getUpperBound() {
		return 1;
	}
	
	public Object eval() throws FunctionException {
		preEval();
		
		Number rank=null;
		        
        Function qualFunc=(Function)args.get(0);
        int kwc=((Integer)args.get(1)).intValue();
        int scale=((Integer)args.get(2)).intValue();
        
        double rv=((Number)qualFunc.eval()).doubleValue();
        // Example: quality 0.5, kwc 2 and scale 3 give 2.5/3≈0.8333. The double cast avoids
        // integer division, so a scale of 0 yields Infinity or NaN rather than an exception.
        double rk=(rv+kwc)/(double)scale;
        rank=new Double(rk);
        
        state=rank;		
		return rank;
    }
		
	
	protected String getArgFormatted(Object arg){
		return fmt.format(arg);
	}

}
