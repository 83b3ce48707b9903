/*
 * Evaluates the tree rn=(gn+hn)/RANK_NORMALISED. In that tree gn scales qn, qn lowers tn by a term
 * that grows with an edge level, and hn maps the average computed by kn onto a fixed step. The
 * static block builds the tree once from type 9, level 1 and k 1.0 and stores its value as the
 * divisor, so later ranks for those inputs come out as 1. Each nested class keeps its last value
 * in state and formats numbers through the shared static fmt.
 */
package uk.ac.ic.doc.automed.p2p.qproc.funcs.rank;

import java.text.NumberFormat;
import java.util.Iterator;

import uk.ac.ic.doc.automed.p2p.qproc.funcs.Function;
import uk.ac.ic.doc.automed.p2p.qproc.funcs.FunctionException;

public class RankQual extends Function{
	
	private static final long serialVersionUID = 389278167000013001L;
	
	protected static final double LMAX=10.0;//length max
	protected static final double UBOUND_PHI=0.5238095238095238;
	private static final double PHI = 0.5010822510822511;
	public static final double LBOUND_RANGERANK=1.0/Math.pow(10, 4);
	protected static final Double LBOUND_RANK=0.0;
	protected static final double EPSILON=1.0/Math.pow(10, 4);
	protected static final double MIN_RANGERANK=LBOUND_RANGERANK+EPSILON;
	
	private static final int TYPE_MAX=9;
	protected static final double MAX_QTYRANK=4.50974025974026;
	protected static final double MAX_RANGERANK=1.0;
	
	private static final double PHI_P=0.0021645021645022577;
	private static final double Y_=0.49976001919846413;
	private static final double EPSILON_0=0.0002399808015358662;
	private static final double ALPHA=0.11087113030956541;
	private static final double SCALE_K=0.00023998080153588743;
	/**
	 * Stays 1.0 while the static block evaluates, so the first result there is just gn+hn; if that
	 * evaluation throws, it is set back to 1.0.
	 */
	private static double RANK_NORMALISED=1.0;
	
	private static NumberFormat fmt;
	
	static {
		RankQual rankFunc=new RankQual("rn");
		g gFunc=new g("gn");
		q qFunc=new q("qn");
		t tFunc=new t("tn");
		h hFunc=new h("hn");
		k kFunc=new k("kn");
				
		tFunc.appendArg(new Integer(TYPE_MAX));//t >= 1
		qFunc.appendArg(tFunc).appendArg(new Integer(1));//l = 1
		gFunc.appendArg(qFunc);
		kFunc.appendArg(new Double(1.0));//k=reaches 1, max. value for k_n
		hFunc.appendArg(kFunc);
		// The assembled tree is rn(gn(qn(tn(9),1)),hn(kn(1.0))).
		rankFunc.appendArg(gFunc).appendArg(hFunc);
		
		try{
			RANK_NORMALISED=((Number)rankFunc.eval()).doubleValue();
		}
		catch(Exception ex){
			ex.printStackTrace();
			RANK_NORMALISED=1.0;
		}
	}
	
	public RankQual(String name){
		super(name);
		requiredArgs=new Class[]{g.class,h.class};
		
		if(fmt==null){
			fmt=NumberFormat.getInstance();
			fmt.setMinimumFractionDigits(10);
		}		
	}
	
	public Object getLowerBound() {
		return LBOUND_RANK;
	}
	
	public Object getUpperBound() {
		return RANK_NORMALISED;
	}
	
	public Object eval() throws FunctionException {
		preEval();
		
		Number rank=null;
		        
        Function gArg=(Function)args.get(0);
        Function hArg=(Function)args.get(1);
        
        double gn=((Number)gArg.eval()).doubleValue();
        double hn=((Number)hArg.eval()).doubleValue();
        
        // A finite non-zero value divided by itself is exactly 1, so the static-block inputs give
        // the value that getUpperBound reports.
        double rk=(gn+hn)/RANK_NORMALISED;
        rank=new Double(rk);
        
        state=rank;		
		return rank;
    }
		
	protected String getArgFormatted(Object arg){
		return fmt.format(arg);
	}

	public static class g extends Function{
		private static final long serialVersionUID = 389278167000013002L;

		public g(String name){
			super(name);
			requiredArgs=new Class[]{q.class};
		}
		
		public Object eval() throws FunctionException {
			double qValue=((Number)((Function)args.get(0)).eval()).doubleValue();
			state=new Double(ALPHA*qValue);
			return state;
		}
		
		protected String getArgFormatted(Object arg){
			return fmt.format(arg);
		}
	}
	
	public static class q extends Function{
		private static final long serialVersionUID = 389278167000013003L;

		public q(String name){
			super(name);
			requiredArgs=new Class[]{t.class,Integer.class};
		}
		
		public Object eval() throws FunctionException {
			preEval();
			Function tArg=(Function)args.get(0);
	        double level=((Number)args.get(1)).doubleValue();//"level" number of edges in present e_1 \in omap			
			Double tn=(Double)tArg.eval();
			// The level is divided by LMAX, which is 10, so level 1 subtracts a tenth of the fixed
			// coefficient from tn.
			double value=(tn-0.49891774891774887*level/LMAX);
			state=new Double(value); 
			return state;			
		}
	}

	public static class t extends Function{
		private static final long serialVersionUID = 389278167000013004L;

		public t(String name){
			super(name);
			requiredArgs=new Class[]{Integer.class};
		}
		
		public Object eval() throws FunctionException {
			preEval();
			double input=((Number)args.get(0)).doubleValue();
			state=new Double(PHI*input);
			return state;			
		}
	}
	
	public static class h extends Function{
		private static final long serialVersionUID = 389278167000013005L;

		public h(String name){
			super(name);
			requiredArgs=new Class[]{k.class};
		}
		
		public Object eval() throws FunctionException {
			double kValue=((Number)((Function)args.get(0)).eval()).doubleValue();
			double d = 0;                                
            
            // These are exact comparisons, so only values equal to LBOUND_RANGERANK or
            // MIN_RANGERANK take the fixed branches. Any other positive k adds SCALE_K per unit,
            // and zero or negative k leaves d at 0. Both bound tests come before the k > 0 test
            // because both bounds are positive.
            if(kValue==LBOUND_RANGERANK){
	           d=Y_;            	
            }
            else if(kValue==MIN_RANGERANK){
            	d=0.9997600191984641;
            }
            else if(kValue > 0){
		        d = 0.9997600191984641 + kValue*SCALE_K;              	
            }
            state=new Double(d);
            return state;
		}
		
		protected String getArgFormatted(Object arg){
			return fmt.format(arg);
		}		
	}	

	public static class k extends Function{
		private static final long serialVersionUID = 389278167000013006L;

		public k(String name){
			super(name);
		}
		
		/**
		 * Averages its numeric arguments, so 0.2 and 0.4 give 0.3. Any argument exactly equal to
		 * LBOUND_RANGERANK stops the loop, and the result is that bound, not divided. With no
		 * argument list the result is 0, and an empty but non-null list gives 0/0, which is NaN.
		 */
		public Object eval() throws FunctionException {
			double r=0;
			if(args!=null){
				for(Iterator it=args.iterator();it.hasNext();){
					Number a=(Number)it.next();
					double av=a.doubleValue();
					if(av==LBOUND_RANGERANK){
						r=LBOUND_RANGERANK;
						break;
					}
					r+=av;//=accumulate previous result and the current one
				}
				if(r!=LBOUND_RANGERANK)
					r=r/(double)args.size();//the average
			}
			state=new Double(r);
			return state;			
		}
		
		protected String getArgFormatted(Object arg){
			return fmt.format(arg);
		}
	}	
}
