/*
 * Named, serializable functions are built by appending arguments, which may themselves be
 * functions, and then evaluated. A subclass sets requiredArgs in its constructor and calls preEval
 * at the start of eval to check the arguments. It then stores its result in state, which toString
 * prints after the argument list. Nested Function arguments let one eval call evaluate a whole
 * tree, and clear resets a node for reuse.
 */
package uk.ac.ic.doc.automed.p2p.qproc.funcs;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;

public abstract class Function implements Serializable{
	private String name;
	protected Vector args;
	/**
	 * Exact classes expected, in order; null means any arguments are accepted.
	 */
	protected Class[] requiredArgs;
	protected Object state;
	
	public Function(String name){
		this.name=name;
	}
	
	public Object getState() {
		return state;
	}
	
	public Object getLowerBound() {
		return Double.NEGATIVE_INFINITY;
	}
	
	public Object getUpperBound() {
		return Double.POSITIVE_INFINITY;
	}

	public boolean isInitialised() {
		if(requiredArgs!=null)
			return args!=null;
		
		return true;
	}
	
	protected void validateArgs() throws FunctionException {
		if(requiredArgs!=null) {
			if(args==null) 
				throw new FunctionException("Function "+getName()+": arguments were required but none specified");
			
			if(args.size()!=requiredArgs.length)
				throw new FunctionException("Function "+getName()+": expected "+requiredArgs.length+" arguments but "+args.size()+" were required specified");					
			
			int i=0;
			for(Iterator it=args.iterator();it.hasNext();) {
				Object arg=it.next();
				Class cls=requiredArgs[i];
				// Uses exact class equality, so an instance of a subclass of the required class
				// fails, and a null argument throws NullPointerException here.
				if(!arg.getClass().equals(cls))
					throw new FunctionException("Function "+getName()+": argument "+i+" has a wrong type, should be "+cls); 					
				
				i++;
			}
		}
	}
		
	public String getName() {
		return name;
	}
	
	public Function appendArg(Object arg) {
		if(args==null)
			args=new Vector();
		
		args.add(arg);
		return this;
	}
	
	public Object getArg(int index) {
		if(args==null || index<0 || index>args.size()-1)
			return null;
		return args.get(index);
	}
	
	/**
	 * Stores the caller's Vector itself, so later appendArg, setArg or clear calls change that
	 * same Vector.
	 */
	public void setArgs(Vector args) {
		this.args = args;
	}
	
	
	public void setArg(Object arg,int index) {
		// An index past the end is ignored; a negative index with a non-null list makes Vector.set
		// throw.
		if(args==null || index>args.size()-1)
			return;
		args.set(index, arg);
	}
	
	protected void preEval() throws FunctionException{
		validateArgs();		
	}
	
	public abstract Object eval() throws FunctionException;
	
	protected String getArgFormatted(Object arg){
		return arg.toString();
	}
	
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append(name).append("(");
		if(args!=null) {
			int n=args.size();
			int i=0;
			for(Iterator it=args.iterator();it.hasNext();) {
				Object arg=it.next();
				// Nested functions print with their own toString, giving for example
				// rn(gn(...),hn(...))=value, while plain values go through this class's
				// getArgFormatted.
				if(arg instanceof Function)
					sb.append(arg.toString());
				else
					sb.append(getArgFormatted(arg));
				
				if(i<n-1)
					sb.append(",");
				i++;
			}
		}
		sb.append(")");
		if(state!=null)
			sb.append("=").append(getArgFormatted(state));
		return sb.toString();
	}
	
	public void clear() {
		if(args!=null) {
			args.clear();
			args=null;
		}
		state=null;		
	}	
}
