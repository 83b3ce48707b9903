package uk.ac.ic.doc.automed.wrappers;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.QueryParser;
import uk.ac.evmerel.dcs.automed.qproc.annotate.grammars.schemes.Schemes;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.IntegrityException;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.AccessMethod;
import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;

/**
 * Wrapper around one external data source reached through a url, driver, user name and
 * password. It connects to the source, builds the schema describing it through its
 * AutoMedWrapperFactory and evaluates IQL queries against it.
 * <p>
 * Subclasses register themselves in their static initialisers with registerWrapper; 
 * selectNewAutoMedWrapper then picks the class for a driver and url. Every wrapper connected
 * to a schema is cached, so that the query processor finds it again with getWrapper.
 */
public abstract class AutoMedWrapper {

	/**
	 * Wrapper classes of the toolkit. Loading one runs its static initialiser, which registers
	 * it; they are loaded in this order until one serves the driver asked for, and classes not
	 * in the build are skipped.
	 */
	private static final String[] KNOWN_WRAPPERS = new String[] {
		"uk.ac.evmerel.dcs.automed.wrappers.BBKPostgresWrapper",
		"uk.ac.evmerel.dcs.automed.wrappers.MySQLWrapper",
		"uk.ac.evmerel.dcs.automed.xml.wrappers.SAXWrapper",
		"uk.ac.evmerel.dcs.automed.xml.wrappers.XMLDBWrapper",
		"uk.ac.ic.doc.automed.wrappers.XMLSchemaWrapper",
		"uk.ac.evmerel.dcs.automed.wrappers.OWLLiteWrapper",
		"uk.ac.ic.doc.automed.p2p.wrappers.GoogleScholarWrapper",
		"uk.ac.evmerel.dcs.automed.wrappers.MSAccessWrapper" };

	/** Registered wrapper classes: each entry is {Class, Protocol, driver, url prefix}. */
	private static final List registry = new ArrayList();

	/** Connected wrappers by the name of the schema they wrap. */
	private static final Map wrapperCache = new HashMap();

	/** How many of KNOWN_WRAPPERS have been loaded. */
	private static int knownLoaded = 0;

	protected AccessMethod am;
	protected AutoMedWrapperFactory awf;
	protected String driver;
	protected String password;
	protected Schema s;
	protected String url;
	protected String username;

	protected AutoMedWrapper() {
	}

	/**
	 * Creates a wrapper for the source described by the access method and connects to it.
	 */
	public AutoMedWrapper(AccessMethod am, String password) throws DataSourceException {
		initialiseWrapper(am, password);
	}

	/**
	 * Takes the settings of the access method and its schema, connects and caches this wrapper.
	 * A null password means the one stored with the access method.
	 */
	protected void initialiseWrapper(AccessMethod am, String password) throws DataSourceException {
		this.am = am;
		// A null password means the one stored with the access method.
		this.password = password != null ? password : am.getPassword();
		username = am.getUsername();
		url = am.getURL();
		driver = am.getDBDriver();
		s = am.getSchema();
		// The factory is set before connect, in case connect uses it.
		awf = getDefaultWrapperFactory();
		// Connect before caching, so a wrapper that fails to connect is never cached.
		connect();
		// Replaces any wrapper cached before under the same schema name.
		cacheWrapper();
	}

	public static boolean atDebugLevel(int level) {
		return Debugger.atDebugLevel(level);
	}

	/**
	 * Registers a wrapper class for a protocol, a driver and (if not null) the prefix of the
	 * urls it serves.
	 */
	public static void registerWrapper(Class wrapperClass, Protocol protocol, String driver, String urlPrefix) {
		synchronized (registry) {
			for (int i = 0; i < registry.size(); i++) {
				Object[] e = (Object[]) registry.get(i);
				// Classes are compared by identity; registering a class again keeps its first
				// entry and ignores the new protocol, driver and prefix.
				if (e[0] == wrapperClass)
					return;
			}
			registry.add(new Object[] { wrapperClass, protocol, driver, urlPrefix });
		}
	}

	/** Loads the next of KNOWN_WRAPPERS; false when all are loaded. */
	private static synchronized boolean loadNextKnownWrapper() {
		// Synchronized on AutoMedWrapper.class, so concurrent callers each load a different entry.
		if (knownLoaded >= KNOWN_WRAPPERS.length)
			return false;
		try {
			// The index moves on before loading, so a class that fails is skipped and never
			// retried. Class.forName runs the static initialiser, which calls registerWrapper.
			Class.forName(KNOWN_WRAPPERS[knownLoaded++]);
		} catch (Throwable t) {
			// not in this build, or its source (e.g. a JDBC driver) is missing
		}
		return true;
	}

	/**
	 * The wrapper class for a driver and url: the driver may name a wrapper class itself;
	 * otherwise the registered class whose driver matches and whose url prefix (if any) starts
	 * the url, preferring the given protocol.
	 */
	static Class selectWrapperClass(Protocol protocol, String driver, String url) throws DataSourceException {
		try {
			// A null driver throws here and is caught. Loading a JDBC driver class also runs its
			// static initialiser.
			Class c = Class.forName(driver);
			if (AutoMedWrapper.class.isAssignableFrom(c))
				return c;
		} catch (Throwable t) {
			// a JDBC driver or a name only
		}
		// The registry is checked before each further load, so known wrappers after the first
		// match stay unloaded.
		do {
			Class found = registeredClass(protocol, driver, url);
			if (found != null)
				return found;
		} while (loadNextKnownWrapper());
		throw new DataSourceException("No wrapper registered for driver " + driver + " and url " + url);
	}

	/** The registered class for the driver and url, preferring the protocol; null if none. */
	private static Class registeredClass(Protocol protocol, String driver, String url) {
		Class found = null;
		synchronized (registry) {
			for (int i = 0; i < registry.size(); i++) {
				Object[] e = (Object[]) registry.get(i);
				// A null driver matches no entry.
				if (driver == null || !driver.equals(e[2]))
					continue;
				// A null prefix matches any url; a null url matches only entries without a prefix.
				if (e[3] != null && (url == null || !url.startsWith((String) e[3])))
					continue;
				// A matching protocol, or a null one on either side, returns at once.
				if (protocol == null || e[1] == null || protocol.getName().equals(((Protocol) e[1]).getName()))
					return (Class) e[0];
				// Otherwise the last candidate with another protocol is kept, in case none
				// matches.
				found = (Class) e[0];
			}
		}
		return found;
	}

	/**
	 * Builds a new wrapper for the source: chooses the wrapper class for the driver and url
	 * (see registerWrapper), connects it, caches it and, if a schema name is given, reads the
	 * source into the schema of that name.
	 *
	 * @param protocol may be null
	 * @param awf the factory building the schema; null for the wrapper's default one
	 */
	public static AutoMedWrapper selectNewAutoMedWrapper(String username, String password, Protocol protocol,
			String driver, String url, String schemaName, AutoMedWrapperFactory awf)
			throws DataSourceException, IntegrityException {
		Class c = selectWrapperClass(protocol, driver, url);
		AutoMedWrapper w;
		try {
			// The class needs a no-argument constructor; setAccessible lets it be non-public.
			Constructor k = c.getDeclaredConstructor(new Class[0]);
			k.setAccessible(true);
			w = (AutoMedWrapper) k.newInstance(new Object[0]);
		} catch (Exception e) {
			throw new DataSourceException("Cannot create wrapper " + c.getName(), e);
		}
		// The fields are set directly, and am and s are not set here, so cacheWrapper caches only
		// if connect set s; getSchema(schemaName) caches again once the schema is known.
		w.username = username;
		w.password = password;
		w.driver = driver;
		w.url = url;
		w.awf = awf != null ? awf : w.getDefaultWrapperFactory();
		w.connect();
		w.cacheWrapper();
		if (schemaName != null)
			w.getSchema(schemaName);
		return w;
	}

	/**
	 * The wrapper of the schema an access method describes: the cached one, else a new one of
	 * the class stored with the access method (or registered for its driver and url).
	 */
	public static AutoMedWrapper getWrapper(AccessMethod am, String password) throws DataSourceException {
		Schema schema = am.getSchema();
		synchronized (wrapperCache) {
			// The cache is keyed by schema name; an access method without a schema skips it.
			if (schema != null && wrapperCache.containsKey(schema.getName()))
				return (AutoMedWrapper) wrapperCache.get(schema.getName());
		}
		Class c;
		try {
			// A wrapper class name stored with the access method wins over the registry.
			c = am.getWrapper() != null ? Class.forName(am.getWrapper())
					: selectWrapperClass(am.getProtocol(), am.getDBDriver(), am.getURL());
		} catch (ClassNotFoundException e) {
			throw new DataSourceException("Wrapper class not found: " + am.getWrapper(), e);
		}
		try {
			// The class needs an (AccessMethod, String) constructor; it connects and caches.
			Constructor k = c.getDeclaredConstructor(new Class[] { AccessMethod.class, String.class });
			k.setAccessible(true);
			return (AutoMedWrapper) k.newInstance(new Object[] { am, password });
		} catch (java.lang.reflect.InvocationTargetException e) {
			// A DataSourceException thrown by the constructor is rethrown as it is, not wrapped.
			if (e.getCause() instanceof DataSourceException)
				throw (DataSourceException) e.getCause();
			throw new DataSourceException("Cannot create wrapper " + c.getName(), e.getCause());
		} catch (Exception e) {
			throw new DataSourceException("Cannot create wrapper " + c.getName(), e);
		}
	}

	/**
	 * The wrapper of a data-source schema: the cached one, else one built from the schema's
	 * first access method.
	 */
	public static AutoMedWrapper getWrapper(Schema schema) throws DataSourceException {
		synchronized (wrapperCache) {
			// The schema must not be null.
			if (wrapperCache.containsKey(schema.getName()))
				return (AutoMedWrapper) wrapperCache.get(schema.getName());
		}
		AccessMethod[] ams = schema.getAccessMethods();
		if (ams == null || ams.length == 0)
			throw new DataSourceException("Schema " + schema.getName() + " has no access method");
		// Only the first access method is tried; the null password means the one stored with it.
		return getWrapper(ams[0], null);
	}

	/**
	 * Stores this wrapper as the one of its schema (if it has one yet).
	 */
	protected void cacheWrapper() throws DataSourceException {
		// Without a schema there is no name to key the cache on.
		if (s == null)
			return;
		synchronized (wrapperCache) {
			wrapperCache.put(s.getName(), this);
		}
	}

	public AutoMedWrapperFactory getAutoMedWrapperFactory() {
		return awf;
	}

	public String getURL() {
		return url;
	}

	/**
	 * The schema this wrapper describes its source with.
	 */
	public Schema getSchema() throws NotFoundException {
		if (s == null)
			throw new NotFoundException("The wrapper of " + url + " has no schema yet");
		return s;
	}

	/**
	 * Reads the source into the schema of that name: an existing schema of that name is
	 * taken as it is; otherwise a new one is made, filled by the factory and given an access
	 * method that records this wrapper.
	 */
	public Schema getSchema(String schemaName) throws DataSourceException, IntegrityException {
		if (Schema.exists(schemaName)) {
			try {
				// An existing schema is taken as it is: the factory does not run and am is left
				// unchanged.
				s = Schema.getSchema(schemaName);
			} catch (NotFoundException e) {
				throw new DataSourceException("Schema " + schemaName + " vanished", e);
			}
		} else {
			s = Schema.createSchema(schemaName);
			try {
				awf.populateSchema(this);
			} catch (DataSourceException e) {
				// Retracting means a failed read leaves no half-filled schema, which a later call
				// would otherwise take as it is.
				Schema.retract(schemaName);
				throw e;
			}
			// The access method records this class's name, so getWrapper(AccessMethod, String) can
			// build this class again through Class.forName.
			am = AccessMethod.createAccessMethod(s, url, Protocol.assertProtocol(getProtocolName()), driver,
					username, password, getClass().getName(), awf.getModelDefinition().getFeatures());
		}
		// Caches this wrapper under the new schema name.
		cacheWrapper();
		return s;
	}

	/**
	 * The schema of the toolkit's own model for this source, built by the factory.
	 */
	public Schema newAutoMedSchema(String schemaName) throws DataSourceException, IntegrityException, NotFoundException {
		return awf.createAutoMedSchema(this, schemaName);
	}

	protected abstract void connect() throws DataSourceException;

	protected void disconnect() {
	}

	protected abstract AutoMedWrapperFactory getDefaultWrapperFactory();

	public abstract String getProtocolName();

	/**
	 * The recogniser of the queries this wrapper can answer: by default single schemes.
	 */
	public QueryParser getQueryParser(ASG query) {
		// The query's text is parsed again by the Schemes grammar.
		return new Schemes(new BufferedReader(new StringReader(query.toString())));
	}

	/**
	 * Answers a query this wrapper's parser accepts.
	 */
	protected ASG executeIQL(ASG q) throws DataSourceException, NotFoundException {
		// Wrappers that answer queries override this.
		throw new NotImplementedException(getClass().getName() + " answers no IQL query");
	}

	/**
	 * Answers a query for the query processor; packetNumber counts the packets of an
	 * incrementally processed result. By default the whole result of executeIQL.
	 */
	public ASG executeSourceIQL(ASG q, QueryProcessorConfiguration qpc, int packetNumber)
			throws DataSourceException, NotFoundException {
		// The configuration and packet number are not used here: every call returns the whole
		// result.
		return executeIQL(q);
	}
}
