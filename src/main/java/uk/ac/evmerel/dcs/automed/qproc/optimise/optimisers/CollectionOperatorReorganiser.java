/*
 * Rewrites chains of ++, --, union and intersect so that operands drawn from the same schema end
 * up next to each other in the tree. An operand's schema comes from a scheme leaf, or from a
 * comprehension with one generator over a scheme. It can also come from a nested operator node
 * whose leaves of those kinds all share one schema. applyRules matches the shape of each binary
 * node, stores its operands in the fields arg1, arg2, x, y, z and m, and hands off to an applyPatt
 * method. That method tests schema pairs and applies one PatternRule. apply visits the tree
 * children first, and optimise repeats passes until none rewrites anything.
 */
package uk.ac.evmerel.dcs.automed.qproc.optimise.optimisers;

import java.util.ArrayList;
import java.util.Objects;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.Cell;
import uk.ac.evmerel.dcs.automed.qproc.iql.SchemeInfo;
import uk.ac.evmerel.dcs.automed.qproc.optimise.Optimiser;
import uk.ac.evmerel.dcs.automed.qproc.optimise.PatternRule;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationException;
import uk.ac.ic.doc.automed.qproc.opti.QueryOptimisationProvider;

/**
 * Optimiser Class for reorganising the sequence of collection operators,
 * so that operands from the same schema are grouped together.
 *
 * It reorganises the append operator (++), monus operator --, union operator and intersection operator.
 *
 */

public class CollectionOperatorReorganiser extends Optimiser{
	/**
	 * Each array holds alternative rewrites of one pattern; the applyPatt methods choose the index
	 * from which operands share a schema.
	 */
	private PatternRule[] TwoPlusA;
	private PatternRule[] TwoPlusB;
	private PatternRule[] ThreePlus;
	private PatternRule[] TwoMonus;
	private PatternRule[] OneMonusOnePlus;
	private PatternRule[] TwoUnionA;
	private PatternRule[] TwoUnionB;
	private PatternRule[] ThreeUnion;
	private PatternRule[] TwoIntersectA;
	private PatternRule[] TwoIntersectB;
	private PatternRule[] ThreeIntersect;

	/**
	 * Operands of the node under test; applyRules sets them before any applyPatt call reads them,
	 * and the four-operand helpers overwrite them to reuse a three-operand case.
	 */
	private Cell x;
	private Cell y;
	private Cell z;
	private Cell m;
	/**
	 * The node's own left and right operands, kept so that a helper can treat an already grouped
	 * pair as a single operand.
	 */
	private Cell arg1;
	private Cell arg2;


	public void finalize(){
		TwoPlusA = null;
		TwoPlusB = null;
		ThreePlus = null;
		TwoMonus = null;
		OneMonusOnePlus = null;
		TwoUnionA = null;
		TwoUnionB = null;
		ThreeUnion = null;
		TwoIntersectA = null;
		TwoIntersectB = null;
		ThreeIntersect = null;
		x = null;
		y = null;
		z = null;
		m = null;
		arg1 = null;
		arg2 = null;

	}

	public CollectionOperatorReorganiser(QueryOptimisationProvider qop) {
		super(qop);

		// ++
		TwoPlusA= new PatternRule[2];
		TwoPlusA[0] = new PatternRule("$x ++ ($y ++ $z)","($x ++ $y) ++ $z");
		TwoPlusA[1] = new PatternRule("$x ++ ($y ++ $z)","($x ++ $z) ++ $y");

		TwoPlusB= new PatternRule[2];
		TwoPlusB[0] = new PatternRule("($x ++ $y) ++ $z","($x ++ $z) ++ $y");
		TwoPlusB[1] = new PatternRule("($x ++ $y) ++ $z","$x ++ ($y ++ $z)");

		ThreePlus = new PatternRule[4];
		// Index 0 pairs x with z, 1 pairs x with m, 2 pairs y with z and 3 pairs y with m, leaving
		// the other two operands after the pair.
		ThreePlus[0] = new PatternRule("($x ++ $y) ++ ($z ++ $m)","(($x ++ $z) ++ $y) ++ $m");
		ThreePlus[1] = new PatternRule("($x ++ $y) ++ ($z ++ $m)","(($x ++ $m) ++ $y) ++ $z");
		ThreePlus[2] = new PatternRule("($x ++ $y) ++ ($z ++ $m)","($x ++ ($y ++ $z)) ++ $m");
		ThreePlus[3] = new PatternRule("($x ++ $y) ++ ($z ++ $m)","($x ++ ($y ++ $m)) ++ $z");

		// --
		TwoMonus = new PatternRule[2];
		TwoMonus[0] = new PatternRule("($x -- $y) -- $z","($x -- $z) -- $y");
		// The second rule merges both subtracted operands into one ++; OneMonusOnePlus splits such
		// an append again when x shares a schema with one of them.
		TwoMonus[1] = new PatternRule("($x -- $y) -- $z", "$x -- ($y ++ $z)");

		OneMonusOnePlus = new PatternRule[2];
		OneMonusOnePlus[0] = new PatternRule("$x -- ($y ++ $z)", "($x -- $y) -- $z");
		OneMonusOnePlus[1] = new PatternRule("$x -- ($y ++ $z)","($x -- $z) -- $y");


		// union
		TwoUnionA= new PatternRule[2];
		TwoUnionA[0] = new PatternRule("$x union ($y union $z)","($x union $y) union $z");
		TwoUnionA[1] = new PatternRule("$x union ($y union $z)","($x union $z) union $y");

		TwoUnionB= new PatternRule[2];
		TwoUnionB[0] = new PatternRule("($x union $y) union $z","($x union $z) union $y");
		TwoUnionB[1] = new PatternRule("($x union $y) union $z","$x union ($y union $z)");

		ThreeUnion= new PatternRule[4];
		ThreeUnion[0] = new PatternRule("($x union $y) union ($z union $m)","(($x union $z) union $y) union $m");
		ThreeUnion[1] = new PatternRule("($x union $y) union ($z union $m)","(($x union $m) union $y) union $z");
		ThreeUnion[2] = new PatternRule("($x union $y) union ($z union $m)","($x union ($y union $z)) union $m");
		ThreeUnion[3] = new PatternRule("($x union $y) union ($z union $m)","($x union ($y union $m)) union $z");

		//intersect
		TwoIntersectA= new PatternRule[2];
		TwoIntersectA[0] = new PatternRule("$x intersect ($y intersect $z)","($x intersect $y) intersect $z");
		TwoIntersectA[1] = new PatternRule("$x intersect ($y intersect $z)","($x intersect $z) intersect $y");

		TwoIntersectB= new PatternRule[2];
		TwoIntersectB[0] = new PatternRule("($x intersect $y) intersect $z","($x intersect $z) intersect $y");
		TwoIntersectB[1] = new PatternRule("($x intersect $y) intersect $z","$x intersect ($y intersect $z)");

		ThreeIntersect= new PatternRule[4];
		ThreeIntersect[0] = new PatternRule("($x intersect $y) intersect ($z intersect $m)","(($x intersect $z) intersect $y) intersect $m");
		ThreeIntersect[1] = new PatternRule("($x intersect $y) intersect ($z intersect $m)","(($x intersect $m) intersect $y) intersect $z");
		ThreeIntersect[2] = new PatternRule("($x intersect $y) intersect ($z intersect $m)","($x intersect ($y intersect $z)) intersect $m");
		ThreeIntersect[3] = new PatternRule("($x intersect $y) intersect ($z intersect $m)","($x intersect ($y intersect $m)) intersect $z");
	}

	private boolean applyPattTwoPlusA (Cell c) throws Exception{
		// Pattern x ++ (y ++ z) acts only when y and z differ in schema; e.g. with x and z in one
		// schema and y in another, it becomes (x ++ z) ++ y.
		if (!isInSameSchema(y, z)){
			if (isInSameSchema(x, y)){
				TwoPlusA[0].apply(c);
				return true;
			}
			else if (isInSameSchema(x, z)){
				TwoPlusA[1].apply(c);
				return true;
			}
		}
		return false;
	}

	private boolean applyPattPlusB (Cell c) throws Exception{
		// Pattern (x ++ y) ++ z: when x and y differ, z is moved next to whichever of them shares
		// its schema, with x checked first.
		if (!isInSameSchema(x, y)){
			if (isInSameSchema(x, z)){
				TwoPlusB[0].apply(c);
				return true;
			}
			else if (isInSameSchema(y, z)){
				TwoPlusB[1].apply(c);
				return true;
			}
		}

		return false;
	}

	private boolean applyPattThreePlus (Cell c) throws Exception{

		// If both pairs are already grouped, nothing is rewritten. If only the left pair is
		// grouped, it becomes x and the node is handled as arg1 ++ (z ++ m). A grouped right pair
		// instead becomes z for the (x ++ y) ++ z case.
		if (isInSameSchema(x, y)){
			if(!isInSameSchema(z, m)){
				x = arg1;
				y = z;
				z = m;
				return applyPattTwoPlusA(c);
			}
		}
		else if (isInSameSchema(z, m)){
			z = arg2;
			return applyPattPlusB(c);
		}
		else if (isInSameSchema(x, z)){
			ThreePlus[0].apply(c);
			return true;
		}
		else if (isInSameSchema(x, m)){
			ThreePlus[1].apply(c);
			return true;
		}
		else if (isInSameSchema(y, z)){
			ThreePlus[2].apply(c);
			return true;
		}
		else if (isInSameSchema(y, m)){
			ThreePlus[3].apply(c);
			return true;
		}

		return false;
	}

	private boolean applyPattTwoPlusOneMonus (Cell c) throws Exception{
		// Pattern (x ++ y) ++ (z -- m) acts only when the difference's operands share a schema;
		// the whole difference then becomes the single operand z.
		if (isInSameSchema(z, m)){
			z = arg2;
			return applyPattPlusB(c);
		}


		return false;
	}

	private boolean applyPattOneMonusTwoPlus (Cell c) throws Exception{

		// Pattern (x -- y) ++ (z ++ m): a grouped difference becomes x, so the node is handled as
		// arg1 ++ (z ++ m).
		if (isInSameSchema(x, y)){
			x = arg1;
			y = z;
			z = m;
			return applyPattTwoPlusA(c);
		}


		return false;
	}

	private boolean applyPattOneMonusOnePlus (Cell c) throws Exception{
		// Pattern x -- (y ++ z): when y and z differ, the append is split so that the operand
		// sharing x's schema is subtracted first; e.g. x and y in one schema give (x -- y) -- z.
		if (!isInSameSchema(y, z)){
			if (isInSameSchema(x, y)){
				OneMonusOnePlus[0].apply(c);
				return true;
			}
			else if (isInSameSchema(x, z)){
				OneMonusOnePlus[1].apply(c);
				return true;
			}
		}

		return false;
	}

	private boolean applyPattOnePlusOneMonusOnePlus (Cell c) throws Exception{
		// Pattern (x ++ y) -- (z ++ m): only a grouped left pair is used, and it becomes x for the
		// x -- (y ++ z) case.
		if (isInSameSchema(x, y) ){
			x =arg1;
			y=z;
			z=m;
			return applyPattOneMonusOnePlus(c);
		}

		return false;
	}

	private boolean applyPattTwoMonus (Cell c) throws Exception{
		// Pattern (x -- y) -- z: when x and y differ, z is subtracted from x first if they share a
		// schema; otherwise it is joined to y as y ++ z if those two share one.
		if (!isInSameSchema(x, y)){
			if (isInSameSchema(x, z) ){
				TwoMonus[0].apply(c);
				return true;
			}
			else if(isInSameSchema(y, z)){
				TwoMonus[1].apply(c);
				return true;
			}

		}


		return false;
	}

	private boolean applyPattTwoMonusOnePlus (Cell c) throws Exception{
		// Pattern (x -- y) -- (z ++ m): a grouped left difference over a split right append goes
		// to the x -- (y ++ z) case. A grouped right append becomes one subtrahend for the (x --
		// y) -- z case.
		if (isInSameSchema(x, y)){
			if (!isInSameSchema(z, m)){
				x=arg1;
				y=z;
				z=m;
				return applyPattOneMonusOnePlus(c);
			}
		}
		else if (isInSameSchema(z, m)){
			z = arg2;
			return applyPattTwoMonus(c);

		}

		return false;
	}

	private boolean applyPattThreeMonus (Cell c) throws Exception{
		// Pattern (x -- y) -- (z -- m) acts only when the right difference is grouped and the left
		// one is not.
		if (isInSameSchema(z, m) && !isInSameSchema(x, y)){
			z = arg2;
			return applyPattTwoMonus(c);
		}
		return false;
	}

	/**
	 * The union and intersect helpers repeat the schema tests of their ++ counterparts over their
	 * own operator.
	 */
	private boolean applyPattTwoUnionA (Cell c) throws Exception{
		if (!isInSameSchema(y, z)){
			if (isInSameSchema(x, y)){
				TwoUnionA[0].apply(c);
				return true;
			}
			else if (isInSameSchema(x, z)){
				TwoUnionA[1].apply(c);
				return true;
			}
		}
		return false;
	}

	private boolean applyPattUnionB (Cell c) throws Exception{
		if (!isInSameSchema(x, y)){
			if (isInSameSchema(x,z)){
				TwoUnionB[0].apply(c);
				return true;
			}
			else if(isInSameSchema(y, z)){
				TwoUnionB[1].apply(c);
				return true;
			}
		}

		return false;
	}

	private boolean applyPattThreeUnion (Cell c) throws Exception{
		if(isInSameSchema(x, y)){
			if (!isInSameSchema(z, m)){
				x = arg1;
				y = z;
				z = m;
				return applyPattTwoUnionA(c);
			}
		}
		else if (isInSameSchema(z, m)){
			z =arg2;
			return applyPattUnionB(c);
		}
		else if (isInSameSchema(x, z)){
			ThreeUnion[0].apply(c);
			return true;
		}
		else if (isInSameSchema(x, m)){
			ThreeUnion[1].apply(c);
			return true;
		}
		else if (isInSameSchema(y, z)){
			ThreeUnion[2].apply(c);
			return true;
		}
		else if (isInSameSchema(y, m)){
			ThreeUnion[3].apply(c);
			return true;
		}


		return false;
	}

	private boolean applyPattTwoIntersectA (Cell c) throws Exception{
		if (!isInSameSchema(y, z)){
			if (isInSameSchema(x, y)){
				TwoIntersectA[0].apply(c);
				return true;
			}
			else if (isInSameSchema(x, z)){
				TwoIntersectA[1].apply(c);
				return true;
			}
		}
		return false;
	}

	private boolean applyPattIntersectB (Cell c) throws Exception{
		if (!isInSameSchema(x, y)){
			if (isInSameSchema(x,z)){
				TwoIntersectB[0].apply(c);
				return true;
			}
			else if(isInSameSchema(y, z)){
				TwoIntersectB[1].apply(c);
				return true;
			}
		}

		return false;
	}

	private boolean applyPattThreeIntersect (Cell c) throws Exception{
		if(isInSameSchema(x, y)){
			if (!isInSameSchema(z, m)){
				x = arg1;
				y = z;
				z = m;
				return applyPattTwoIntersectA(c);
			}
		}
		else if (isInSameSchema(z, m)){
			z =arg2;
			return applyPattIntersectB(c);
		}
		else if (isInSameSchema(x, z)){
			ThreeIntersect[0].apply(c);
			return true;
		}
		else if (isInSameSchema(x, m)){
			ThreeIntersect[1].apply(c);
			return true;
		}
		else if (isInSameSchema(y, z)){
			ThreeIntersect[2].apply(c);
			return true;
		}
		else if (isInSameSchema(y, m)){
			ThreeIntersect[3].apply(c);
			return true;
		}


		return false;
	}

	//get the schema name shared by all parts of the query, or null if there is none
	private String getSchemNameOfQuery (Cell c){
		// A scheme gives its own name, and a simple comprehension gives the name of the scheme its
		// generator reads. For a collection operator, the scheme and simple-comprehension leaves
		// are gathered. The first leaf's name is returned only if every other leaf has an equal
		// name, so S1 ++ (S1 -- S2) gives null. No gathered leaf also gives null.
		if (c.isScheme()) return getSName(c);
		if (isSimpleSingleComp(c)) return getSName(c.l().r().r());
		if (c.representsFunction("(++)",2) || c.representsFunction("(--)",2) || c.representsFunction("(union)",2) || c.representsFunction("(intersect)",2)){
			ArrayList al = getSchemeAndSimpleCompInQuery(c);
			if (al.size() == 0) return null;
			String sn =getSchemNameOfQuery((Cell)al.get(0));
			for (int i = 1; i<al.size();i++){
				if (!Objects.equals(sn, getSchemNameOfQuery( (Cell) al.get(i))))
					return null;
			}

			return sn;
		}


		return null;
	}

	/**
	 * Null for anything but a scheme cell.
	 */
	private String getSName (Cell c){
		if (c.isScheme()) return ((SchemeInfo)c.data()).getSchemaName();
		return null;
	}

	/**
	 * Descends only through the four collection operators, taking the left operand from l().r()
	 * and the right from r(), so leaves keep their left-to-right order; operands of any other kind
	 * add nothing.
	 */
	private ArrayList getSchemeAndSimpleCompInQuery(Cell c){
		ArrayList al = new ArrayList<>();
		if (c.isScheme())
			al.add(c);
		else if (isSimpleSingleComp(c))
			al.add(c);
		else if (c.representsFunction("(++)",2) || c.representsFunction("(--)",2) || c.representsFunction("(union)",2) || c.representsFunction("(intersect)",2)){
			al.addAll(getSchemeAndSimpleCompInQuery( c.l().r()));
			al.addAll(getSchemeAndSimpleCompInQuery( c.r()) );
		}


		return al;
	}

	/**
	 * A missing schema name never matches: if either side has none, the answer is false, even when
	 * both sides lack one.
	 */
	private boolean isInSameSchema (Cell c1, Cell c2){
		String sn1 =getSchemNameOfQuery(c1);
		String sn2 =getSchemNameOfQuery(c2);
		if (  sn1!= null && sn2 != null ){
			return sn1.equals(sn2);
		}
		return  false;

	}

	/**
	 * True for a comprehension whose r() part is not itself a comprehension and whose l().r() part
	 * is a generator with a scheme as its r() source.
	 */
	private boolean isSimpleSingleComp(Cell c){
		if (c.representsComprehension()){
			if (!c.r().representsComprehension()){
				if (c.l().r().representsGenerator()){
					if (c.l().r().r().isScheme())
						return true;
				}
			}
		}

		return false;
	}

	private boolean applyRules (Cell c) throws Exception{

		// For a binary operator application, the left operand sits at c.l().r() and the right one
		// at c.r().
		if (c.representsFunction("(++)", 2)){
			arg1 = c.l().r();
			arg2 = c.r();
			// A lone operand opposite an operator node is matched only when it is a simple
			// comprehension; operands inside a nested operator may be of any kind.
			if (isSimpleSingleComp(arg1)){
				if (arg2.representsFunction("(++)", 2)){
					x = arg1;
					y = arg2.l().r();
					z = arg2.r();
					return applyPattTwoPlusA(c);
				}

			}
			else if (arg1.representsFunction("(++)", 2)){
				x = arg1.l().r();
				y = arg1.r();
				if (isSimpleSingleComp(arg2)){
					z = arg2;
					return applyPattPlusB(c);
				}
				else if (arg2.representsFunction("(++)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattThreePlus(c);
				}
				else if (arg2.representsFunction("(--)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattTwoPlusOneMonus(c);
				}

			}
			else if (arg1.representsFunction("(--)", 2)){
				x = arg1.l().r();
				y = arg1.r();
				if (arg2.representsFunction("(++)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattOneMonusTwoPlus(c);
				}
			}
		}
		else if (c.representsFunction("(--)", 2)){
			arg1 = c.l().r();
			arg2 = c.r();
			if (isSimpleSingleComp(arg1)){
				if (arg2.representsFunction("(++)", 2)){
					x = arg1;
					y = arg2.l().r();
					z = arg2.r();
					return applyPattOneMonusOnePlus(c);
				}

			}
			else if (arg1.representsFunction("(++)", 2)){
				if (arg2.representsFunction("(++)", 2)){
					x = arg1.l().r();
					y = arg1.r();
					z = arg2.l().r();
					m = arg2.r();
					return applyPattOnePlusOneMonusOnePlus(c);
				}

			}
			else if (arg1.representsFunction("(--)", 2)){
				x = arg1.l().r();
				y = arg1.r();
				if (isSimpleSingleComp(arg2)){
					z = arg2;
					return applyPattTwoMonus(c);
				}
				else if (arg2.representsFunction("(++)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattTwoMonusOnePlus(c);
				}
				else if (arg2.representsFunction("(--)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattThreeMonus(c);
				}

			}
		}
		else if (c.representsFunction("(union)", 2)){
			arg1 = c.l().r();
			arg2 = c.r();
			if (isSimpleSingleComp(arg1)){
				if (arg2.representsFunction("(union)", 2)){
					x = arg1;
					y = arg2.l().r();
					z = arg2.r();
					return applyPattTwoUnionA(c);
				}

			}
			else if (arg1.representsFunction("(union)", 2)){
				x = arg1.l().r();
				y = arg1.r();
				if (isSimpleSingleComp(arg2)){
					z = arg2;
					return applyPattUnionB(c);
				}
				else if (arg2.representsFunction("(union)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattThreeUnion(c);
				}

			}
		}
		else if (c.representsFunction("(intersect)", 2)){
			arg1 = c.l().r();
			arg2 = c.r();
			if (isSimpleSingleComp(arg1)){
				if (arg2.representsFunction("(intersect)", 2)){
					x = arg1;
					y = arg2.l().r();
					z = arg2.r();
					return applyPattTwoIntersectA(c);
				}

			}
			else if (arg1.representsFunction("(intersect)", 2)){
				x = arg1.l().r();
				y = arg1.r();
				if (isSimpleSingleComp(arg2)){
					z = arg2;
					return applyPattIntersectB(c);
				}
				else if (arg2.representsFunction("(intersect)", 2)){
					z = arg2.l().r();
					m = arg2.r();
					return applyPattThreeIntersect(c);
				}

			}
		}

		return false;

	}

	public boolean apply(Cell c) throws Exception{
		boolean f1=false,f2=false,f3=false;
		if (c.isApply()){
			// Because children are processed first, the operands tested at c are already
			// reorganised; all three calls run even after one reports a change.
			f1 = apply(c.l());
			f2 = apply(c.r());
			f3= applyRules(c);

		}
		return f1 || f2 || f3;
	}

	public boolean optimise(Cell c, QueryProcessorConfiguration qpc) throws QueryOptimisationException {
        try {
            // repeat in case an optimisation rule is applied
            boolean hadE= false;
            // A pass can regroup a node's operands and so create a new match at its parent, so
            // passes repeat until one changes nothing.
            do{
            	hadE = false;
            	hadE = apply(c);
            } while(hadE);
        	// The result is false in every case, so callers cannot learn from it whether the tree
        	// changed.
        	return false;
            } catch (Exception e) {
            throw new QueryOptimisationException("Error during optimisation.", e);
        }
	}


}
