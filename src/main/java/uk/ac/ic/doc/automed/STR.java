/*
 * Keeps the schema transformation repository as rows on the DSR data source named by
 * STR_DataSourceName, sending each statement through DSR.query, DSR.update or DSR.insert with
 * positional parameters. Small private helpers wrap those calls, take the first row or the first
 * column, and box ints into parameter arrays. Lookups by name give 0 or null when nothing matches,
 * getters by id throw STRException through row(), and most setters throw when no row was changed.
 * Removals delete the rows that refer to a record before the record itself. All members are
 * static, and the data source name is the only state they share.
 */
package uk.ac.ic.doc.automed;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;

import uk.ac.ic.doc.automed.reps.Protocol;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.Debugger;

/**
 * Schema Transformation Repository: protocols, access methods, schemas, schema objects with their
 * schemes, and transformations, kept on the DSR data source "STR" (tables of repository.sql).
 * Also runs plain SQL on that data source for the query planner.
 */
public class STR {
    /**
     * Every query goes to the data source of this name; since it is public and not final,
     * reassigning it redirects all later calls, getIDString and executeQuery included.
     */
    public static String STR_DataSourceName = "STR";

    /**
     * Each element of the returned list is an Object[] of column values, as every caller casts it;
     * params is null for statements without placeholders (getSchemaNames, getLastSequence).
     */
    private static List rows(String sql, Object[] params) throws DSRException, SQLException {
        return DSR.query(STR_DataSourceName, sql, params);
    }

    /**
     * Gives the first row only, or throws when there is none; what names the item in the message,
     * so "protocol with pid 7" gives "No protocol with pid 7 found in the STR".
     */
    private static Object[] row(String sql, Object[] params, String what)
            throws STRException, DSRException, SQLException {
        List r = rows(sql, params);
        if (r.isEmpty())
            throw new STRException("No " + what + " found in the STR");
        return (Object[]) r.get(0);
    }

    /**
     * Returns the count of rows changed, which setters and removals read as 0 meaning the id was
     * not found.
     */
    private static int update(String sql, Object[] params) throws DSRException, SQLException {
        return DSR.update(STR_DataSourceName, sql, params);
    }

    /**
     * Its result is taken as the new row's id: createSchemaObject, for one, stores it at once as
     * the obid of the scheme rows.
     */
    private static int insert(String sql, Object[] params) throws DSRException, SQLException {
        return DSR.insert(STR_DataSourceName, sql, params);
    }

    /**
     * Reads column 0 of each row as a Number, so any integer SQL type will do; rows [{3},{5}] give
     * {3,5}.
     */
    private static int[] ints(List rows) {
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Number) ((Object[]) rows.get(i))[0]).intValue();
        return result;
    }

    /**
     * Boxes the value as the single placeholder parameter.
     */
    private static Object[] p(int a) {
        return new Object[] {new Integer(a)};
    }

    /**
     * Parameters follow placeholder order, so p(value, sid) in setSchemaProperty fills "set col=?
     * where sid=?".
     */
    private static Object[] p(int a, int b) {
        return new Object[] {new Integer(a), new Integer(b)};
    }

    // ----------------------------------------------------------------- plain SQL

    public static boolean atSectionDebugLevel(int section, int level) {
        return Debugger.atSectionDebugLevel(section, level);
    }

    /** The data source the STR is kept on, as shown to the user. */
    public static String getIDString() {
        // Any exception while connecting or reading the metadata falls back to the bare name, so
        // callers always get a string.
        try {
            return STR_DataSourceName + "@" + DSR.getDataSourceConnection(STR_DataSourceName).getMetaData().getURL();
        } catch (Exception e) {
            return STR_DataSourceName;
        }
    }

    /** Runs a query; each row is a Vector of its column values. */
    public static Vector executeQuery(String sql) throws DSRException, SQLException {
        // Columns are read by 1-based JDBC index; try-with-resources closes the statement and
        // result set, but the connection from DSR is left open.
        Vector result = new Vector();
        try (Statement st = DSR.getDataSourceConnection(STR_DataSourceName).createStatement();
                ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Vector row = new Vector();
                for (int i = 1; i <= n; i++)
                    row.add(rs.getObject(i));
                result.add(row);
            }
        }
        return result;
    }

    public static int executeUpdate(String sql) throws DSRException, SQLException {
        // Returns the JDBC update count; as in executeQuery, only the statement is closed.
        try (Statement st = DSR.getDataSourceConnection(STR_DataSourceName).createStatement()) {
            return st.executeUpdate(sql);
        }
    }

    /** The last value given out by a sequence, -1 when it cannot be read. */
    public static int getLastSequence(String sequence) {
        try {
            // Strips every character other than word characters and dots before the name is put
            // into the SQL text, so "public.obj_seq" passes whole; any failure, a missing sequence
            // included, yields -1.
            List r = rows("select last_value from " + sequence.replaceAll("[^\\w.]", ""), null);
            return r.isEmpty() ? -1 : ((Number) ((Object[]) r.get(0))[0]).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    // ----------------------------------------------------------------- protocols

    public static int createProtocol(String name) throws DSRException, SQLException {
        return insert("insert into protocol(name) values(?)", new Object[] {name});
    }

    /** The pid of a protocol name, 0 when there is none. */
    public static int getProtocolPID(String name) throws DSRException, SQLException {
        // When several protocols share a name, only the first row returned is used.
        List r = rows("select pid from protocol where name=?", new Object[] {name});
        return r.isEmpty() ? 0 : ((Number) ((Object[]) r.get(0))[0]).intValue();
    }

    public static String getProtocolName(int pid) throws STRException, DSRException, SQLException {
        // Throws STRException rather than returning null when the pid is unknown.
        return (String) row("select name from protocol where pid=?", p(pid), "protocol with pid " + pid)[0];
    }

    // ----------------------------------------------------------------- access methods

    public static int createAccessMethod(int sid, String url, int pid, String dbDriver, String username,
            String password, String wrapper, int awfFeatures) throws DSRException, SQLException {
        // Parameters are bound in column order, sid and pid before url, which differs from the
        // method's own argument order.
        return insert("insert into accessmethod(sid,pid,url,dbdriver,username,password,wrapper,awf_features)"
                + " values(?,?,?,?,?,?,?,?)", new Object[] {new Integer(sid), new Integer(pid), url, dbDriver,
                username, password, wrapper, new Integer(awfFeatures)});
    }

    public static boolean isAccessMethodExist(Schema schema, String url, Protocol protocol, String dbDriver,
            String username, String password, String wrapper) throws DSRException, SQLException, NotFoundException {
        // "is not distinct from" counts two nulls as equal, so a stored null username matches a
        // null argument, where "=" would match nothing; only existence is reported, not the amid.
        return !rows("select amid from accessmethod where sid=? and pid=? and url is not distinct from ?"
                + " and dbdriver is not distinct from ? and username is not distinct from ?"
                + " and password is not distinct from ? and wrapper is not distinct from ?",
                new Object[] {new Integer(schema.getSID()), new Integer(protocol.getPID()), url, dbDriver,
                        username, password, wrapper}).isEmpty();
    }

    /** The access methods of a schema. */
    public static int[] getAccessMethods(int sid) throws DSRException, SQLException {
        // Rows come in ascending amid.
        return ints(rows("select amid from accessmethod where sid=? order by amid", p(sid)));
    }

    public static void removeAccessMethod(int amid) throws STRException, DSRException, SQLException {
        // Properties refer to the access method by amid, so they go first; only the count of the
        // second delete decides whether the amid existed.
        update("delete from accessmethod_property where amid=?", p(amid));
        if (update("delete from accessmethod where amid=?", p(amid)) == 0)
            throw new STRException("No access method with amid " + amid + " found in the STR");
    }

    /**
     * column is put into the SQL text, so it has to be one of the accessmethod column names the
     * getters below pass.
     */
    private static Object amColumn(String column, int amid) throws STRException, DSRException, SQLException {
        return row("select " + column + " from accessmethod where amid=?", p(amid), "access method " + amid)[0];
    }

    /**
     * Like amColumn, the column name is concatenated; a zero update count means the amid is
     * unknown.
     */
    private static void setAMColumn(String column, int amid, Object value) throws STRException, DSRException, SQLException {
        if (update("update accessmethod set " + column + "=? where amid=?", new Object[] {value, new Integer(amid)}) == 0)
            throw new STRException("No access method with amid " + amid + " found in the STR");
    }

    public static int getAccessMethodSID(int amid) throws STRException, DSRException, SQLException {
        return ((Number) amColumn("sid", amid)).intValue();
    }
    public static int getAccessMethodPID(int amid) throws STRException, DSRException, SQLException {
        return ((Number) amColumn("pid", amid)).intValue();
    }
    public static String getAccessMethodURL(int amid) throws STRException, DSRException, SQLException {
        return (String) amColumn("url", amid);
    }
    public static String getAccessMethodDBDriver(int amid) throws STRException, DSRException, SQLException {
        return (String) amColumn("dbdriver", amid);
    }
    public static String getAccessMethodUsername(int amid) throws STRException, DSRException, SQLException {
        return (String) amColumn("username", amid);
    }
    public static String getAccessMethodPassword(int amid) throws STRException, DSRException, SQLException {
        return (String) amColumn("password", amid);
    }
    public static String getAccessMethodWrapper(int amid) throws STRException, DSRException, SQLException {
        return (String) amColumn("wrapper", amid);
    }
    public static int getAccessMethodAWFFeatures(int amid) throws STRException, DSRException, SQLException {
        return ((Number) amColumn("awf_features", amid)).intValue();
    }

    public static void setAccessMethodSID(int amid, int sid) throws STRException, DSRException, SQLException {
        setAMColumn("sid", amid, new Integer(sid));
    }
    public static void setAccessMethodPID(int amid, int pid) throws STRException, DSRException, SQLException {
        setAMColumn("pid", amid, new Integer(pid));
    }
    public static void setAccessMethodURL(int amid, String url) throws STRException, DSRException, SQLException {
        setAMColumn("url", amid, url);
    }
    public static void setAccessMethodDBDriver(int amid, String driver) throws STRException, DSRException, SQLException {
        setAMColumn("dbdriver", amid, driver);
    }
    public static void setAccessMethodUsername(int amid, String username) throws STRException, DSRException, SQLException {
        setAMColumn("username", amid, username);
    }
    public static void setAccessMethodPassword(int amid, String password) throws STRException, DSRException, SQLException {
        setAMColumn("password", amid, password);
    }
    public static void setAccessMethodWrapper(int amid, String wrapper) throws STRException, DSRException, SQLException {
        setAMColumn("wrapper", amid, wrapper);
    }
    public static void setAccessMethodAWFFeatures(int amid, int features) throws STRException, DSRException, SQLException {
        setAMColumn("awf_features", amid, new Integer(features));
    }

    /** NotFoundException when the access method has no such property. */
    public static String getAccessMethodProperty(int amid, String key) throws NotFoundException {
        // A missing row and a database failure both come out as NotFoundException, the latter with
        // the failure as its cause.
        try {
            List r = rows("select value from accessmethod_property where amid=? and key=?",
                    new Object[] {new Integer(amid), key});
            if (r.isEmpty())
                throw new NotFoundException("Access method " + amid + " has no property " + key);
            return (String) ((Object[]) r.get(0))[0];
        } catch (DSRException | SQLException e) {
            throw new NotFoundException("Unable to read property " + key + " of access method " + amid, e);
        }
    }

    /** NotFoundException when there is no such access method. */
    public static void setAccessMethodProperty(int amid, String key, String value) throws NotFoundException {
        try {
            // Existence is checked first so no property is stored for an unknown amid; then
            // delete-and-insert keeps one value per key.
            if (rows("select amid from accessmethod where amid=?", p(amid)).isEmpty())
                throw new NotFoundException("No access method with amid " + amid + " found in the STR");
            update("delete from accessmethod_property where amid=? and key=?", new Object[] {new Integer(amid), key});
            update("insert into accessmethod_property(amid,key,value) values(?,?,?)",
                    new Object[] {new Integer(amid), key, value});
        } catch (DSRException | SQLException e) {
            throw new NotFoundException("Unable to set property " + key + " of access method " + amid, e);
        }
    }

    // ----------------------------------------------------------------- schemas

    public static int createSchema(String name, int type) throws DSRException, SQLException {
        // The insert's result is returned as the new sid.
        return insert("insert into str_schema(name,type) values(?,?)", new Object[] {name, new Integer(type)});
    }

    /** The sid of a schema name, 0 when there is none. */
    public static int getSchemaSID(String name) throws DSRException, SQLException {
        // The first row is used when several schemas share a name.
        List r = rows("select sid from str_schema where name=?", new Object[] {name});
        return r.isEmpty() ? 0 : ((Number) ((Object[]) r.get(0))[0]).intValue();
    }

    /** The row (sid, name, type) of a schema, null when there is none. */
    public static Object[] getSchemaRow(int sid) throws DSRException, SQLException {
        List r = rows("select sid, name, type from str_schema where sid=?", p(sid));
        return r.isEmpty() ? null : (Object[]) r.get(0);
    }

    public static String[] getSchemaNames() throws DSRException, SQLException {
        List r = rows("select name from str_schema order by sid", null);
        String[] result = new String[r.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = (String) ((Object[]) r.get(i))[0];
        return result;
    }

    public static void setSchemaName(int sid, String name) throws STRException, DSRException, SQLException {
        if (update("update str_schema set name=? where sid=?", new Object[] {name, new Integer(sid)}) == 0)
            throw new STRException("No schema with sid " + sid + " found in the STR");
    }

    /** Integer value of a schema column (colours and positions), null when not set. */
    public static Integer getSchemaProperty(int sid, String column) throws DSRException, SQLException {
        // column is put into the SQL text; a missing schema and an SQL null both give null.
        List r = rows("select " + column + " from str_schema where sid=?", p(sid));
        Object v = r.isEmpty() ? null : ((Object[]) r.get(0))[0];
        return v == null ? null : new Integer(((Number) v).intValue());
    }

    public static void setSchemaProperty(int sid, String column, int value) throws DSRException, SQLException {
        // The update count is not checked here, so an unknown sid changes nothing and raises
        // nothing, unlike setSchemaName.
        update("update str_schema set " + column + "=? where sid=?", p(value, sid));
    }

    /**
     * Removes the schema, its place in the transformations and the objects only it holds, with
     * their schemes. Objects it made that other schemas hold pass to one of those.
     */
    public static void removeSchema(int sid) throws DSRException, SQLException {
        // Transformation properties refer to their transformation by trid, so they are deleted
        // while the transformation rows still exist to find them.
        update("delete from str_transformation_property where trid in"
                + " (select trid from str_transformation where from_sid=? or to_sid=?)", p(sid, sid));
        update("delete from str_transformation where from_sid=? or to_sid=?", p(sid, sid));
        // only this schema's own objects are looked at, so objects being made meanwhile by others
        // (not yet in any schema) are left alone
        String onlyHere = " in (select so.obid from str_schema_object so where so.sid=?) and not exists"
                + " (select 1 from str_schema_object x where x.obid=%s.obid and x.sid<>?)";
        // %s takes the outer table's name so the correlated subquery compares x.obid with that
        // table's obid; both placeholders get sid. An object in schemas 3 and 5 survives removing
        // 3, one only in 3 loses its scheme rows here and its object row next.
        update("delete from str_scheme where obid" + String.format(onlyHere, "str_scheme"), p(sid, sid));
        update("delete from str_object where obid" + String.format(onlyHere, "str_object"), p(sid, sid));
        // objects made in this schema that others still hold now belong to one of those
        update("update str_object o set sid=(select min(so.sid) from str_schema_object so where so.obid=o.obid"
                + " and so.sid<>?) where o.sid=? and exists (select 1 from str_schema_object so where so.obid=o.obid"
                + " and so.sid<>?)", new Object[] {new Integer(sid), new Integer(sid), new Integer(sid)});
        // Memberships go only now because the three queries before read str_schema_object to tell
        // shared objects apart; e.g. object 12 made in schema 3 and held by 3 and 5 was moved to
        // sid 5, the least other holder.
        update("delete from str_schema_object where sid=?", p(sid));
        // Access method properties go before the access methods they refer to.
        update("delete from accessmethod_property where amid in (select amid from accessmethod where sid=?)", p(sid));
        update("delete from accessmethod where sid=?", p(sid));
        // The schema row is deleted last, after every row that names its sid.
        update("delete from str_schema where sid=?", p(sid));
    }

    // ----------------------------------------------------------------- schema objects

    /**
     * A new object of construct cid made in schema sid, with its scheme: each element a String
     * name or an Integer obid of a referenced object. The object is put into the schema.
     */
    public static int createSchemaObject(int sid, int cid, int tid, Object[] scheme) throws DSRException, SQLException {
        // The insert's result becomes the obid that the scheme rows and the membership below refer
        // to.
        int obid = insert("insert into str_object(sid,cid,tid) values(?,?,?)",
                new Object[] {new Integer(sid), new Integer(cid), new Integer(tid)});
        // Positions start at 1; an Integer element goes to ref_obid with a null name, anything
        // else to name, so {"person", 42} gives rows (1,'person',null) and (2,null,42).
        for (int i = 0; i < scheme.length; i++)
            update("insert into str_scheme(obid,position,name,ref_obid) values(?,?,?,?)",
                    new Object[] {new Integer(obid), new Integer(i + 1),
                            scheme[i] instanceof Integer ? null : scheme[i], scheme[i] instanceof Integer ? scheme[i] : null});
        // Without this membership row getSchemaObjects, which joins through str_schema_object,
        // would not list the new object.
        addObjectToSchema(sid, obid);
        return obid;
    }

    public static void addObjectToSchema(int sid, int obid) throws DSRException, SQLException {
        // Inserts without checking whether the pair is already present.
        update("insert into str_schema_object(sid,obid) values(?,?)", p(sid, obid));
    }

    /** Copies every object of one schema into another, with its positions. */
    public static void copySchemaObjects(int fromSid, int toSid) throws DSRException, SQLException {
        // One insert-select copies the memberships and their positions; toSid fills the first
        // placeholder so it becomes the sid of every copied row.
        update("insert into str_schema_object(sid,obid,xpos,ypos,lblxpos,lblypos)"
                + " select ?,obid,xpos,ypos,lblxpos,lblypos from str_schema_object where sid=?", p(toSid, fromSid));
    }

    public static void removeObjectFromSchema(int sid, int obid) throws DSRException, SQLException {
        update("delete from str_schema_object where sid=? and obid=?", p(sid, obid));
    }

    /** The objects of a schema in creation order: rows of (obid, cid, tid). */
    public static List getSchemaObjects(int sid) throws DSRException, SQLException {
        // Joins memberships to objects, so an object appears once per schema holding it; ordering
        // by obid gives creation order.
        return rows("select o.obid, o.cid, o.tid from str_object o, str_schema_object so"
                + " where so.sid=? and so.obid=o.obid order by o.obid", p(sid));
    }

    /** The row (obid, sid, cid, tid) of an object, null when there is none. */
    public static Object[] getSchemaObjectRow(int obid) throws DSRException, SQLException {
        List r = rows("select obid, sid, cid, tid from str_object where obid=?", p(obid));
        return r.isEmpty() ? null : (Object[]) r.get(0);
    }

    /** The scheme of an object in order: rows of (name, ref_obid). */
    public static List getScheme(int obid) throws DSRException, SQLException {
        return rows("select name, ref_obid from str_scheme where obid=? order by position", p(obid));
    }

    /** Integer value of an object's position column in a schema, 0 when not set. */
    public static int getSchemaObjectPosition(int sid, int obid, String column) throws DSRException, SQLException {
        // column is put into the SQL text; a missing membership gives 0.
        List r = rows("select " + column + " from str_schema_object where sid=? and obid=?", p(sid, obid));
        return r.isEmpty() ? 0 : ((Number) ((Object[]) r.get(0))[0]).intValue();
    }

    public static void setSchemaObjectPosition(int sid, int obid, String column, int value) throws DSRException, SQLException {
        // Nothing signals when the schema does not hold the object.
        update("update str_schema_object set " + column + "=? where sid=? and obid=?",
                new Object[] {new Integer(value), new Integer(sid), new Integer(obid)});
    }

    // ----------------------------------------------------------------- transformations

    public static int createTransformation(int fromSid, int toSid, int action, int fromObid, int toObid,
            String function, String constraint) throws DSRException, SQLException {
        // An obid of 0 is stored as SQL null, so 0 means no object on that side: fromObid 0 and
        // toObid 9 store from_obid null and to_obid 9.
        return insert("insert into str_transformation(from_sid,to_sid,action,from_obid,to_obid,function,constraint_text)"
                + " values(?,?,?,?,?,?,?)", new Object[] {new Integer(fromSid), new Integer(toSid), new Integer(action),
                fromObid == 0 ? null : new Integer(fromObid), toObid == 0 ? null : new Integer(toObid), function, constraint});
    }

    /** Transformation rows (trid, from_sid, to_sid, action, from_obid, to_obid, function, constraint_text). */
    private static final String TR_COLUMNS = "select trid, from_sid, to_sid, action, from_obid, to_obid, function,"
            + " constraint_text from str_transformation ";

    /** The transformations that start or end at a schema. */
    public static List getTransformations(int sid) throws DSRException, SQLException {
        // TR_COLUMNS ends with a space so the where clause can follow it directly.
        return rows(TR_COLUMNS + "where from_sid=? or to_sid=? order by trid", p(sid, sid));
    }

    /** The transformations that add, delete or rename an object. */
    public static List getTransformationsToObject(int obid) throws DSRException, SQLException {
        // Matches the object on either side of the transformation.
        return rows(TR_COLUMNS + "where from_obid=? or to_obid=? order by trid", p(obid, obid));
    }

    public static Object[] getTransformation(int trid) throws DSRException, SQLException {
        // Null when the trid is unknown, unlike the getters that throw STRException.
        List r = rows(TR_COLUMNS + "where trid=?", p(trid));
        return r.isEmpty() ? null : (Object[]) r.get(0);
    }

    /** NotFoundException when the transformation has no such property. */
    public static String getTransformationProperty(int trid, String name) throws NotFoundException, DSRException, SQLException {
        // Unlike getAccessMethodProperty, database failures pass through as DSRException or
        // SQLException, and only a missing row becomes NotFoundException.
        List r = rows("select value from str_transformation_property where trid=? and name=?",
                new Object[] {new Integer(trid), name});
        if (r.isEmpty())
            throw new NotFoundException("Transformation " + trid + " has no property " + name);
        return (String) ((Object[]) r.get(0))[0];
    }

    public static void setTransformationProperty(int trid, String name, String value) throws DSRException, SQLException {
        // Delete-and-insert keeps one value per name; the trid is not checked to exist.
        update("delete from str_transformation_property where trid=? and name=?", new Object[] {new Integer(trid), name});
        update("insert into str_transformation_property(trid,name,value) values(?,?,?)",
                new Object[] {new Integer(trid), name, value});
    }

    public static void removeTransformation(int trid) throws DSRException, SQLException {
        // Properties are deleted first because they refer to the transformation by trid.
        update("delete from str_transformation_property where trid=?", p(trid));
        update("delete from str_transformation where trid=?", p(trid));
    }
}
