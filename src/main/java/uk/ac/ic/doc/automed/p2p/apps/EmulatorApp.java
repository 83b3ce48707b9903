/*
 * An empty placeholder app whose main and start methods do nothing.
 */
package uk.ac.ic.doc.automed.p2p.apps;

public class EmulatorApp {

	public static void main(String[] args){
	}
	
	public void start(String[] args){
	}

}
