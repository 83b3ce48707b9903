package uk.ac.evmerel.dcs.automed.qproc;

/**
 * A query processing provider (evaluator, optimiser) could not be found or created.
 */
public class ProviderInitialisationException extends QProcException {

	public ProviderInitialisationException(String msg) {
		super(msg);
	}

	public ProviderInitialisationException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
