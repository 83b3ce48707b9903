/*
 * A StringHash whose hash returns 0 for every string and bit count.
 */
package uk.ac.ic.doc.automed.util.hashing;

public class OrderPreservedHashing implements StringHash {
	
	public int hash(String s,int numBits){
		return 0;
	}
	
	public String getName() {
		return "OrderPreservedHashing";
	}
}
