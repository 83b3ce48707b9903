/*
 * Stores and reads model definitions through DSR on the data source named by MDR_DataSourceName.
 * The private helpers wrap DSR.query and DSR.update: rows gives Object[] rows, row takes the first
 * row or throws MDRException, and ints reads the first column as int. Each create method calls
 * DSR.insert and returns the key the database generates. Each remove method deletes dependent rows
 * first and the owning row last, and throws when that last delete affects nothing. Properties and
 * constraint definitions are replaced by a delete followed by an insert, and property rows with
 * cid 0 belong to the model itself.
 */
package uk.ac.ic.doc.automed;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata Repository: the models, constructs, construct schemes, construct properties,
 * constraint definitions and type hierarchies, kept on the DSR data source "MDR"
 * (tables of repository.sql).
 */
public class MDR {
    /**
     * Public, non-final and read on every call, so assigning another name sends all later MDR
     * reads and writes to that DSR data source.
     */
    public static String MDR_DataSourceName = "MDR";

    private static List rows(String sql, Object[] params) throws DSRException, SQLException {
        return DSR.query(MDR_DataSourceName, sql, params);
    }

    /**
     * Only the first row is used and any further rows are ignored; what fills the message, so
     * "model with mid 5" gives "No model with mid 5 found in the MDR".
     */
    private static Object[] row(String sql, Object[] params, String what)
            throws MDRException, DSRException, SQLException {
        List r = rows(sql, params);
        if (r.isEmpty())
            throw new MDRException("No " + what + " found in the MDR");
        return (Object[]) r.get(0);
    }

    private static int update(String sql, Object[] params) throws DSRException, SQLException {
        return DSR.update(MDR_DataSourceName, sql, params);
    }

    /**
     * The first column is cast to Number, so any integer type the driver returns works; the array
     * keeps the query's order and is empty when there are no rows.
     */
    private static int[] ints(List rows) {
        int[] result = new int[rows.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = ((Number) ((Object[]) rows.get(i))[0]).intValue();
        return result;
    }

    /**
     * Boxes int arguments for DSR.setParameters: p(3, 7) binds 3 to the first ? and 7 to the
     * second.
     */
    private static Object[] p(int a) {
        return new Object[] {new Integer(a)};
    }

    private static Object[] p(int a, int b) {
        return new Object[] {new Integer(a), new Integer(b)};
    }

    // ----------------------------------------------------------------- models

    public static int createModel(String name) throws MDRException, SQLException, DSRException, IOException {
        // The new mid is the generated key DSR.insert reads back; it throws DSRException when none
        // is generated.
        return DSR.insert(MDR_DataSourceName, "insert into model(name) values(?)", new Object[] {name});
    }

    public static int[] getModels() throws MDRException, SQLException, DSRException, IOException {
        return ints(rows("select mid from model order by mid", null));
    }

    public static String getModelName(int mid) throws MDRException, SQLException, DSRException, IOException {
        // row throws MDRException when no model has this mid.
        return (String) row("select name from model where mid=?", p(mid), "model with mid " + mid)[0];
    }

    public static void setModelName(int mid, String name) throws MDRException, SQLException, DSRException, IOException {
        // An update count of zero means no row has this mid, so the missing model is reported
        // instead of passing silently.
        if (update("update model set name=? where mid=?", new Object[] {name, new Integer(mid)}) == 0)
            throw new MDRException("No model with mid " + mid + " found in the MDR");
    }

    /** Removes the model row with its own properties and its type hierarchy. */
    public static void removeModel(int mid) throws MDRException, SQLException, DSRException, IOException {
        // Only property rows with cid 0 are deleted here; the model's constructs and their rows
        // are not touched by this method.
        update("delete from construct_property where mid=? and cid=0", p(mid));
        update("delete from type_hierarchy where mid=?", p(mid));
        // The model row is deleted last. For an unknown mid the earlier deletes match nothing, and
        // this zero count raises the error.
        if (update("delete from model where mid=?", p(mid)) == 0)
            throw new MDRException("No model with mid " + mid + " found in the MDR");
    }

    // ----------------------------------------------------------------- constructs

    public static int createConstruct(int mid, String name, int cClass, boolean isRoot)
            throws MDRException, SQLException, DSRException, IOException {
        // isRoot is boxed to Boolean so setObject can bind it; the generated key is returned as
        // the cid.
        return DSR.insert(MDR_DataSourceName, "insert into construct(mid,name,class,is_root) values(?,?,?,?)",
                new Object[] {new Integer(mid), name, new Integer(cClass), Boolean.valueOf(isRoot)});
    }

    public static int[] getConstructs(int mid) throws MDRException, SQLException, DSRException, IOException {
        return ints(rows("select cid from construct where mid=? order by cid", p(mid)));
    }

    public static String getConstructName(int cid) throws MDRException, SQLException, DSRException, IOException {
        return (String) row("select name from construct where cid=?", p(cid), "construct with cid " + cid)[0];
    }

    public static int getConstructClass(int cid) throws MDRException, SQLException, DSRException, IOException {
        return ((Number) row("select class from construct where cid=?", p(cid), "construct with cid " + cid)[0]).intValue();
    }

    public static boolean isConstructRoot(int cid) throws MDRException, SQLException, DSRException, IOException {
        return ((Boolean) row("select is_root from construct where cid=?", p(cid), "construct with cid " + cid)[0]).booleanValue();
    }

    /** Removes the construct with its schemes, properties and constraint definitions. */
    public static void removeConstruct(int cid) throws MDRException, SQLException, DSRException, IOException {
        // Schemes, constraint definitions and properties are deleted before the construct row.
        // Properties go by cid alone, whatever their mid.
        update("delete from construct_scheme where cid=?", p(cid));
        update("delete from construct_constraint where cid=?", p(cid));
        update("delete from construct_property where cid=?", p(cid));
        if (update("delete from construct where cid=?", p(cid)) == 0)
            throw new MDRException("No construct with cid " + cid + " found in the MDR");
    }

    // ----------------------------------------------------------------- construct schemes

    public static void createConstructScheme(int cid, int position, int type, boolean isKey, int hdmType,
            int lowerBound, int upperBound, int argCID) throws MDRException, SQLException, DSRException, IOException {
        // Writes one scheme row for a construct position; an argCID of 0 stands for no referenced
        // construct, as getConstructSchemeArgCID reads it back.
        update("insert into construct_scheme(cid,position,type,is_key,hdm_type,lower_bound,upper_bound,arg_cid)"
                + " values(?,?,?,?,?,?,?,?)", new Object[] {new Integer(cid), new Integer(position),
                new Integer(type), Boolean.valueOf(isKey), new Integer(hdmType), new Integer(lowerBound),
                new Integer(upperBound), new Integer(argCID)});
    }

    public static int getConstructSchemeCount(int cid) throws MDRException, SQLException, DSRException, IOException {
        // count(*) always yields one row, so row never throws here; a construct without schemes
        // gives 0.
        return ((Number) row("select count(*) from construct_scheme where cid=?", p(cid), "scheme")[0]).intValue();
    }

    private static Object schemeColumn(String column, int cid, int position)
            throws MDRException, SQLException, DSRException {
        // The column name is joined into the SQL text, and the getters below pass only literal
        // names; cid and position are bound as parameters. A missing position throws MDRException.
        return row("select " + column + " from construct_scheme where cid=? and position=?", p(cid, position),
                "scheme position " + position + " of construct " + cid)[0];
    }

    public static int getConstructSchemeType(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        // The Number cast accepts whatever integer type the driver returns for the column.
        return ((Number) schemeColumn("type", cid, position)).intValue();
    }

    public static boolean isConstructSchemeKey(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        // The value is cast to Boolean, so a NULL is_key would fail on booleanValue.
        return ((Boolean) schemeColumn("is_key", cid, position)).booleanValue();
    }

    public static int getConstructSchemeHDMType(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        return ((Number) schemeColumn("hdm_type", cid, position)).intValue();
    }

    public static int getConstructSchemeLowerBound(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        return ((Number) schemeColumn("lower_bound", cid, position)).intValue();
    }

    public static int getConstructSchemeUpperBound(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        return ((Number) schemeColumn("upper_bound", cid, position)).intValue();
    }

    /** The construct a scheme position refers to, 0 for none. */
    public static int getConstructSchemeArgCID(int cid, int position) throws MDRException, SQLException, DSRException, IOException {
        return ((Number) schemeColumn("arg_cid", cid, position)).intValue();
    }

    // ----------------------------------------------------------------- properties (cid 0: the model)

    /** The integer value of a property, null when it is not set. */
    public static Integer getIntegerConstructProperty(int mid, int cid, String name)
            throws MDRException, SQLException, DSRException, IOException {
        List r = rows("select int_value from construct_property where mid=? and cid=? and name=?",
                new Object[] {new Integer(mid), new Integer(cid), name});
        // Gives null when no row exists or when int_value is NULL, as for a property written with
        // only a text value.
        return r.isEmpty() || ((Object[]) r.get(0))[0] == null ? null
                : new Integer(((Number) ((Object[]) r.get(0))[0]).intValue());
    }

    /** The text value of a property, null when it is not set. */
    public static String getStringConstructProperty(int mid, int cid, String name)
            throws MDRException, SQLException, DSRException, IOException {
        List r = rows("select text_value from construct_property where mid=? and cid=? and name=?",
                new Object[] {new Integer(mid), new Integer(cid), name});
        // A missing row and a NULL text_value both give null, so callers cannot tell the two
        // apart.
        return r.isEmpty() ? null : (String) ((Object[]) r.get(0))[0];
    }

    public static void setConstructProperty(int mid, int cid, String name, Integer intValue, String textValue)
            throws MDRException, SQLException, DSRException, IOException {
        Object[] key = new Object[] {new Integer(mid), new Integer(cid), name};
        // Deleting first makes the insert a replacement. Both columns are written, so passing null
        // for one clears any earlier value of it.
        update("delete from construct_property where mid=? and cid=? and name=?", key);
        update("insert into construct_property(mid,cid,name,int_value,text_value) values(?,?,?,?,?)",
                new Object[] {key[0], key[1], name, intValue, textValue});
    }

    // ----------------------------------------------------------------- constraint definitions

    public static void setConstraintDefinition(int cid, String name, String definition)
            throws MDRException, SQLException, DSRException, IOException {
        // As with properties, delete then insert keeps at most one definition per name for a
        // construct.
        update("delete from construct_constraint where cid=? and name=?", new Object[] {new Integer(cid), name});
        update("insert into construct_constraint(cid,name,definition) values(?,?,?)",
                new Object[] {new Integer(cid), name, definition});
    }

    /** Constraint name to definition. */
    public static Map getConstraintDefinitions(int cid) throws MDRException, SQLException, DSRException, IOException {
        // A HashMap keeps no order of constraint names; one entry per name follows from
        // setConstraintDefinition replacing rows.
        Map result = new HashMap();
        List r = rows("select name, definition from construct_constraint where cid=?", p(cid));
        for (int i = 0; i < r.size(); i++)
            result.put(((Object[]) r.get(i))[0], ((Object[]) r.get(i))[1]);
        return result;
    }

    // ----------------------------------------------------------------- type hierarchies

    public static int createType(int mid, String name, String parent, String hdmType)
            throws MDRException, SQLException, DSRException, IOException {
        // The parent is stored as a type name, not as a tid; the returned value is the generated
        // key.
        return DSR.insert(MDR_DataSourceName, "insert into type_hierarchy(mid,type_name,parent_type,hdm_type) values(?,?,?,?)",
                new Object[] {new Integer(mid), name, parent, hdmType});
    }

    /** The types of a model in the order they were added: rows of (tid, name, parent, hdm type). */
    public static List getTypes(int mid) throws MDRException, SQLException, DSRException, IOException {
        // Each row is an Object[] of four columns; ordering by tid gives insertion order as long
        // as generated tids increase.
        return rows("select tid, type_name, parent_type, hdm_type from type_hierarchy where mid=? order by tid", p(mid));
    }

    public static boolean modelExists(int mid) throws MDRException, SQLException, DSRException, IOException {
        // True when a model row with this mid exists.
        return !rows("select mid from model where mid=?", p(mid)).isEmpty();
    }
}
