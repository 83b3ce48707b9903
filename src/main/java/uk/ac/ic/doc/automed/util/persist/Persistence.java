/*
 * Contract for types that take a PersistentHandler, serialise, deserialise and supply an
 * AbstractObjectBinding.
 */
package uk.ac.ic.doc.automed.util.persist;

public interface Persistence {
	public void setPersistentHandler(PersistentHandler ph);
	public void serialise(Object o);
	public void deserialise();
	public AbstractObjectBinding getObjectBinding();
}
