package uk.ac.evmerel.dcs.automed.evolution;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * A schema evolution pathway could not be processed.
 */
public class EvolutionException extends AutoMedException {
	/**
	 * In the shown code the message names the step or pathway that failed, with the cause's
	 * message.
	 */
	public EvolutionException(String msg) {
		super(msg);
	}
}
