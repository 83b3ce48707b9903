package uk.ac.ic.doc.automed.p2p.util;

import java.util.Random;

/**
 * A generator of random characters, kept by the keyword-query workbench.
 */
public class RandomCharacter {

	/**
	 * Each instance has its own generator, seeded by Random's default constructor.
	 */
	private Random _random = new Random();

	public RandomCharacter() {
	}
}
