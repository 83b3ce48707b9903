package uk.ac.ic.doc.automed.p2p.rank.pagerank;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;

/**
 * An implementation of the Power iteration method,
 * <p>
 * on an external database.
 *
 */
public class PowerMethod extends LinearAlgebraicMethod {
	
	private GraphReader greader;
	
	protected int N;
	
	public PowerMethod(int numberOfNodes, GraphReader greader, Matrix x0) {
		super(x0, DEFAULT_NUM_ITERATIONS);
		N = numberOfNodes;
		this.greader = greader;
	}

	
	/**
	 * Computes rank without building P: each pass streams the tuples and adds rank/degree of each
	 * source to every destination, then applies c*sum + (1-c)/N. Example: N = 4, c = 0.85, and a
	 * destination receiving 0.2 gets 0.17 + 0.0375 = 0.2075.
	 */
	public Matrix rank(){
		//get initial matrix with probs 1/n each
		Matrix v = LinearAlgebraicMethod.getInitMatrix(N); 
		//transpose v
		Matrix vT = v.transpose();
	
		Matrix e = Matrix.identity(N, 1);
		
		//E
		Matrix E = e.times(v.transpose());
		
		System.out.println("PowerMethod:x0 --> ");
		x0.print(7, 5);
		
		//c is the damping factor
		//teleport probabilities (assuming uniform distribution 1/n)
		//rank vector r = c*P*r + ((1-c)/N)* e
		Matrix Xk = x0.copy();
		Matrix Xk1 = null;
		Matrix resM = null;
		double residual = epsilon + 1;
		double c1 = 1 - c;
		int itcount = 0;
		// getArray returns x0's internal array, so the writes below overwrite x0 itself.
		double[][] sourceArr = x0.getArray();
		// The reader is read once; every pass walks the same tuples.
		List tuples = new ArrayList();
		while(greader.hasNext())
			tuples.add(greader.readNext());
		
		// At most numIt+1 passes, since itcount starts at 0 and the test is <=.
		while(residual > epsilon && itcount <= numIt){
			Map Dest = new HashMap(); //destinations : rank
			Map Rows = new HashMap(); //sources : row index
			int sourceIndex = 0; //row index for sources
			for(Iterator tit = tuples.iterator(); tit.hasNext(); ){
				LinkTuple lt = (LinkTuple) tit.next();
				String source = (String) lt.getSource();
				Rows.put(source, new Integer(sourceIndex));
				// Row sourceIndex must correspond to the order in which the reader returns
				// sources.
				double sourceRank = sourceArr[sourceIndex][0];//find rank value for source (assumed to be in row/sourceIndex)
				int degree = lt.getDegree();
				List dests = lt.getDests();
				int numDests = dests.size();
				//calculate contributions (rank/deg) to each destination, add to pre-existing values				
				int di = 0;
				for(Iterator dit = dests.iterator(); dit.hasNext(); ){
					String dest = (String) dit.next();
					double rank = 0;
					if(Dest.containsKey(dest))
						rank = ((Double) Dest.get(dest)).doubleValue();
					// The divisor is the stored degree, not numDests; a degree of 0 makes the
					// contribution infinite.
					rank += sourceRank / (double) degree;
					Dest.put(dest, new Double(rank));
				}//for(Iterator dit ...
				sourceIndex++;
			}//for(Iterator tit ... 
			//here we have destinations with their current rank
			//add calculated dests in a vector, multiply by c, add (1-c)/N 
			if(Dest.size() != N)
				throw new InconsistentException("Number of nodes in file: " + Dest.size() + 
						" is different from the specified number: " + N);
			//create new rank vector
			double[][] destV = new double[Dest.size()][1];
			double rankd;
			int i = 0;
			// Rows follow the order in which the reader returns sources.
			for(Iterator dvit = Dest.entrySet().iterator(); dvit.hasNext(); ){
				Map.Entry dentry = (Map.Entry) dvit.next();
				Double rankD = (Double) dentry.getValue();
				i = ((Integer) Rows.get(dentry.getKey())).intValue();
				rankd = rankD.doubleValue();
				//vector (1-c)/n
				rankd = c * rankd + c1/(double) N;
				destV[i][0] = rankd;
				sourceArr[i][0] = destV[i][0]; //update rank in source array
				i++;
			}
			Xk1 = new Matrix(destV);
			
			resM = Xk.minus(Xk1);
			
			residual = resM.norm1();
			System.out.println("[" + itcount + "] " + residual + " ");
			try{
				Thread.sleep(300);
			}
			catch(InterruptedException ex){
				ex.printStackTrace();
			}
			Xk = Xk1;
			itcount++;
		}
		
		return Xk1;
	}

}
