package uk.ac.ic.doc.automed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Vector;

/**
 * SSMDR provides commands for manipulating the SSMDR.
 */
public class SSMDR {
    private static int debugLevel = 0;
    /**
     * Every makeQuery replaces this shared result set, so a caller must read it through
     * processResultSet or rs.next before it issues another query.
     */
    private static Statement stm;
    private static ResultSet rs;
    /**
     * Set by processResultSet and read by getNextRow, so it always describes the rows of the
     * current rs.
     */
    private static ResultSetMetaData rsMetaData;

    /**
     * Every statement this class issues goes to the data source named here, and the name is read
     * afresh on each call.
     */
    public static String SSMDR_DataSourceName = "SSMDR";

    public static String getDataSourceName() {
        return SSMDR_DataSourceName;
    }

    /**
     * Alias of getDataSourceName; both read the same field.
     */
    public static String getSSMDR_DataSourceName() {
        return getDataSourceName();
    }

    public static void setDataSourceName(String ssmd) {
        SSMDR_DataSourceName = ssmd;
    }

    /**
     * Same effect as setDataSourceName; later statements from this class go to the new data
     * source.
     */
    public static void setSSMDR_DataSourceName(String ssmd) {
        SSMDR_DataSourceName = ssmd;
    }

    ///
    // ****************** SSMDR Commands on Format table **********************
    //

    /**
     * Insert a new SSDFormat into ssdformat table in the SSMDR.
     * @param name    The ssdformat name used to specify the format.
     * @return        an integer representing the SFID
     *                just created
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int createSSDFormat(String name)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query, update;
        Vector firstRowMatched;
        Vector results;
        int sfid;
        update = "insert into ssdformat(name) values('"+escapeSql(name)+"')";
        makeUpdate(update);
        // the newly inserted record is looked up by its name
        query = "select \"SFID\" from ssdformat where name = '" + escapeSql(name) + "'";
        // If several formats share this name, the first row the database returns is used, and it
        // need not be the one just inserted. Names should be unique for the returned SFID to be
        // the new one.
        makeQuery(query);
        results = processResultSet();
        // processResultSet returns null rather than an empty Vector when no row matched, so past
        // this check at least one row is expected.
        if(results == null) {
            throw new SSMDRException("Something is very wrong -- cannot find " +
                                     "SFID assigned to the newly created ssd format.  " +
                                     "Plesae report this.");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        // The Integer cast requires SFID to be reported as Types.INTEGER, because getNextRow skips
        // columns of other types.
        sfid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return sfid;
    }


    /**
     * Get SFID for the specified name.
     * <p>If more than one row matches the same name, the first is retrieved
     * 
     * @param name
     * @return the SFID assoicated with a ssdformat specified by name
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getSFIDByName(String name)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int sfid;
        query = "select \"SFID\" from ssdformat where name = '" + escapeSql(name) + "'";
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified name ("+
                                     name + ") found\nin the ssdformat " +
                                     "table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        sfid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return sfid;
    }

    /**
     * Get the SFID for the specified SID
     * @param sid    The schema identifier of the ssdformat for which the SFID is required.
     * @return       The SFID, 0 if no record is found
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getSFIDBySID(int sid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int sfid;
        query = "select \"SFID\" from ssdformat where sid = " + sid;
        makeQuery(query);
        results = processResultSet();
        // A missing SID gives 0 instead of an exception, unlike the other lookups, so 0 serves as
        // the not-found value.
        if(results != null){
            firstRowMatched = (Vector) results.elementAt(0);
            sfid = ((Integer)firstRowMatched.elementAt(0)).intValue();
            return sfid;
        }
        else
            return 0;
    }

    /**
     * Get schema identifier for the specified sfid.
     * 
     * @param sfid  The identifier of the ssdformat for which SID is required.
     * @return      The SID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getSIDBySFID(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException {
        String query;
        Vector firstRowMatched;
        Vector results;
        int sid;
        // sid is unquoted while SFID is quoted. Quoted identifiers are case-sensitive in SQL, so
        // each quote must match how the column was created.
        query = "select sid from ssdformat where \"SFID\" = " + sfid;
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No schema identifier (SID) for the "+
                                     "specified SFID ("+sfid+") found\n"+
                                     "in the ssdformat table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        sid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return sid;
    }

    /**
     * Get ssdformat name for the specified SFID.
     * @param sfid
     * @return the ssdformat name associated with the sfid.
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static String getSSDFormatName(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException {
        String query;
        Vector firstRowMatched;
        Vector results;
        String name;
        query = "select name from ssdformat where \"SFID\" = "+sfid;
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified "
                                     + "SFID (" +sfid + ") found\n"
                                     + "in the ssdformat table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        name = (String) firstRowMatched.elementAt(0);
        return name;
    }

    /**
     * Update the name of an ssdformat with specified SSDFormct SFID.
     *
     * @param sfid
     * @param name
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void setSSDFormatName(int sfid, String name)
            throws SSMDRException, SQLException, DSRException, IOException {
        String update;
        sfidExistsInSSDFormat(sfid);
        update = "update ssdformat set name = '" + escapeSql(name) +
                 "' where \"SFID\" = "+sfid;
        makeUpdate(update);
    }

    /**
     * Set the schema id for the specified SFID.
     *
     * @param sfid
     * @param sid
     */
    public static void setSchema(int sfid, int sid)
            throws SSMDRException, SQLException, DSRException, IOException {
        String update;
        sfidExistsInSSDFormat(sfid);
        update = "update ssdformat set sid = '" + sid +
                "' where \"SFID\" = "+sfid;
        makeUpdate(update);
    }

    /**
     * Get all ssdformat names.
     *
     * @return a String array of ssdformat names, an empty array, if no records found.
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static String[] getSSDFormatNames()
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector row;
        Vector results;
        String[] ssdformatNames;
        // Ordered by SFID so that entry i lines up with getSSDFormatIDs()[i], provided the table
        // does not change between the two calls.
        query = "select name from ssdformat order by \"SFID\" asc";
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            return new String[0];
        }
        ssdformatNames = new String[results.size()];
        for(int i=0; i < results.size(); i++) {
            row = (Vector) results.elementAt(i);
            ssdformatNames[i] = (String) row.elementAt(0);
        }
        return ssdformatNames;
    }


    /**
     * Get all ssdformat IDs (SFIDs)
     * @return An array of the stored SSDFormat IDs, an empty array, if no records found.
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */

    public static int[] getSSDFormatIDs()
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector row;
        Vector results;
        int[] ssdformatIDs;
        query = "select \"SFID\" from ssdformat order by \"SFID\" asc";
        makeQuery(query);
        results = processResultSet();
        if(results != null) {
            ssdformatIDs = new int[results.size()];
            for(int i=0; i < results.size(); i++) {
                row = (Vector) results.elementAt(i);
                ssdformatIDs[i] = ((Integer)row.elementAt(0)).intValue();
            }
            return ssdformatIDs;
        }
        else
            return new int[0];

    }


    /**
     * Remove an ssdformat together with the ssdpatterns associated with it
     * in the schemaObject_ssdPattern table.
     *
     * If an ssdfromat of specified SFID does not exist in the ssdformat table, nothing happens
     *
     * @param sfid
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void removeSSDFormat(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        String update;
        Vector row;
        Vector results;
        int spid;
        String delete;
        // A missing format is a no-op. Association rows are not deleted here, and
        // removeAssociationBySFID does nothing once the format is gone, so it has to be called
        // first.
        boolean exist = sfidExistsInSSDFormat(sfid);
        if(exist){
            // All SPIDs are copied out by processResultSet before the deletes start, so the
            // updates below do not disturb the iteration.
            query = "select \"SPID\" from \"schemaObject_ssdPattern\" where \"SFID\"="+sfid;
            makeQuery(query);
            results = processResultSet();
            if(results != null)
                for(int i = 0; i < results.size(); i++){
                    row = (Vector) results.elementAt(i);
                    spid = ((Integer)row.elementAt(0)).intValue();
                    delete = "delete from ssdpattern where \"SPID\" ="+spid;
                    makeUpdate(delete);
                }
            // The format row goes last, after the ssdpattern rows that were reached through it in
            // the association table.
            update = "delete from ssdformat where \"SFID\" = "+sfid;
            makeUpdate(update);
        }
    }

    /**
     * Check the existence of a SSDFormat in the ssdformat table.
     * @param sfid
     * @return true if a SSDFormat of specified SFID exists in the ssdformat table in the SSMDR,
     * otherwise return false.
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    private static boolean sfidExistsInSSDFormat(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException{
        boolean moreRecords = false;
        String query;
        query = "select \"SFID\" from ssdformat where \"SFID\" = " + sfid;
        makeQuery(query);
        // Only whether a first row exists matters, so rs.next is called directly instead of
        // copying the rows.
        moreRecords = rs.next();
        return moreRecords;
    }

    // ****************** SSMDR Commands on pattern table **********************
    ///

    /**
     * Insert a new pattern into the pattern table in the SSMDR.
     * @param name     The name used to specify the pattern.
     * @param value    The value of the pattern to be created.
     * @return         The pid returned by the pattern table.
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int createPattern(String name, String value)
            throws SSMDRException, SQLException, DSRException, IOException {
        String query, update;
        Vector firstRowMatched;
        Vector results;
        int pid;
        // a null value is stored as NULL
        update = "insert into pattern(name, value)values('" + escapeSql(name) + "', " +
                 (value == null ? "NULL)" : "'" + escapeSql(value) + "')");
        makeUpdate(update);
        // the newly created pattern is taken to be the one with the highest pid
        query = "select max(pid) from pattern";
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            throw new SSMDRException("Something is very wrong -- cannot find " +
                                     "PID assigned to the newly created " +
                                     "schema object.  Plesae report this.");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        pid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return pid;
    }


    /**
     * Get the PID for the pattern specified by name
     * @param name
     * @return the PID associated with a pattern specified by name
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getPatternByName(String name)
            throws SSMDRException, SQLException, DSRException, IOException {
        String query;
        Vector firstRowMatched;
        Vector results;
        int pid;
        query = "select pid from pattern where name = '" + escapeSql(name) + "'";
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified pattern " +
                                     "name (" + name + ") found\nin the pattern table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        pid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return pid;
    }

    /**
     * Get all pattern names from the pattern table in the SSMDR.
     * @return A Vector of the names of all records in the pattern table
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static Vector getAllPatternNames()
            throws SSMDRException, SQLException, DSRException, IOException {
        Vector pnames = new Vector();
        String query;
        Vector row;
        Vector results;
        // There is no order by, so names come in whatever order the database chooses. An empty
        // table throws rather than returning an empty Vector.
        query = "select name from pattern ";
        makeQuery(query);
        results = processResultSet();
        if (results == null)
            throw new SSMDRException("No record in the pattern table in " +
                                     "the SSMDR");
        for(int i=0; i < results.size(); i++) {
            row = (Vector) results.elementAt(i);
            pnames.addElement((String) row.elementAt(0));
        }
        return pnames;
    }

    /**
     * Get the value of the pattern specified by PID
     * @param pid
     * @return the value of a pattern specified by PID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static String getPatternValue(int pid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        String value;
        query = "select value from pattern where pid = " + pid;
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            throw new SSMDRException("No record for the specified PID (" +
                                     pid + ") found\nin the pattern table in the SSMDR");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        value = (String)firstRowMatched.elementAt(0);
        return value;
    }

    /**
     * Get the name of the pattern specified by PID
     * @param pid
     * @return the name of a pattern specified by PID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static String getPatternName(int pid)
            throws SSMDRException, SQLException, DSRException, IOException {
        String query;
        Vector firstRowMatched;
        Vector results;
        String value;
        query = "select name from pattern where pid = " + pid;
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified PID ("+
                                     pid + ") found\nin the pattern table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        value = (String)firstRowMatched.elementAt(0);
        return value;
    }

    /**
     * Get all the PIDs in the pattern table in the SSMDR.
     * @return an array of integers which are the PIDs stored in the pattern table in the SSMDR, null if no record is found
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int[] getPatternIDs()
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector row;
        Vector results;
        int[] pids;
        query = "select pid from pattern order by pid asc";
        makeQuery(query);
        results = processResultSet();
        // An empty table gives null here, not the empty array that getSSDFormatIDs and
        // getSPIDsBySFID return, so callers must check for null.
        if(results != null) {
            pids = new int[results.size()];
            for(int i=0; i < results.size(); i++){
                row = (Vector) results.elementAt(i);
                pids[i] = ((Integer) row.elementAt(0)).intValue();
            }
            return pids;
        }
        else
            return null;
    }


    /**
     * Update the value of the pattern specified by pid
     * @param pid
     * @param value
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void setPatternValue(int pid, String value)
            throws SSMDRException, SQLException, DSRException, IOException {
        String update;
        pidExistsInPattern(pid);
        update = "update pattern set value = '" + escapeSql(value) +
                 "' where pid = "+ pid;
        makeUpdate(update);
    }


    /**
     * Remove pattern by PID and remove relevant ssdpatterns from the ssdPattern table.
     * If no pattern of specified PID is found, nothing happens.
     * @param pid
     *
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void removePattern(int pid)
            throws SSMDRException, SQLException, DSRException, IOException {
        String update1;
        String update2;
        boolean exist = pidExistsInPattern(pid);
        if(exist) {
            // The pattern row is deleted before the ssdpattern rows that instantiate it.
            update1 = "delete from pattern where pid = " + pid;
            makeUpdate(update1);
            update2 = "delete from \"ssdpattern\" where pid = " + pid;
            makeUpdate(update2);
        }
    }

    /**
     * Check the existence of the pid in the pattern table
     * @param pid
     * @return  true if pid exists in the pattern table in the SSMDR, otherwise return false
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    private static boolean pidExistsInPattern(int pid)
            throws SSMDRException, SQLException, DSRException, IOException {
        boolean exist = false;
        makeQuery("select pid from pattern where pid = " + pid);
        if (!(rs.next()))
            exist = false;
        else
            exist = true;
        return exist;
    }


    /// ****************** SSMDR Commands on ssdpattern table **********************
    ///


    /**
     * Add a new pattern instantiation to ssdpattern table in the SSMDR.
     * @param pid    the id of a pattern.
     * @return      The new assigned spid
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int createSSDPattern(int pid)
            throws SSMDRException, SQLException, DSRException, IOException{
        int spid;
        String update, query;
        Vector firstRowMatched;
        Vector results;
        update = "insert into ssdpattern(pid) values (" + pid + ")";
        makeUpdate(update);
        // the newly created ssdpattern is taken to be the one with the highest SPID
        query = "select max(\"SPID\") from ssdpattern";
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            throw new SSMDRException("Something is very wrong -- cannot find " +
                                     "PID assigned to the newly created schema object.  " +
                                     "Plesae report this.");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        spid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return spid;
    }

    /**
     * Get SPID for the given PID
     * @param pid
     * @return the SPID associated with the PID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getSPIDByPID(int pid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int spid;
        // Several ssdpatterns can instantiate the same pattern. max picks the one with the largest
        // SPID, which is the latest one when ids increase, as createSSDPattern also assumes.
        query = "select max(\"SPID\") from ssdpattern where pid = " + pid + " group by pid";
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified "+
                                     "pattern identifier ("+pid+") found\n"+
                                     "in the ssdpattern table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        spid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return spid;
    }

    /**
     * Get PID for the specified SPID
     * @param spid
     * @return the PID associated with the ssdpattern spid
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getPIDBySPID(int spid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int pid;
        query = "select pid from ssdpattern where \"SPID\" = " + spid;
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified ssdpattern "+
                                     "identifier ("+spid+") found\n"+
                                     "in the ssdpattern table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        pid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return pid;
    }

    /**
     * Create an association between a ssdpattern and a group of schemaobjects.
     * An exception is thrown if an association for the given sfid and obid
     * has already been defined.
     *
     * @param sfid
     * @param obid
     * @param spid    The spid for a ssdpattern AST
     * @param gno     The group no of the specified group of schemaobjects
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void createPatternSobjAssociation(int sfid, int obid, int spid, int gno)
            throws SSMDRException, SQLException, DSRException, IOException {
        String update;
        String query1;
        Vector results1;
        // Only the (SFID, obid) pair is checked, so through this method each schema object gets at
        // most one association per format, whatever spid and gno are. This is why
        // getSPIDBySFIDOBID and getGroupNo return a single value.
        query1 = "select \"SFID\", obid from \"schemaObject_ssdPattern\" where \"SFID\" = " + sfid +
                " and obid = " + obid;
        makeQuery(query1);
        results1 = processResultSet();
        if (results1 != null)
            throw new SSMDRException("An association between ssdpattern and schemaobject "+
                    " has already been defined\nin the schemaObject_ssdPattern table for the " +
                    "given arguments");

        // gno is quoted like SFID and SPID, so its case must match the column name exactly.
        update = "insert into \"schemaObject_ssdPattern\"(\"SFID\", obid, \"SPID\", \"gno\") values(" +
                sfid + ", " + obid + ", " + spid + ", " + gno + ")";
        makeUpdate(update);
    }

    /**
     * Get the SPID for the specified SFID and OBID
     * @param sfid
     * @param obid
     * @return the SPID associated with the SFID and OBID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getSPIDBySFIDOBID(int sfid, int obid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int spid;
        query = "select \"SPID\" from \"schemaObject_ssdPattern\" where \"SFID\"="+sfid+" and obid="+obid;
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            throw new SSMDRException("No record for the specified sfid and obid ("+
                    sfid+", "+obid+") found\n" +
                    "in the schemaObject_ssdPattern table in the SSMDR");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        spid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return spid;
    }

    /**
     * Get the OBID for the specified SFID and SPID
     * @param sfid
     * @param spid
     * @return OBID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getOBIDBySFIDSPID(int sfid, int spid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int obid;
        query = "select obid from \"schemaObject_ssdPattern\" where \"SFID\"="+sfid+" and \"SPID\"="+spid;
        makeQuery(query);
        results = processResultSet();
        if(results == null)
            throw new SSMDRException("No record for the specified sfid and spid ("+
                    sfid+", "+spid+") found\n" +
                    "in the schemaObject_ssdPattern table in the SSMDR");
        firstRowMatched = (Vector) results.elementAt(0);
        obid = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return obid;
    }

    /**
     * Get the group number for the specified sfid and obid from the schemaObject_ssdPattern table in the SSMDR.
     * @param sfid
     * @param obid
     * @return the group no associated with an SFID and OBID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int getGroupNo(int sfid, int obid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector firstRowMatched;
        Vector results;
        int gno;
        query = "select gno from \"schemaObject_ssdPattern\" where \"SFID\"="+sfid+" and obid="+obid;
        makeQuery(query);
        results = processResultSet();
        if(results == null) {
            throw new SSMDRException("No group no for the specified sfid and obid ("+
                    sfid+", "+obid+") found\n" +
                    "in the schemaObject_ssdPattern table in the SSMDR");
        }
        firstRowMatched = (Vector) results.elementAt(0);
        gno = ((Integer)firstRowMatched.elementAt(0)).intValue();
        return gno;
    }

    /**
     * Get all SPIDs for a specified SFID.
     * @param sfid
     * @return an array of integers which are the SPIDs associated with a specified SFID
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static int[] getSPIDsBySFID(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String query;
        Vector row;
        Vector results;
        int[] spids;
        query = "select \"SPID\" from \"schemaObject_ssdPattern\" where \"SFID\"="+sfid+" order by \"SPID\" asc";
        makeQuery(query);
        results = processResultSet();
        if(results != null) {
            spids = new int[results.size()];
            for(int i=0; i < results.size(); i++){
                row = (Vector) results.elementAt(i);
                spids[i] = ((Integer)row.elementAt(0)).intValue();
            }
            return spids;
        }
        else
            return new int[0];
    }

    /**
     * Remove all the associations related to a SSDFormat.
     * @param sfid
     * @throws SSMDRException
     * @throws SQLException
     * @throws DSRException
     * @throws IOException
     */
    public static void removeAssociationBySFID(int sfid)
            throws SSMDRException, SQLException, DSRException, IOException{
        String update;
        // This does nothing if the format row is already gone, so it must run before
        // removeSSDFormat to clear the associations.
        boolean exist = sfidExistsInSSDFormat(sfid);
        if(exist){
            update = "delete from \"schemaObject_ssdPattern\" where \"SFID\" = "+sfid;
            makeUpdate(update);
        }
    }

    ////
    // **************** Utility Methods *******************
    ///

    // doubles single quotes so a value cannot end the SQL string literal it is placed in
    private static String escapeSql(String s) {
        // A null input stays null, and string concatenation then turns it into the text null
        // inside the quotes. createPattern checks for a null value itself so that it can store SQL
        // NULL.
        return s == null ? null : s.replace("'", "''");
    }

    private static Object executeStatement(String sql, boolean feedback, Class expectedClass)
            throws SSMDRException, SQLException, DSRException, IOException {
        Object o;
        // DSR reports a failure by returning the Throwable instead of throwing it, so the result
        // must be inspected before use.
        o = DSR.executeStatement(SSMDR_DataSourceName, sql, feedback);
        if(o instanceof Throwable) {
            // When DSR was not asked for feedback, the failing statement is printed here before
            // the rethrow.
            if(!feedback)
                Util.printSQLFeedback(o, System.out, sql);
            // Anything that is not an SQLException, RuntimeException or Error, checked exceptions
            // included, is wrapped in a RuntimeException.
            if(o instanceof SQLException)
                throw (SQLException) o;
            else if(o instanceof RuntimeException)
                throw (RuntimeException) o;
            else if(o instanceof Error)
                throw (Error) o;
            else
                throw new RuntimeException("Caught unexpected Throwbale sublass \"" + o.getClass().getName() + "\"");
        }
        // This guards the casts in makeQuery and makeUpdate. A wrong result type becomes an
        // SSMDRException naming both classes instead of a ClassCastException.
        if(expectedClass != null && !expectedClass.isAssignableFrom(o.getClass())) {
            throw new SSMDRException("Unexpected return type from DSR.executeStatement: \"" +
                    o.getClass().getName() + "\" while expecting \"" + expectedClass.getName() + "\"");
        }
        return o;
    }

    private static void makeQuery (String query)
            throws SSMDRException, SQLException, DSRException, IOException {
        // Overwrites the shared rs, so the previous result set can no longer be read through this
        // class.
        rs = (ResultSet) executeStatement(query, false, ResultSet.class);
    }

    private static int makeUpdate(String update)
            throws SSMDRException, SQLException, DSRException, IOException {
        // The Integer DSR returns for an update is passed back; callers in this class ignore it.
        return ((Integer) executeStatement(update, false, Integer.class)).intValue();
    }

    /**
     * Copies every row of rs into a Vector of row Vectors. It returns null, not an empty Vector,
     * when there are no rows. On SQLException the error is printed and the rows read so far are
     * returned.
     */
    private static Vector processResultSet() {
        Vector rows = new Vector();
        boolean moreRecords;
        try {
            // The metadata is stored before the first next so that getNextRow can use it for every
            // row.
            rsMetaData = rs.getMetaData();
            moreRecords = rs.next();
            if(!moreRecords) {
                if(debugLevel > 5)
                    System.out.println("result set empty");
                return null;
            }
            // This is a do-while because the first next has already moved onto a row.
            do {
                rows.addElement(getNextRow());
            } while(rs.next());
        }
        catch(SQLException sqlex) {
            System.err.println("Error getting meta data\nSQLException caught in processResultSet()");
            sqlex.printStackTrace();
        }
        return rows;
    }

    /**
     * Reads only the current row. Column indexes start at 1, as JDBC requires.
     */
    private static Vector getNextRow() throws SQLException {
        Vector currentRow;
        currentRow = new Vector();
        for(int i = 1; i <= rsMetaData.getColumnCount(); i++) {
            switch (rsMetaData.getColumnType(i)) {
                case Types.INTEGER: {
                    // getInt maps SQL NULL to 0, so a NULL id or sid arrives as 0.
                    currentRow.addElement(new Integer(rs.getInt(i)));
                    break;
                }
                case Types.VARCHAR: {
                    currentRow.addElement(rs.getString(i));
                    break;
                }
                // Columns of any other type are printed and skipped, so the row holds fewer
                // elements than the query selected and later values shift left. For example,
                // selecting (BIGINT, VARCHAR) yields a one-element row that holds the string.
                default:
                    System.out.println("Type was: " +
                            rsMetaData.getColumnTypeName(i));
            }
        }
        return currentRow;
    }

    /**
     * Help entries for the shell. The first string is a method name of this class and the rest
     * name its arguments in order. Only lookup methods are listed.
     */
    private static final String[][] commandHelp = {
            {"getSFIDByName", "name"},
            {"getSFIDBySID", "sid"},
            {"getSIDBySFID", "sfid"},
            {"getSSDFormatName", "sfid"},
            {"getSSDFormatNames"},
            {"getSSDFormatIDs"},
            {"getPatternByName", "name"},
            {"getPatternValue", "pid"},
            {"getPatternName", "pid"},
            {"getPatternIDs"},
            {"getSPIDByPID", "pid"},
            {"getPIDBySPID", "spid"},
            {"getSPIDBySFIDOBID", "sfid", "obid"},
            {"getGroupNo", "sfid", "obid"},
            {"getSPIDsBySFID", "sfid"},
    };

    /**
     * Interactive shell. Each input line is tokenized and handed to DSR.dispatchCommand until
     * quit, exit or end of input.
     */
    public static void main(String[] args) {
        String[] cargs;
        String line;
        BufferedReader br;
        boolean done;
        // The default data source is copied to DSR once at startup. A later setDataSourceName does
        // not change DSR's default, though this class's own statements follow the new name.
        DSR.setDefaultDataSource(SSMDR_DataSourceName);
        DSR.setCommandClass(SSMDR.class);
        DSR.setCommandHelp(commandHelp);
        done = false;
        br = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("type 'help' for list of commands)");
        while(!done) {
            System.out.print(">");
            try {
                line = br.readLine();
                // End of input ends the shell the same way quit does.
                if(line == null) {
                    done = true;
                }
                else {
                    cargs = Util.tokenize(line.trim());
                    // A line with no tokens just redisplays the prompt.
                    if(cargs.length > 0) {
                        // quit and exit are matched case-insensitively.
                        if(cargs[0].equalsIgnoreCase("quit") ||
                                cargs[0].equalsIgnoreCase("exit")) {
                            done = true;
                        }
                        else {
                            // Expected failures print only their message; any other failure
                            // reaches the outer catch.
                            try {
                                DSR.dispatchCommand(cargs);
                            }
                            catch (DSRException dsre) {
                                System.out.println(dsre.getMessage());
                            }
                            catch (SSMDRException ssmde) {
                                System.out.println(ssmde.getMessage());
                            }
                            catch (SQLException sqle) {
                                System.out.println(sqle.toString());
                            }
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Any other Throwable, including RuntimeExceptions from executeStatement, prints a
                // stack trace and the loop continues.
                System.out.println(t.toString());
                t.printStackTrace(System.out);
            }
        }
    }
}
