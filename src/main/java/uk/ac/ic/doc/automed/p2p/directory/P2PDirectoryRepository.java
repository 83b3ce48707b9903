/*
 * Keeps a peer-to-peer directory (peers, public schemas, models, schema profiles, pathways, data
 * sources, transformations, child domains and a keyword dictionary) in relational tables, building
 * every SQL statement as text and running it through one DBAccess connection held by a single
 * shared instance. Column layouts live in static String[][] arrays that initRep registers in the
 * tables map, and initRep also reads connection settings from a config file into static fields, so
 * getRepository(cfgFile) must succeed before the no-argument getRepository works. Most public add
 * and update methods first probe with rowExists, then build insert or update SQL via sqlForInsert
 * or sqlForUpdateTable, quoting text with getQuotedAndEscapedValue. Queries come back as a Vector
 * of HashMaps keyed by lower-cased column names.
 */
package uk.ac.ic.doc.automed.p2p.directory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.postgresql.util.PSQLException;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.db.DBAccess;
import uk.ac.ic.doc.automed.util.db.DBAccessFactory;
import uk.ac.ic.doc.automed.util.db.DBInstanceException;
import uk.ac.ic.doc.automed.util.db.DBToolKit;

/**
 * Provides sql generation and access to P2P directory repository tables
 * in the form of Vectors, Maps and Strings.
 */
public class P2PDirectoryRepository{

    /**
     * Connection settings filled by initRep from the config file; a keyword missing from the file
     * leaves its field null, or false for autoStart, and being static they are shared by the
     * instance and overwritten each time a different file is loaded.
     */
    static String username;
    static String url;
    static String password;
    static String driver;
    static boolean autoStart;
    /**
     * Kept as text and passed to the DBAccess factory as the AutoCommit and WriteDelay properties,
     * but only when the config file set them.
     */
    static String autoCommit;
    static String writeDelay;

    /**
     * SQL type names used as the second element of each column pair, which sqlForCreateTable
     * writes directly into the create statement.
     */
    static String VARCHAR = "varchar" ;
    static String NUMBER = "integer" ;
    /**
     * Holds last_update; getSQLValue writes Long values without quotes, so a Long fits this
     * numeric column as a plain number.
     */
    static String LONG = "NUMERIC(18,0)";
    static String FLOAT = "decimal(3,2)";

    private static String PEER_TABLE_NAME = "peer_info";
    private static String SCHEMA_TABLE_NAME = "public_schema_info";
    private static String MODEL_TABLE_NAME = "model";
    private static String SCHEMA_PROFILE_TABLE_NAME = "schema_profile";
    private static String TEST_TABLE_NAME = "test";
    private static String PEER_SCHEMA_TABLE_NAME = "peer_schema";
    private static String PATHWAY_TABLE_NAME = "pathway";
    private static String DATASOURCE_TABLE_NAME = "data_source";
    private static String TRANSFORMATION_TABLE_NAME = "transformation_abstract";
    private static String CHILD_DOMAIN_TABLE_NAME = "child_domain";
    private static String DICTIONARY_TABLE_NAME = "dictionary";
    private static String DICTIONARY_MAP_TABLE_NAME = "dictionary_map";
    /**
     * Config file name that main uses to build the instance.
     */
    public static final String DEFAULT_DSP_REP_CFG = "p2p_directory_repository.cfg";

    /**
     * Column order matters: other methods address columns by index (1 name, 2 url, 7 status, 8
     * last_update), and addPeer(String, String) supplies its ten values in exactly this order.
     */
    private static String[][] PEER_TABLE = {{"domain", VARCHAR},{"name", VARCHAR},{"url", VARCHAR},{"port", VARCHAR},{"userName", VARCHAR},{"pwd", VARCHAR},{"encryption", VARCHAR},{"status", VARCHAR},{"last_update", LONG},{"dhtAddress", VARCHAR}};
    /**
     * Extra peer_info columns that sqlForCreateTable appends after the PEER_TABLE columns;
     * checkPeerColumns accepts property names found in either array.
     */
    private static String[][] PEER_TABLE_OPTIONS = {{"description", VARCHAR}};

    /**
     * The first column of each layout acts as the key for rowExists(String, String) and
     * addUniqueRow, so here a schema is identified by its name.
     */
    private static String[][] SCHEMA_TABLE = {{"name", VARCHAR},{"description",VARCHAR}, {"structure",VARCHAR}};
    private static String[][] PEER_SCHEMA_TABLE = {{"schema_name", VARCHAR},{"peer_name", VARCHAR}};

    private static String[][] MODEL_TABLE = {{"name", VARCHAR},{"description",VARCHAR}, {"structure",VARCHAR}};
    private static String[][] SCHEMA_PROFILE_TABLE = {{"peer_name", VARCHAR},{"schema_name",VARCHAR}, {"model_name",VARCHAR}};

    /**
     * Pathway rows are treated as duplicates when their first three columns match, as checked by
     * addPathway and addDataSource.
     */
    private static String[][] PATHWAY_TABLE = {
      {"peer_name", VARCHAR},
      {"public_schema",VARCHAR},
      {"data_source", VARCHAR},
      {"abstraction",VARCHAR},
      {"quality",VARCHAR}
    };

    private static String[][] TRANSFORMATION_TABLE = {
      {"pathway", VARCHAR},
      {"trans_id",VARCHAR},
      {"from_schema",VARCHAR},
      {"to_schema",VARCHAR},
      {"from_object",VARCHAR},
      {"action",VARCHAR},
      {"function",VARCHAR},
      {"trans_constraint",VARCHAR},
      {"quality",VARCHAR}
   };

    private static String[][] DATASOURCE_TABLE = {
      {"name",VARCHAR},
      {"type", VARCHAR},
      {"capability", VARCHAR}
    };

    /**
     * Registered in tables for test_AddDate and test_GetDate, but not dropped or created by
     * initialiseRepository.
     */
    private static String[][] TEST_TABLE = {
        {"date",VARCHAR},
        {"date1", VARCHAR},
        {"millisec_interval",NUMBER}
    };
    
    
   private static String[][] CHILD_DOMAIN_TABLE = {
        {"peer",VARCHAR},
        {"domain", VARCHAR},
        {"dhtAddress",VARCHAR}
    };

   private static String[][] DICTIONARY_TABLE = {
        {"keyword",VARCHAR},
        {"schema",VARCHAR}
    };
    
   private static String[][] DICTIONARY_MAP_TABLE = {
        {"keyword",VARCHAR},
        {"related_keyword",VARCHAR}
    };
    /**
     * Maps each table name to its column array; options maps a table name to extra columns and
     * holds an entry only for peer_info. initRep rebuilds both whenever an instance is
     * constructed.
     */
    private static Map tables;
    private static Map options;

	/**
	 * DSP database access object.
	 */
    private DBAccess dba;

   /**
    * Singleton instance.
    */
   private static P2PDirectoryRepository repository;
   /**
    * Name of the config file the current instance was built from; getRepository(cfgFile) compares
    * against it to decide whether to build a new instance.
    */
   private static String repCfgFile;


  	/**
  	 * True if errors are logged at the current debug level.
  	 */
   private static final boolean debugError = Debugger.atDebugLevel(6);

   /**
    * Returns singleton instance.
    * @return singleton instance.
    */
   public static P2PDirectoryRepository getRepository() throws SQLException {
   	  // Until getRepository(cfgFile) has built an instance, this throws the same SQLException
   	  // whatever repCfgFile holds.
   	  if (repository == null)
   	  	if (repCfgFile == null)
   	  		throw new SQLException("P2P directory repository has not been initialised");
   	  	else
   			throw new SQLException("P2P directory repository has not been initialised");
   	  return repository;
   }


   /**
    * Returns singleton instance.
    * @return singleton instance.
    */
   public static P2PDirectoryRepository getRepository(String cfgFile) throws SQLException {
   	  // A new instance is built only when no file has been loaded yet or a different name is
   	  // given; passing the same name again returns the cached instance without re-reading the
   	  // file.
   	  if (repCfgFile == null || !repCfgFile.equals(cfgFile)) {
   	    // Must be set before construction because initRep parses the file named by repCfgFile.
   	    repCfgFile = cfgFile;
   	    // Cleared first so that a failed construction does not leave the instance built from the
   	    // previous file in place.
   	    repository = null;
         try {
            repository = new P2PDirectoryRepository();
         } catch (AutoMedException ame) {
            System.out.println("Failed to create a new instance of P2PDirectoryRepository:");
		    	  ame.printStackTrace();
            throw new SQLException(ame.getMessage());
         } finally {
            // Runs whether construction succeeded or threw, so after a failure the stored file
            // name is reset and the next call with the same name retries instead of returning
            // null.
            if (repository == null)
               repCfgFile = null;
         }
      }
      return repository;
   }

   /**
    * Creates new P2PDirectoryRepository object.
    * @throws SQLException
    */
   private P2PDirectoryRepository() throws SQLException , AutoMedException{
   	  // init reads the config file and opens the connection, so a constructed instance is always
   	  // connected.
   	  this.init();
   }

   

   
   /**
    * initRep must run first because it fills the driver, url, username and password fields that
    * the connection uses.
    */
   private void init()throws SQLException, DBInstanceException{
	   initRep();
       // Only keys present in the config file are put into the properties, leaving the factory's
       // defaults for the rest.
       Properties props = new Properties();
       if (autoCommit != null)
           props.setProperty("AutoCommit", autoCommit);
       if (writeDelay != null)
           props.setProperty("WriteDelay", writeDelay);
	   try{
		   try{
			   this.dba = DBAccessFactory.getDBAccessInstance(driver,url,username,password,props);
		   } catch (DBInstanceException dbi) {
		  	   // Retries only when all three hold: the failure was a connect failure, autostart is
		  	   // on and the driver is an embedded one; it then starts the embedded database and
		  	   // tries once more, and a second failure propagates. Any other failure is rethrown
		  	   // unchanged.
		  	   if (dbi.isCausedByConnectFailure()
			  	   && autoStart
			  	   && DBToolKit.isEmbeddedDB(driver)) {
			  	   	// We are using embedded db and auto-start is on
				   	if (Debugger.atSectionDebugLevel(6, 1))
		  			   Logger.debug("DSR", "", "No db found, autoStart = " + autoStart);

			  	   DBToolKit.startEmbeddedDB(driver, url);
			  	   this.dba = DBAccessFactory.getDBAccessInstance(driver,url,username,password,props);
		   	   } else
			      throw dbi;
		   }
	   }finally{
	   }
   }
   
   /**
    * Rebuilds the table maps and then reads the config file line by line, splitting each trimmed
    * line at its first space into a lower-cased keyword and a value; for example "UserName admin"
    * gives keyword username and value admin.
    */
   private static void initRep(){
       tables = new HashMap();
       options = new HashMap();
       tables.put(PEER_TABLE_NAME, PEER_TABLE);
       options.put(PEER_TABLE_NAME, PEER_TABLE_OPTIONS);
       tables.put(SCHEMA_TABLE_NAME, SCHEMA_TABLE);
       tables.put(PEER_SCHEMA_TABLE_NAME, PEER_SCHEMA_TABLE);
       tables.put(MODEL_TABLE_NAME, MODEL_TABLE);
       tables.put(SCHEMA_PROFILE_TABLE_NAME, SCHEMA_PROFILE_TABLE);
       tables.put(PATHWAY_TABLE_NAME, PATHWAY_TABLE);
       tables.put(DATASOURCE_TABLE_NAME,DATASOURCE_TABLE);
       tables.put(TRANSFORMATION_TABLE_NAME,TRANSFORMATION_TABLE);
       tables.put(TEST_TABLE_NAME,TEST_TABLE);
       tables.put(CHILD_DOMAIN_TABLE_NAME,CHILD_DOMAIN_TABLE);
       tables.put(DICTIONARY_TABLE_NAME,DICTIONARY_TABLE);
       tables.put(DICTIONARY_MAP_TABLE_NAME,DICTIONARY_MAP_TABLE);

       Object[] fileLines = Util.parseFile(repCfgFile);
       String kw = null;
       String val = null;
       for (int i = 0; i < fileLines.length; i++) {
           String l = fileLines[i].toString().trim();
           // Despite its name, equalPos is the position of the first space, so keywords and values
           // are separated by whitespace rather than by an equals sign.
           int equalPos = l.indexOf(" ");
           // A line starting with "//" that contains a space is skipped. A line with no space
           // becomes a keyword with an empty value, so a bare "autostart" sets autoStart to false
           // because parseBoolean("") is false, and empty or commented lines without spaces match
           // no known keyword and are ignored.
           if (equalPos <= -1 || l.indexOf("//") == 0) {
               if (equalPos != -1) {
                   if (l.indexOf("//") != 0 && l.length() > 0)
                       System.out.println("Warning: Incorrect line " + fileLines[i]);
                   continue;
               } else {
                   kw = l.toLowerCase();
                   val = "";
               }
           } else {
               kw = l.substring(0, equalPos).trim().toLowerCase();
               val = l.substring(equalPos+1).trim();
           }
           // Unknown keywords are ignored, and when a keyword appears twice the later line wins.
           if (kw.equals("jdbcurl"))
               url = val;
           else if (kw.equals("username"))
               username = val;
           else if (kw.equals("password"))
               password = val;
           else if (kw.equals("jdbcdriver"))
               driver = val;
           else if (kw.equals("autostart"))
               autoStart = Boolean.parseBoolean(val);
           else if (kw.equals("autocommit"))
               autoCommit = val;
           else if (kw.equals("writedelay"))
               writeDelay = val;
       }
   }

   /**
    * Drops every directory table and then recreates it empty, so all stored data is lost. Drops
    * run first with cascade, and createTable drops again only if the table still exists. A
    * SQLException is wrapped in AutoMedException, and statements already executed are not undone
    * here.
    */
   public void initialiseRepository() throws AutoMedException{
   	 try{
   	 	// initialiseRepository the tables
         dropTable(PEER_SCHEMA_TABLE_NAME);
         dropTable(SCHEMA_TABLE_NAME);
         dropTable(PEER_TABLE_NAME);
         dropTable(MODEL_TABLE_NAME);
         dropTable(SCHEMA_PROFILE_TABLE_NAME);
         dropTable(DATASOURCE_TABLE_NAME);
         dropTable(PATHWAY_TABLE_NAME);
         dropTable(TRANSFORMATION_TABLE_NAME);
         dropTable(CHILD_DOMAIN_TABLE_NAME);
         dropTable(DICTIONARY_TABLE_NAME);
         dropTable(DICTIONARY_MAP_TABLE_NAME);
         
         createTable(PEER_SCHEMA_TABLE_NAME);
         createTable(SCHEMA_TABLE_NAME);
         createTable(PEER_TABLE_NAME);
         createTable(MODEL_TABLE_NAME);
         createTable(SCHEMA_PROFILE_TABLE_NAME);
         createTable(DATASOURCE_TABLE_NAME);
         createTable(PATHWAY_TABLE_NAME);
         createTable(TRANSFORMATION_TABLE_NAME);
         createTable(CHILD_DOMAIN_TABLE_NAME);
         createTable(DICTIONARY_TABLE_NAME);
         createTable(DICTIONARY_MAP_TABLE_NAME);
         
      } catch (SQLException sqle) {
      	throw new AutoMedException("Failed to initialise repository",sqle);
      }
   }

    /**
     * Exercise run that rebuilds the tables and prints them after each step, using schema names
     * with quotes and backslashes to exercise escaping.
     */
    public void test() throws Exception {
        initialiseRepository();
        System.out.println("INITIALISED");
        printRepository();
        addPeer("alpha","alpha_url");
        System.out.println("ADDED ALPHA");
        printRepository();
        addPeer("beta","beta_url");
        System.out.println("ADDED BETA");
        printRepository();
        addSchema("e' \\\\ \\r_s1","er_s1_description","here should be the structure of er_s1");
        System.out.println("ADDED ER_S1");
        printRepository();
        addPeerSchema("e' \\\\ \\r_s1","alpha");
        System.out.println("ADDED ALPHA->ER_S1");
        printRepository();
        // er_s2 was never added with addSchema, so addPeerSchema finds no schema row and returns
        // false without inserting anything.
        addPeerSchema("er_s2","beta");
        System.out.println("ADDED BETA->ER_S2");
        printRepository();
        addPeerSchema("e' \\\\ \\r_s1","beta");
        System.out.println("ADDED BETA->ER_S1");
        printRepository();
        updatePeer("alpha","updated_url_for alpha");
        System.out.println("UPDATED ALPHA");
        printRepository();
        String qt = "'";
        String dqt = "\"";
        String bsl = "\\";
        // No peer named gamma was added, so rowExists fails and no update is issued; the value
        // mixes quotes and backslashes to exercise escaping.
        updatePeer("gamma",bsl+"  "+qt+" "+dqt+" "+bsl+qt+bsl+dqt+bsl+bsl+qt+bsl+bsl+dqt);
        System.out.println("UPDATED ALPHA");
        printRepository();
        System.out.println(resultString(this.getPeersImplementing("e' \\\\ \\r_s1")));
    }

    /**
     * Registers a peer unless a row with the same domain, name and url already exists, returning
     * true only when a row was inserted. Property names are checked against the peer columns
     * before any SQL runs, and row must hold at least the three key values.
     */
    public boolean addPeer(Object[] row, Properties props) throws SQLException {
        checkPeerColumns(props);
        String tblName = PEER_TABLE_NAME;
        boolean result;
        if (!rowExists(tblName, row, new String[]{PEER_TABLE[0][0],PEER_TABLE[1][0],PEER_TABLE[2][0]})) {
            String sql = sqlForInsert(tblName, row, props);
            if (Debugger.atSectionDebugLevel(3, 6))
            Logger.debug("P2PDirectoryRepository", "", "register peer sql: " + sql);
            executeStatement(sql);
            result = true;
        } else
            result = false;
        return result;
    }

    /**
     * Sets dhtaddress on every peer_info row with this name, returning false and changing nothing
     * when no row has that name.
     */
    public boolean addDHTContact(String peerName, String contact) throws SQLException{
        if(rowExists(PEER_TABLE_NAME,new String[]{peerName},new String[]{PEER_TABLE[1][0]})){
            Map equals = new HashMap();
            equals.put("name",peerName);
            Map update = new HashMap();
            update.put("dhtaddress",contact);
            String sql = sqlForUpdateTable(PEER_TABLE_NAME,update,equals);
            this.executeStatement(sql);
            return true;
        }
        return false;
    }

    /**
     * Inserts a child-domain contact unless the exact peer, domain and address triple is already
     * stored. The VALUES list is positional, so it relies on the column order peer, domain,
     * dhtAddress.
     */
    public boolean addChildContact(String peerName, String domain, String contact) throws SQLException{
        if(!rowExists(CHILD_DOMAIN_TABLE_NAME, new String[]{peerName,domain,contact},new String[]{CHILD_DOMAIN_TABLE[0][0],CHILD_DOMAIN_TABLE[1][0],CHILD_DOMAIN_TABLE[2][0]})){
            String sql = "Insert into "+CHILD_DOMAIN_TABLE_NAME+" "+" VALUES('"+escapeValue(peerName)+"','"+escapeValue(domain)+"','"+escapeValue(contact)+"')";
            executeStatement(sql);
            return true;
        }
        return false;
        
    }

    /**
     * Returns one address per peer_info row, duplicates included. executeQuery returns an empty
     * Vector rather than null, so an empty table gives an empty list, and a SQL NULL address
     * becomes the text "null" through string concatenation.
     */
    public List getDHTContacts()throws SQLException{
        String pr = PEER_TABLE_NAME;
        String sql = "select dhtaddress from "+pr;
        Vector rows = executeQuery(sql);
        List contacts = null;
        if(rows!=null){
            contacts = new LinkedList();
            Iterator it = rows.iterator();
            while(it.hasNext()){
                Map row = (Map)it.next();
                String d = ""+row.get("dhtaddress");
                contacts.add(d);
            }
        }
        return contacts;
    }

    /**
     * Groups child-domain addresses by domain for every row whose domain differs from the
     * argument. For example, rows (d1,a), (d1,b) and (d2,c) queried with d3 give {d1=[a,b],
     * d2=[c]}. Returns null instead of an empty map when nothing matches.
     */
    public Map getChildContactsNotInDomain(String domain)throws SQLException{
        String pr = CHILD_DOMAIN_TABLE_NAME;
        String sql = "select domain, dhtaddress from "+pr+" where domain != '"+escapeValue(domain)+"'";
        Vector rows = executeQuery(sql);
        if(rows!=null){
            Map cmap = new HashMap();
            Iterator it = rows.iterator();
            while(it.hasNext()){
                Map row = (Map)it.next();
                String d = ""+row.get("domain");
                String dhtAddr = ""+row.get("dhtaddress");
                List contacts = (List)cmap.get(d);
                if(contacts == null){
                    contacts = new LinkedList();
                    cmap.put(d, contacts);
                }
                contacts.add(dhtAddr);
            }
            return cmap.size() > 0 ? cmap : null;
        }
        return null;
    }

    /**
     * For each keyword, inserts the keyword and schema pair if missing, then inserts each related
     * term not yet mapped; when the pair already exists only the missing terms are added. Failed
     * inserts are swallowed, and the result is true when at least one insert succeeded. Mappings
     * are stored per keyword, not per schema. For example, {car=[auto, vehicle]} with car and auto
     * already mapped inserts only car to vehicle and returns true, and an empty map returns false.
     */
    public boolean addKeywords(String schema, Map keywords) throws SQLException{
        boolean success = false;
        Iterator it = keywords.keySet().iterator();
        while(it.hasNext()){
            String kw = (String)it.next();
            List terms = (List)keywords.get(kw);
            if(!rowExists(DICTIONARY_TABLE_NAME, new String[]{kw,schema},new String[]{DICTIONARY_TABLE[0][0],DICTIONARY_TABLE[1][0]})){
                String sql = "Insert into "+DICTIONARY_TABLE_NAME+" "+" VALUES('"+escapeValue(kw)+"','"+escapeValue(schema)+"')";
                try{
                    executeStatement(sql);
                    success=true;
                    if(terms!=null){
                        Iterator tit = terms.iterator();
                        while(tit.hasNext()){
                            String term = (String)tit.next();
                            if(!rowExists(DICTIONARY_MAP_TABLE_NAME, new String[]{kw,term},new String[]{DICTIONARY_MAP_TABLE[0][0],DICTIONARY_MAP_TABLE[1][0]})){
                                String termsql = "Insert into "+DICTIONARY_MAP_TABLE_NAME+" "+" VALUES('"+escapeValue(kw)+"','"+escapeValue(term)+"')";
                                try{executeStatement(termsql);success=true;} catch(SQLException ex){}
                            }
                        }
                    }
                }catch(SQLException e){
                }
            }else{
                if(terms!=null){
                    Iterator tit = terms.iterator();
                    while(tit.hasNext()){
                        String term = (String)tit.next();
                        if(!rowExists(DICTIONARY_MAP_TABLE_NAME, new String[]{kw,term},new String[]{DICTIONARY_MAP_TABLE[0][0],DICTIONARY_MAP_TABLE[1][0]})){
                            String termsql = "Insert into "+DICTIONARY_MAP_TABLE_NAME+" "+" VALUES('"+escapeValue(kw)+"','"+escapeValue(term)+"')";
                            try{executeStatement(termsql);success=true;} catch(SQLException ex){}
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Left-joins keywords to their related terms and groups by schema, so each schema's list holds
     * each keyword once plus every related term, which may repeat. For example, rows (car,S,auto)
     * and (car,S,vehicle) give S=[car, auto, vehicle]. A null schema covers all schemas, and the
     * method returns null when nothing is found.
     */
    public Map getKeywords(String schema)throws SQLException{
    	Map keywordMap = new HashMap();
		String sql = null;
		if (schema != null)
			sql = "select t1.keyword, t1.schema, t2.related_keyword from "+DICTIONARY_TABLE_NAME+" as t1 left join "+DICTIONARY_MAP_TABLE_NAME+" as t2 "+
				" on t1.keyword = t2.keyword where t1.schema = '"+escapeValue(schema)+"'";
		else
			sql = "select t1.keyword, t1.schema, t2.related_keyword from "+DICTIONARY_TABLE_NAME+" as t1 left join "+DICTIONARY_MAP_TABLE_NAME+" as t2 "+
				" on t1.keyword = t2.keyword";
        Vector rows = executeQuery(sql);
        if(rows!=null){
            Iterator rit = rows.iterator();
            while(rit.hasNext()){
              Map row = (Map)rit.next();
              String kw = (String)row.get("keyword");
              String s = (String)row.get("schema");
              String term = (String)row.get("related_keyword");
              List terms = (List)keywordMap.get(s);
              if(terms == null){
              	terms = new LinkedList();
              	keywordMap.put(s, terms);
              }
              if(!terms.contains(kw)){
              	terms.add(kw);
              }
              if(term!=null)terms.add(term);
            }
        }
        if(keywordMap.size()>0)return keywordMap;
        else return null;
    }

    /**
     * Looks forward first: if the keyword is in the dictionary, the result is its related terms.
     * Only when no dictionary row exists does it look in reverse for keywords that map to it. For
     * example, with car mapped to auto, asking for auto finds no dictionary row for auto and so
     * returns [car]. Returns null when both lookups find nothing.
     */
    public Collection getRelatedKeywords(String keyword)throws SQLException{
        Collection related = new ArrayList();
        String sql = null;
        sql = "select t1.keyword, t1.schema, t2.related_keyword from "+DICTIONARY_TABLE_NAME+" as t1 left join "+DICTIONARY_MAP_TABLE_NAME+" as t2 "+
        		" on t1.keyword = t2.keyword where t1.keyword = '"+escapeValue(keyword)+"'";
        if (Debugger.atSectionDebugLevel(3, 8))
            Logger.debug("P2PRep", "", "related keyword sql1: \n" + sql);
        Vector rows = executeQuery(sql);
        if(rows!=null&&rows.size()>=1){
            Iterator rit = rows.iterator();
            while(rit.hasNext()){
              Map row = (Map)rit.next();
              String kw = (String)row.get("keyword");
              String s = (String)row.get("schema");
              String term = (String)row.get("related_keyword");

              // Because of the left join, a keyword with no mapped terms yields a null term, which
              // is added once.
              if(!related.contains(term))
              related.add(term);

            }
        }else{

            sql = "select t1.keyword, t1.schema, t2.related_keyword from "+DICTIONARY_TABLE_NAME+" as t1 left join "+DICTIONARY_MAP_TABLE_NAME+" as t2 "+
        		" on t1.keyword = t2.keyword where t2.related_keyword = '"+escapeValue(keyword)+"'";
            if (Debugger.atSectionDebugLevel(3, 8))
              Logger.debug("P2PRep", "", "related keyword sql2: \n" + sql);
            rows = executeQuery(sql);
            if(rows!=null){
               Iterator rit = rows.iterator();
                while(rit.hasNext()){
                  Map row = (Map)rit.next();
                  String kw = (String)row.get("keyword");
                  String s = (String)row.get("schema");
                  String term = (String)row.get("related_keyword");
                  if(!related.contains(kw))
                          related.add(kw);
                }
            }
        }

        if(related.size()>0)return related;
        else return null;
    }

    /**
     * Registers a peer with default values for the other columns.
     */
    public boolean addPeer(String name, String url) throws SQLException{
        // Fills domain with "", port and status with "-1" and last_update with Long -1;
        // getQuotedStringFor writes the Long unquoted and quotes the strings. The duplicate check
        // is therefore on the empty domain, name and url.
        return addPeer(new Object[]{"" ,name, url, "-1", "", "",  "", "-1"
                   , new Long(-1), ""}, null);
    }
    /**
     * Inserts the schema when its name is new and otherwise overwrites its description and
     * structure, so it always returns true unless the SQL fails.
     */
    public boolean addSchema(String name, String description, String structure)throws SQLException{
   	  String[] row = new String[]{name, description, structure};
  	  String sql = "";
       if(!rowExists(SCHEMA_TABLE_NAME, name)){
       	  sql = sqlForInsert(SCHEMA_TABLE_NAME, row);
       	  executeStatement(sql);
       }else{
       		sql = "update " + SCHEMA_TABLE_NAME +
       		    " set name='" + escapeValue(name) + "'" +
       			", description='" + escapeValue(description) + "'" +
       			", structure='" + escapeValue(structure) + "' " +
       			"where name='" + escapeValue(name) + "'";
       		executeStatement(sql);
       }
       return true;
    }
    /**
     * The array order schema then peer matches the peer_schema column order schema_name,
     * peer_name.
     */
    public boolean addPeerSchema(String schema, String peer)throws SQLException{
   	  return addPeerSchema(new String[]{schema, peer});
    }
    /**
     * Inserts only when no schema with the same name (first column) exists.
     */
    private boolean addSchema(String[] row)throws SQLException{
        return addUniqueRow(row, SCHEMA_TABLE_NAME);
    }
    /**
     * Inserts unless a pathway with the same peer, public schema and data source exists. The
     * Object[] insert writes Long and Float values unquoted and quotes the rest.
     */
    public synchronized boolean addPathway(Object[] row) throws SQLException{
        return addUniqueRowFromNoneKeyColumns(row, new String[]{PATHWAY_TABLE[0][0],PATHWAY_TABLE[1][0],PATHWAY_TABLE[2][0]}, PATHWAY_TABLE_NAME);
    }

    /**
     * Inserts without a duplicate check and returns true whenever no exception is thrown.
     */
    public synchronized boolean addPathwayTranformation(Object[] row) throws SQLException{
        addRow(row, TRANSFORMATION_TABLE_NAME);
        return true;
    }
    /**
     * Inserts the data_source row only while no pathway for this peer, schema and source exists;
     * the data_source table itself is not searched. Returns true whether or not a row was
     * inserted.
     */
    public synchronized boolean addDataSource(String peerName, String schema, String dsName,String type,String capability)throws SQLException{
        if(!rowExists(PATHWAY_TABLE_NAME,new String[]{peerName,schema,dsName},new String[]{PATHWAY_TABLE[0][0],PATHWAY_TABLE[1][0],PATHWAY_TABLE[2][0]})){
            Object[] row = new Object[]{dsName,type,capability};
            addRow(row,DATASOURCE_TABLE_NAME);
        }
        return true;
    }

    /**
     * All three values, including the millisecond count, are inserted as quoted text.
     */
    public void test_AddDate(String myDate, String myDate1, long millisecs)throws SQLException{
        String[] row = new String[]{myDate,myDate1,""+millisecs};
        String sql = sqlForInsert(TEST_TABLE_NAME,row);
        executeStatement(sql);
    }

    public Vector test_GetDate()throws SQLException{
        String sql = sqlForSimpleSelect(TEST_TABLE_NAME,null,null);
        return executeQuery(sql);   
    }    
    /**
     * Inserts without checking for an existing model with this name.
     */
    public boolean addModel(String name, String description, String structure)throws SQLException{
   	  addRow(new String[]{name, description, structure},MODEL_TABLE_NAME);
      return true;
    }
    /**
     * Inserts the model when the name is new and otherwise overwrites its description and
     * structure; the result is always true unless the SQL fails.
     */
    public boolean addModel(String name, String description, String structure, String[] schemas)throws SQLException{
   	  String[] row = new String[]{name, description, structure};
  	  String sql = "";
       if(!rowExists(MODEL_TABLE_NAME, name)){
       	  sql = sqlForInsert(MODEL_TABLE_NAME, row);
       	  executeStatement(sql);
       }else{
       		sql = "update " + MODEL_TABLE_NAME +
       		    " set name='" + escapeValue(name) + "'" +
       			", description='" + escapeValue(description) + "'" +
       			", structure='" + escapeValue(structure) + "' " +
       			"where name='" + escapeValue(name) + "'";
       		executeStatement(sql);
       }
       return true;
    }

    /**
     * Inserts without a duplicate check.
     */
    public void addSchemeProfile(String peerName, String schemaName, String modelName) throws SQLException{
   	  addRow(new String[]{peerName, schemaName, modelName},SCHEMA_PROFILE_TABLE_NAME);
    }

    /**
     * True when at least one model row has this name.
     */
    public boolean isModelExist(String modelName)throws SQLException{
	  Map modelAttributes = new HashMap();
	  modelAttributes.put("name", modelName);
	  return rowExists(MODEL_TABLE_NAME, modelAttributes);
    }

    /**
     * Associates the peer's schema when the schema already exists in the repository and the peer is already registered.
     * @param row String[]
     * @return boolean
     * @throws SQLException
     */
    private boolean addPeerSchema(String[] row)throws SQLException{
        //get peers with schemas
        boolean result;
        // Both the schema (by name) and the peer (by name) must already exist. If the association
        // is already stored nothing is inserted but the result is still true; false means the
        // schema or the peer is missing.
        if(rowExists(SCHEMA_TABLE_NAME, row[0])&&
        rowExists(PEER_TABLE_NAME,new String[]{row[1]},new String[]{PEER_TABLE[1][0]})){
            String[] columns = getColumnNames(PEER_SCHEMA_TABLE_NAME);
            if (!rowExists(PEER_SCHEMA_TABLE_NAME, row, columns)) {
                String sql = sqlForInsert(PEER_SCHEMA_TABLE_NAME, row);
                executeStatement(sql);
            }
            result = true;
        }else
            result = false;

        return result;
    }

    /**
     * Changes the url of every peer_info row with this name and returns false when no such row
     * exists.
     */
    public synchronized boolean updatePeer(String name, String url) throws SQLException{
        boolean result;
        if (rowExists(PEER_TABLE_NAME, new String[]{name}, new String[]{PEER_TABLE[1][0]})) {
            Map equals = new HashMap();
            equals.put(PEER_TABLE[1][0], name);
        
            Map update = new HashMap();
            update.put(PEER_TABLE[2][0], url);
        
            String sql = sqlForUpdateTable(PEER_TABLE_NAME, update, equals);
            executeStatement(sql);
            result = true;
        } else
            result = false;
        return result;
    }

        
    /**
     * Matches on name and url together, then sets url to the same value along with status,
     * last_update and each property column; property names are validated first. status and
     * lastUpdate must not be null, because getSQLValue calls toString on each value.
     */
    public synchronized boolean updatePeer(String name, String url, String status, Long lastUpdate, Properties props) throws SQLException{
        checkPeerColumns(props);
        boolean result = false;
        if (rowExists(PEER_TABLE_NAME, new String[]{name,url}, new String[]{PEER_TABLE[1][0], PEER_TABLE[2][0] })) {
            Map equals = new HashMap();
            equals.put(PEER_TABLE[1][0], name);
            equals.put(PEER_TABLE[2][0], url);
        
            Map update = new HashMap();
            update.put(PEER_TABLE[2][0], url);
            update.put(PEER_TABLE[7][0], status);
            update.put(PEER_TABLE[8][0], lastUpdate);
            if (props != null) {
                Enumeration pnames = props.propertyNames();
                while (pnames.hasMoreElements()) {
                    String pname = (String)pnames.nextElement();
                    String pval = props.getProperty(pname);
                    update.put(pname, pval);
                }
            }
        
            String sql = sqlForUpdateTable(PEER_TABLE_NAME, update, equals);
            executeStatement(sql);
            result = true;
        } else
            result = false;
        return result;
    }

    /**
     * Returns the public_schema_info rows whose name equals schemaName, with every column.
     */
    public Vector getPublicSchema(String schemaName)throws SQLException{
		Map equals = new HashMap();
		equals.put("name", schemaName);
		String sql = sqlForSimpleSelect(SCHEMA_TABLE_NAME, null, equals);
		Vector res = executeQuery(sql);
		return res;
    }

    /**
     * Returns rows holding only model_name, one per profile row for the schema.
     */
    public Vector getModelNames(String schemaName)throws SQLException{
	  Map equals = new HashMap();
	  equals.put("schema_name", schemaName);
	  String[] attributes = new String[]{"model_name"};
	  String sql = sqlForSimpleSelect(SCHEMA_PROFILE_TABLE_NAME, attributes, equals);
	  return executeQuery(sql);
    }

    public Vector getModel(String modelName)throws SQLException{
	  Map equals = new HashMap();
	  equals.put("name", modelName);
	  String sql = sqlForSimpleSelect(MODEL_TABLE_NAME, null, equals);
	  return executeQuery(sql);
    }

    /**
     * Three-way join, so a schema appears only when a profile row links it to a registered peer
     * and the schema itself exists; row keys are peer_name, name, description, status and
     * last_update.
     */
    public Vector getPublicSchemas()throws SQLException{
         String sql = "select distinct sp.peer_name, sp.schema_name as name, psi.description,  pi.status, pi.last_update  from "+SCHEMA_PROFILE_TABLE_NAME+" as sp, "+SCHEMA_TABLE_NAME+" as psi, "+PEER_TABLE_NAME+" as pi "+
   	  " where pi.name=sp.peer_name and psi.name=sp.schema_name" ;
   	  return executeQuery(sql);
    }

    /**
     * Joins each pathway of the schema with its data source by name and returns the columns of
     * both tables in one map per row.
     */
    public synchronized Vector getPathwayAbstractDescriptions(String schemaName) throws SQLException{
        schemaName = getQuotedAndEscapedValue(schemaName);
        String sql = "select pwt.*, dst.*  from "+this.PATHWAY_TABLE_NAME+" as pwt, "+this.DATASOURCE_TABLE_NAME+" as dst"+
   	  " where pwt.public_schema = "+schemaName+" and pwt.data_source = dst.name";
        Logger.debug("P2PDirectoryRepository", "getPathwayAbstractDescriptions()", "sql = "+sql, 2, 10);
	return this.executeQuery(sql);
    }

   /**
    * getQuotedAndEscapedValue always adds quotes, so a "*" argument arrives here as "'*'" and
    * selects the name and url of every peer instead of filtering by schema.
    */
   public Vector getPeersImplementing(String schemaName)throws SQLException{
   	   String pr = PEER_TABLE_NAME;
   	   String ps = PEER_SCHEMA_TABLE_NAME;
   	   schemaName = getQuotedAndEscapedValue(schemaName);
   	   String sql = null;
      if(!schemaName.equals("*") && !schemaName.equals("'*'")){
         sql = "select "+pr+".name"+" , "+pr+".url";
             sql = sql + " from "+pr+","+ps;
             sql = sql + " where "+ps+".schema_name="+schemaName+" and "+pr+".name="+ps+".peer_name";
      }else{
         sql = "select "+pr+".name"+" , "+pr+".url";
             sql = sql + " from "+pr;
      }
      if(Debugger.atSectionDebugLevel(105, 8)){
         System.out.println(getClass()+".getPeersImplementing(): "+"sql = "+sql);
      }
   	   return executeQuery(sql);
   }

   /**
	 * Gets the description of a peer, optionally restricted to the given URL.
	 *
    * @param peerName peer name.
    * @param peerURL peer URL, or null for any URL.
	 * @return rows holding the matching descriptions.
	 */
   public Vector getPeerDescription(String peerName, String peerURL)throws SQLException{
   	   // A null URL leaves out the url condition, matching the peer by name alone.
   	   String pr = PEER_TABLE_NAME;
   	   String url = peerURL != null ? getQuotedAndEscapedValue(peerURL) : null;
   	   String peer = getQuotedAndEscapedValue(peerName);
   	   String sql = null;
              sql = "select "+pr+".description"+" from "+pr+" where name="+peer + (url != null ? " and url="+url : "");
   	   return executeQuery(sql);
   }
   /**
    * Either argument set to "*" removes that condition. For example, ("*", "s1") returns every
    * peer associated with s1, including its url, port and schema name.
    */
   public Vector getPeerSchemaAssociations(String peerName, String schemaName)throws SQLException{
   	   String pr = PEER_TABLE_NAME;
   	   String ps = PEER_SCHEMA_TABLE_NAME;
   	   schemaName = getQuotedAndEscapedValue(schemaName);
   	   peerName = getQuotedAndEscapedValue(peerName);
   	   String sql = null;
          sql = "select "+pr+".name"+" , "+pr+".url, "+pr+".port, "+ps+".schema_name ";
                sql = sql + " from "+pr+","+ps + " where "+pr+".name="+ps+".peer_name ";
          if(!schemaName.equals("*") && !schemaName.equals("'*'")){
             sql += (" AND "+ps+".schema_name ="+schemaName);
          }
          if(!peerName.equals("*") && !peerName.equals("'*'")){
             sql += (" AND "+pr+".name ="+peerName);
          }
          if(Debugger.atSectionDebugLevel(105, 8)){
             System.out.println(getClass()+".getPeerSchemaAssociations(): "+"sql = "+sql);
          }
   	   return executeQuery(sql);
   }

   /**
    * Returns every peer_info row with all of its columns.
    */
   public Vector getAllPeers()throws SQLException{
   	   String pr = PEER_TABLE_NAME;
   	   String sql = "select "+pr+".*";
   	   sql = sql + " from "+pr;
   	   return executeQuery(sql);
   }

   /**
    * Returns name and description for each schema associated with the peer.
    */
   public Vector getSchemasImplementedBy(String peerName)throws SQLException{
   	   String sc = SCHEMA_TABLE_NAME;
   	   String ps = PEER_SCHEMA_TABLE_NAME;
   	   peerName = getQuotedAndEscapedValue(peerName);
   	   String sql = "select "+sc+".name"+" , "+sc+".description";
         sql = sql + " from "+sc+","+ps;
         sql = sql + " where "+ps+".peer_name="+peerName+" and "+sc+".name="+ps+".schema_name";
   	   return executeQuery(sql);
   }

      /**
       * Creates a string SQL statement for the simple select operation.
       * The following SQL will be generated:
       * select attributes.toString() from tableName where equals.toString()
       * If the parameter attributes is empty or null then all the attributes will be selected.
       * If the parameter equals is empty or null then the clause "where equals.toString()" will not be included in
       * the SQL statement.
       * @param tableName The table name
       * @param attributes An array of objects.
       * @param equals Map Contains attribute-value pairs for defining selection condition such as name=ic, id=1951
       * @return String SQL statement.
       */
      private String sqlForSimpleSelect(String tableName, Object[] attributes, Map equals){
          String selection;
          if(attributes == null || attributes.length == 0){
              selection = "*";
          }
          else{
              selection = getStringFor(attributes, ",");
          }
          String whereClause;
          if(equals != null && equals.size() != 0){
              whereClause = " where " + getWhereClause(equals);
          }
          else{
              whereClause = "";
          }
          return "select " + selection + " from " + tableName + whereClause;
      }
    /**
     * The less-than and greater-than clauses start with " and ", so a non-empty equals map is
     * needed for them to follow a where clause.
     */
    private String sqlForSimpleSelect(String tableName, Object[] attributes, Map equals, Map lessThan, Map greaterThan){
          String selection;
          if(attributes == null || attributes.length == 0){
              selection = "*";
          }
          else{
              selection = getStringFor(attributes, ",");
          }
          String whereClause;
          if(equals != null && equals.size() != 0){
              whereClause = " where " + getWhereClause(equals);
          }
          else{
              whereClause = "";
          }
          String ltClause = "";
          String gtClause = "";
          if (lessThan != null)
              ltClause = " and " + getWhereClauseWithOperator(lessThan, " and ", "<");
          if (greaterThan != null)
              gtClause = " and " + getWhereClauseWithOperator(greaterThan, " and ", ">");

          return "select " + selection + " from " + tableName + whereClause + ltClause + gtClause;
      }
	  /**
	   * equals must be non-empty, because the where keyword is always written.
	   */
	  private String sqlForUpdateTable(String tableName, Map update, Map equals){
   	     String updateClause = getUpdateClause(update);
   	     String whereClause = getWhereClause(equals);
   	     String sql = "update "+tableName+" set "+updateClause+" where "+whereClause;
   	     return sql;
	  }

	  /**
	   * Removes the rows matching the equals map, further limited by the optional comparison maps.
	   */
	  private String sqlForDeletion(String tableName, Map equals, Map lessThan, Map greaterThan){
   	     String whereClause = getWhereClause(equals);
   	     String ltClause = "";
         String gtClause = "";
         if (lessThan != null)
             ltClause = " and " + getWhereClauseWithOperator(lessThan, " and ", "<");
         if (greaterThan != null)
             gtClause = " and " + getWhereClauseWithOperator(greaterThan, " and ", ">");
   	     return "delete from "+tableName+" where "+whereClause+ltClause+gtClause;
	  }

    /**
     * Like the three-argument form, with optional comparison clauses appended to the where clause.
     */
    private String sqlForUpdateTable(String tableName, Map update, Map equals, Map lessThan, Map greaterThan){
     	 String updateClause = getUpdateClause(update);
     	 String whereClause = getWhereClause(equals);
         String ltClause = "";
         String gtClause = "";
         if (lessThan != null)
             ltClause = " and " + getWhereClauseWithOperator(lessThan, " and ", "<");
         if (greaterThan != null)
             gtClause = " and " + getWhereClauseWithOperator(greaterThan, " and ", ">");
     	 return "update "+tableName+" set "+updateClause+" where "+whereClause+ltClause+gtClause;
   }

   /**
    * When the table has option columns, every base column gets a trailing comma and only the last
    * option column goes without one. For peer_info this ends with "dhtAddress varchar," then
    * "description varchar" and the closing bracket.
    */
   private String sqlForCreateTable(String tableName){
   	  String[][] table = (String[][])tables.get(tableName);
   	  String[][] tableOpt = (String[][])options.get(tableName);
   	  String sql = "create table " + tableName;
   	     sql = sql  + "(\n";
   	  for(int i=0; i<table.length; i++){
   	  	 String[] column = table[i];
   	  	 String cName = column[0];
   	  	 String cType = column[1];
          String comma = ",";
   	  	 if (tableOpt == null)
             comma = (i == table.length-1) ? "" : ",";
   	  	 sql  = sql + cName + " " + cType + comma + "\n";
   	  }
      if (tableOpt != null) {
          for(int i=0; i<tableOpt.length; i++) {
          String[] column = tableOpt[i];
          String cName = column[0];
          String cType = column[1];
          String comma = (i == tableOpt.length-1) ? "" : ",";
          sql  = sql + cName + " " + cType + comma + "\n";
          }
       }
   	  sql = sql+")";
   	  return sql;
   }

   /**
    * cascade also drops objects that depend on the table.
    */
   private String sqlForDropTable(String name){
   	  return "drop table " + name + " cascade";
   }

   /**
    * Names every column of the table, so values must match the column count; Long and Float values
    * go unquoted, anything else is quoted, and a null element makes getSQLValue throw.
    */
   private String sqlForInsert(String tableName, Object[] values){
   	  String sql = "insert into " + tableName + "\n";
   	  String[] columnNames = getColumnNames(tableName);
      String names = getStringFor(columnNames, ",");
   	  sql = sql + "(" + names  + ")" + "values\n";
   	  String[] sqlValues = getSQLValues(values);
   	  sql = sql + "(" + getStringFor(sqlValues, ",") + ")";
   	  return sql;
   }

   /**
    * Every value is quoted and escaped as text, whatever the column type.
    */
   private String sqlForInsert(String tableName, String[] values){
   	  String sql = "insert into " + tableName + "\n";
   	  String[] columnNames = getColumnNames(tableName);
      String names = getStringFor(columnNames, ",");
   	  sql = sql + "(" + names  + ")" + "values\n";
   	  values = getQuotedAndEscapedValues(values);
   	  sql = sql + "(" + getStringFor(values, ",") + ")";
   	  return sql;
   }

   /**
    * Appends each property name not already among the columns, and its value, after the base
    * columns and values; values keep the order of the props enumeration. String values are quoted
    * and escaped and others, such as Long, are written bare. For example, props {description=x}
    * adds the column description and the value 'x'.
    */
   private String sqlForInsert(String tableName, Object[] values, Properties props) {
        String sql = "insert into " + tableName + "\n";
        String[] columnNames = getColumnNames(tableName);
        Vector pnv = new Vector();
        Collections.addAll(pnv, columnNames);
        Vector pvv = new Vector();
        Collections.addAll(pvv, values);
        if (props != null) {
            Enumeration pe = props.propertyNames();
            while (pe.hasMoreElements()) {
                String pname = (String)pe.nextElement();
                String pval = props.getProperty(pname);
                if (!pnv.contains(pname))
                    pnv.add(pname);
                pvv.add(pval);
            }
        }
        String names = getStringFor(pnv, ",");
        sql += ("(" + names  + ")" + " values\n");
        sql += ("(" + getQuotedStringFor(pvv, ",") + ")");
        return sql;
    }


   /**
    * Rejects any property name that matches neither the peer columns nor the peer option columns,
    * case-insensitively, before SQL is built; null props are accepted.
    */
   private void checkPeerColumns(Properties props) throws SQLException {
      if (props == null)
         return;
      for (Enumeration pe = props.propertyNames(); pe.hasMoreElements(); ) {
         String pname = (String)pe.nextElement();
         if (!hasColumn(PEER_TABLE, pname) && !hasColumn(PEER_TABLE_OPTIONS, pname))
            throw new SQLException("Unknown column " + pname + " in " + PEER_TABLE_NAME);
      }
   }

   /**
    * Compares against the first element of each column pair, ignoring case.
    */
   private static boolean hasColumn(String[][] table, String name) {
      for (int i = 0; i < table.length; i++)
         if (table[i][0].equalsIgnoreCase(name))
            return true;
      return false;
   }

   private String[] getQuotedAndEscapedValues(String[] values){
   	  String[] result = new String[values.length];
   	  for(int i=0; i<result.length; i++){
   	  	 result[i] = getQuotedAndEscapedValue(values[i]);
      }
   	  return result;
   }

   /**
    * Wraps the escaped text in single quotes, so "a'b" becomes 'a''b'.
    */
   private String getQuotedAndEscapedValue(String value){
   	  String quote = "'";
   	  value  = escapeString(value);
      return quote+value+quote;
   }

   private boolean isStringType(String type){
   	  return VARCHAR.equals(type);
   }

   private String[] getColumnNames(String tableName){
   	  return getElement(tableName, 0);
   }

   private String[] getColumnTypes(String tableName){
   	  return getElement(tableName, 1);
   }

   /**
    * Element 0 gives column names and element 1 gives types; a table name missing from tables
    * makes tableSchema null and throws.
    */
   private String[] getElement(String tableName, int element){
      String[][] tableSchema = (String[][])tables.get(tableName);
   	  String[] result = new String[tableSchema.length];
   	  for(int i=0; i<tableSchema.length; i++){
   	  	 result[i] = tableSchema[i][element];
      }
   	  return result;
   }

   /**
    * Joins with the infix only between parts, so {"a","b","c"} with "," gives "a,b,c" and an empty
    * array gives "".
    */
   private String getStringFor(Object[] parts, String infix){
   	  String s = "";
   	  for(int i=0; i<parts.length; i++){
   	  	  String separator = i == parts.length-1 ? "" : infix;
          s = s + parts[i] + separator;
      }
   	  return s;
   }

    private String getStringFor(Collection parts, String infix) {
        String s = "";
        int l = parts.size(), i = 0;
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            String separator = i == l-1 ? "" : infix;
            s = s + it.next() + separator;
            i++;
        }
        return s;
    }

    /**
     * Strings are quoted and escaped, other objects are written through toString without quotes,
     * and a null element is written as the bare word null.
     */
    private String getQuotedStringFor(Collection parts, String infix) {
        String s = "";
        int l = parts.size(), i = 0;
        for (Iterator it = parts.iterator(); it.hasNext(); ) {
            String separator = i == l-1 ? "" : infix;
            Object val = it.next();
            s = s + (val instanceof String ? getQuotedAndEscapedValue(val+"") : val+"") + separator;
            i++;
        }
        return s;
    }

   /**
    * Drops the table only when it exists, so recreating a missing table does not fail here.
    */
   private void dropTable(String name) throws SQLException {
   	  if (dba.isTableExist(name)) {
         String sql = sqlForDropTable(name);
         dba.executeStatement(sql);
         System.out.println("Dropped table " + name );
      }
   }

   /**
    * Dropping first means createTable can be called on a table that already exists.
    */
   private void createTable(String name)throws SQLException{
   	  //first off all, drop the table
      dropTable(name);
      String sql = sqlForCreateTable(name);
   	  //now create the new table
   	  dba.executeStatement(sql);
   }

   private String getWhereClause(Map equals){
       return getEqualities(equals, " and ");
   }


   private String getUpdateClause(Map update){
       return getEqualities(update, ",");
   }


   /**
    * Builds column=value pairs joined by the separator; the order follows HashMap iteration and is
    * not fixed. For example, {name=alpha} gives name='alpha'.
    */
   private String getEqualities(Map equals, String separator){
   	   Set columnNames = equals.keySet();
       String[] clauses = new String[columnNames.size()];
       int i = 0;
   	   for(Iterator it = columnNames.iterator(); it.hasNext();){
          Object columnName = it.next();
          Object value = equals.get(columnName);
          String val = getSQLValue(value);
          clauses[i++] = columnName+"="+val;
       }
       return getStringFor(clauses, separator);
  }

    /**
     * The key is written as is on the left of the operator, which lets callers pass an expression
     * such as "5000 - last_update" instead of a column name.
     */
    private String getWhereClauseWithOperator(Map nameValuePairs, String separator, String opt){
        Set columnNames = nameValuePairs.keySet();
        String[] clauses = new String[columnNames.size()];
        int i = 0;
        for(Iterator it = columnNames.iterator(); it.hasNext();){
           Object columnName = it.next();
           Object value = nameValuePairs.get(columnName);
           String val = getSQLValue(value);
           clauses[i++] = columnName + opt + val;
        }
        return getStringFor(clauses, separator);
    }

   private String[] getSQLValues(Object[] values){
   	  String[] result = new String[values.length];
   	  for(int i=0; i<result.length; i++){
   	  	 result[i] = getSQLValue(values[i]);
   	  }
   	  return result;
   }

   /**
    * Long and Float values are written bare, and any other object, Integer included, is written as
    * quoted text; a null value throws on toString.
    */
   private String getSQLValue(Object value){
		String val = null;
		if (value instanceof Long)
        val = ((Long)value).toString();
		else if (value instanceof Float)
        val = ((Float)value).toString();
		else
        val = getQuotedAndEscapedValue(value.toString());
		return val;
   }

   /**
    * columns and row are parallel arrays, and row must be at least as long as columns.
    */
   private boolean rowExists(String tableName, String[] row, String[] columns)throws SQLException{
   	  Map equals = new HashMap();
   	  for(int i=0; i<columns.length; i++){
   	  	  equals.put(columns[i], row[i]);
   	  }
   	  return rowExists(tableName, equals);
   }

   private boolean rowExists(String tableName, Object[] row, String[] columns)throws SQLException{
   	  Map equals = new HashMap();
   	  for(int i=0; i<columns.length; i++){
   	  	  equals.put(columns[i], row[i]);
   	  }
   	  return rowExists(tableName, equals);
   }

   /**
    * Selects the matched columns under the same conditions and reports whether the first next()
    * finds a row. A null result set counts as no row, and a failure while advancing is logged at
    * debug level 6 and also treated as no row.
    */
   private boolean rowExists(String table, Map equals) throws SQLException{
   	  Object[] columnNames = equals.keySet().toArray();
   	  String sql = sqlForSimpleSelect(table, columnNames, equals);
   	  ResultSet rs = dba.executeQuery(sql);
   	  if(rs==null){
   	  	 return false;
      }
   	  boolean exist = false;
   	  try{
   	  exist =  rs.next();
   	  }catch(SQLException sqle){
   	  	  exist = false;
   	  	  if (debugError)
             Logger.error("P2PDirectoryRepository", "rowExists()", "Failed to advance to next row due to: " + sqle.getMessage(), sqle);
   	  }
      return exist;
  }

   private boolean rowExists(String table, int keyValue) throws SQLException{
   	  return rowExists(table, String.valueOf(keyValue));
   }

   /**
    * The key column is the first column of the table's layout.
    */
   private boolean rowExists(String table, String keyValue) throws SQLException{
   	  String keyColumn = ((String[][])tables.get(table))[0][0];
      return rowExists(table, new String[]{keyValue}, new String[]{keyColumn});
   }

   /**
    * Returns false without inserting when a row with the same first-column value exists.
    */
   private boolean addUniqueRow(String[] row, String tableName) throws SQLException{
   		String sql = "";
   		boolean result;
   		if(!rowExists(tableName, row[0])){
       	   sql = sqlForInsert(tableName, row);
       	   executeStatement(sql);
       	   result = true;
        }else{
       	   result = false;
		}
	return result;
   }


   private void addRow(String[] row, String tableName) throws SQLException{
   		String sql = sqlForInsert(tableName, row);
       	executeStatement(sql);
   }

   private void addRow(Object[] row, String tableName) throws SQLException{
   		String sql = sqlForInsert(tableName, row);
       	executeStatement(sql);
   }

   /**
    * Inserts only when no row matches the given columns; the String[] form quotes every value.
    */
   private boolean addUniqueRowFromNoneKeyColumns(String[] row, String[] columns, String tableName) throws SQLException{
   	   boolean result;
	   if (!rowExists(tableName, row , columns)){
           String sql = sqlForInsert(tableName, row);
           executeStatement(sql);
       	   result = true;
        }else
       	   result = false;
		return result;
   }

   /**
    * Same check as the String[] form, but the insert writes Long and Float values unquoted.
    */
   private boolean addUniqueRowFromNoneKeyColumns(Object[] row, String[] columns, String tableName) throws SQLException{
   	   boolean result;
	   if (!rowExists(tableName, row , columns)){
           String sql = sqlForInsert(tableName, row);
           executeStatement(sql);
       	   result = true;
        }else
       	   result = false;
		return result;
   }

   private void executeStatement(String sql) throws SQLException{
      dba.executeStatement(sql);
   }

   /**
    * Returns an empty Vector when the driver gives no result set, so callers never receive null
    * from this method.
    */
   private Vector executeQuery(String sql) throws SQLException{
   	  ResultSet rs = dba.executeQuery(sql);
      Vector result = new Vector();
      // convert the result set into row maps
      if(rs!=null){
         result = getResultVector(rs);
      }
   	  return result;
   }

   /**
    * Builds the instance from the default config file, recreates every directory table empty and
    * commits.
    */
   public static void main(String[] args){
   	try{
      P2PDirectoryRepository drep = P2PDirectoryRepository.getRepository(DEFAULT_DSP_REP_CFG);
      drep.initialiseRepository();
      drep.commit();
    }catch(Exception e){e.printStackTrace();}
   }

   /**
    * Builds one HashMap per row. Integer-typed columns, including BIGINT, are read with getInt
    * into Integer, so SQL NULL becomes 0; every other type, including the numeric last_update, is
    * read as a String.
    */
   private Vector getResultVector(ResultSet rs) throws SQLException{
   	 Vector rows = new Vector();
     try {
         while(rs.next()){
            Map currentRow = new HashMap();
   	        ResultSetMetaData metaData = rs.getMetaData();
   	        int colCount = metaData.getColumnCount();
   	         for(int i=1; i<=colCount; i++){
   	           Object element;
   	           switch (metaData.getColumnType(i)) {
   	             case java.sql.Types.TINYINT:
   	             case java.sql.Types.BIGINT:
   	          	case java.sql.Types.INTEGER:
   	             case java.sql.Types.SMALLINT:
   	          	element = new Integer(rs.getInt(i));
   	                break;
   	          	default:
   	                element = rs.getString(i);
         	    }
   		  // Keys are lower-cased so lookups such as get("dhtaddress") work whatever case the
   		  // driver reports.
   		  currentRow.put(metaData.getColumnName(i).toLowerCase(), element);
         }
            rows.add(currentRow);
         }
     }catch (PSQLException ex){
         // a closed result set is reported and the rows read so far are returned
                if(ex.getMessage()
                   .indexOf("This ResultSet is closed") > -1)
                   System.out.println("P2P directory repository exception: "+"Result set is closed");
                else
                   throw ex;
            }
   	  // When the driver reports a closed result set, the rows read before that point are returned
   	  // instead of an error.
   	  return rows;
   }

   /**
    * Prints the peer, schema and peer-schema tables in full using Vector.toString.
    */
   private void printRepository() throws SQLException{
   	  String pr = PEER_TABLE_NAME;
   	  String ps = PEER_SCHEMA_TABLE_NAME;
   	  String sc = SCHEMA_TABLE_NAME;
   	  Vector peers = executeQuery(sqlForSimpleSelect(pr, null, null));
   	  Vector schemas = executeQuery(sqlForSimpleSelect(sc, null, null));
   	  Vector peerschemas = executeQuery(sqlForSimpleSelect(ps, null, null));
   	  System.out.println("   ---"+pr+"---");
   	  System.out.println(resultString(peers));
   	  System.out.println("   ---"+sc+"---");
   	  System.out.println(resultString(schemas));
   	  System.out.println("   ---"+ps+"---");
   	  System.out.println(resultString(peerschemas));
   }

   private String resultString(Vector result){
   	  return result.toString();
   }

   //Escape only:
   //        \ into \\
   //        ' into ''
   private String escapeString(String input){
   	  // Backslashes are doubled and quotes are doubled. For example, a'b\c becomes a''b\\c.
   	  String pattern = "\\\\";
   	  // As Java literals, the pattern is two backslash characters and the replacement is four.
   	  String replacement  = "\\\\\\\\";
   	  input = uk.ac.ic.doc.automed.Util.replaceAll(input, pattern, replacement);
   	  pattern = "\\'";
   	  replacement  = "''";
   	  input = uk.ac.ic.doc.automed.Util.replaceAll(input, pattern, replacement);
      return input;
   }

   // Escapes a value placed between quotes in SQL; null is left as is
   private String escapeValue(String input){
      return input == null ? null : escapeString(input);
   }

    /**
     * Returns the names of peers with exactly this status, or null when none match; a null status
     * throws in getSQLValue.
     */
    public String[] getPeers(String status) throws SQLException{
        String[] peerNames = null;
        Map equals = new HashMap();
        equals.put("status", status);

        String[] attributes = new String[]{"name"};
        String sql = sqlForSimpleSelect(PEER_TABLE_NAME, attributes, equals);
        Vector peers = executeQuery(sql);
        if (peers != null && peers.size() > 0) {
            peerNames = new String[peers.size()];
            int index  = 0;
            for (Iterator pit = peers.iterator(); pit.hasNext(); ) {
                Map row = (Map)pit.next();
                String name = (String)row.get("name");
                peerNames[index++] = name;
            }

        }
        return peerNames;
    }

    /**
     * With updateTime "5000" and timeInterval "1000", the condition becomes status=fromStatus and
     * 5000-last_update>1000, so peers last updated before 4000 get toStatus and last_update 5000.
     * Non-numeric time strings throw NumberFormatException.
     */
    public synchronized void updatePeersStatus(String fromStatus, String toStatus, String updateTime, String timeInterval) throws SQLException{
        Map equals = new HashMap();
        equals.put("status", fromStatus);
        Map greaterThan = new HashMap();
        greaterThan.put(Long.parseLong(updateTime) + "-" + "last_update", new Long(timeInterval));

        Map update = new HashMap();
        update.put("status", toStatus);
        update.put("last_update", new Long(updateTime));
        String sql = sqlForUpdateTable(PEER_TABLE_NAME, update, equals, null, greaterThan);

        if (Debugger.atSectionDebugLevel(105, 8))
            Logger.debug(getClass(), "updatePeersStatus()", "update sql = \n" + sql);

        executeStatement(sql);
    }

    /**
     * Changes the url of every peer in the domain that has the old address, and returns true even
     * when no row matched.
     */
    public synchronized boolean updatePeerAddress(String domain, String existingAddress, String newAddress) throws SQLException{
        Map equals = new HashMap();
        equals.put("domain", domain);
        equals.put("url", existingAddress);

        Map update = new HashMap();
        update.put("url", newAddress);

        String sql = sqlForUpdateTable(PEER_TABLE_NAME, update, equals);
        if (Debugger.atSectionDebugLevel(105, 8))
            Logger.debug(getClass(), "updatePeerAddress()", "update sql = \n" + sql);
        executeStatement(sql);
        return true;
    }

    /**
     * Selects the names of the peers to remove before deleting them, because once the peer_info
     * rows are gone the same condition cannot find those names. The names are then used to delete
     * the peer's schema associations and schema profiles.
     */
    public synchronized void removePeers(String flushStatus, String flushTime, String timeInterval) throws SQLException {
        String[] attributes = new String[]{"name"};

        Map equals = new HashMap();
        equals.put("status", flushStatus);
        Map greaterThan = new HashMap();
        // With flushTime "5000" and timeInterval "1000", peers with flushStatus whose last_update
        // is below 4000 are chosen.
        greaterThan.put(Long.parseLong(flushTime) + " - last_update", new Long(timeInterval));
        String sql = sqlForSimpleSelect(PEER_TABLE_NAME, attributes, equals, null, greaterThan);

        if (Debugger.atSectionDebugLevel(105, 8))
            Logger.debug(getClass(), "removePeers()", "select eligible peers for removal = \n" + sql);

        Vector names = executeQuery(sql);
        if (names != null && names.size() > 0) {
            StringBuffer sbName = new StringBuffer("(");
            for(Iterator nit = names.iterator(); nit.hasNext(); ) {
                Map row = (HashMap)nit.next();
                // Each name is quoted and escaped, so names a and b build "('a','b',", whose last
                // comma is removed below.
                sbName.append("'").append(escapeValue((String)row.get("name"))).append("'").append(",");
            }
            sbName.delete(sbName.length()-1, sbName.length());
            sbName.append(")");

            // Uses the same status and age condition as the select above.
            sql = sqlForDeletion(PEER_TABLE_NAME, equals, null, greaterThan);
            executeStatement(sql);

            sql = "delete from " + PEER_SCHEMA_TABLE_NAME + " where peer_name in " + sbName.toString();

            if (Debugger.atSectionDebugLevel(105, 8))
                Logger.debug(getClass(), "removePeers()", "remove peer-schema: sql = \n" + sql);

            executeStatement(sql);

            sql = "delete from " + SCHEMA_PROFILE_TABLE_NAME + " where peer_name in " + sbName.toString();

            if (Debugger.atSectionDebugLevel(105, 8))
                Logger.debug(getClass(), "removePeers()", "remove schema profile: sql = \n" + sql);

            executeStatement(sql);
        }
    }

    /**
     * Does nothing when no connection was opened.
     */
    public void commit() throws SQLException {
        if (this.dba != null)
            this.dba.commit();
    }

    /**
     * Commits and shuts down the connection if there is one, then stops embedded databases whether
     * or not a connection existed.
     */
    public void shutdown() throws SQLException {
        if (this.dba != null) {
            this.dba.commit();
            this.dba.shutdown();
        }
        DBToolKit.stopEmbeddedDBs();
    }
}
