package uk.ac.ic.doc.automed.p2p.qproc.optimise;

import Jama.Matrix;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.util.graph.GraphI;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;
import uk.ac.ic.doc.automed.util.graph.impl.Node;

/**
 * Bounded-variable network simplex over G. Edge vectors (cprime, u, d, f) are 1 x m rows indexed
 * by the integer parsed from each edge's data string. Node vectors (b, potentials) are 1 x n rows
 * indexed by node ID minus one, so node IDs must run from 1 to n.
 */
public class CapacitatedNetworkFlowOptimiser
{
	private GraphI G;
	private Matrix cprime;
	private Matrix A;
	private Matrix b;
	private Matrix u;
	private Matrix d;
	private Matrix f;
	private int n;
	private int m;
	private FlowResultSet  fd;
	
	private Logger logger = QProcLogger.getLogger(getClass().getSimpleName()+".log");
	
	private static final String BANNER0 = "======================================================";
	private static final String BANNER1 = "------------------------------------------------------";
	private static final int SLEEP_TIME = 1000;
	
	
	/**
	 * n and m are read from G here, so G must not gain or lose nodes or edges after construction.
	 */
	public CapacitatedNetworkFlowOptimiser(GraphI G,Matrix cprime, Matrix A,Matrix b, Matrix u,Matrix d, Matrix f)
	{
		this.G=G;
		this.cprime=cprime;
		this.A=A;
		this.b=b;
		this.u=u;
		this.d=d;
		this.f=f;
		n=G.numberOfNodes();
		m=G.numberOfEdges();
	}
	
	
	/**
	 * Each pass prices the non-tree edges, pivots one edge into T and shifts flow round the cycle
	 * it closes. This repeats until no edge in U or D can lower the cost. The result is read
	 * through getResult.
	 */
	public void optimiseFlow() throws OptimisationException
	{
		logger.info(BANNER0 + "\n" + "BEGIN: optimise flow");
		LevelledGTree T = new LevelledGTree();
		Set U = new HashSet();
		Set D = new HashSet();
		Matrix fvec = initBFS (T,U,D);
		if (fvec == null) throw new OptimisationException("Could not find an initial feasible basic solution!");
		logger.fine("FBS tree: \n" + T);
		logger.fine("FBS flow vector: " + fvec);
		boolean optimal = false;
		int numIterations = 1;
		while (!optimal)
		{
			Matrix p = p(T);
			logger.info("-----------------------------------------------------------\nIteration: " + numIterations++);
			logger.finest("vector p: " + p);
			logger.finest("U: " + U);
			logger.finest("D: " + D);
			Edge ire=null;
			// An edge held at its upper bound (U) lowers the cost if decreased, so it qualifies
			// when its reduced cost is positive. The first one found is taken.
			boolean nonpositive = true;
			Edge ue;
			Iterator uit = U.iterator();
			while (uit.hasNext())
			{
				ue = (Edge) uit.next();
				int varIndex = Integer.parseInt((String)ue.getData());
				double c = cprime.get(0,varIndex);
				Node s = T.source(ue);
				Node t = T.target(ue);
				int i = (int)s.getID() - 1;
				int j = (int)t.getID() - 1;
				double pi = p.get(0,i);
				double pj = p.get(0,j);
				// Tree edges price to zero by the way p is built. Example: c=3, pi=5, pj=1 gives
				// cBar=-1.
				double cBar = c-(pi-pj);
				if (cBar>0.0) 
				{
					nonpositive = false;
					ire = ue;
					break;
				}			
			}
			Edge de;
			boolean nonnegative = true;
			// D is scanned only when no U edge qualified. An edge at its lower bound qualifies
			// when its reduced cost is negative.
			if (nonpositive)
			{
				Iterator dit = D.iterator();
				double cBar;
				while (dit.hasNext())
				{
					de = (Edge) dit.next();
					int varIndex = Integer.parseInt((String)de.getData());
					double c = cprime.get(0,varIndex);
					Node s = T.source(de);
					Node t = T.target(de);
					int i = (int)s.getID() - 1;
					int j = (int)t.getID() - 1;
					double pi = p.get(0,i);
					double pj = p.get(0,j);
					cBar = c-(pi-pj);
					if (cBar<0.0) 
					{
						nonnegative = false;
						ire = de;
						break;
					}	
				}
			}
			if (nonnegative && nonpositive) 
			{
				logger.info("***** OPTIMAL*****: No more FSs with lower costs than the current one"); 
				optimal = true;
				//clear the flow vector,i.e. set all values to zero that are not part of the optimal tree				
				Edge fe;
				// Non-tree edges get flow 0 in the returned vector, whatever bound they were held
				// at.
				Iterator uEdgeIt = G.edgeIterator();
				//G edges is a superset of T edges
				while (uEdgeIt.hasNext())
				{
					fe = (Edge) uEdgeIt.next(); 
					if (!T.containsEdge(fe.getID()))
					{
						//fe is a chord 
						int vindex = Integer.parseInt((String)fe.getData());
						fvec.set(0,vindex,0.0);
					}
				}
			}
			else
			{
				T.addEdge(ire); //ire gets added to B or F
				List F = new LinkedList();
				List B = new LinkedList();
				// A U edge must decrease, so it goes in B; a D edge must increase, so it goes in
				// F.
				boolean edgeInU = !nonpositive;
				if (edgeInU) 
				B.add(ire);
				else
				F.add(ire);
				logger.finest("reduced cost edge: " + ire + (edgeInU?" in U":" in D"));
				analyseFlowCycle(T,F,B,ire,edgeInU);
				logger.finest("flow cycle analysis: \nF: " + F + "\nB: " + B);		
				// Ratio test: theta is the smallest room left, u-f over F and f-d over B, with ire
				// included. Example: F gaps 4 and 2 and a B gap of 3 give theta 2.
				double thetaStar = Double.POSITIVE_INFINITY;
				Edge minEdge = ire;
				Edge fe;
				Iterator fIt;
				Edge be;
				Iterator bIt;
				boolean firstTime = true;				
				fIt = F.iterator();
				while (fIt.hasNext())
				{
					fe  = (Edge) fIt.next();
					int eindex = Integer.parseInt((String)fe.getData());
					double uCap = u.get(0,eindex);
					double flowVal = fvec.get(0,eindex);
					double fdiff = uCap - flowVal;
					if (firstTime)
					{
						thetaStar = fdiff;
						firstTime = false;
						minEdge = fe;
					}
					else if (fdiff < thetaStar) 
					{
						thetaStar = fdiff;
						minEdge = fe;
					}	
				}
				bIt = B.iterator();
				while (bIt.hasNext())
				{
					be  = (Edge) bIt.next();
					int eindex = Integer.parseInt((String)be.getData());
					double dCap = d.get(0,eindex);
					double flowVal = fvec.get(0,eindex);
					double fdiff = flowVal - dCap;
					if (fdiff < thetaStar) 
					{
						thetaStar = fdiff;
						minEdge = be;
					}	
				}
				fIt = F.iterator();
				while (fIt.hasNext())
				{
					fe  = (Edge) fIt.next();
					int eindex = Integer.parseInt((String)fe.getData());
					double flowVal = fvec.get(0,eindex);
					flowVal += thetaStar;
					fvec.set(0,eindex,flowVal);				
				}
				bIt = B.iterator();
				while (bIt.hasNext())
				{
					be  = (Edge) bIt.next();
					int eindex = Integer.parseInt((String)be.getData());
					double flowVal = fvec.get(0,eindex);
					flowVal -= thetaStar;
					fvec.set(0,eindex,flowVal);
				}
				logger.finest("min edge: " + minEdge);
				logger.finest("theta star: " + thetaStar);
				// Another edge reached its bound first, so it leaves the tree and ire becomes
				// basic.
				if (!minEdge.equals(ire))
				{
					T.removeEdge(minEdge);
					if (F.contains(minEdge)) U.add(minEdge);
					else D.add(minEdge);
					///TODO: decide which set to add ire to!
					if (edgeInU) U.remove(ire);
					else D.remove(ire);
				}
				else
				{
					// ire reached its own opposite bound, so it stays non-basic and swaps between
					// U and D.
					T.removeEdge(ire);
					int ireindex = Integer.parseInt((String)ire.getData());
					if (edgeInU) 
					{
						D.add(ire); //add ire to D
						//set f_j = d_j for that edge from the capacity vector d
						fvec.set(0,ireindex,d.get(0,ireindex));
						U.remove(ire); //removing it from U
					}
					else
					{
						U.add(ire); //add ire to U
						//set f_j = u_j for that edge from the capacity vector u
						fvec.set(0,ireindex,u.get(0,ireindex));
						D.remove(ire); //removing it from D
					}
				}
				
			}
			logger.finest("Tree: \n" + T);
			logger.finest("Flow vector: " + fvec);					
			// Pauses SLEEP_TIME ms on every iteration; an interrupt is swallowed and the loop goes
			// on.
			try
			{
				Thread.sleep(SLEEP_TIME);
			}
			catch (Exception ex)
			{	}
		}
		fd = new FlowResultSet(T,fvec);
		logger.info("END: optimise flow\n" + BANNER0);
	}
	
	/**
	 * Fills F (flow rises) and B (flow falls) with the tree edges on the cycle that ire closes. It
	 * climbs from s towards the root, then from t until it meets a node on the s path. Finally it
	 * drops the s-side edges above that meeting level.
	 */
	private void analyseFlowCycle (LevelledGTree T, List F, List B, Edge ire,boolean edgeInU)
	{
		Node s = T.source(ire);
		Node t = T.target(ire);
		List scanList = T.getAdjEdges(s);
		// ire is already in T, so removing it keeps the walk from crossing straight to t.
		scanList.remove(ire); //cannot traverse ire in either direction now
		Stack spath = new Stack();
		spath.push(s);
		// t is on the path, so the climb from s stops if it reaches t.
		spath.push(t);

		int sourceLevel = T.getLevel(s);
		int slevel = sourceLevel;
		boolean stop = false;
		boolean metT = false;
		while (!stop)
		{
			Edge e;
			Node es;
			Node et;
			int el1,el2;
			boolean next = false;
			boolean forwardEdge = true;
			Edge nextEdge = null;
			Node parent = null;
			while (scanList.size() > 0)
			{
				e = (Edge) scanList.remove(0);
				es = T.source(e);
				et = T.target(e);
				el1 = T.getLevel(es);
				el2 = T.getLevel(et);
				//we want edges that go upwards in the tree
				if (el1>=slevel && el2>=slevel) continue;
				next = true;
				if (el2 < slevel)//et is at higher level
				{
					//et is the parent node
					slevel = el2;
					nextEdge = e;
					parent = et;
				}
				else //es is at higher level
				{
					//es is the parent node
					slevel = el1;
					parent = es;
					nextEdge = e;
					forwardEdge = false;
				}
			}
			if (next)
			{
				// On the s side, an edge pointing towards the root goes into the same list as ire
				// and one pointing away into the other. The t side below uses the reverse rule.
				if (forwardEdge)
				{
					if (edgeInU) 
					B.add(nextEdge);
					else
					F.add(nextEdge);
				}
				else
				{
					if (edgeInU) 
					F.add(nextEdge);
					else
					B.add(nextEdge);
				}
			}
			metT = t.equals(parent);
			if (parent != null && !spath.contains(parent))
			{
				spath.push(parent);
				if (!parent.equals(T.getRoot())) //we havent reached the tree root yet
				{
					List adj = T.getAdjEdges(parent);
					adj.remove(nextEdge); //cannot do cycles
					scanList.addAll(adj);	
				}
				else
				stop = true;
			}
			else stop = true;//reached a node on the path so cycle must end	
		}
		scanList.clear();
		scanList = T.getAdjEdges(t);
		scanList.remove(ire);
		if (metT) scanList.clear(); //t is an ancestor of s, so the s climb already closed the cycle
		int targetLevel = T.getLevel(t);
		slevel = targetLevel;
		Node parent = null;
		stop = false;
		do
		{
			Edge e;
			Node es;
			Node et;
			int el1,el2;
			boolean next = false;
			boolean forwardEdge = true;
			Edge nextEdge = null;
			int nextLevel = -1;
			while (scanList.size() > 0)
			{
				e = (Edge) scanList.remove(0);
				es = T.source(e);
				et = T.target(e);
				el1 = T.getLevel(es);
				el2 = T.getLevel(et);
				if (el1>=slevel && el2>=slevel) continue;
				next = true;
				if (el2 < slevel)
				{
					slevel = el2;
					parent = et;
				}
				else
				{
					slevel = el1;
					parent = es;
					forwardEdge = false;
				}
				nextEdge = e;
				nextLevel = slevel;
			}
			if (next)
			{	
				if (forwardEdge)
				{
					if (edgeInU) 
						F.add(nextEdge);
					else
						B.add(nextEdge);	
				}
				else
				{
					if (edgeInU)
						B.add(nextEdge);
					else
						F.add(nextEdge);				
				}
				// The t climb met the s path at level nextLevel. s-side edges with both ends at or
				// above that level lie beyond the meeting node and are not on the cycle.
				if (spath.contains(parent))
				{
					//we have found a cycle
					scanList.clear();
					Edge fe;
					Node fes;
					Node fet;
					int fl1,fl2;
					for (int eind=0;eind<F.size();eind++)
					{
						fe = (Edge) F.get(eind);
						fes = T.source(fe);
						fet = T.target(fe);
						fl1 = T.getLevel(fes);
						fl2 = T.getLevel(fet);
						if (fl1<=nextLevel && fl2<=nextLevel)
						{
							F.remove(fe);
							// Step back, because the removal shifts the remaining entries left.
							eind--;
						}
					}
					for (int eind=0;eind<B.size();eind++)
					{
						fe = (Edge) B.get(eind);
						fes = T.source(fe);
						fet = T.target(fe);
						fl1 = T.getLevel(fes);
						fl2 = T.getLevel(fet);
						if (fl1<=nextLevel && fl2<=nextLevel)
						{
							B.remove(fe);
							eind--;
						}
					}
				}
				else
				{
					List adj = T.getAdjEdges(parent);
					adj.remove(nextEdge);
					scanList.addAll(adj);
				}					
			}		
			else
				stop = true;
				//reached the root
		} while (!spath.contains(parent) && !stop);			
	}

	/**
	 * Node potentials: the root gets 0 and each tree edge s->t fixes p[t]=p[s]-c, so every tree
	 * edge has zero reduced cost. Example: root 1 and edge 1->2 with c=4 give p[2]=-4.
	 */
	private Matrix p(GTree T)
	{
		Matrix p = new Matrix(1,n);
		Node root = T.getRoot();
		int rid = (int) root.getID() - 1;
		p.set(0,rid,0.0);
		List scanList = T.getAdjEdges(root);
		Edge e;
		Node s,t;
		Stack processedNodes = new Stack();
		processedNodes.add(root);
		while (scanList.size()>0)
		{
			e = (Edge) scanList.remove(0);
			int varIndex = Integer.parseInt((String)e.getData());
			double c = cprime.get(0,varIndex);
			s= T.source(e);
			t = T.target(e);
			int i = (int)s.getID() - 1;
			int j = (int)t.getID() - 1;
			double pj,pi;
			// Whichever end is already priced fixes the other end. Edges are taken breadth first
			// from the root.
			if (processedNodes.contains(s))
			{
				pi = p.get(0,i);
				pj=pi-c;					
				p.set(0,j,pj);
                List adj = T.getAdjEdges(t);
				adj.remove(e);
			    scanList.addAll(adj);
			    processedNodes.add(t);
			}
			else
			{
				pj = p.get(0,j);
				pi=pj+c;
				p.set(0,i,pi);				
				List adj = T.getAdjEdges(s);
				adj.remove(e);
				scanList.addAll(adj);
				processedNodes.add(s);
			}
		}
		return p;
	}
	
	/**
	 * Tries each node of G as the root of a DFS spanning tree and computes the basic flows from
	 * the leaves upwards. It fills U and D with the non-tree edges. Returns null when no root
	 * gives a tree whose flows keep d <= f <= u.
	 */
	private Matrix initBFS (LevelledGTree T, Set U, Set D)
	{
		boolean doneTree = false;
		Iterator nit = G.nodeIterator();
		// This is the field n; the local Node n declared below shadows it from there on, so this
		// line must stay above that declaration.
		int arcCount = n-1;
		Matrix initf = null;
		Node n = null;
		int treeLevel = 0;
		Node root = null;
		while (!doneTree && nit.hasNext())
		{
			treeLevel = 0;
			root = null;
			initf = null;
			n = (Node) nit.next();
			root = n;
			T.clear();
			T.addNode(root);
			T.setLevel(root,treeLevel);
			dfs (n,T,arcCount+1,treeLevel);
			// A spanning tree has exactly n-1 edges; fewer means dfs did not reach every node from
			// this root.
			if (T.numberOfEdges() == arcCount)
			{
				///start from a copy of the initial flow vector f
				initf = f.copy();
			
				List scanList = T.getLeafNodes();
				List nextList = new LinkedList();
				Stack processedEdges = new Stack();			
				Node ln;
				List adjEdges;
				boolean leafLevel = true;
				boolean goodTree = true;
				while (scanList.size() > 0 && goodTree)
				{
					ln = (Node)scanList.remove(0);
					
					int lnid = (int) ln.getID() - 1;
					///the following assumes that each row-entry corresponds to the node with ID = row-number 
					///+ 1, and corresponds to the b-value for that node					
					
					//b-vector must be matrix 1xn, where n = number of nodes
					double lb = b.get(0,lnid);
					adjEdges = T.getAdjEdges(ln);
					Edge parent = null;
					Node parentNode = null;
					///the last adjacent edge not yet processed is used as the access edge to the parent
					int[] varIndices = new int[adjEdges.size()];
					int varCounter = 0;
					Iterator adjIt = adjEdges.iterator();
					int varIndex;
					while (adjIt.hasNext())
					{
						Edge e = (Edge)adjIt.next();
						if (!processedEdges.contains(e)) parent = e;
						varIndices[varCounter++] = Integer.parseInt((String) e.getData());
					}
					//initial basic flow solution with flow vector f of m elements
					if ( parent != null) //the root has no access edge
					{
						varIndex = Integer.parseInt((String) parent.getData());
						if (T.source(parent).equals(ln))
							parentNode = T.target(parent);
						else
							parentNode = T.source(parent);
						// Leaf flows come straight from b and are not checked against d and u;
						// only inner parent edges are.
						if (leafLevel)
						{
							///for the leaf nodes we just set the value of the parent edge to the b-value of the related node
							initf.set(0,varIndex,lb);
						}
						else
						{
							//the parent edge value is the node's b-value minus the weighted flows of the
							//other adjacent edges
							double parentVal = 0.0;
							double sum = 0.0;
							for (int i=0;i<varIndices.length;i++)
							{
								if (varIndices[i] != varIndex)
								{
									double coeff = A.get(lnid,varIndices[i]);
									double flowVal = initf.get(0,varIndices[i]);
									sum += coeff*flowVal;
								}
								else
									continue;
							}
							parentVal = lb - sum;
							//test for violation of constraints d_j <= f_j <= u_j
							double dBound = d.get(0,varIndex);
							double uBound = u.get(0,varIndex);
							if (!(parentVal >= dBound) || !(parentVal <= uBound)) 
							{
								//tree invalid - we must try another tree
								goodTree = false;
							}
							else
							{
								//The basic flow solution is feasible - the current tree is valid.
							    initf.set(0,varIndex,parentVal);
							}
						}
						nextList.add(parentNode);
						processedEdges.add(parent);
					}
					//move on to next level if there are no more nodes in the scan list
					if (scanList.size() == 0)
					{
						// The parents collected become the next level up once the current list is
						// used up.
						scanList.addAll(nextList);
						nextList.clear();
						leafLevel = false;
					}
				}
				if (goodTree)
				{
					doneTree = true;
					int ecount = 0;
					Iterator eit = G.edgeIterator();
					Edge e;
					while (eit.hasNext())
					{
						e = (Edge)eit.next();
						int varIndex = Integer.parseInt((String)e.getData());
						if (!processedEdges.contains(e))
						{
							// ecount runs over all edges of G, tree edges included, so the U/D
							// alternation follows edge order rather than chord count.
							if (ecount % 2 == 0)
							{
								U.add(e);
								//set f_j = u_j for that edge from the capacity vector u
								initf.set(0,varIndex,u.get(0,varIndex));
							}
							else
							{
								D.add(e);
								initf.set(0,varIndex,d.get(0,varIndex));
							}
						}
						ecount++;
					}	
				}
				else doneTree = false;
			}
		}
		if (!doneTree) return null;
		else 
		{
			return initf;
		}		
	}
	
	
	/**
	 * Grows t depth first from n, giving each new node its parent's level plus one, and stops once
	 * t holds nodeCount nodes. The return leaves only the current call; outer calls carry on but
	 * find every node already present.
	 */
	public void dfs (Node n,LevelledGTree t,int nodeCount,int level)
	{
		List adj = G.getAdjNodes(n);
		if (adj != null)
		{
			Iterator it = adj.iterator();
			while (it.hasNext())
			{
				Node na = (Node)it.next();
//***WARNING: this will NOT work if G is in a directed graph format!***//
				Edge ae = G.getUndirectedEdge(n,na);
				if (!t.containsNode(na))
				{	
					int nextLevel = level + 1;
					t.setLevel(na,nextLevel);
					t.addNode(na);
					t.addEdge(ae);
                   
					if (t.numberOfNodes() < nodeCount)
					{
						dfs(na,t,nodeCount,nextLevel);
					}
					else //we have dfs-searched all nodes
						return;
				}
			}
		}	
	}
	
	public FlowResultSet getResult()
	{
		return fd;
	}
}
