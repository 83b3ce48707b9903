package uk.ac.ic.doc.automed.p2p.util.topk;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import uk.ac.ic.doc.automed.util.ListMap;
import uk.ac.ic.doc.automed.util.db.DBAccess;

/**
 * RecordStream encapsulates data records from a remote source. These records are
 * then used as an element to be joined with records from other streams, within the
 * JStar inference operation.
 */

public class RecordStream {
    /**
     * Debugging flag
     */
    private boolean debug = false;
    private DBAccess dba;
    /**
     * Table where top-k records are being stored
     */
    private String table;
    /**
     * ID of current record stream
     */
    private String id; // record stream ID

    /**
     * Upper bound score
     */
    private Object ubScore; // upper bound score of row set

    /**
     * Maximum number of records kept in the page cache
     */
    private static final int BUFFER_SIZE = 10;
    /**
     * Current record i.e. "pointer" in the stream
     */
    private Map currRow;
    /**
     * Page of records retrieved from DB. It is an alternative to SQL paging query, using
     * caching instead.
     */
    private ListMap page;
    /**
     * ID Cache, which eliminates duplicates from the retrieved records
     */
    private Stack idCache;
    /**
     * Buffer constructing SQL query WHERE restriction on IDs
     */
    private StringBuffer idbuf;
    /**
     * Processed rows
     */
    private Collection processedRows;

    /**
     * Map storing column names mapping: key is generic column name
     * and the value is the concrete column name.
     */
    private Map columnMap;
    /**
     * Default column mapping
     */
    private static final Map defColMap = new HashMap();
    /**
     * The column whose name to be used to retrieve ID value
     */
    public static final String COL_ID = "id_col";
    /**
     * The column whose name to be used to retrieve score value
     */
    public static final String COL_SCORE = "score_col";

    /**
     * Inserted verbatim between the score column and the literal in the WHERE clause.
     */
    private static final String LESS_THAN_EQUAL = "<=";
    private static final String GREATER_THAN_EQUAL = ">=";

    /**
     * Prefix and suffix of basic SQL queries.
     */
    private String qPre = "select * from ";
    /**
     * With the default map and table T, qPre becomes "select * from T", qSuf " where id = "
     * awaiting an ID, and qSufScore " where score" awaiting an operator and literal.
     */
    private String qSuf;
    private String qSufScore;
    /**
     * Raw SQL placed after ORDER BY; when null, which row LIMIT picks is left to the database.
     */
    private String orderBy = null;

    // initialise default mapping
    static {
        // Generic keys map to the column names "id" and "score" when no map is given.
        defColMap.put(COL_ID, "id");
        defColMap.put(COL_SCORE, "score");
    }

    public RecordStream(String id, DBAccess dba, String table, Object ubScore) {
        this(id, dba, table, ubScore, defColMap);
    }

    public RecordStream(String id, DBAccess dba, String table, Object ubScore, Map columnMap) {
        this(id, dba, table, ubScore, new ListMap(null), null, columnMap, null);
    }


    public RecordStream(String id, DBAccess dba, String table, Object ubScore, Map columnMap, String orderBy) {
        this(id, dba, table, ubScore, new ListMap(null), null, columnMap, orderBy);
    }

    /**
     * Different with above constructors because this one has these additional parameters
     * (1) cached page (2) current row (optional, obtained from the current record stream, to be copied into the new one
     * being created.
     * @param id Record stream that is identified by this ID within a query host.
     * @param dba Database access instance that manages the connection to database
     * @param table Table storing results obtained for a query / subquery purposes
     * @param ubScore Upper bound score
     * @param page Cached page of records
     * @param currRow Current row, may be null
     * @param columnMap Column names mapping
     * @param orderBy ORDER BY clause, may be null
     */
    private RecordStream(String id, DBAccess dba, String table, Object ubScore, ListMap page, Map currRow, Map columnMap, String orderBy) {
        // page may be shared with the stream this one was copied from; idCache and idbuf always
        // start empty.
        this.id = id;
        this.dba = dba;
        this.table = table;
        this.page = page; // caching page
        idCache = new Stack();
        idbuf = new StringBuffer();
        this.ubScore = ubScore;
        this.columnMap = columnMap;
        // initialise SQL query parts
        qPre = qPre + table;
        // Column names from columnMap go into the SQL unquoted.
        qSuf =  " where " + columnMap.get(COL_ID) + " = ";
        qSufScore =  " where " + columnMap.get(COL_SCORE);
        this.orderBy = orderBy;

        processedRows = new ArrayList();

        // copy the current row to the new one if it is provided
        if (currRow != null) {
            // Putting the row's ID in idbuf excludes it from later getByScore queries.
            this.currRow = currRow;
            // add current row to cache in order to facilitate ID-based query on this stream to the database
            add(currRow.get(getColumnName(RecordStream.COL_ID)), currRow, true);
        }
    }

    public void setUpperBoundScore(Object ubScore) {
        this.ubScore = ubScore;
    }

    public Object getUpperBoundScore() {
        return ubScore;
    }

    /**
     * Each ID is stored once. processedRows is shared with every copy, so a mark is visible to all
     * forks.
     */
    protected void addProcessed(Object row) {
        Map r = (Map)row;

        Object id = r.get(getColumnName(RecordStream.COL_ID));

        if (!processedRows.contains(id))
            processedRows.add(id);
    }


   /**
    * Used to compare streams to verify a match in the assigned nodes of the JNode.
    * @param other Object to compare with
    * @return true if other is a record stream with the same ID
    */
   public boolean equals(Object other) {
        // Equality is by ID only, so copies equal their original; hashCode agrees.
        if (other instanceof RecordStream)
            return ((RecordStream)other).id.equals(id);
        else
            return false;
    }

    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Retrieves record stream ID
     * @return Record stream ID
     */
    public String getID() {
        return id;
    }


    /**
     * Moves pointer to the first record and returns that record.
     * @return The first record
     */
    public Map first() {
        // Rows with negative or NULL scores never match score >= 0. IDs already fetched by this
        // instance are excluded, so after earlier fetches this yields an unseen row rather than
        // the top one.
        Object score = new Double(0);

        // fetch 1 record with a score not lower than 0, if any
        Map m = getByScore(score, GREATER_THAN_EQUAL, 1);

        // only set current if there is a match
        if (m != null)
            currRow = m;

        return m;
    }

    /**
     * Moves pointer to the next record and returns it
     * @return Next record
     */
    public Map next() {

        // fetch next record with a score not greater than current score
        Object currScore = currRow.get(getColumnName(RecordStream.COL_SCORE));

        // Requires a current row. Fetched IDs are excluded, so rows tying the current score still
        // come back, each once. Example: current id 4, score 0.8 gives "select * from T where
        // score<=0.8 and id not in (4)  LIMIT 1".
        Map m = getByScore(currScore, LESS_THAN_EQUAL, 1);

        // only set current if there is a match, i.e. there is a next element,
        // to avoid error when calling hasNext()
        if (m != null)
            currRow = m;

        return m;
    }


    /**
     * Tells whether the flow contains next element.
     * @return Verification result
     */
    public boolean hasNext() {

        // score of the current record
        Object currScore = currRow.get(getColumnName(RecordStream.COL_SCORE));

        // check whether the next element exists or not
        String sql = qPre + qSufScore + LESS_THAN_EQUAL + toNumericLiteral(currScore) + " LIMIT 2";
        // Unlike getByScore this ignores fetched IDs; it is true when at least two rows score at
        // or below the current one, the current row included.
        try {
            ResultSet rset = dba.executeQuery(sql);
            if (rset != null)
                if (rset.first())
                    if (rset.next()) // has next
                        return true;
        } catch (Exception ex) { // treat as no next element
            // Any query error counts as no next element.
            return false;
        }


        return false;
    }


    /**
     * Sets fetch pointer to the beginning of the record set, i.e. at the element, which will be read when calling next()
     * Note: this differs with first().
     */
    public void reset() {
        if (debug)
            System.out.println("RecordStream.reset()");
        // If first() finds nothing, the previous current row is kept and still checked below.
        first();
        if (currRow != null) {
            Object currID = currRow.get(getColumnName(RecordStream.COL_ID));
            // always move forward if a processed row is found as the current row
            while (processedRows.contains(currID)) {
                if (debug)
                    System.out.println("row " + currID + " already been processed, try next");
                // When the stream runs out, the current row stays on the last one fetched even if
                // it is processed.
                if (next() == null)
                    break;
                currID = currRow.get(getColumnName(RecordStream.COL_ID));
            }

        }
    }

    /**
     * Returns current element.
     * @return Current record
     */
    public Map getCurrent() {
        return currRow;
    }

    /**
     * Retrieves a record by its ID.
     *
     * @param recID ID of the record to retrieve
     * @return Matched record from record stream
     */
    public Map getByID(int recID) {
        Map m = null;
        Integer id = new Integer(recID);

        // page keys are Integer IDs, matching those stored by getByScore.
        if (page.containsKey(id)) {
            Map r = (Map)page.get(id);
            m = r;
        } else {
            // For recID 5 this reads "select * from T where id = 5".
            String sql = qPre + qSuf + recID;
            try {
                ResultSet rset = dba.executeQuery(sql);
                if (rset != null) {
                    if (rset.first()) {

                        // cache the record (facilitating later ID retrieval)
                        // if there is no space in cache, remove the first element
                        if (page.size() >= BUFFER_SIZE) {
                            // A full page of BUFFER_SIZE (10) rows drops one row through
                            // removeFirst before the new one goes in.
                            Map removed = (Map)page.removeFirst(); // note: removal is not added as processed!
                        }


                        ResultSetMetaData rm = rset.getMetaData();
                        int numCols = rm.getColumnCount();
                        // The row is cached by ID but not added to idbuf, so getByScore can still
                        // return it.
                        m = new HashMap(); // row map
                        // add all fields to the record's fields
                        for (int i = 0; i < numCols; i++) {
                            String cn = rm.getColumnLabel(i+1); // get column name
                            Object v = rset.getObject(i+1);
                            m.put(cn, v);
                        }
                        // add row to map without adding its id to the ID cache
                        add(id, m, false);
                    }
                }
            } catch (Exception ex) {
                // Errors are printed and null is returned.
                ex.printStackTrace();
            }
        }
        return m;
    }


    /**
     * The row always goes into page; the ID is appended to idbuf once, guarded by idCache. Adding
     * 3, 7, 3 leaves idbuf "3,7".
     */
    private void add(Object id, Object row, boolean cacheID) {
        // add row to map
        page.put(id, row);
        // add ID to ID cache, which will be used in the SQL WHERE clause to avoid
        // repetition of data retrieval
        if (cacheID) {
            if (!idCache.contains(id)) {
                if (idbuf.length() > 0)
                    idbuf.append(",");
                idbuf.append(toNumericLiteral(id));
                idCache.push(id);
            }
        }
    }

    /**
     * Renders a value as a numeric SQL literal; values that are not numbers become SQL NULL.
     * @param value Value to render
     * @return Numeric literal or "null"
     */
    private static String toNumericLiteral(Object value) {
        if (value == null)
            return "null";
        try {
            // Only numbers reach the SQL text: " 12 " gives "12", "1E+3" gives "1000", "abc" gives
            // "null". A score compared with null matches no rows.
            return new BigDecimal(value.toString().trim()).toPlainString();
        } catch (NumberFormatException nfe) {
            return "null";
        }
    }


    /**
     * Retrieves a record by comparing its score with the given score, skipping records whose IDs
     * are already cached. A record is only returned if the query yields exactly limit rows.
     *
     * @param currScore Current score returned from the record on stream
     * @param sign One from >=, <=, >, < into query condition
     * @param limit Limit for query results
     * @return The matched record
     */
    public Map getByScore(Object currScore,String sign,  int limit) {
        // With limit 1 any match is returned; with a larger limit, fewer than limit rows give
        // null.
        String idCol = getColumnName(RecordStream.COL_ID);

        if (debug)
            System.out.println("RecordStream.getByScore()");

        String sql = qPre + qSufScore + sign + toNumericLiteral(currScore);

        // discard those elements that have been added to cache
        if (idbuf.length() > 0) {
            sql += " and " + idCol + " not in (" + idbuf.toString() + ") ";
        }

        if (orderBy != null)
            sql = sql + " ORDER BY " + orderBy;

        sql = sql + " LIMIT " + limit;

        if (debug)
            System.out.println(sql);

        Map m = null;
        Integer id = null;
        try {
            // count the returned rows, then check (2) whether their number equals the limit
            ResultSet rset = dba.executeQuery(sql);

            if (rset != null)
                if (rset.first()) {
                    int num = 1;
                    while(rset.next())
                        num++;

                    // After counting, the cursor is past the last row; stepping back lands on it.
                    // This needs a scrollable ResultSet; a forward-only one throws and null is
                    // returned.
                    rset.previous(); // get the last record again

                    if (num == limit) { // (2)
                        // cache the record (facilitating later ID retrieval)
                        // if there is no space in cache, remove the first element
                        if (page.size() >= BUFFER_SIZE) {
                                Map removed = (Map)page.removeFirst();
                            }

                        // construct the result row to be returned and cache it

                        ResultSetMetaData rm = rset.getMetaData();
                        int numCols = rm.getColumnCount();
                        m = new HashMap(); // row map
                        // add all fields to the record's fields

                        for (int i = 0; i < numCols; i++) {
                            String cn = rm.getColumnLabel(i+1); // get column name
                            // An ID value that does not parse as an int aborts the fetch, and null
                            // is returned.
                            Object v = rset.getObject(i+1);
                            // cache ID, if current column is ID
                            if (cn.equals(getColumnName(RecordStream.COL_ID))) {
                                // get ID, which will then be cached in order to prevent future reappear of the ID
                                id = Integer.parseInt(v.toString());
                            }
                            m.put(cn, v);
                        }

                        // add row to map and id to ID cache
                        add(id, m, true); // check cache

                    }
                }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return m;
    }

    /**
     * Keeps the upper bound and copies the current row into a new map with shared values. page and
     * processedRows are shared; idbuf restarts with just the current row's ID, so the copy can
     * fetch rows the original already skipped.
     */
    public RecordStream copy() {

        Object nscore = ubScore;
        Map cr = null;
        if (currRow != null) {
            cr = new HashMap();
            cr.putAll(currRow); // shallow copy of current row
        }

        RecordStream rs = new RecordStream(id, dba, table, nscore, page, cr, columnMap, orderBy);
        rs.processedRows = processedRows; // share processed rows
        return rs;
    }

    /**
     * Maps a generic key such as COL_ID to its concrete column; null if unmapped.
     */
    public String getColumnName(String name) {
        return (String)columnMap.get(name);
    }

    public String getName() {
        return id;
    }

    public String toString() {
        return super.toString() + "->id:" + id;
    }


}
