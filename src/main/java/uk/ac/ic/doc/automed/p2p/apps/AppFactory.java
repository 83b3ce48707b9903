package uk.ac.ic.doc.automed.p2p.apps;

/**
 * Creates instances of P2P application classes
 *
 */
public class AppFactory{
	/**
	 * appClass must be a MainApp subclass with an accessible no-argument constructor, or
	 * newInstance or the cast throws.
	 */
	public static MainApp getInstance(Class appClass) 
	throws Exception
	{
		return (MainApp)appClass.newInstance();
	}
}
