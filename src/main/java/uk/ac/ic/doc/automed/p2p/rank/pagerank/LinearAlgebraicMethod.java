package uk.ac.ic.doc.automed.p2p.rank.pagerank;

import Jama.Matrix;

import uk.ac.ic.doc.automed.p2p.rank.RankAlgorithm;

/**
 * Implements the Google Page Rank algorithm.
 */
public class LinearAlgebraicMethod implements RankAlgorithm {
	public static final double EPSILON = 0.13; //stop when 1-norm difference between 2 iterates is smaller than this value
	
	public static final double DAMPENING_FACTOR = 0.85;
	
	public static final int DEFAULT_NUM_ITERATIONS = 10;
	
	protected double c = DAMPENING_FACTOR;
	
	protected double epsilon = EPSILON;
	
	protected int numIt = DEFAULT_NUM_ITERATIONS;
	
	protected Matrix P;
	
	protected Matrix x0;
	
	/**
	 * Teleportation matrix.
	 */
	protected Matrix d; 
	
	/**
	 * This constructor should be used by subclasses directly.
	 * @param x0
	 * @param numIterations
	 */
	protected LinearAlgebraicMethod(Matrix x0, int numIterations){
		// Leaves P and d null, so subclasses using this constructor must override rank(), which
		// dereferences both.
		this(null, x0, null, DAMPENING_FACTOR, EPSILON, numIterations);
	}
	
	public LinearAlgebraicMethod(Matrix P, Matrix x0, Matrix d){
		// Uses 5 iterations, not DEFAULT_NUM_ITERATIONS.
		this(P, x0, d, DAMPENING_FACTOR, EPSILON, 5);
	}
	
	public LinearAlgebraicMethod(Matrix P, Matrix x0, Matrix d, double dampeningFactor, double epsilon, int numIterations){
		super();
		this.P = P;
		this.x0 = x0;
		this.d = d;
		this.c = dampeningFactor;
		this.epsilon = epsilon;
		this.numIt = numIterations;
	}

	/**
	 * Returns a matrix of dimension n x 1, initialised with probabilities 1/n each.
	 * <p>
	 * Note: this matrix is derived from P, and so not directly available 
	 * in the absence of P. We can however construct any kind of vector 
	 * we want with the values of our choice, e.g. 1/n each.
	 * @param n
	 */
	public static Matrix getInitMatrix(int n){
		// Example: n = 4 gives a 4x1 column of 0.25 each.
		double[][] vd = new double[n][1]; //initialized to zeroes
		
		//initialize vector to uniform probabilities
		for(int i = 0; i < n; i++)
			vd[i][0] = 1./(double)n;
		
		Matrix v = new Matrix(vd);
		
		return v;
	}
	
	/**
	 * Builds A = (c(P + d vT) + (1-c) e vT)^T and applies power iteration from x0. With c = 0.85
	 * and n = 4, every entry gets a teleport term of 0.15 * 0.25 = 0.0375.
	 */
	public Matrix rank(){
		//get dimension of P
		int n = P.getRowDimension();
		
		//get initial matrix with probs 1/n each
		Matrix v = LinearAlgebraicMethod.getInitMatrix(n); 
		//transpose v
		Matrix vT = v.transpose();
	
		//construct vector of 1s
		Matrix e = new Matrix(n, 1, 1.0);
		
		//teleportation matrix d*vT = (dot matrix of dangling links and initial 1/n)
		Matrix D = d.times(vT); 
		
		//P (P + matrix of dangling links and initial 1/n)
		Matrix P1 = P.plus(D);

		//matrix of teleport probs e*vT = (matrix of 1s * initial 1/n)
		Matrix E = e.times(v.transpose());
		
		//A
		Matrix P2 = P1.times(c).plus(E.times(1-c));
		Matrix A = P2.transpose();
		
		System.out.println("PowerMethod: P, A, x0 --> ");
		P.print(7, 5);
		A.print(7, 5);
		x0.print(7, 5);
		
		//c is the damping factor
		//teleport probabilities (assuming uniform distribution 1/n)
		//rank vector r = c*P*r + ((1-c)/N)* e
		Matrix Xk = x0;
		Matrix Xk1 = null;
		Matrix resM = null;
		double residual;
		int itcount = 1;
		// Runs at least one multiplication even if x0 has already converged. It stops once the
		// 1-norm change is at most epsilon or after numIt steps.
		do{
			Xk1 = A.times(Xk);
			
			resM = Xk1.minus(Xk);
			
			residual = resM.norm1();
			System.out.println("[" + itcount + "] " + residual + "; ");
			Xk = Xk1;
			try{
				// Each iteration pauses one second.
				Thread.sleep(1000);
			}
			catch(InterruptedException ex){
				ex.printStackTrace();
			}
			itcount++;
		}while(residual > epsilon && itcount <= numIt);
		
		return Xk1;
	}
}
