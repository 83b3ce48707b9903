package uk.ac.evmerel.dcs.automed.dataWarehousing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;

/**
 * Splits an IQL query graph into subqueries. Entry 0 of the result is the root, which is rewritten
 * in place. Entry k holds the expression that is now referenced as "$Query<w>_k". Identical
 * subexpressions, compared by their printed form, share one entry.
 */
public class QueryDecomposer {
	private ArrayList theCreatedQueryList;
	private int overallIndexNum;
	private int queryNumber;
	private HashMap mapOfCreatedVar;

	/**
      * In order to guarantee that the subquery variable name is unique to
      * the whole IQL query, we need one more parameter, wholeIndex. wholeIndex
      * is the index number of the QueryDecomposer. 
      * 
	*/
	public ArrayList queryDecomposer(String query, int wholeIndex) throws Exception{
		// A parse or decomposition failure is printed and null is returned instead of being
		// thrown.
		try {
			ASG asg = new ASG(query);
			Cell cellQ = (Cell) asg.root();
			return queryDecomposer(cellQ, wholeIndex);
		}
		catch (Exception e) {
			System.err.println("\n***Main Exception 1!!!");
			System.err.println( e.getMessage() );
			return null;
		}
	}

	/**
	 * The given cell is modified: extracted subexpressions are replaced by variable cells. All
	 * state lives in fields that are reset here, so one instance serves one decomposition at a
	 * time.
	 */
	public ArrayList queryDecomposer(Cell n, int wholeIndex) throws Exception{
		mapOfCreatedVar = new HashMap();
		theCreatedQueryList=new ArrayList();
		theCreatedQueryList.add(n); 
		// queryNumber must equal the list size, so the first extracted subquery gets both the name
		// suffix 1 and list index 1.
		queryNumber=1;
		overallIndexNum=wholeIndex;
		decomposer(n);
		return theCreatedQueryList;
	}


	/**
	 * The parameter overallIndexNum is initially set 0.  
	 * */
	public ArrayList queryDecomposer(String query) throws Exception{
		try {
			ASG asg = new ASG(query);
			Cell cellQ = (Cell) asg.root();
			return queryDecomposer(cellQ);
		}
		catch (Exception e) {
			System.err.println("\n***Main Exception 2!!!");
			System.err.println( e.getMessage() );
			return null;
		}
	}

	public ArrayList queryDecomposer(Cell n) throws Exception{
		mapOfCreatedVar = new HashMap();
		theCreatedQueryList=new ArrayList();
		overallIndexNum=0;
		theCreatedQueryList.add(n); 
		queryNumber=1;
		decomposer(n);
		return theCreatedQueryList;
	}

	private String getSubQueryName() {
		// For example, wholeIndex 2 and queryNumber 3 give "$Query2_3".
		return "$Query"+overallIndexNum+"_"+queryNumber;
	}

	private void decomposer(Cell n)  throws Exception {
		ArrayList spine=new ArrayList();
		spine=Tools4DW.getArrayList(n);
		int size=spine.size();
		// The last spine element carries the head symbol that selects the rewrite.
		String s=((Cell)spine.get(size-1)).text();
		if(s.equals("(++)")) decomposeAppend(n);//e1++e2
		else if(s.equals("(--)")) decomposeTwoArguments(n);//e1--e2
		else if(s.equalsIgnoreCase("group")) decomposeOneArgument(n); // group e1
		else if(s.equalsIgnoreCase("gc")) decomposeOneArgument(n); // gc e1
		else if(s.equalsIgnoreCase("sort")) decomposeOneArgument(n);// sort e1
		else if(s.equalsIgnoreCase("distinct")) decomposeOneArgument(n); //distinct e1
		else if(s.equalsIgnoreCase("max")|| s.equalsIgnoreCase("min")||s.equalsIgnoreCase("count")||
				s.equalsIgnoreCase("sum")|| s.equalsIgnoreCase("avg")) decomposeOneArgument(n);
		else if(s.equalsIgnoreCase("Comp") || s.equals("LComp")) decomposeComp(n); // { (Let x e1) | x <- e2; cond1; cond2}
		else if(s.equalsIgnoreCase("Gen")) decomposeOneArgument(n);// {x|x<-e1}
		else if(s.equalsIgnoreCase("map")) decomposeOneArgument(n);// map lambda e1 e2
		else if(n.representsList()){// not {x|x<-e1,..} or map...
			// [....]
			int thePlace = queryNumber - 1;
			if(!isConstantList(n)) {
				transferListToAppend(n);// the variables in the indivisible list
				//Defensive Copy Begin
				Cell nCell; 
				// The walk below unlinks cells, so it runs on a copy. n is only overwritten at the
				// end.
				nCell=n.copyOfGraph();	
				//Defensive Copy End	
				StringBuffer qList = new StringBuffer();
				Cell theCellPar = nCell;
				Cell theL = null; 
				Cell theCell = nCell;
				int listNum=0;
				// Elements that are variables, lists or schemes are moved out into "[e]++" prefixes
				while(theCell.representsList() && theCell.isApply()){
					theL = theCell.l();
					if(theL.r().isSysVariable() || theL.r().isVariable()||
							theL.r().representsList()||theL.r().isScheme()){
						qList.append("[" + ASG.fromASG(theL.r()) + "]++");
						// While no element has been kept, a removal advances the list head. After
						// that, the kept predecessor is relinked past the removed cell.
						if(listNum == 0){
							nCell = nCell.r();	
							theCellPar = nCell;
							theCell = nCell;							
						}
						else{
							theCellPar.set_r(theCell.r());
							theCell = theCellPar.r();
						}
					}
					else{
						theCellPar = theCell;
						theCell = theCell.r();
						listNum++;
					}
				}
				// For example, [x,1] gives "[x]++[1]". If every element moved out, as with [x,y],
				// the trailing "++" is cut to give "[x]++[y]".
				if(listNum > 0) qList.append(ASG.fromASG(nCell));	
				else{
					qList.delete(qList.length()-2,qList.length());
				}
				nCell = (new ASG(qList.toString())).root();
				// The result is spliced into n rather than replacing it, because n is still
				// referenced from its parent or from the result list.
				n.set_l(nCell.l());
				n.set_r(nCell.r());
				}				
			}
		else if(n.representsTuple()!=-1){
			// The tuple's own entry, or -1 when it stands in place: decomposeTuple adds its
			// subqueries after it.
			int thePlace=theCreatedQueryList.indexOf(n);
			if(decomposeTuple(n)){
				String complexTuple=ASG.fromASG(n);
				StringBuffer tupleQuery=new StringBuffer();
				StringBuffer generators=new StringBuffer();
				String prefix="$Query"+overallIndexNum+"_";
				int place=0;
				// One generator "Xk<-$Query<w>_k" for each subquery name k in the printed tuple.
				for(int i=0;i<complexTuple.length();i=place+5,i++){
					place=complexTuple.indexOf(prefix,i);
					if(place<=0) break;
					int end=place+prefix.length();
					while(end<complexTuple.length() && Character.isDigit(complexTuple.charAt(end))) end++;
					String k=complexTuple.substring(place+prefix.length(),end);
					generators.append((generators.length()>0?";":"")+"X"+k+"<-"+prefix+k);
				}
				// Each "$Query<w>_k" in the tuple becomes "Xk", the generator variable bound to
				// that subquery.
				tupleQuery.append("["+Tools4DW.replaceString(complexTuple,prefix,"X")+"|");
				tupleQuery.append(generators);
				tupleQuery.append("]");	
				Cell theTupleComp=(new ASG(tupleQuery.toString())).root();
				if(thePlace<0){
					n.set_l(theTupleComp.l());
					n.set_r(theTupleComp.r());
				}
				else{
					theCreatedQueryList.remove(thePlace);
					theCreatedQueryList.add(thePlace, theTupleComp);
				}
				return;
			}
		}
		else if(s.equalsIgnoreCase("Let")) decomposeLet(n); 
		else if(s.equalsIgnoreCase("member")) decomposeTwoArguments(n);
		else if(s.equalsIgnoreCase("not")) decomposeNot(n);
		else 
			decomposeGeneral(n);
	}

	private void decomposeAppend(Cell appendRoot)  throws Exception {
		// The left operand sits at l().r() and the right at r(). A nested ++ is walked as part of
		// this append rather than extracted, and end cells are decomposed where they stand. Any
		// other application becomes a subquery.
		Cell arg1 = appendRoot.l().r();
		if(Tools4DW.isAEndCell(arg1)) decomposer(arg1);
		else if(arg1.representsFunction("(++)",2)) decomposeAppend(arg1);
		else if(arg1.isApply()) {
			String tmp = ASG.fromASG(arg1);
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				appendRoot.l().set_r(theFirstNode);
			}
			else{
				// The name must be read before queryNumber is incremented, so that the map entry,
				// the variable cell and the list index all agree. The new entry then sits at index
				// queryNumber-1.
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theFirstNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(arg1);
				appendRoot.l().set_r(theFirstNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}
		}
		arg1 = appendRoot.r();
		if(Tools4DW.isAEndCell(arg1)) decomposer(arg1);
		else if(arg1.representsFunction("(++)",2)) decomposeAppend(arg1);
		else if(arg1.isApply()) { 
			String tmp = ASG.fromASG(arg1);
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				appendRoot.set_r(theFirstNode);
			}
			else{
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theFirstNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(arg1);
				appendRoot.set_r(theFirstNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}
		}
	}

	private void decomposeTwoArguments(Cell n) throws Exception {
		 // Unlike decomposeAppend, a nested operator of the same kind is extracted as a whole.
		 Cell theCell = n.l().r();
		if(Tools4DW.isAEndCell(theCell)) decomposer(theCell);
		else if(theCell.isApply()) {
			String tmp = ASG.fromASG(theCell);
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				n.l().set_r(theFirstNode);
			}
			else{
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theFirstNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(theCell);
				n.l().set_r(theFirstNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}
		}
		theCell = n.r();
		if(Tools4DW.isAEndCell(theCell)) decomposer(theCell);
		else if(theCell.isApply()) {
			String tmp = ASG.fromASG(theCell);
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theSecondNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				n.set_r(theSecondNode);
			}
			else{
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theSecondNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(theCell);
				n.set_r(theSecondNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}
		}
	}

	private void decomposeOneArgument(Cell n) throws Exception {
		// Only the last argument is examined, so for "map lambda p h D" only D can become a
		// subquery.
		Cell theCell = n.r();
		if(Tools4DW.isAEndCell(theCell)) decomposer(theCell);
		else if(theCell.isApply()) { 
			String tmp = ASG.fromASG(theCell);
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theSecondNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				n.set_r(theSecondNode);
			}
			else{
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theSecondNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(theCell);
				n.set_r(theSecondNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}
		}
	}

	private void decomposeNot(Cell n) throws Exception {
		decomposer(n.r());

	}

	/**
	 * Detect if the tuple "root" is a constant tuple. 
	 * @param root
	 * @return true if and only if the tuple is a constant tuple.
	 */
	private boolean isConstantTuple(Cell root){
		// A variable or any other leaf makes the tuple non-constant. An application is constant
		// only if both sides are.
		if(root.isConstant() || root.isNumberType() || root.isConstructor())
			return true;
		else if(root.isApply())
			return isConstantTuple(root.r()) && isConstantTuple(root.l());
		else return false;
	}

	/**
	 * Detect if the list (defined by ":" and "nil") "n" is a constant list. 
	 * @param n
	 * @return true if and only if the list "n" is a constant list.
	 */
	private boolean isConstantList(Cell n){
		if(!n.representsList()) return false;
		if(n.isNilConstructor()) 
			return true;
		else{
			boolean is = false;
			Cell l = n.l();
			Cell r = n.r();
			// Each element must be an end cell, a nested list must itself be constant, and a tuple
			// must not be complex. The tail is then checked the same way.
			if(!Tools4DW.isAEndCell(l.r())) return false ;//variables or something not in "()" is included
			if(l.r().representsList()){
				is = isConstantList(l.r());
				if(!is) return false;
			}
			else if(l.r().representsTuple()!=-1){
				is = Tools4DW.isComplexTuple(l.r());
				if(is) return false; // has e1 in "()", is not a constant tuple
			}
				
			if(r.representsList()){
				is = isConstantList(r);
				if(!is) return false;
			}
		}
		return true;
	}

	/**
	 * Check if the comprehension is complete.
	 * @param compRoot
	 * @return true if and only if the comprehension is complete, which means all
	 * the variables in the generators appear in the first component of the tuple.
	 */
	private boolean isCompleteComp(Cell compRoot) throws Exception {		
		// Get the first component of the tuple
		Cell the1stComp = Tools4DW.getThe1stComp(compRoot);
		//Get all the used variables in the "1st comp".
		ArrayList varIn1stComp = Tools4DW.getAllVarablesFromCell(the1stComp);
		// Each variable is replaced by its printed form at the same index, so the check below
		// compares strings.
		for(int i = 0; i < varIn1stComp.size(); i++){
			String theStringVal = ASG.fromASG((Cell)varIn1stComp.get(i));
			varIn1stComp.remove(i);
			varIn1stComp.add(i,theStringVal);
		}
		//Get all the generator tupls in the Comprehension
		Cell genRoot=compRoot;
		ArrayList genTupleInComp=new ArrayList();
		while(genRoot.representsComprehension()){
			if(genRoot.l().r().representsGenerator()){//{} or Let or NOT gen
				genTupleInComp.add((genRoot.l().r().l().r()));
			}
			genRoot=genRoot.r();
		}
		//Get all the used variables in the generator tuples
		ArrayList varInGens=new ArrayList();
		for(int i=0;i<genTupleInComp.size();i++){
			varInGens.addAll(Tools4DW.getAllVarablesFromCell((Cell)genTupleInComp.get(i)));
		}
		// A comprehension without generators counts as complete.
		for(int i=0;i<varInGens.size();i++){
			if(!varIn1stComp.contains(ASG.fromASG((Cell)varInGens.get(i)))) return false;
		}
		return true;	
	}

	/**
	 * map lambda tuple1stComp genTuple compRoot
	 * It is computed from top down. So the last "r()" is the first generator
	 * The "tuple1stComp" contains the same variables as the "compRoot" 1st tuple component.
	 * @param compRoot
	 * @throws Exception
	 */
	private Cell createComplementComp(Cell compRoot) throws Exception{
		// Get the first component of the tuple
		Cell the1stComp = Tools4DW.getThe1stComp(compRoot);
		//Get all the generator tuples in the Comprehension
		Cell genRoot=compRoot;
		ArrayList genTupleInComp=new ArrayList();
		while(genRoot.representsComprehension()){
			if(genRoot.l().r().representsGenerator()){
				genTupleInComp.add((genRoot.l().r().l().r()));
			}
			genRoot=genRoot.r();
		}	
		//get the String representation of all the generator tuples
		StringBuffer allGenTuplesInComp=new StringBuffer();
		// One generator yields its pattern alone; several yield a tuple. For example, patterns
		// {x,y} and z give "{{x,y},z}".
		int genNumber=genTupleInComp.size();
		if(genNumber==1) allGenTuplesInComp.append(ASG.fromASG((Cell)genTupleInComp.get(0)));
		else{
			allGenTuplesInComp.append("{");
			for(int i=0;i<genNumber;i++){
				allGenTuplesInComp.append(ASG.fromASG((Cell)genTupleInComp.get(i)));
				if(i<genTupleInComp.size()-1) allGenTuplesInComp.append(",");
			}
			allGenTuplesInComp.append("}");
		}
		// The New complementary comprehension
		Cell theNew1stComp = (new ASG(allGenTuplesInComp.toString())).root();
		//The last term of a comprehension should add all the "r()" moved forward
		genRoot=compRoot;
		while(genRoot.r().representsComprehension()) genRoot=genRoot.r();
		genRoot.set_r(theNew1stComp);

		String newQu="map lambda e1 e2 D";//"e1", "e2", and "D" should be replaced.
		genRoot=(new ASG(newQu)).root();
		// The same pattern cell becomes both the lambda parameter and the comprehension head, so
		// changing one changes both. The original head becomes the lambda body, and the rewritten
		// comprehension takes the place of D.
		genRoot.l().r().set_l(theNew1stComp);
		genRoot.l().r().set_r(the1stComp);
		genRoot.set_r(compRoot);
		return genRoot;
	}


	private void decomposeComp(Cell n) throws Exception {
		if(isCompleteComp(n))
			//{ e1|{x,y}<-e1}++{ e1'|{x,y}<-e2;e1;e2;(=)e1 e2)} to 
			//{e1|{x,y}<-e1} and {e1'|{x,y}<-e2;e2;(min=)e1 e2}
			decomposeCompleteComp(n);
		//Otherwise, a new expression is created, whose format is
		//map lambda {x1,y1} {x2,y2} D (D is just a place holder, which also represents "z1,z2" or "{z1,z2}"
		//e.g.
		//map lambda {x1,y1} {x2,y2,z2} [{x2,y2,z2}|{x2,y2}<-<<a>>]
		//= [{x2,y2,z2}|{x1,y1}<-<<a>>]
		//We use "Comp=mapLambda genTuple 1stComp Comp" rather than 
		//Comp="mapLambda 1stComp genTuple Comp"
		//e.g. [e1(x1)|x2<-e2;{y,y1}<-e3]=(map lambda [e1(x1)| ] [y,y1]) [e1(x1)|x2<-e2;{y1,?}<-e3]
		else{
			// The map expression takes this entry's place, and its argument, the rewritten
			// comprehension, is then extracted as a subquery.
			n = createComplementComp(n);
			theCreatedQueryList.remove(queryNumber-1);
			theCreatedQueryList.add(n);
			decomposeOneArgument(n);
		}
	}

	private void decomposeCompleteComp(Cell n) throws Exception{
		// Each qualifier is decomposed in place. The walk stops at the head, which is left as it
		// is.
		Cell theCell = n.l().r();
		decomposer(theCell);
		if(n.r().representsComprehension()) decomposeCompleteComp(n.r());
	}

	
	/**
	* Transfer the list to its equivalent Append statement.
	* 
	* Before
	*   (:) theCell2Split --- n 
	*         |      |
	*      theCell2Split.l().r()    
	*                 |    
	*          theCell2Split.l().r().r()
	* After
	*              --- n --- || each with type (:)
	*          ||         ||           ||
	*           (++)    theSplit1    theSplit2 
	*         |    |      |     |   |       |    
	*      A--END  ...   splited  B-END    ...
	* */
	private void transferListToAppend(Cell n){
		try{
		// n.l().r() is the current element and n.r() the tail. Non-end elements and complex tuples
		// become subqueries, and nested lists are handled recursively.
		Cell theCell = n.l();    
		if(!Tools4DW.isAEndCell(theCell.r())){
			String tmp = ASG.fromASG(theCell.r());
			if(mapOfCreatedVar.containsKey(tmp) ){
				Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
				theCell.set_r(theFirstNode);
			}
			else{
				mapOfCreatedVar.put(tmp,getSubQueryName());
				Cell theSecondNode = new Cell(10, getSubQueryName());
				queryNumber++;
				theCreatedQueryList.add(theCell.r());
				theCell.set_r(theSecondNode);
				decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
			}		
		}
		else if(theCell.r().representsTuple()!=-1){
			if(Tools4DW.isComplexTuple(theCell.r())){
				String tmp = ASG.fromASG(theCell.r());
				if(mapOfCreatedVar.containsKey(tmp) ){
					Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
					theCell.set_r(theFirstNode);
				}
				else{
					mapOfCreatedVar.put(tmp,getSubQueryName());
					Cell theSecondNode = new Cell(10, getSubQueryName());
					queryNumber++;
					theCreatedQueryList.add(theCell.r());
					theCell.set_r(theSecondNode);
					decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
				}
			}
		}
		else if(theCell.r().representsList()){
			transferListToAppend(theCell.r());			
		}
		if(n.r().representsList()) transferListToAppend(n.r());
		}
		catch(Exception e){
			
		}
	}
	
	private boolean decomposeTuple(Cell n) throws Exception{	 	
	/*
	 * Get all the lists representations from tuples and create space variables for them. 
	*/
		// No list in the constant tuple.
		if(isConstantTuple(n)) return false; 
		// Else, it should be a complex tuple that contains complex queries.
		ArrayList spine=Tools4DW.getArrayList(n);
		int size=spine.size();
		// Spine index 0 holds the last argument, the layout composeLet also relies on. Walking
		// down from size-2 therefore visits components first to last and numbers subqueries left
		// to right. The last spine entry is the head and is skipped.
		for(int i=size-2;i>=0;i--){
			Cell theCell = ((Cell)spine.get(i));
			if(!Tools4DW.isAEndCell(theCell.r())){
				String tmp = ASG.fromASG(theCell.r());
				if(mapOfCreatedVar.containsKey(tmp) ){
					Cell theFirstNode = new Cell(10, (String)mapOfCreatedVar.get(tmp));
					theCell.set_r(theFirstNode);
				}
				else{
					mapOfCreatedVar.put(tmp,getSubQueryName());
					Cell theCreatedVar = new Cell(10, getSubQueryName());
					queryNumber++;
					theCreatedQueryList.add(theCell.r());
					theCell.set_r(theCreatedVar);
					decomposer((Cell)theCreatedQueryList.get(queryNumber-1));
				}		
			}
			else if(theCell.r().representsTuple()!=-1)
				decomposeTuple(theCell.r());// only pure tuple
			else if(theCell.r().representsList())
				transferListToAppend(theCell.r());
		}
		// True means the tuple may now contain subquery names. False means it was constant and
		// left untouched.
		return true;
	}

	private void decomposeGeneral(Cell n){
		
	}
	
	private String composeLet(Cell root) throws Exception{
		ArrayList spine=Tools4DW.getArrayList(root);
		//spine: ((Let (a q1) q2),"Let"),((a q1),"a"),(q1,"q1"),(q2,"q2")
		String theVar = ((Cell)spine.get(2)).r().text().trim();
		String q1 = "",q2 = "";
		Cell n=((Cell)spine.get(1)).r();
		if(n.text().equals("Let")){
			q1 = composeLet(n);
		}
		else q1 = "(" +ASG.fromASG(n) + ")"; // Crucial "()" is needed
		n = ((Cell)spine.get(0)).r();
		if(n.text().equals("Let")){
			q2 = composeLet(n);
		}
		else q2 = ASG.fromASG(n);
		// For example, v = a, q1 = e1++e2 and q2 = count a give "count (e1++e2)". Without the
		// parentheses the operator could bind to the surrounding text.
		// Only whole names are replaced, so a name or function that contains the variable stays.
		ASG asg = new ASG(q2.replaceAll("(?<![\\w'])" + Pattern.quote(theVar) + "(?![\\w'])", Matcher.quoteReplacement(q1))); // Replace all the "vars" by "q1" in q2.
		return asg.toString();
	}

	private void decomposeLet(Cell n)  {
		try{
			String theLet = composeLet(n);
			// The inlined query is decomposed from scratch. This resets the list, the name map and
			// the counters, and discards what was built so far.
			theCreatedQueryList=queryDecomposer(theLet);
		}
		catch (Exception e){
			
		}
	}

	
	/**
	 * Only the last assignment to query takes effect.
	 */
	public static void main (String[] args) throws Exception{
		String query="['math','comp']";
		String tuple="'hao'";
		query="[{'math',avg [s|(m,s)<-<<msedge,math,salary>>]}] ++ [{'comp',avg [s|(c,s)<-<<csedge,comp,salary>>]}]";
		tuple="{'math',5000}";
		query="[{'Math' ,query1 }]++[{'Comp' ,query4 }]";
		query="[{x,{x,x},y }|{x,y}<-<<comp>>]";
		tuple="{'M01',{'M01','M01'},100}";
		query="[{'Math',x}|x<-<<dept>>]++[{'Comp',x}|x<-<<dept>>]";
		query="[{'math',avg [s|{m,s}<-<<msedge,math,salary>>]}] ++ [{'comp',avg [s|{c,s}<-<<csedge,comp,salary>>]}]";
		query="map lambda {m,s} {s} [{m,s}|{m,s}<-(<<math,salary>>++<<comp,salary>>)]";
		query="e1++e2--(e4++e5++e6)";
		query="[{x,y}|{x,y}<-(<<math,salary>>++<<comp,salary>>)]";
		query="[{'Math',avg [{x}|{x,y}<-<<math,salary>>]}] ++ [{'Comp',avg [{x}|{x,y}<-<<comp,salary>>]}]";
		query="[{'Math',x}|x<-avg [{x}|{x,y}<-<<math,salary>>]] ++ [{'Comp',x}|x<-avg [{x}|{x,y}<-<<comp,salary>>]]";
		query="[{'Math' ,(e1++e2)},1,2,3] ";
		query="[s1|{n1,s1}<-(e1++e2);{n2,s2}<-(e3--e4);(member (e6++e7) s2);(=)n1 n2]";
		query="[1,2,3,4,{1,2,e1++e2}]";
		query="[2,13] -- [1,2,3, e2]";
		query="[{x,y}|x<-(e1++e2);{y,z}<-(e3--e4);(member (e6++e5) {x,y}); (>)x z]";
		query="[avg[s|{n,s}<-<<comp,salary>>],avg[s|{n1,s1}<-<<math,salary>>;{n2,s2}<-<<ppp>>;(=)n1 n2]]";
		query="[{'Math',avg [{x}|{x,y}<-<<math,salary>>]},{'Comp',avg [{x}|{x,y}<-<<comp,salary>>]}]";
		query="[{'1',2},{'Math',avg [{x}|{x,y}<-<<math,salary>>]}]";
		query="{'Comp',avg [s|{m,s}<-<<comp,salary>>]}";
		query="{'Comp',avg [s|{m,s}<-<<comp,salary>>]}";
		query="[x|x<-(D1++D2);y<-(D3--D4)]++[x|x<-(D1--D2);y<-(D3--D4)]";
		query="(e1++(D1++D2))--(e2--(D1++D2))";
		query="[{id,'comp'}|id<-<<comp>>]++[{id,'math'}|id<-<<math>>]";
		query="[{'MA','MAC01',x}|{x}<-<<mac01>>]++[{'MA','MAC02',x}|{x}<-<<mac02>>]++[{'MA','MAC03',x}|{x}<-<<mac03>>]++[{'MA','MAC04',x}|{x}<-<<mac04>>]++[{'MA','MAC05',x}|{x}<-<<mac05>>]++[{'MA','MAC06',x}|{x}<-<<mac06>>]";
		query = "{1,2,3}";
		(new ASG(query)).root();
		System.out.println("query="+query);
		ArrayList ql=new ArrayList();
		QueryDecomposer qd=new QueryDecomposer();
		ql=qd.queryDecomposer(query);
		System.out.println("The List of Decomposed Queries:"); 
		for(int i=0;i<ql.size();i++){
			// Entry i is printed under the name it is referenced by.
			System.out.println("$Query"+qd.overallIndexNum+"_"+i+"="+ASG.fromASG((Cell)ql.get(i)));
		}
	}
}
