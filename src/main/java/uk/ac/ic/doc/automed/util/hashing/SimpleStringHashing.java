package uk.ac.ic.doc.automed.util.hashing;

/**
 * Simple string hashing function which returns the sum 
 * of the first and last character of an input string plus its length
 */
class SimpleStringHashing implements StringHash {
	
	public SimpleStringHashing() {}		// needed for factory class
	
	public String getName() {
		return "SimpleStringHashing";
	}
	
	/**
	 * s must be non-empty. Example: "ab" with numBits 4 gives (97+98+2) % 16 = 5.
	 */
	public int hash(String s,int numBits){
		char c1 = s.charAt(0);
		char c2 = s.charAt(s.length()-1);
		int m = (int) Math.pow(2.0,(double) numBits);
		
		// Each char is narrowed to a signed byte, so chars past 127 can add negative amounts and
		// give a negative result.
		int val = ((byte) c1) + ((byte) c2) + s.length();
		
		return val%m;
	}
}
