package uk.ac.ic.doc.automed.p2p.qproc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.ParseException;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.Util;
import uk.ac.ic.doc.automed.p2p.util.IQLToolKit;
import uk.ac.ic.doc.automed.p2p.util.matcher.StringMatcher;
import uk.ac.ic.doc.automed.wrappers.AutoMedQueryToken;
import uk.ac.ic.doc.automed.wrappers.SQLQuery;

/**
 * This class represents a domain range according to the definition of 
 * k-ranges.
 * A k-range is defined as a set of elements {ri | 1<=i<=m} where each 
 * ri has one of the following two forms:
 * <ul>
 * <li> an IQL range expressions of the form: {@code [(v1', s1'),(v2', s2'),...,(vn', sn')]}
 * <li> a tuple in simple IQL sub-language of the form:
 * {@code [v'1,v'2,...,v'n]}
 * </ul>
 * where {@code vi'} is an IQL Cell representing either a constant or the 
 * constructor {@code Void}, and {@code si'} is a String representing either the symbol {@code <} 
 * or {@code <=}.</p>
 * Both forms are also allowed to be preceded by a prefix function call with 
 * one of the following names:
 * {@code containsAll, containsAny, member, in, >, >=,<,<=, =} and +its arguments.
 * For example:
 * <pre>containsAll ['a','b','c']
 *     containsAll [10,20,30]
 * </pre>
 *  Regarding the first form, a range {@code ri} must satisfy the restriction of 
 *  k-ranges, i.e., denotes either a single countable set or a single uncountable set.
 *  A set is called countable if {@code vi'} is either {@code Void} or 
 *  a natural number for each range element {@code (vi', si')} of {@code ri} (1<=i<=m). 
 *  Otherwise it is uncountable.
 *  <p>Each range {@code ri} is represented as an IQL ASG list object.</p>
 */
public class KRange implements Serializable {

	private static final long serialVersionUID = 389278167000052002L;
	

	private ASG rangeDef = null;
	private String fname;
	
	private boolean caseSensitive = false;
	
	/**
	 * Derived state is transient. After deserialisation, analysed is false and the next accessor
	 * recomputes it from rangeDef.
	 */
	private transient boolean analysed = false;
	private transient int size = 0;
    /**
     * Caches filled on first use and never cleared. A later setCaseSensitive does not change them.
     */
    private transient String toString;
    private transient String toRawString;
    
    private transient List ranges;
    private transient int type = -1;
    private transient Object[][] rangeArr;
    
    private transient boolean leftBounded;
    private transient boolean rightBounded;
	
	

    public static final String EMPTY_RANGE = "[]";
	
	public static final String GREATERTHAN = ">";
	public static final String GREATERTHANEQUAL = ">=";
	public static final String LESSTHAN = "<";
	public static final String LESSTHANEQUAL = "<=";
    
	public static final String EQUAL = "=";
	
	public static final String VALLIST = "{}";
	
	public static final String COMPOUND = "compound";
	
    public static final String CONTAINSALL = "containsAll";
    public static final String CONTAINSANY = "containsAny";
    public static final String MEMBER = "member";
    public static final String IN = "in";
    
    private static final String NLINE = "\n";
    
    
    
    /**
     * 0.0 means no similarity was computed. -1.0 means an empty or missing k-range.
     */
    public static final double KRANGE_NOT_SPECIFIED = 0.0;
    public static final double KRANGE_NOT_MATCH = -1.0;
    
    
    /**
     * Bit flags summed by getType. One of NUMERIC/STRING, one of COUNTABLE/UNCOUNTABLE, and at
     * most one of BOUNDED/SINGLE_BOUNDED.
     */
    public static final int TYPE_COUNTABLE = 1;
    public static final int TYPE_UNCOUNTABLE = 2;
    public static final int TYPE_NUMERIC = 4;
    public static final int TYPE_STRING = 8;
    public static final int TYPE_BOUNDED = 16;
    public static final int TYPE_SINGLE_BOUNDED = 32;
    
    
    
	public KRange(String rangeDefStr, String fname) throws ParseException{
		this(new ASG(rangeDefStr), fname);
	}
	
	
	public KRange(String rangeDefStr) throws ParseException{
		this(new ASG(rangeDefStr), null);
	}
	
		
	/**
	 * Constructs a k-range object. 
	 * @param rangeDef the definition of the range as IQL expression
	 * @param fname the function name of the function invocation
	 * that precedes the range definition.
	 * null if not used.
	 */
	public KRange(ASG rangeDef, String fname){
		this.rangeDef = rangeDef;
		this.fname = fname;
	}
	
	
	public ASG getRangeDef(){
		return rangeDef;
	}
	
	
	public void setCaseSensitive(boolean caseSensitive){
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Returns the k-range as a predicate of variable {varName} with the same name 
	 * as the prefix function.
	 * @param varName the name of the predicate variable
	 * @return the k-range as a predicate of variable {varName} with the same name 
	 * as the prefix function expressed as a list of IQL cells
	 */
	public List getAsFunctions(String varName){
		return getAsFunctions(varName, null);
	}
	
	
	
	public List getAsFunctions(String varName, String hdmType){
		
		// Only the first range of the k-range is turned into predicates.
		Object[][] arr = getRangeAsArr();
		List iqlFuncs = new ArrayList();
		
		if(arr != null){
			Object[] rg = arr[0];
			String lvar = varName+"_f0";
			
			//IQL value types: 11 integer, 12 float, 13 string
			int type = 13;
			
			//use the given hdm type if not null
			if(hdmType != null) type = QProcToolKit.hdm2IQLType(hdmType);
			
			if(isValueList(rg)){
				
				Collection lvals = (Collection)rg[0];
				
				//first analyse the single values of the range
				
				ArrayList cvals = new ArrayList();
				int dtype = 0;
				Iterator it = lvals.iterator();
				while(it.hasNext()){
					Object val = it.next();
					
					//determine the value type
					dtype = 13;
					// Without an hdm type, each Cell takes the type of its own value. With an hdm
					// type, values of another type are converted to it.
					if(val instanceof Integer || val instanceof Long) dtype = 11;
					else if(val instanceof String) dtype = 13;
				    else dtype = 12;
					String v = val.toString();
					
					//if a hdm type was given perform conversion if necessary
					if(hdmType != null && type != dtype) {
						v = QProcToolKit.convertValue(v, dtype, type);
					}
					//getting the default type if no hdm type given
					else if(hdmType == null){
						type = dtype;
					}
					
					Cell vc = new Cell(type, v);
					cvals.add(vc);
				}
				
				Cell asgl = ASG.toASGList(cvals).root();
				
				// The default is written back to the field. Later calls of getFunctionName,
				// toString and isValueListFunction see containsAny.
				if(fname == null) fname = CONTAINSANY;
			                    		
				if(fname.equals(CONTAINSANY)){
					
					//Gen _f0 <<[cvals..]>>
					Cell gen = new Cell(1, new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar)), 
															  asgl);
					Cell c1 = null;
					Cell c2 = null;
					
					if(type == 13 && !caseSensitive) {
						c1 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, varName));
					    c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar));
					}
					else {
						c1 = new Cell(7, varName);
						c2 = new Cell(7, lvar);
					}
					                      
					Cell containsf =                      
					new Cell(1, new Cell(1, new Cell(8, "contains"),c1), c2);
					
					iqlFuncs.add(gen);
					iqlFuncs.add(containsf);
				}
				else if(fname.equals(CONTAINSALL)){
					
					Cell c1 = null;
					Cell c2 = null;
					if(type == 13 && !caseSensitive) {
						
						c1 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, varName));
					    c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar));
					}
					else {
						c1 = new Cell(7, varName);
						c2 = new Cell(7, lvar);
					}
					                        
					Cell parg =
                        new Cell(1, new Cell(8, "contains"), c1);
                                                                                                                     
                    parg = 
                    		new Cell(1, parg, c2);  
                     
                    //not(member(LComp(Gen _f0 [vals..]) contains(..), False))
                    Cell f =
						new Cell(1, new Cell(8, "not"),
								new Cell(1, 
										new Cell(1, new Cell(8, MEMBER),
												new Cell(1,
														new Cell(1, new Cell(9, "LComp"), 
																new Cell(1, 
																		new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar)), 
																		 asgl)),
														new Cell(1,
																new Cell(1, new Cell(8, "contains"),c1),
																 c2))),
										new Cell(6, "False")));        
					
					iqlFuncs.add(f);
				}
				else if(fname.equals(MEMBER)){
					
					//Gen _f0 <<[cvals..]>>
					Cell gen = new Cell(1, new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar)), 
															  asgl);
					Cell c1 = null;
					Cell c2 = null;
					
					if(type == 13 && !caseSensitive) {
						c1 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, varName));
					    c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar));
					}
					else {
						c1 = new Cell(7, varName);
						c2 = new Cell(7, lvar);
					}
					                      
					Cell containsf =                      
					new Cell(1, new Cell(1, new Cell(8, "contains"),c1), c2);
					
					iqlFuncs.add(gen);
					iqlFuncs.add(containsf);
					
				}
				//comparison against the first value of the list
				else if(fname.equals(EQUAL) || fname.equals(GREATERTHAN) || fname.equals(GREATERTHANEQUAL)
						|| fname.equals(LESSTHAN) || fname.equals(LESSTHANEQUAL)){
					// Comparison functions use only the first value of the list.
					Cell val = (Cell)cvals.iterator().next(); 
				    
				    Cell c1 = null;
				    Cell c2 = null;				    
					Cell gen = null;
				    
				    // For case-insensitive strings the constant is bound to lvar by a generator,
				    // so that lowerCase can be applied to both sides. Otherwise the variable is
				    // compared with the constant cell directly.
				    if(type == 13 && !caseSensitive){
				    	//Gen _f0 ['"+val+"']
				    	gen = new Cell(1, new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar)), 
						  asgl);
				    	c1 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, varName));
				        c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar));                    
				        
				    }
				    else{
				    	c1 = new Cell(7, varName);
				    	c2 = val;
				    }
				    if(gen != null)  iqlFuncs.add(gen);
				    
				    Cell f =                      
						new Cell(1, 
								new Cell(1, 
										new Cell(8, "("+fname+")"),
										c1)
								, c2);
                    
					iqlFuncs.add(f);
				}
				
			}
			else {
				
				Cell c1 = null;
				Cell c2 = null;
				Cell gen = null;
				Cell v = null;
				
				ArrayList cvals = null;
				
				AutoMedQueryToken lsign = (AutoMedQueryToken)rg[0];
				Object lval = rg[1];
				
				AutoMedQueryToken usign = (AutoMedQueryToken)rg[2];
				Object uval = rg[3];
				
				// The value type is taken from the lower bound, or from the upper bound when the
				// lower one is Void.
				Object vo = (!lval.equals("Void"))?lval:uval;
				
				int dtype = 13;
				
				if(vo instanceof Integer || vo instanceof Long) dtype = 11;
				else if(vo instanceof String) dtype = 13;
				else dtype = 12;
				
				//perform conversion if necessary
				if(hdmType != null && type != dtype) {
					String vstr = null;
					if(!lval.equals("Void")) {
						vstr = lval.toString();
						vstr = QProcToolKit.convertValue(vstr, dtype, type);
						lval = vstr;
					}
					
					if(uval != null && !uval.equals("Void")){
						vstr = uval.toString();
						vstr = QProcToolKit.convertValue(vstr, dtype, type);
						uval = vstr;	
					}
				}
				else if(hdmType == null){
					type = dtype;	
				}
				
				
				if(!lval.equals("Void")){
					v = new Cell(type, lval.toString());
					if(type == 13 && !caseSensitive){
						cvals = new ArrayList();
						cvals.add(v);
						Cell asgl = ASG.toASGList(cvals).root();
						gen = new Cell(1, new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar)), 
								  asgl);
						c1 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, varName));
				    	c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar));
					}
					else{
						c1 = new Cell(7, varName);
						c2 = v;
					}
					
					if(gen != null)  iqlFuncs.add(gen);
					
					Cell lf = new Cell(1, 
										new Cell(1, 
												new Cell(8, "("+lsign.toString()+")"),
												c1),
												c2);
					
					iqlFuncs.add(lf);
				}
				// The upper bound gets its own generator variable, _f1, so it does not clash with
				// _f0 of the lower bound. c1 is kept from the lower-bound step.
				if(uval != null && !uval.equals("Void")){
					 c2 = null;
					 gen = null;
					 v = new Cell(type, uval.toString());
					 String lvar1 = varName+"_f"+1;
					if(type == 13 && !caseSensitive){
						cvals = new ArrayList();
						cvals.add(v);
						Cell asgl = ASG.toASGList(cvals).root();
						gen = new Cell(1, new Cell(1, new Cell(9,"Gen"), new Cell(7, lvar1)), 
								  asgl);
						c2 = new Cell(1, new Cell(8, "lowerCase"), new Cell(7, lvar1));
					}
					else c2 = v;
					
					if(gen != null)  iqlFuncs.add(gen);
					
					Cell uf = new Cell(1, 
							new Cell(1, 
									new Cell(8, "("+usign.toString()+")"),
									c1),
									c2);

					iqlFuncs.add(uf);
				}
			}
		}
		
		// Callers get null, not an empty list, when no predicate was produced.
		return (iqlFuncs.isEmpty())?null:iqlFuncs;
	}
	
	
	
	public String getFunctionName(){
		return fname;
	}
	
	
	/**
	 * Only arithmetic functions have a predicate token. Anything else gives null.
	 */
	public AutoMedQueryToken getFunctionToken(){
		if(isArithmeticFunction()){
			return IQLToolKit.getPredicateToken(fname);
		}
		return null;
	}
	
	
	private void analyse(){
		// A compound k-range holds KRange objects in ranges, added by add(), so there is nothing
		// to parse. analysed stays false.
		if(isCompound()) return;	
			
			ranges = new ArrayList();
			
			Cell c = rangeDef.root();
			// Walks the nested application chain. At each level the right child is a range and the
			// chain continues down c.l().r(). The last cell, which is not a function application,
			// is the final range.
			for(; c.l().l().isFunction(); c = c.l().r()){
				Cell rg = c.r();
				ranges.add(rg);
			}
			ranges.add(c);
			
			boolean countable = true;
			leftBounded = true;
			rightBounded = true;
			
			for(Iterator it = ranges.iterator(); it.hasNext();){
				Cell rg = (Cell)it.next();
				List elements = ASG.fromASGList(rg);
				
				//the first number as there is no handling of ranges with string limits
				Cell first = null;
				String firstSign = null;
				List valuesDescr = new ArrayList();
				
				for(Iterator iter = elements.iterator(); iter.hasNext();){
					Cell ce = (Cell)iter.next();
					if(ce.representsTuple() == 1){
						type = ce.r().tag();
						size++;
					}
					else{
						Cell cel = ce.l();
						if(ce.r() != null){
							if(cel.r().isConstant()){
								if(ce.representsPair()){
									Cell cv = cel.r();
									type = cv.tag();
									
									//cannot calculate the range size in case of
									//characters or reals
									if(cv.isFloat() || cv.isString()) {
										countable = false;
										if(cv.isFloat()){
											Cell csign = ce.r();
											if(firstSign == null) firstSign = Util.replaceAll(csign.text(), "'", "");
										}
										continue;
									}
									
									Cell csign = ce.r();
								
									// The first integer bound in a range is taken as the lower
									// one. Only the second bound adds to size, so a range with a
									// single integer bound contributes nothing.
									if(first == null){
										first = cv; 
										firstSign = Util.replaceAll(csign.text(), "'", "");
										continue;
									}
									else {
										long sv = cv.getInt();
										long fv = first.getInt();
										
										String secondSign = Util.replaceAll(csign.text(), "'", "");
										
										if(firstSign.equals(GREATERTHAN)){
											if(secondSign.equals(LESSTHAN)){
												// Integer size of a bounded range from its two
												// bounds. '>3' with '<7' gives 7-3-1 = 3 (4, 5, 6).
												// '>=3' with '<=7' gives 5. size accumulates over
												// every range of the k-range.
												size += Math.abs(sv-fv)-1;
											}
											else if(secondSign.equals(LESSTHANEQUAL)){
												size += Math.abs(sv-fv);
											}
											else
												throw new InconsistentException("Illegal upper range sign: "+secondSign);
										}
										else if(firstSign.equals(GREATERTHANEQUAL)){
											if(secondSign.equals(LESSTHAN)){
												size += Math.abs(sv-fv);
											}
											else if(secondSign.equals(LESSTHANEQUAL)){
												size += Math.abs(sv-fv)+1;
											}
											else
												throw new InconsistentException("Illegal upper range sign: "+secondSign);
										}
										else
											throw new InconsistentException("Illegal lower range sign: "+firstSign);
									}
								}
							}
							//can be a Void constructor as well
							else{
								
								if(cel.r().isConstructor("Void")){
									countable = false;
									// A Void seen before any sign marks the lower end as open.
									// After a sign, it marks the upper end. Both flags start true
									// for each analysis.
									if(firstSign == null) leftBounded = false;
									else rightBounded = false;
								}
							}
						}
						//single valued element: non-range element 
						else{
							type = ce.tag();
							size++;
						}
					}
					
				}
			}
                        
			// Any float, string or Void bound anywhere zeroes the size, so isCountable() is false
			// for the whole k-range.
			if(!countable) size = 0;
			
			analysed = true;
	}
	
	/**
	 * Value-range functions include 'in' but not '='.
	 */
	public boolean isValueRange(){
		boolean tf = false;
		if(fname != null) 
			tf = (fname.equals(IN) || fname.equals(GREATERTHAN) || fname.equals(GREATERTHANEQUAL)
					|| fname.equals(LESSTHAN) || fname.equals(LESSTHANEQUAL));
		return tf;
	}
	
	
	public boolean isInFunction(){
		return (fname != null)?fname.equals(IN):false;
	}
	
	public boolean isLowerBoundFunction(){
		if(fname != null) 
			if((fname.equals(GREATERTHAN) || fname.equals(GREATERTHANEQUAL)))
				return true;
		return false;
	}
	
	public boolean isUpperBoundFunction(){
		if(fname != null) 
			if((fname.equals(LESSTHAN) || fname.equals(LESSTHANEQUAL)))
				return true;
		return false;
	}
	
	public boolean isEqualFunction(){
		return (fname != null)?fname.equals(EQUAL):false;
	}
	
	
	
	public boolean isEmpty(){
		boolean empty = false;
    	if(rangeDef == null || rangeDef.equals(ASG.emptyList())) empty = true;
    	return empty;
    }
	
	 /**
	  * Anything not typed as a string counts as numeric.
	  */
	 public boolean isNumeric(){
		 return (!isString());
	 }
	 
	 public boolean isInteger(){
		 if(! analysed) analyse();
		 return (type == 11);
	 }
	 
	 public boolean isFloat(){
		 if(! analysed) analyse();
		 return (type == 12);
	 }
	 
	 
	 public boolean isString(){
		 if(! analysed) analyse();
		 return (type == 13);
	 }
	 
	 
	 public boolean isCountable(){
		 if(! analysed) analyse();
		 // Countable means a positive size. A range such as '>3','<4' has size 4-3-1 = 0 and is
		 // reported as uncountable.
		 return (size > 0);
	 }
	 
	 public int size(){
		 if(! analysed) analyse();
		 return size;
	 }
	
	
	 /**
	  * Returns a String that exactly represents this k-range. It forms the range
	  * list by concatenating the String representation of each range 
	  * separating the ranges with the newline character (\n).
	  */
    public String toStringRaw(){
    			if(! analysed) analyse();
    			if(toRawString == null){
    			StringBuffer sb = new StringBuffer();
			
				if(this.fname != null) {
					sb.append(this.fname+" ");
				}
			
	        	int num = ranges.size();
				int i = 0;
				for(Iterator it = ranges.iterator(); it.hasNext();){
					// The function name comes first, then each range, one per line.
					sb.append(it.next()+"").append(((i<(num-1))?NLINE:"")); 
					i++;
				}
	        	toRawString = sb.toString();
				}    		
    	return toRawString;
    }
    
    
    
    /**
	  * Returns a readable String for this k-range, listing range bounds
	  * as value:sign pairs and separating the ranges with the newline
	  * character (\n).
	  */
   public String toStringFriendly(){
   			if(! analysed) analyse();
   			if(toString == null){
   				
   			StringBuffer rgsb = new StringBuffer();
   			
			if(fname != null && !isCompound()) {
				rgsb.append(fname+" ");
			}

			// Compound k-ranges print their parts raw, separated by spaces, without the COMPOUND
			// prefix.
			if(isCompound()) {
				int s = ranges.size();
				for(int i = 0; i < s; i++){
					KRange rg = (KRange)ranges.get(i);
					rgsb.append(rg.toString()).append((i < (s - 1))?" ":"");
				}
			}
			else {

	        	int num = ranges.size();
				int i = 0;
				for(Iterator it = ranges.iterator(); it.hasNext();){
					
					Cell rg = (Cell)it.next();
					List elements = ASG.fromASGList(rg);
					
					StringBuffer sb = new StringBuffer();
					for(Iterator iter = elements.iterator(); iter.hasNext();){
						Cell ce = (Cell)iter.next();
						Cell cel = ce.l();
						if(ce.representsTuple() == 1){
							Cell cv = ce.r();
							sb.append(cv.toString());
						}
						//members grouped by function
						else if(ce.r() != null){
							String rstr = ce.r().text();
							if(rstr.indexOf("'") > -1){
								rstr = Util.replaceAll(rstr, "'", "");
							}
							if(isArithmeticFunction(rstr)){
								if(cel.r().isConstant()){
									if(ce.representsPair()){
										Cell cv = cel.r();
										
										AutoMedQueryToken st = IQLToolKit.getPredicateToken(rstr);
										
										Object v = null;
										if(cv.isString()) v = cv.text();
										else if(cv.isNumberType()) {
											if(cv.isFloat())
												v = new Double(cv.getFloat());
											else v = new Long(cv.getInt());
										}
										
										if(sb.length() > 0) sb.append(",");
										
										sb.append(v.toString()).append(":").append(st.toString());
										
									}
								}
								//Void constructor
								else{
									// Void bounds print nothing.
									if(cel.r().isConstructor("Void")){
										
									}
								}
							}
							else{
								sb.append(ce.toString());
							}
						}
						//else single value
						else{
							sb.append(ce.toString());
						}
						
						sb.append((i<(num-1))?",":""); 
					}
					
					rgsb.append(sb).append((i<(num-1))?NLINE:""); 
					i++;
				}
			}
			toString = rgsb.toString();
   			}
   	return toString;
   }
   
   
   public String toString(){
	   return toStringRaw();
   }
    
    
    public boolean isMemberOf(double testVal){
    	if(! analysed) analyse();
    	
    	boolean member = false;
    	
    	// Ranges are alternatives: the loop stops at the first range that accepts the value.
    	// Within a range, every bound must hold, while listed values match if any one is equal.
    	// Example: '>3','<=7' accepts 5 and rejects 8.
    	for(Iterator it = ranges.iterator(); it.hasNext() && member == false;){
			Cell rg = (Cell)it.next();
			
			List elements = ASG.fromASGList(rg);
			
			for(Iterator iter = elements.iterator(); iter.hasNext();){
				Cell ce = (Cell)iter.next();
				Cell cel = ce.l();
				if(ce.representsTuple() == 1){
					member = equal(ce, testVal);
					if(member)
						break;
				}
				//members grouped by function
				else if(ce.r() != null){
					if(cel.r().isConstant()){
						if(ce.representsPair()){
							Cell cv = cel.r();
							
							if(cv.isFloat() || cv.isInteger()){
								String sign = Util.replaceAll(ce.r().text(), "'", "");
								
								double v = 0.0;
								if(cv.isFloat())
									v = cv.getFloat();
								else v = cv.getInt();
								if(sign.equals(LESSTHAN)){
									member = (testVal < v);
								}
								else if(sign.equals(LESSTHANEQUAL)){
									member = (testVal <= v);
								}
								else if(sign.equals(GREATERTHAN)){
									member = (testVal > v);
								}
								else if(sign.equals(GREATERTHANEQUAL)){
									member = (testVal >= v);
								}
								else
									throw new InconsistentException("Illegal range sign: "+sign);
								
								if(!member) break;
							}
							else
								throw new InconsistentException("Illegal test value type "+testVal+". Expected a numeric value!");
							
						}
					}
					
					//Void constructor
					else{
						if(cel.r().isConstructor("Void")){
						}
					}
				}
				//else single value
				else{
					member = equal(ce, testVal);
					if(member)
						break;
				}
			}
    	}
    	
    	return member;
    }
    
    
    private boolean equal(Cell ce, double testVal){
    	
    	String vstr = (ce.representsTuple() == 1)?ce.r().text():ce.text();
    	boolean equality = false;
    	try{
    		// An element whose text is not a number never equals the test value.
    		double v = Double.parseDouble(vstr);
    		equality = (testVal == v);
    	}
    	//non-numeric element: not equal
    	catch(NumberFormatException ex){
    		ex.printStackTrace();			
    		equality = false;
    	}
    	
    	return equality;
    }
    
    
    private boolean equal(Cell ce, String testVal, boolean cs){
    	
    	String vstr = (ce.r() != null)?ce.r().text():ce.text();
    	boolean equality = false;
        
        // Quotes are stripped before comparing, so a quote inside the value itself is removed too.
        vstr = Util.replaceAll(vstr, "'", "");	//dangerous as ' can be part of a string but OK for now
        
        if(cs) equality = testVal.equals(vstr);
        else equality = testVal.equalsIgnoreCase(vstr);
        
    	return equality;
    }
    
   
    public boolean isMemberOf(String testVal, boolean cs){
    	if(! analysed) analyse();
    	
    	boolean member = false;
    	
    	for(Iterator it = ranges.iterator(); it.hasNext() && member == false;){
			Cell rg = (Cell)it.next();
			
			List elements = ASG.fromASGList(rg);
			
			for(Iterator iter = elements.iterator(); iter.hasNext();){
				
				Cell ce = (Cell)iter.next();
				Cell cel = ce.l();
				if(ce.representsTuple() == 1){
					member = equal(ce, testVal, cs);
					
					if(member)
						break;
				}
				//members grouped by function
				else if(ce.r() != null){
					if(cel.r().isConstant()){
						if(ce.representsPair()){
							Cell cv = cel.r();
							if(cv.isString()){
								String sign = Util.replaceAll(ce.r().text(), "'", "");
								String v = cv.text();
								v = Util.replaceAll(v, "'", "");
								// Bound comparisons are always case-sensitive. cs only affects
								// equality with listed values.
								int compare = testVal.compareTo(v);
									
								if(sign.equals(LESSTHAN)){
									member = (compare<0);
								}
								else if(sign.equals(LESSTHANEQUAL)){
									member = (compare<=0);
								}
								else if(sign.equals(GREATERTHAN)){
									member = (compare>0);
								}
								else if(sign.equals(GREATERTHANEQUAL)){
									member = (compare >= 0);
								}
								else
									throw new InconsistentException("Illegal range sign: "+sign);
								
								if(!member) break;
							}
							else
								throw new InconsistentException("Illegal test value type "+testVal+". Expected a string value!");
						}
					}
					
					
					//Void constructor
					else{
						if(cel.r().isConstructor("Void")){
						}
					}
				}
				//else single value
				else{
					member = equal(ce, testVal, cs);
					if(member)
						break;
				}
			}
    	}
    	return member;
    }
    
    
    public String getRangeAsString(){
    	
    	Object[][] rangeArr = getRangeAsArr();
						
		Object[] ra = (rangeArr != null)?rangeArr[0]:null;
		StringBuffer sb = new StringBuffer();
		
		// A value list is printed comma-separated. Otherwise all raw ranges are printed, one per
		// line.
		if(ra != null && isValueList(ra)){
			List listOfValues = (List)ra[0];
		
			int num = listOfValues.size();
    		int i = 0;
    		for(Iterator it = listOfValues.iterator(); it.hasNext();){
    			sb.append(it.next().toString()).append(((i<(num-1))?",":"")); 
    			i++;
    		}
		}
		else{
			int num = ranges.size();
    		int i = 0;
    		for(Iterator it = ranges.iterator(); it.hasNext();){
    			sb.append(it.next()+"").append(((i<(num-1))?NLINE:"")); 
    			i++;
    		}
		}
		return sb.toString();
    }
    
    /**
     * Expresses this k-range in terms of arrays. Each range is represented as an array
     * of one of the forms: 
     * <br> 1. {@code range -> <Tl,vl,Tu,vu>}
     * <br> 2. {@code range -> {vl., vl.., vl...}}
     * A bound that is not given by the range is left null. Ranges without
     * a lower bound are not included.
     *
     * @return the range as array
     */
    public Object[][] getRangeAsArr(){
    	if(! analysed) analyse();
    	
    	if(rangeArr == null){
        
    	Collection rcol = new ArrayList();
    	
		if(isCompound())
		{
			System.err.println("getRangeAsArr() - not yet implemented for compound k-range");
		}
    	else{
	    	for(Iterator it = ranges.iterator(); it.hasNext();){
				Cell rg = (Cell)it.next();
				List elements = ASG.fromASGList(rg);
				
				//<Tl,vl,Tu,vu>, Tl/u -> >, <, =, >= or <=,vl-> Long/Double/String
				Object[] robj = new Object[4];
				
				List valList = null;
												
				for(Iterator iter = elements.iterator(); iter.hasNext();){
					
					Cell ce = (Cell)iter.next();
					Cell cel = ce.l();
					if(ce.representsTuple() == 1){
						if(valList == null) valList = new ArrayList();
						Cell cv = ce.r();
						updateList(cv, valList);
						
					}
					//members grouped by function
					else if(ce.r() != null){
						String rstr = ce.r().text();
						if(rstr.indexOf("'") > -1){
							rstr = Util.replaceAll(rstr, "'", "");
						}							
						
						if(isArithmeticFunction(rstr)){
								
							if(cel.r().isConstant()){
								if(ce.representsPair()){
									Cell cv = cel.r();								
									AutoMedQueryToken st = IQLToolKit.getPredicateToken(rstr);
									Object v = null;
									if(cv.isString()) v = cv.text();
									else if(cv.isNumberType()){
										if(cv.isFloat())
											v = new Double(cv.getFloat());
										else v = new Long(cv.getInt());
									}
									
									// '<' and '<=' fill the upper slots 2 and 3. '>' and '>=' fill
									// the lower slots 0 and 1. A Void end leaves its slots null.
									if(rstr.equals(KRange.LESSTHAN) || rstr.equals(KRange.LESSTHANEQUAL)){
										robj[2] = st;
										robj[3] = v;
									}
									else if(rstr.equals(KRange.GREATERTHAN) || rstr.equals(KRange.GREATERTHANEQUAL)){
										robj[0] = st;
										robj[1] = v;										
									}
									else
										throw new InconsistentException("Illegal range sign: "+rstr);
								}
							}
							else { //Void constructor
								if(cel.r().isConstructor("Void")){
								}
							}
						}
						//range definition
						else{
							if(valList == null) valList = new ArrayList();
							updateList(ce, valList);
						}
					}
					else{//non-range value
						if(valList == null) valList = new ArrayList();
						updateList(ce, valList);
					}
				}
				// Plain values in a range replace the bound array with a one-slot array holding
				// the value list. Any bounds read from the same range are dropped.
				if(valList != null){
					robj = new Object[1];
					robj[0] = valList;	
				}
				// Only ranges with a lower bound or a value list are kept. If none are kept,
				// rangeArr stays null and later calls rebuild it.
				if(robj[0] != null) rcol.add(robj);
	    	}
	    	if(rcol.size() > 0){
	    		rangeArr = new Object[rcol.size()][];
	    		rcol.toArray(rangeArr);
	    	}
    	}
    	}
    	
    	return rangeArr;
	}
    
    
    /**
     * A cell that is neither a string nor a number adds null, which keeps list positions aligned
     * with the elements.
     */
    private void updateList(Cell ce, List l){
    	Object v = null;
    	if(ce.isString()) 
			v = ce.text();
		else if(ce.isNumberType()){
			if(ce.isFloat())
				v = new Double(ce.getFloat());	
			else v = new Long(ce.getInt());
		}
    	
    	l.add(v);	
    }
    
    

    public boolean isValueList(Object[] rangeObj){
    	// Slot 0 holds a Collection for a value list, or the lower-bound token for a bound range.
    	return (rangeObj[0] != null && rangeObj[0] instanceof Collection);
    }
	
	
    public static boolean isArithmeticFunction(String fname){
    	boolean tf = false;
    	
    	// '=' counts as arithmetic here, unlike in isValueRange.
    	if(fname != null)
    	tf = (fname.equals(GREATERTHAN) ||
    			fname.equals(GREATERTHANEQUAL) ||
    			fname.equals(LESSTHAN) ||
    			fname.equals(LESSTHANEQUAL) ||
    			fname.equals(EQUAL)
    			);
    			
		return tf;
    }
    
    
    public static boolean isValueListFunction(String fname){
    	boolean tf = false;
    	
    	if(fname != null)
    	tf = (fname.equals(CONTAINSALL) ||
    			fname.equals(CONTAINSANY) ||
    			fname.equals(MEMBER));
    			
		return tf;
    }
    
    public boolean isValueListFunction(){
    	if(! analysed) analyse();
    	
    	boolean tf = false;
    	
    	if(fname != null){    		
    		tf = KRange.isValueListFunction(fname);
    	}
    	else{
    		Object[][] arr = getRangeAsArr();
    		tf = arr != null && isValueList(arr[0]);
    	}
    	
    	return tf;
    }
    
    /**
     * Equality holds for '=' and for every value-list function.
     */
    public static boolean isEqualCheck(String fname){
    	
    	boolean tf = false;
    	
		if(fname != null) 
			tf = (fname.equals(EQUAL));
		if(!tf){
			tf = isValueListFunction(fname);
		}
		return tf;
    }
    
    
    public boolean isArithmeticFunction(){
    	return isArithmeticFunction(fname);
    }
    
    public boolean isEqualCheck(){
    	return isEqualCheck(fname);
    }
    
    /**
     * Returns a number indicating the range type. It is produced by the intersection of the 
     * following attributes
     *<ul>
     *<li>numeric (bitwise 4) or string (bitwise 8)
     *<li>countable (bitwise 1) or uncountable (bitwise 2)
     *<li>bounded on both sides (bitwise 16) or only on one side (bitwise 32)
     *</ul>
     * 
     * @return a number indicating the range type
     */
    public int getType(){
    	
    	if(! analysed) analyse();
    	
    	int t = 0;
    	
    	t = (isNumeric())?TYPE_NUMERIC:TYPE_STRING;
    	boolean countable = isCountable();
    	if(countable)
    		t += TYPE_COUNTABLE;
    	else
    		t += TYPE_UNCOUNTABLE;
    	    	
    	// Both flags are true unless analyse saw a Void. Example: an integer range with both
    	// bounds gives 4+1+16 = 21. A string range with one Void gives 8+2+32 = 42.
    	if(leftBounded && rightBounded) t += TYPE_BOUNDED;
    	else if(!leftBounded && !rightBounded){
    		//countable unbounded e.g. [1,2,3..]
    		//uncountable unbounded e.g. ['a','b','c'...]
    		if(countable) t+= TYPE_BOUNDED;
    	}
    	else t += TYPE_SINGLE_BOUNDED;

    	return t;
    }
    
    /**
     * Estimates the similarity between the given k-range with the parameter k,
     * using Jaccard's coefficient, provided a suitable StringMatcher is specified
     * to deal with the case of matching string k-ranges.
     * In the case of string ranges, matching will make use of the text in both end 
     * points of the range, unless one of the ends is undefined in which case only
     * the one with the defined value will be used. In the case where both limits
     * are undefined the k-range is assumed to represent all possible strings.
     * 
     *  @param kr the given k-range 
     *  @param m the string matcher to be used in the case of string ranges
     *  @return the similarity, or {@link #KRANGE_NOT_MATCH} if either k-range is empty
     */
    public double match(KRange kr, StringMatcher m){
    	// An empty k-range on either side cannot be compared.
    	if(isEmpty() || (kr == null) || kr.isEmpty()) return KRANGE_NOT_MATCH;
    	
    	
    	double d = KRANGE_NOT_SPECIFIED;
    	
    	boolean cs = (m != null)?m.isCaseSensitive():false;
    	
    	int mt = getType();
    	int yt = kr.getType();
    	
    	//common type attributes
    	int ct = mt & yt;
    	boolean typeNum = ((ct & TYPE_NUMERIC) == TYPE_NUMERIC);
    	
    	boolean typeString = (!typeNum)?((ct & TYPE_STRING) == TYPE_STRING):false;
    	
    	
    	if(!typeNum && !typeString) return d;
    	
    	
    	Object[][] marr = getRangeAsArr();
    	Object[][] yarr = kr.getRangeAsArr();
    	
    	
    	//only the first range of each k-range is used
    	Object[] mr = getBoundArr(marr[0]);
    	Object[] yr = kr.getBoundArr(yarr[0]);
    	
    	boolean mvl = isValueList(mr);
    	boolean yvl = isValueList(yr);
    	
    	
        
        //countable value list
    	if((ct & TYPE_COUNTABLE) == TYPE_COUNTABLE){
        	
        	//ms = # of elements in first range, etc.
        	double ms = size();
        	double ys = kr.size();
        	
        	int ccount = 0;
        	
        	if(mvl && yvl){
        		Collection ml = (Collection)mr[0];
        		Collection yl = (Collection)yr[0];
        		
        		//for each value in the first list
        		Iterator mit = ml.iterator();
        		while(mit.hasNext()){
        			
        			Object mv = mit.next();
        			//and check each y for match
        			Iterator yit = yl.iterator();
        			while(yit.hasNext()){
        				Object yv = yit.next();
        				
        				if(typeString && m != null){
        					if(m.perform(mv.toString(), yv.toString()) > -1) 
        						ccount++;
        				}
        				else{
        					if(mv.equals(yv)) ccount++;
        				}
        			}
        		}
        		
        		
        		// Jaccard's coefficient on counts. {1,2,3} against {2,3,4} gives ccount=2 and
        		// 2/(3+3-2) = 0.5. With a matcher, every pair the matcher accepts is counted.
        		if(ccount > 0) d = ccount/(ms + ys - ccount);
        		
        		
        	}
        	//m vl y r
        	else if(mvl){
        		Collection ml = (Collection)mr[0];
        		
        		Object ylower = yr[1];
        		Object yupper = yr[3];
        		
        		AutoMedQueryToken ylsign = (AutoMedQueryToken)yr[0];
        		AutoMedQueryToken yusign = (AutoMedQueryToken)yr[2];
        		
        		if(typeNum){
        			Number ydlower = (Number)ylower;
        			Number ydupper = (Number)yupper;
        			// The size of y becomes the width of its bounds. For '>=10','<=20' this is 10,
        			// not 11.
        			ys = (ydupper != null && ydlower != null)?ydupper.doubleValue() - ydlower.doubleValue():KRange.alpha;
        			
        		Iterator mit = ml.iterator();
        		while(mit.hasNext()){
        			Object mv = mit.next();
        			
        			if(typeNum){
    					Number mdv = (Number)mv;
    					
    					Number ydlower1 = (Number)ylower;
        				Number ydupper1 = (Number)yupper;
        				boolean lok = true;
        				boolean uok = true;
        				if(ydlower1 != null && mdv != null)
        					lok = eval(mdv.doubleValue(), ylsign, ydlower1.doubleValue());
        				
        				if(ydupper1 != null && mdv != null)
        					uok = eval(mdv.doubleValue(), yusign, ydupper1.doubleValue());
        				
        				
        				if(lok && uok){
        					ccount++;
        				}
    				}
        			else{
        				String msv = (String)mv;
        				
        				String yslower = (String)ylower;
            			String ysupper = (String)yupper;
            			
        				boolean lok = true;
        				boolean uok = true;
        				if(yslower != null)
        					lok = eval(msv, ylsign, yslower, cs);
        				
        				if(ysupper != null)
        					uok = eval(msv, yusign, ysupper, cs);
        				
        				
        				if(lok && uok){ ccount++;
        					}
        				
        			}
        			
        		}
        		
        		if(ccount > 0) {
        			d = ccount/(ms + ys - ccount);
        		}
        		}
        		else{
        			throw new NotImplementedException("Not yet support countable, bounded string range");
        		}
        		
        	}
        	//y vl m r
        	else if(yvl){
        		Collection yl = (Collection)yr[0];
        		
        		Object mlower = mr[1];
        		Object mupper = mr[3];
        		
        		AutoMedQueryToken mlsign = (AutoMedQueryToken)mr[0];
        		AutoMedQueryToken musign = (AutoMedQueryToken)mr[2];
        		
        		if(typeNum){
        			Number mdlower = (Number)mlower;
        			Number mdupper = (Number)mupper;
        			ms = (mdupper != null && mdlower != null)?mdupper.doubleValue() - mdlower.doubleValue():KRange.alpha;
        			Iterator yit = yl.iterator();
        			while(yit.hasNext()){
        				Object yv = yit.next();
        				
        				if(typeNum){
        					
        					Number ydv = (Number)yv;
        					
        					Number mdlower1 = (Number)mlower;
        					Number mdupper1 = (Number)mupper;
        					
        					if((mdlower1 == null || eval(ydv.doubleValue(), mlsign, mdlower1.doubleValue())) &&
        						(mdupper1 == null || eval(ydv.doubleValue(), musign, mdupper1.doubleValue()))
        							) ccount ++;
        				}
        				else{
        					
        					String ysv = (String)yv;
        					
        					String mslower = (String)mlower;
        					String msupper = (String)mupper;
        					
        					if(eval(ysv, mlsign, mslower, cs) &&
        							eval(ysv, musign, msupper, cs)
        							) ccount++;
        				}
        			}
        			
        			if(ccount > 0) d = ccount/(ms + ys - ccount);
        		}
        		else{
        			throw new NotImplementedException("Not yet supporting countable, bounded string range");
        		}
        		
        	}
        	//neither is a value list
        	else{
        		if(typeNum){
        			d = matchNumericBoundedRange(mr, yr);
        		}
        		else{
        			throw new NotImplementedException("Not yet supporting string, countable k-ranges");
        		}
        	}
    	}
        	else if (typeNum){
        		
        		if(mvl) {
        			Collection mvals = (Collection)mr[0];
        			d = this.matchNumericListWithRange(mvals, yr);
        		}
        		else if(yvl) {
        			Collection yvals = (Collection)yr[0];
        			d = this.matchNumericListWithRange(yvals, mr);
        		}
        		else if(((mt & TYPE_BOUNDED) == TYPE_BOUNDED) &&
        				((yt & TYPE_BOUNDED) == TYPE_BOUNDED)){
        			//match bounds        			
        			d = matchNumericBoundedRange(mr, yr);        			
        		}
        		//1 single bound
        		else if(((mt & TYPE_BOUNDED) == TYPE_BOUNDED) &&
        				((yt & TYPE_SINGLE_BOUNDED) == TYPE_SINGLE_BOUNDED)){
        			//match bounds        			
        			d = matchNumericBoundedRange(mr, yr);        			
        		}
        		//1 single bound
        		else if(((yt & TYPE_BOUNDED) == TYPE_BOUNDED) &&
        				((mt & TYPE_SINGLE_BOUNDED) == TYPE_SINGLE_BOUNDED)){
        			//match bounds        			
        			d = matchNumericBoundedRange(mr, yr);        			
        		}
        		else{
        			 throw new NotImplementedException("Currently only supporting numeric, " +
        			 		"uncountable, unbounded k-ranges");
        		}
        	}
        	else{
        		//one of the k-ranges must be bounded
        		if(mvl && !yvl){
        			Collection vals = (Collection)mr[0];
        			d = matchStringListWithRange(vals, yr, m);
        		}
        		else if(yvl && !mvl){
        			Collection vals = (Collection)yr[0];
        			d = matchStringListWithRange(vals, mr, m);
        		}
        		else{//both uncountable
        			System.out.println(toString());
        			System.out.println(kr.toString());
        			throw new NotImplementedException("Not yet supporting the case where both k-ranges are string, uncountable");
        		}        			
        		        		
        	}
    	
    	return d;
    }
    
    
    /**
     * A one-sided k-range such as > [1990] is read as a value list; the matching reads its first
     * value as the bound of a <Tl,vl,Tu,vu> array.
     */
    private Object[] getBoundArr(Object[] r){
    	if(!isValueList(r) || !(isLowerBoundFunction() || isUpperBoundFunction())) return r;
    	Object v = ((List)r[0]).get(0);
    	if(isLowerBoundFunction()) return new Object[]{getFunctionToken(), v, null, null};
    	return new Object[]{null, null, getFunctionToken(), v};
    }
    
    
    /**
     * Nominal size, 100000, used for a range side that has no bound. Similarities involving an
     * open range are a width or count divided by this value.
     */
    public static final double alpha = Math.pow(10, 5);
    
    private double matchStringListWithRange(Collection vals, Object[] r1, StringMatcher m){
    	Object mlower = null;
    	Object mupper = null;
    	
		AutoMedQueryToken mlsign = null;
		AutoMedQueryToken musign = null;
		
		
			mlower = r1[1];
    		mlsign = (AutoMedQueryToken)r1[0];
    		
    		mupper = r1[3];
    		musign = (AutoMedQueryToken)r1[2];
    	
    	
		
    	double d = KRange.KRANGE_NOT_SPECIFIED;
    	int ccount = 0;
    	double ms = KRange.alpha;
    	
    	boolean cs = (m != null)?m.isCaseSensitive():false;
    	
    	for(Iterator it = vals.iterator(); it.hasNext();){
    		String v = (String)it.next();
    		if(mlower != null){
    			String ml = (String)mlower;
    			if(eval(v, mlsign, ml, cs)){
    				if(mupper != null){
        				String mu = (String)mupper;
        				if(eval(v, musign, mu, cs)){
        					ccount++;
        				}
        			}
    				else ccount++;
    			}
    		}
    		else if(mupper != null){
    			String mu = (String)mupper;
				if(eval(v, musign, mu, cs)){
					ccount++;
				}
    		}
    		//unbounded k-range
    		else ccount++;
    	}
    	
    	// Strings are not counted against a range width, so the count is always scaled by alpha.
    	// Three hits give 0.00003.
    	if(ccount > 0) d =  (ccount)/(ms);
    	
    	return d;
    }
    
    
    
    private double matchNumericListWithRange(Collection vals, Object[] r1){
    	Object mlower = r1[1];
    	Object mupper = r1[3];
    	
		AutoMedQueryToken mlsign = (AutoMedQueryToken)r1[0];
		AutoMedQueryToken musign = (AutoMedQueryToken)r1[2];
		
    	double d = KRange.KRANGE_NOT_SPECIFIED;
    	int ccount = 0;
    	// ms becomes the range width when both bounds exist, and alpha when either is open.
    	// Example: {12,15} against '>=10','<=20' gives ccount=2, ms=10, and d=0.2.
    	double ms = -1;
    	
    	for(Iterator it = vals.iterator(); it.hasNext();){
    		double v = ((Number)it.next()).doubleValue();
    		if(mlower != null){
    			double ml = ((Number)mlower).doubleValue();
    			if(eval(v, mlsign, ml)){
    				if(mupper != null){
        				double mu = ((Number)mupper).doubleValue();
        				ms = (mu-ml);
        				if(eval(v, musign, mu)){
        					ccount++;
        				}
        			}
    				else {
    					ccount++;
    					ms = KRange.alpha;
    				}
    			}
    		}
    		else {
    			ms = KRange.alpha;
	    		if(mupper != null){
	    			double mu = ((Number)mupper).doubleValue();
					if(eval(v, musign, mu)){
						ccount++;
					}
	    		}
	    		//unbounded k-range
	    		else ccount++;
    		}
    	}
    	
    	if(ccount > 0) d =  (ccount)/(ms);
    	
    	return d;
    }
    
    
    
    /**
     * Compares two numeric bound ranges given as <Tl,vl,Tu,vu> arrays, where a missing bound is
     * null. When both have a lower bound, the range that starts lower is passed first to
     * matchLeftBoundedNumericRange. Otherwise the overlap width is divided by alpha, which stands
     * in for the size of an unbounded side.
     */
    private double matchNumericBoundedRange(Object[] r1, Object[] r2){
    	
    	double d = KRange.KRANGE_NOT_SPECIFIED;
    	
    	Object mlower = r1[1];
    	Object mupper = r1[3];
    	
		AutoMedQueryToken mlsign = (AutoMedQueryToken)r1[0];
		AutoMedQueryToken musign = (AutoMedQueryToken)r1[2];
		
		Object ylower = r2[1];
    	Object yupper = r2[3];
    	
		AutoMedQueryToken ylsign = (AutoMedQueryToken)r2[0];
		AutoMedQueryToken yusign = (AutoMedQueryToken)r2[2];
		
		
		
		double ml = -1;
		double yl = -1;
		
		double mu = -1;
		double yu = -1;
		
		
		double ir = -1;
		double mag = -1;
		
		
		
		// A missing bound becomes -1. Arithmetic on a missing side therefore uses -1, not an
		// actual limit.
		ml = (mlower != null)?((Number)mlower).doubleValue():-1;
		yl = (ylower != null)?((Number)ylower).doubleValue():-1;
		
		mu = (mupper != null)?((Number)mupper).doubleValue():-1;
		yu = (yupper != null)?((Number)yupper).doubleValue():-1;
		
		
		if(mlower != null){
			if(ylower != null){
				// This holds when m's lower bound satisfies its own sign against y's lower bound
				// (for example ml=8, '>=', yl=5). In that case y starts lower and goes first.
				if(eval(ml, mlsign, yl)){
					d = matchLeftBoundedNumericRange(r2,r1);
				}
				else{
					d = matchLeftBoundedNumericRange(r1,r2);
				}
			}
			else {
				// Only m has a lower bound and only y has an upper bound. The overlap runs from ml
				// to whichever upper end comes first. Example: ml=10, yu=30, no mu gives
				// (30-10)/100000 = 0.0002.
				if(eval(ml, yusign, yu)){
					if(mupper == null){
						mag = yu;
						ir = mag-ml;
						
						d = (ir/KRange.alpha);
					}
					else{
						if(eval(mu, musign, yu)){
							ir = mu - ml;
							
							d = (ir/(KRange.alpha));
						}
						else{
							mag = yu;
							ir = mag-ml;
							
							d = (ir/KRange.alpha);
						}
					}
				}
				else d = KRange.KRANGE_NOT_SPECIFIED;
			}
		}
		else if(ylower != null){
				if(eval(yl, musign, mu)){
					if(yupper == null){
						mag = mu;
						ir = mag-yl;
						
						d = (ir)/(KRange.alpha);
					}
					else{
						if(eval(yu, yusign, mu)){
							ir = yu - yl;
							
							d = ir/(KRange.alpha);
							
						}
						else{
							mag = mu;
							ir = mag-yl;
							
							d = ir/(KRange.alpha);
						}
					}
				}
				else d = KRange.KRANGE_NOT_SPECIFIED;
		}
		//both lower bounds undefined
		else{
			// Neither range has a lower bound, so only the gap between the upper bounds is
			// measured. Example: mu=20, yu=50 gives 30/100000.
			double v = Math.abs(yu-mu);
			d = v/(KRange.alpha);
		}
		
    	return d;
    }
    
    
    /**
     * 	This method calculates the similarity of two numeric bounded ranges based on an
     * inclusion scale, where the first range starts lower than or equal to the second.
     * 
     * @param r1 the range starting lower
     * @param r2 the other range
     * @return the similarity of both ranges
     */
    private double matchLeftBoundedNumericRange(Object[] r1, Object[] r2){
    	double d = 0;
    	
    	
    	Object mlower = r1[1];
    	Object mupper = r1[3];
    	
		AutoMedQueryToken mlsign = (AutoMedQueryToken)r1[0];
		AutoMedQueryToken musign = (AutoMedQueryToken)r1[2];
		
		Object ylower = r2[1];
    	Object yupper = r2[3];
    	
		AutoMedQueryToken ylsign = (AutoMedQueryToken)r2[0];
		AutoMedQueryToken yusign = (AutoMedQueryToken)r2[2];
		
		
		double ml = (mlower != null)?((Number)mlower).doubleValue():-1;
		double yl = (ylower != null)?((Number)ylower).doubleValue():-1;
		
		double mu = (mupper != null)?((Number)mupper).doubleValue():-1;
		double yu = (yupper != null)?((Number)yupper).doubleValue():-1;
		
		
		if(mupper != null && yupper != null){
			
			//exclude cases where the second range starts above the first one
			if(eval(yl, musign, mu)){
				double mag = Math.min(mu, yu);
				double ir = mag - yl;
				// Jaccard on widths: intersection divided by union. Example: r1=[0,10], r2=[5,20]
				// gives mag=10, ir=5, and d=5/(10+15-5)=0.25. If r2 starts beyond r1's upper
				// bound, d stays 0.
				d = (ir)/(mu - ml + yu - yl - ir);
			}
		}
		
		//approximate solution for unlimited bounds
		else if(mupper == null && yupper != null){
			double mag = yu;
			double ir = mag - yl;
			
			d = ir/(KRange.alpha);
		}
		else if(yupper == null && mupper != null){
			
			if(eval(yl, musign, mu)){
				double mag = mu;
				double ir = mag - yl;
				
				d = ir/(KRange.alpha);
			}
		}
		else{
			// Neither range has an upper bound, so only the distance between the lower bounds is
			// measured, scaled by alpha.
			double ir = Math.abs(yl-ml);
			d = (ir)/(KRange.alpha);
		}
		
		
    	return d;
    }
    
    
   
    
    private static boolean eval(String s1, AutoMedQueryToken token, String s2, boolean cs){
    	
    	boolean ok = false;
    	try{
    		
    		// cs selects case-sensitive or case-insensitive lexicographic order. A token not
    		// handled below yields false.
    		int compare = (cs)?s1.compareTo(s2):s1.compareToIgnoreCase(s2);
    		if (
    			(token.equals(SQLQuery.GREATERTHANEQUAL) && compare >= 0)
    			|| (token.equals(SQLQuery.EQUAL) && compare == 0))
    	    		ok = true;
    		else if (token.equals(SQLQuery.GREATERTHAN) 
    				&& compare > 0)
	    		ok = true;
    		else if (
        			token.equals(SQLQuery.LESSTHANEQUAL)
        			&& compare <= 0)
        	    		ok = true;
    		else if (token.equals(SQLQuery.LESSTHAN) 
    				&& compare < 0)
	    		ok = true;
    		
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		ok = false;
    	}

    	return ok;
    }
    
    
    /**
     * Returns whether v relates to c as the token says. An unknown token yields false.
     */
    private static boolean eval(double v, AutoMedQueryToken token, double c){
    	
    	boolean ok = false;
    	if (
    			(token.equals(SQLQuery.GREATERTHANEQUAL) && v >= c)
    			|| (token.equals(SQLQuery.EQUAL) && v == c))
    	    		ok = true;
    		else if (token.equals(SQLQuery.GREATERTHAN) 
    				&& v > c)
	    		ok = true;
    		else if (
        			token.equals(SQLQuery.LESSTHANEQUAL)
        			&& v <= c)
        	    		ok = true;
    		else if (token.equals(SQLQuery.LESSTHAN) 
    				&& v < c)
	    		ok = true;
    	
    	return ok;
    }
    
    
    public boolean isCompound(){
    	return ((fname != null)?fname.equals(COMPOUND):false);
    	}
    
    public KRange combineWith(String kwd){
    	
    	// The keyword becomes a one-element string range (type 13). It comes first in the compound
    	// k-range, followed by this one.
    	ArrayList l = new ArrayList();
    	
    	Cell ckwd = new Cell(13, kwd);
    	
    	l.add(ckwd);
    	
    	ASG nasg = ASG.toASGList(l);
    	
    	KRange krkwd = new KRange(nasg, null);
    	
    	// rangeDef stays null, so isEmpty() reports true for the combined k-range.
    	KRange nr = new KRange();
    	
    	nr.fname = KRange.COMPOUND;
    	
    	nr.add(krkwd);
    	nr.add(this);
    	
    	return nr;
    }

	private KRange(){}
    
	/**
	 * Used only for compound k-ranges. Here ranges holds KRange objects, not Cells.
	 */
	private void add(KRange kr){
		if(ranges == null) 
			ranges = new ArrayList();
		
		ranges.add(kr);
	}
    
}
