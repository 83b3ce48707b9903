package uk.ac.ic.doc.automed.util.hashing;

/**
 * A hashing function which returns the sum of all bytes in
 * the input string plus its length
 */
class SummativeStringHashing implements StringHash {
	
	public SummativeStringHashing() {}		// needed for factory class
	
	public String getName() {
		return "SummativeStringHashing";
	}
	
	/**
	 * Empty s gives 0. Example: "ab" with numBits 4 gives 2+97+98 = 197, and 197 % 16 = 5. Chars
	 * are narrowed to signed bytes, and % keeps the sign of a negative sum.
	 */
	public int hash(String s,int numBits){
		int val = s.length();
		int m = (int) Math.pow(2.0,(double) numBits);
		for (int i=0; i<s.length(); i++) {
			val += ((byte) s.charAt(i));
		}
		return val%m;
	}
}
