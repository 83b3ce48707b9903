package uk.ac.ic.doc.automed.util.persist;

import com.sleepycat.bind.EntryBinding;
import com.sleepycat.bind.serial.SerialBinding;
import com.sleepycat.bind.serial.StoredClassCatalog;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.SecondaryConfig;
import com.sleepycat.je.SecondaryDatabase;
import com.sleepycat.je.EnvironmentFailureException;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import uk.ac.ic.doc.automed.util.Logger;

/**
 * Singleton that owns the JE Environment, the class catalog, and every Database opened through
 * createDB.
 */
public class PersistentDBController  {
	
	// absolute path to Automed sub-directory in which db environment is stored
	public static final String DB_ENV_FILE_PATH = System.getProperty("user.home") + File.separator + ".automed" + File.separator + "dbEnv" + File.separator;
	// absolute path to the overlay sub-directory of the db environment directory
	public static final String DB_ENV_OVERLAY_PATH = System.getProperty("user.home") + File.separator + ".automed" + File.separator + "dbEnv" + File.separator + "overlay" + File.separator;
	// absolute path to the cache sub-directory of the db environment directory
	public static final String DB_ENV_CACHE_PATH = System.getProperty("user.home") + File.separator + ".automed" + File.separator + "dbEnv" + File.separator + "cache" + File.separator;
	// database name under which query results are cached
	public static final String DBN_QUERY_CACHE = "cacheDB";
	
	static {
		// Runs at class load, so the env, cache and overlay directories exist before getInstance
		// is called.
		initEnv();
	}
	
    private Environment myEnv;
    // list of all databases in the environment
    private Map dbs;
    // database backing the class catalog
    private Database classCatalogDb;
    // secondary index database of names
    private SecondaryDatabase itemNameIndexDb;
    // a database of serialisable classes
    private StoredClassCatalog classCatalog;
     
    private EnvironmentConfig myEnvConfig;
    private DatabaseConfig myDbConfig;
    private SecondaryConfig mySecConfig;
    
    // singleton; use getInstance
	private PersistentDBController(){}
	
	private static void initEnv() {
		File dbEnvDir = new File(DB_ENV_FILE_PATH);
		// mkdir creates one level only, so the .automed parent must already exist. dbEnv is made
		// before its children.
		if (!dbEnvDir.exists()) dbEnvDir.mkdir();
		File cacheDir = new File(DB_ENV_CACHE_PATH);
		if (!cacheDir.exists()) cacheDir.mkdir();
		File overlayDir = new File(DB_ENV_OVERLAY_PATH);
		if (!overlayDir.exists()) overlayDir.mkdir();
	}
	
	public static PersistentDBController getInstance(String dbEnvFile, boolean readOnly) throws PersistentDBException {
		// Arguments matter only on the first call; later calls return the existing instance
		// whatever path or readOnly they pass.
		if (pdbc == null) {
			File fenv = new File(dbEnvFile);
			// JE needs an existing home directory.
			if (!fenv.exists()) fenv.mkdir();
			PersistentDBController inst = new PersistentDBController();
			inst.setup(fenv,readOnly);
			pdbc = inst;
		}
		Logger.debug("PersistentDBController","getInstance()","A persistent db has been created at location: " + dbEnvFile,10,5);
		return pdbc;
	}
	
	/**
	 * readOnly turns off creation and transactions for the environment, plain databases and
	 * secondary databases alike.
	 */
	private void setup(File envHome,boolean readOnly) throws PersistentDBException {
		// Instantiate an environment configuration object
    	// encapsulates all the properties of an environment
        myEnvConfig = new EnvironmentConfig();
        // Instantiate the database config object
        myDbConfig = new DatabaseConfig();
        // Instantiate the secondary database config object
        mySecConfig = new SecondaryConfig();
        
        // properties for environments
		myEnvConfig.setReadOnly(readOnly);
		// properties for databases
		myDbConfig.setReadOnly(readOnly);
        // properties for secondary databases
        mySecConfig.setReadOnly(readOnly);
        
        // properties for environments
       	myEnvConfig.setAllowCreate(!readOnly);
    	// properties for databases
    	myDbConfig.setAllowCreate(!readOnly);
    	// properties for secondary databases
        mySecConfig.setAllowCreate(!readOnly);
        
        // properties for environments
       	myEnvConfig.setTransactional(!readOnly);
    	// properties for databases
    	myDbConfig.setTransactional(!readOnly);
    	// properties for secondary databases
        mySecConfig.setTransactional(!readOnly);
        
        // list of all databases in the environment
    	dbs = new HashMap();
    	
        // The class catalog must be open before getSerialEntryBinding can build SerialBindings.
        try {
            // Open the environment, creating one if it does not exist
            myEnv = new Environment(envHome,myEnvConfig);
            // Open the class catalog database. Create it if it does not already exist. 
            classCatalogDb = myEnv.openDatabase(null,"ClassCatalogDB",myDbConfig);
            // Create a new class catalog db
            classCatalog = new StoredClassCatalog(classCatalogDb);
        } catch (EnvironmentFailureException lex) {
            // A failure of the environment (e.g. its log) is checked before the general
            // DatabaseException case and is rethrown without logging.
            throw new PersistentDBException("Failed to setup persistent database environment",lex);
        } catch (DatabaseException dbe) {
        	Logger.error("Failed to setup persistent database environment",dbe);
            throw new PersistentDBException("Failed to setup persistent database environment",dbe);
        }
	}
	
	/**
	 * Creates a database with the given name and associates it a specific object binding. 
	 * If there already exists a database with the given name, then the existing database
	 * is opened and returned.
	 * @param dbName
	 * @param duplicateAllowed
	 * @return the PersistentDB
	 */
	public PersistentDB createDB(String dbName,boolean duplicateAllowed,EntryBinding valBinder) {
		// Null until setup has succeeded.
		if (myEnv == null) return null;
		// This is the return variable, which defaults to null for non-existing persistent database
		PersistentDB pdb = null;
    	Database db = null;
        // allow duplicates
		myDbConfig.setSortedDuplicates(duplicateAllowed);
        try {
        	// Opens a database, creating it if it doesn't already exist.
            db = myEnv.openDatabase(null,dbName,myDbConfig);
            // A later createDB with the same name replaces the entry in dbs.
            dbs.put(dbName,db);
        } catch (DatabaseException dbe) {
        	Logger.error("Failed to open db " + dbName,dbe);
        }
        // Null when opening failed; the error is only logged.
        if (db != null) pdb = new PersistentDB(dbName,db,valBinder,this); 
        return pdb;
	}
	
	/**
	 * Truncates (empties) the given database of its records, without removing the database.
	 */
	public void truncateDB(PersistentDB db) {
		String dbname = null;
		try {
			dbname = db.getDatabaseName();
			// Looked up by name in dbs, so db must come from createDB.
			Database dbo = (Database) dbs.get(dbname);
			boolean dups = dbo.getConfig().getSortedDuplicates();
			// JE truncation needs the database handle closed, so this PersistentDB and its master
			// cursor are closed first.
			db.close();
			// true asks JE to count the discarded records.
			myEnv.truncateDatabase(null,dbname,true);
			// Reopened with the shared myDbConfig, set to the duplicate setting this database
			// had before truncation.
			myDbConfig.setSortedDuplicates(dups);
			dbo = myEnv.openDatabase(null,dbname,myDbConfig);
			db.setDatabase(dbo);
			dbs.put(dbname,dbo);
		} catch (DatabaseException ex) {
			Logger.error("Failed to truncate db " + dbname,ex);
		}
	}
	
	public String[] getDatabaseNames() {
		if (myEnv == null) return null;
		String[] names = null;
		try {
			// Lists every database in the environment, ClassCatalogDB included.
			names = (String[]) myEnv.getDatabaseNames().toArray(new String[0]);
		} catch (DatabaseException dbe) {
			Logger.error("Failed to get list of database names",dbe);
		}
		return names;
	}
	
	public void removeDB(String dbName) {
		if (myEnv != null) {
			try {
				// Failures, such as an unknown name, are silently ignored.
				myEnv.removeDatabase(null,dbName);
			} catch (DatabaseException ex) {}
		}
	}
	
	/**
	 * Creates a SerialBinding out of the assumedly serialisable object.
	 * @param userCls
	 * @return binding EntryBinding
	 */
	public EntryBinding getSerialEntryBinding(Class userCls) {
		return new SerialBinding(classCatalog,userCls);
	}
	
	public Environment getEnv() {
		return myEnv;
	}
	
	public Database getDB(String dbName) {
		// Only databases opened through createDB or reopened by truncateDB are known here.
		return (Database) dbs.get(dbName);
	}
	
	/**
	 * Returns the PersistentDB having the given name and object binder; null if no such db exist.
	 * @param dbName
	 * @param valBinder
	 * @return PersistentDB
	 */
	public PersistentDB getDB(String dbName,EntryBinding valBinder) {
		Database db = getDB(dbName);
		if (db!=null) {
			// Each call builds a new PersistentDB over the shared Database, each with its own
			// master cursor.
			return new PersistentDB(dbName,db,valBinder,this);
		}
		return null;
	}
	
	public SecondaryDatabase getNameIndexDB() {
		return itemNameIndexDb;
	}
	
    public StoredClassCatalog getClassCatalog() {
        return classCatalog;
    }
	
    // Close the environment before exiting JVM
	public void close() {
        if (myEnv != null) {
            try {
                // Close secondary database primary database before
                // closing its associated environment.
                if (itemNameIndexDb != null) itemNameIndexDb.close();
                // Databases are closed before the class catalog and the environment, since JE will
                // not close an environment with open databases.
                Iterator it = dbs.entrySet().iterator();
                while (it.hasNext()) {
					Database db = (Database) ((Map.Entry) it.next()).getValue();
					db.close();
				}
                classCatalogDb.close();
                myEnv.close();
            } catch (DatabaseException dbe) {
                System.err.println("Error closing MyDbEnv: " + dbe.toString());
                // Any close failure ends the JVM with exit status -1.
                System.exit(-1);
            }
        }
    }
	
	// stores the singleton
	private static PersistentDBController pdbc;
	
}
