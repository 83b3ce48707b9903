package uk.ac.ic.doc.automed.util.hashing;

/**
 * Classes listed in StringHashFactory.PROVIDERS need a public no-argument constructor.
 */
public interface StringHash {
	
	/**
	 * Returns integer hash for input <code>String s</code> and <code>numBits</code> representing 
	 * power of 2 of number hashes desired
	 */
	public int hash(String s,int numBits);
	
	/**
	 * Returns name of a particular hashing mechanism
	 */
	public String getName();

}
