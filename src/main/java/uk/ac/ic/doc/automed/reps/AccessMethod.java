package uk.ac.ic.doc.automed.reps;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.STR;
import uk.ac.ic.doc.automed.p2p.tree.AutoMedTreeException;
import uk.ac.ic.doc.automed.p2p.tree.Root;
import uk.ac.ic.doc.automed.p2p.tree.TreeNode;
import uk.ac.ic.doc.automed.wrappers.DataSourceException;

/**
 * An AccessMethod is the means by which a Schema is made available to the
 * outside world.  An AccessMethod is defined by the following values:<br><ul>
 * <li> AMID - Access Method ID
 * <li> SID  - Schema ID of the Schema associated
 * with the AccessMethod
 * <li> PID  - Protocol ID of the protocol used by the AccessMethod.
 * <li> URL  - The information required to locate the database on which the
 * Schema resides as well as how the query evaluator should access the database.
 * <li> dbDriver - The information required to load the correct database-specific driver
 * </ul> <p>
 *
 * For example, a MySQL database / Schema associated with AMID=2
 * might reside on a machine with IP address 203.0.113.10, using default port
 * 3306.  Say you want to access this Schema with SQL queries. The URL would
 * look like:
 * <br> &nbsp; <code> jdbc:mysql://203.0.113.10:3306/testDB/ </code>
 * <br> The PID would be 3 (SQL) and the SID would be 5 (say the relational
 * schema of testDB is identified by SID=5).
 * <br> And the dbDriver would look like:
 * <br> &nbsp; <code> org.gjt.mm.mysql.Driver </code>
 *
 * @see Protocol
 */

public class AccessMethod implements PersistentObject {
	private int amid;             // Access Method ID
	private Schema schema; // Points to the associated Schema
	private String url;           // URL spec for the particular DBMS
	private Protocol protocol;     // The translation/evaluation pathway
	private String dbDriver;      // Driver associated with the URL
	private String username;  // DBMS username
	private String password;  // DBMS password
	private String wrapper;   // URL for the wrapper
	private int awfFeatures;  // Features to be used by the AutoMed Wrapper Factory

	/**
	 * Maps each AMID to its single live instance. The constructor registers every instance, so
	 * getAccessMethod returns that same object until remove() or clearAccessMethods() drops it.
	 */
	private static HashMap accessMethodMap = new HashMap();  // Used by getAccessMethod method

	/**
	 * This constant corresponds to the "creation time" of repository managed objects.
	 */
	public static final String PROPERTY_CREATE_TIME = "create time";

	/**
	 * This constant corresponds to the "automed schema" of repository managed objects.
	 * If an object has an AutoMed Schema associated with it, then another object can
	 * determine the Schema simply by querying the Schema identified for this property.
	 */
	public static final String PROPERTY_AUTOMED_SCHEMA = "automed schema";

	////////////////////////////////////////////////////////////
	private AccessMethod(int amin, Schema schema, String url, Protocol protocol,
		String dbDriver, String username, String password, String wrapper,
		int awfFeatures) {
		this.amid = amin;
		this.schema = schema;
		this.url = url;
		this.protocol = protocol;
		this.dbDriver = dbDriver;
		this.username = username;
		this.password = password;
		this.wrapper = wrapper;
		this.awfFeatures = awfFeatures;

		// Constructing a second instance with the same id replaces the cached entry.
		accessMethodMap.put(new Integer(amin), this);
	}

	////////////////////////////////////////////////////////////

	/**
	 * Creates an AutoMed AccessMethod which associates an AutoMed schema with a specific
	 * DBMS.
	 *
	 * @param schema The AutoMed schema to associate with the AccessMethod.
	 * @param url URL describing how to access the DBMS.
	 * @param protocol The protocol to use for the AccessMethod.
	 * @param dbDriver The Driver Class that contains the methods to access the DBMS.
	 * @param username The username.
	 * @return Returns the AccessMethod associated with the schema and connection info.
	 */
	public static AccessMethod createAccessMethod(Schema schema, String url, Protocol protocol,
		String dbDriver, String username) {
		// This overload uses no password, no wrapper and awfFeatures 0.
		return createAccessMethod(
			schema,
			url,
			protocol,
			dbDriver,
			username,
			null,
			null,
			0);
	}

	////////////////////////////////////////////////////////////

	/**
	 * Creates an AutoMed AccessMethod which associates an AutoMed schema with a specific
	 * DBMS.
	 *
	 * @param schema The AutoMed schema to associate with the AccessMethod.
	 * @param url URL describing how to access the DBMS.
	 * @param protocol The protocol to use for the AccessMethod.
	 * @param dbDriver The Driver Class that contains the methods to access the DBMS.
	 * @param username The username.
	 * @param password The password or <code>null</code> if no password is required.
	 * @param wrapper URL of the file containing information about the automed wrapper,
	 * or <code>null</code> if a wrapper is not required to access this data
	 * @param awfFeatures Features to be used by the AutoMed-supplied query wrapper.
	 * Individual features can be set on/off using the bitwise OR of the constants
	 * AutoMedWrapperFactory.FEATURE_USE_INSTANCES and
	 * AutoMedWrapperFactory.FEATURE_USE_TEMP_TABLES.
	 * @return Returns the AccessMethod associated with the schema and connection info.
	 */
	public static AccessMethod createAccessMethod(
		Schema schema,
		String url,
		Protocol protocol,
		String dbDriver,
		String username,
		String password,
		String wrapper,
		int awfFeatures) {
		try {
			int sid = schema.getSID();

			int amid = 0;

			// A negative SID is reused as the AMID and nothing is written through STR. For
			// example, SID -3 gives AMID -3. Only a non-negative SID gets a repository-assigned
			// AMID.
			if (sid < 0) {
				amid = sid;
			} else {
				amid =
					STR.createAccessMethod(
						schema.getSID(),
						url,
						protocol.getPID(),
						dbDriver,
						username,
						password,
						wrapper,
						awfFeatures);
			}

			return new AccessMethod(
				amid,
				schema,
				url,
				protocol,
				dbDriver,
				username,
				password,
				wrapper,
				awfFeatures);
		} catch (Exception e) {
			// Any failure, including a null schema or protocol, is rethrown through
			// newInconsistentException with the original cause attached.
			throw InconsistentException.newInconsistentException(
				"Failed to create AccessMethod",
				e);
		}
	}

	////////////////////////////////////////////////////////////

	/**
	 * Tests if AccessMethod exist for the given Schema id with the given URL, Protocol
	 * and DB Driver.
	 *
	 * @param schema The AutoMed schema for which an AccessMethod is to be tested.
	 * @param url URL describing how to access the DBMS.
	 * @param protocol The protocol to use for the AccessMethod.
	 * @param dbDriver The Driver Class that contains the methods to access the DBMS.
	 * @param username The username.
	 * @param password The password.
	 * @param wrapper The URL of the wrapper file
	 * @return Returns whether such an AccessMethod exists.
	 * @throws DataSourceException An exception is throw when search an access method ends with error.
	 */
	public static boolean isAccessMethodExist(
		Schema schema,
		String url,
		Protocol protocol,
		String dbDriver,
		String username,
		String password,
		String wrapper)
		throws DataSourceException {
		try {
			return STR.isAccessMethodExist(
				schema,
				url,
				protocol,
				dbDriver,
				username,
				password,
				wrapper);
		} catch (Exception ex) {
			throw new DataSourceException("Failed to check access method ", ex);
		}
	}

	////////////////////////////////////////////////////////////

	/**
	 * Removes an AutoMed AccessMethod (an associated group of url and driver info) from AutoMed.
	 */
	public void remove() throws InconsistentException {
		try {
			// The finally block runs even when the repository removal fails. The cache entry is
			// dropped and amid becomes -1, so later calls on this object use AMID -1. Password,
			// wrapper and awfFeatures keep their values.
			STR.removeAccessMethod(amid);
		} catch (Exception e) {
			throw new InconsistentException("Unable to remove AccessMethod with amin=" + amid, e);
		} finally {
			// The cache entry must be removed before amid is overwritten, because it is keyed by
			// the old value.
			accessMethodMap.remove(new Integer(amid));
			amid = -1;
			schema = null;
			url = null;
			protocol = null;
			dbDriver = null;
			username = null;
		}
	}

	////////////////////////////////////////////////////////////

	/**
	 * Removes an AutoMed AccessMethod (an associated group of url and driver info) from AutoMed.
	 * retract() is an alias for remove()
	 */
	public void retract() throws InconsistentException {
		remove();
	}

	////////////////////////////////////////////////////////////

	/**
	 * Retrieves a reference to the AccessMethod with the Access Method ID provided.
	 */
	public static AccessMethod getAccessMethod(int amin) throws NotFoundException {
		Integer key = new Integer(amin);

		try {
			// A cache hit returns the cached instance without rereading the repository. A miss
			// loads every field through STR, and the constructor caches the result. Any failure on
			// the way becomes a NotFoundException.
			if (accessMethodMap.containsKey(key)) {
				return (AccessMethod) accessMethodMap.get(key);
			} else {
				Schema schema = Schema.getSchema(STR.getAccessMethodSID(amin));
				String url = STR.getAccessMethodURL(amin);
				Protocol protocol = Protocol.getProtocol(STR.getAccessMethodPID(amin));
				String dbDriver = STR.getAccessMethodDBDriver(amin);
				String username = STR.getAccessMethodUsername(amin);
				String password = STR.getAccessMethodPassword(amin);
				String wrapper = STR.getAccessMethodWrapper(amin);
				int awfFeatures = STR.getAccessMethodAWFFeatures(amin);

				return new AccessMethod(
					amin,
					schema,
					url,
					protocol,
					dbDriver,
					username,
					password,
					wrapper,
					awfFeatures);
			}
		} catch (Exception e) {
			throw new NotFoundException("AccessMethod " + amin, e);
		}
	}

	////////////////////////////////////////////////////////////

	/**
	 * Returns the AMID of this AccessMethod.
	 */
	public int getAMID() {
		return amid;
	}
	
	/**
	 * Returns the Schema that this AccessMethod is associated with.
	 */
	public Schema getSchema() {
		return schema;
	}
	
	/**
	 * Returns the URL for this access method.
	 */
	public String getURL() {
		return url;
	}
	
	/**
	 * Returns the password or <code>null</code> if no password is required.
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * Returns the feature set to be used by the AutoMed Wrapper Factory.
	 */
	public int getAutoMedWrapperFactoryFeatures() {
		return awfFeatures;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Returns the Protocol that this AccessMethod is associated with.
	 */
	public Protocol getProtocol() {
		return protocol;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Returns the dbDriver for this access method.
	 */
	public String getDBDriver() {
		return dbDriver;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Returns the username for this access method.
	 */
	public String getUsername() {
		return username;
	}


	/**
	 * Returns the URL of the wrapper file.
	 */
	public String getWrapper() {
		return wrapper;
	}


	/**
	 * Returns the value for a property, or null if there is no value for that property.
	 */
	public String getProperty(String key) throws NotFoundException {
		// Properties are read from the repository on every call and are not cached.
		return STR.getAccessMethodProperty(amid, key);
	}

	// set methods

	/**
	 * Sets the Schema that this AccessMethod is associated with.
	 */
	public void setSchema(Schema schema) {
		// The repository is updated first, and the field changes only if that succeeds, so a
		// failed set leaves the object matching the stored row. The other setters follow the same
		// order.
		try {
			STR.setAccessMethodSID(amid, schema.getSID());
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the Schema of an AccessMethod",
				e);
		}
	
		this.schema = schema;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the URL for this access method.
	 */
	public void setURL(String url) {
		try {
			STR.setAccessMethodURL(amid, url);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the URL of an AccessMethod",
				e);
		}
	
		this.url = url;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the Protocol that this AccessMethod is associated with.
	 */
	public void setProtocol(Protocol protocol) {
		try {
			STR.setAccessMethodPID(amid, protocol.getPID());
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the protocol of an AccessMethod",
				e);
		}
	
		this.protocol = protocol;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the dbDriver for this access method.
	 */
	public void setDBDriver(String dbDriver) {
		try {
			STR.setAccessMethodDBDriver(amid, dbDriver);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the driver of an AccessMethod",
				e);
		}
	
		this.dbDriver = dbDriver;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the username for this access method.
	 */
	public void setUsername(String username) {
		try {
			STR.setAccessMethodUsername(amid, username);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the username of an AccessMethod",
				e);
		}
	
		this.username = username;
	}


	/**
	 * Sets the URL of the wrapper for this access method.
	 */
	public void setWrapper(String wrapper) {
		try {
			STR.setAccessMethodWrapper(amid, wrapper);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the wrapper of an AccessMethod",
				e);
		}
	
		this.wrapper = wrapper;
	}
	
	////////////////////////////////////////////////////////////

	/**
	 * Sets the password for this access method.
	 */
	public void setPassword(String password) {
		try {
			STR.setAccessMethodPassword(amid, password);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the password of an AccessMethod",
				e);
		}
	
		this.password = password;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the features to be used by the AutoMed Wrapper Factory.
	 * Individual features can be set on/off using the bitwise OR of the constants
	 * AutoMedWrapperFactory.FEATURE_USE_INSTANCES and
	 * AutoMedWrapperFactory.FEATURE_USE_TEMP_TABLES.
	 */
	public void setAutoMedWrapperFactoryFeatures(int awfFeatures) {
		try {
			STR.setAccessMethodAWFFeatures(amid, awfFeatures);
		} catch (Exception e) {
			throw InconsistentException.newInconsistentException(
				"Unable to set the features of an AccessMethod",
				e);
		}
	
		this.awfFeatures = awfFeatures;
	}

	////////////////////////////////////////////////////////////

	/**
	 * Sets the value for a property of this AutoMed Repository-managed
	 * object.  The value is any arbitrary String.
	 * @param key A key String representing the property that this value is to be
	 *            conveyed for.  For example, setProperty("creator", "Alice").
	 * @param value The value for that property.
	 */
	public void setProperty(String key, String value) {
		try {
			STR.setAccessMethodProperty(amid, key, value);
		} catch (NotFoundException e) {
			// Only NotFoundException is caught here; any other exception from STR propagates
			// unchanged.
			throw new InconsistentException("Unable to update AccessMethod amid=" + amid, e);
		}
	}

	////////////////////////////////////////////////////////////
	protected static void clearAccessMethods() {
		// After this, getAccessMethod builds a new instance from the repository, distinct from any
		// instance already held elsewhere.
		accessMethodMap.clear();
	}

	//PersistentObject methods

	/**
	 * Returns the PersistentKey used by the Repository to identify this object.
	 *
	 * @return The PersistentKey key.
	 */
	public PersistentKey getKey() {
		// The key is built from the current AMID, which is -1 after remove().
		return new PersistentKey(getAMID(), AccessMethod.class);
	}
	
	/**
	 * Returns a Map containing key/value pairs. Each key/value pair represents a persistent attribute
	 * of this object.
	 *
	 * @return The map of persistent attributes.
	 */
	public Map getPersistentAttributes() {
		Map result = new HashMap();
	
		result.put("schema", getSchema());
		result.put("url", getURL());
		// A protocol is required here; after remove() it is null and this throws
		// NullPointerException.
		result.put("protocolName", getProtocol().getName());
		result.put("dbDriver", getDBDriver());
		result.put("userName", getUsername());
		result.put("password", getPassword());
		result.put("wrapper", getWrapper());
		result.put("autoMedWrapperFactoryFeatures", new Integer(getAutoMedWrapperFactoryFeatures()));
	
		return result;
	}

	//REPOSITORY FRONT-END SUPPORT

	public void write(OutputStream os, int format) throws IOException {
		Root root;

		try {
			// A tree serialization failure is printed and not rethrown, so the stream may hold
			// partial output.
			root = TreeNode.createTree(this);
			root.serialize(os);
		} catch (AutoMedTreeException ate) {
			ate.printStackTrace();
		}
	}
}
