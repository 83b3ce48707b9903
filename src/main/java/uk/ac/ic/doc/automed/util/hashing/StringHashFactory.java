package uk.ac.ic.doc.automed.util.hashing;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Registry holding one shared StringHash instance per provider name, so every lookup returns the
 * same object.
 */
public class StringHashFactory {
	
	/**
	 * Predefined providers.
	 * This list contains the object classes implementing StringHash.
	 * Objects of these classes are created at class load time and
	 * then stored as the values for the Map, the keys being these objects' String names
	 * accessible through the getName() method.  This name is then used by a client 
	 * to access the actual object.
	 */
	private final static Class[] PROVIDERS =
	{	
		uk.ac.ic.doc.automed.util.hashing.SimpleStringHashing.class,
		uk.ac.ic.doc.automed.util.hashing.SummativeStringHashing.class
	};
	
	// map of key=provider name, value=StringHash object (providers)
	private final static Map<String,StringHash> providerTable = new HashMap<String,StringHash>();
	
	private final static boolean debugError = Debugger.atDebugLevel(6);
	
	// Setup the provider list at class load time
	static {
		int i;
		for (i = 0; i < PROVIDERS.length; ++i) {
			Object o = null;
			Class cls = null;
			try {
				cls = PROVIDERS[i];			// get the next class to create a StringHash from
				// newInstance needs an accessible no-argument constructor; a class that fails here
				// is logged and left out of the table.
				o = cls.newInstance();		// create a new instance of it
			} catch (Exception e) {
				if (debugError) Logger.error("QueryEvaluationFactory","static initializer","Could not create a new object of provider class " + cls.getName(),e);
				continue;
			}
			// Classes that do not implement StringHash are skipped without any message.
			if (o instanceof StringHash) {
				StringHash provider = (StringHash) o;
				// A provider whose getName matches an earlier one replaces it.
				providerTable.put(provider.getName(), provider);
			}
		}
	}

	// prevent instantiation
	private StringHashFactory() {}
	
	/**
	 * Returns the StringHash implementor corresponding to the given name
	 */
	public static StringHash getStringHashProvider(String name) {
		// Returns null for an unknown name.
		return (StringHash) providerTable.get(name);
	}

}
