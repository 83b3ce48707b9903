package uk.ac.ic.doc.automed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data Source Repository: the named JDBC data sources of the repository ("SSMDR", "MDR", "STR",
 * "HDM"), defined in the file DSRConfiguration names. One connection is kept per name. On the
 * first connection to a PostgreSQL database whose repository tables are missing, the script
 * repository.sql is run. DSR also hosts the small command shell that SSMDR.main drives.
 */
public class DSR {
    public static final String SCHEMA_SCRIPT = "repository.sql";

    /**
     * Keyed by data source name after a null name is resolved to the default; guarded by the DSR
     * class lock.
     */
    private static final Map connections = new HashMap();
    /** The statement of the last executeStatement per data source; its result set stays open. */
    private static final Map lastStatements = new HashMap();
    /**
     * URLs already checked for missing tables in this run; reload does not clear it, so a
     * reconnect is not checked again.
     */
    private static final Set checkedUrls = new HashSet();
    private static final List reloadHooks = new ArrayList();
    private static String defaultDataSource;
    private static Class commandClass;
    private static String[][] commandHelp = new String[0][];

    public static void setDefaultDataSource(String name) {
        defaultDataSource = name;
    }

    public static String getDefaultDataSource() {
        return defaultDataSource;
    }

    /**
     * The open connection of a data source, made on first use. A null name means the default
     * data source.
     */
    public static synchronized Connection getDataSourceConnection(String name) throws DSRException {
        // If no default is set either, the configuration lookup fails with a DSRException for the
        // name null.
        if (name == null)
            name = defaultDataSource;
        Connection c = (Connection) connections.get(name);
        try {
            if (c != null && !c.isClosed())
                return c;
        } catch (SQLException e) {
            // a broken connection is replaced below
        }
        Properties p = DSRConfiguration.getDataSource(name);
        String driver = p.getProperty("jdbcdriver"), url = p.getProperty("jdbcurl");
        try {
            // The driver entry is optional; without it DriverManager must find a driver for the
            // URL on its own.
            if (driver != null && driver.length() > 0)
                Class.forName(driver);
            // A missing username or password is sent as an empty string.
            c = DriverManager.getConnection(url, p.getProperty("username", ""), p.getProperty("password", ""));
        } catch (ClassNotFoundException e) {
            throw new DSRException("JDBC driver " + driver + " of data source " + name + " not found", e);
        } catch (SQLException e) {
            throw new DSRException("Cannot connect to data source " + name + " (" + url + "): " + e.getMessage(), e);
        }
        connections.put(name, c);
        // The connection is cached and the URL marked before the check, so if the script fails,
        // later calls return this connection without checking again.
        if (url.startsWith("jdbc:postgresql:") && checkedUrls.add(url))
            createMissingTables(c, name);
        return c;
    }

    /**
     * Runs the repository script when one of the tables it creates is missing.
     */
    private static void createMissingTables(Connection c, String name) throws DSRException {
        String script = readScript();
        try {
            DatabaseMetaData md = c.getMetaData();
            // Only tables declared with CREATE TABLE IF NOT EXISTS are looked for. PostgreSQL
            // folds unquoted names, so a bare Model is looked up as model and a quoted name as
            // written.
            Matcher m = Pattern.compile("CREATE TABLE IF NOT EXISTS (\"[^\"]+\"|\\w+)").matcher(script);
            boolean missing = false;
            // The first missing table ends the search, and then the whole script runs, including
            // statements for tables that already exist.
            while (!missing && m.find()) {
                String table = m.group(1);
                table = table.startsWith("\"") ? table.substring(1, table.length() - 1) : table.toLowerCase();
                try (ResultSet rs = md.getTables(null, null, table, new String[] {"TABLE"})) {
                    missing = !rs.next();
                }
            }
            if (!missing)
                return;
            // One execute per statement, in script order.
            try (Statement st = c.createStatement()) {
                for (Iterator i = splitScript(script).iterator(); i.hasNext();)
                    st.execute((String) i.next());
            }
        } catch (SQLException e) {
            throw new DSRException("Cannot create the repository tables of data source " + name + ": " + e.getMessage(), e);
        }
    }

    private static String readScript() throws DSRException {
        InputStream is = DSR.class.getClassLoader().getResourceAsStream(SCHEMA_SCRIPT);
        if (is == null)
            throw new DSRException("Repository script " + SCHEMA_SCRIPT + " not on the class path");
        StringBuffer sb = new StringBuffer();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
            String l;
            while ((l = br.readLine()) != null)
                if (!l.trim().startsWith("--"))
                    sb.append(l).append('\n');
        } catch (IOException e) {
            throw new DSRException("Cannot read " + SCHEMA_SCRIPT, e);
        }
        return sb.toString();
    }

    /** Statements end with a semicolon, except inside a $$ quoted function body. */
    private static List splitScript(String script) {
        List result = new ArrayList();
        boolean inBody = false;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            // Only the bare $$ delimiter toggles, and i++ skips its second dollar. Example:
            // "CREATE FUNCTION f() ... AS $$ BEGIN x; END $$; CREATE TABLE t(a int);" gives two
            // statements.
            if (script.startsWith("$$", i)) {
                inBody = !inBody;
                i++;
            } else if (!inBody && script.charAt(i) == ';') {
                String s = script.substring(start, i).trim();
                if (s.length() > 0)
                    result.add(s);
                start = i + 1;
            }
        }
        // Text after the last semicolon is not returned.
        return result;
    }

    /**
     * The statement uses the shared connection; the caller closes it.
     */
    public static PreparedStatement getPreparedStatement(String name, String sql) throws DSRException, SQLException {
        return getDataSourceConnection(name).prepareStatement(sql);
    }

    /**
     * Runs one SQL statement on a data source. A query gives its open ResultSet, any other
     * statement its update count as an Integer. A failure is returned, not thrown; with
     * feedback set it is printed with the SQL text as well.
     */
    public static Object executeStatement(String name, String sql, boolean feedback) {
        try {
            Connection c = getDataSourceConnection(name);
            // Same lock as getDataSourceConnection. Closing the previous statement closes its
            // result set, so a ResultSet returned earlier for this data source cannot be read
            // after the next call.
            synchronized (DSR.class) {
                Statement last = (Statement) lastStatements.remove(name);
                if (last != null)
                    last.close();
                Statement st = c.createStatement();
                // True means the first result is a result set; its statement stays open until the
                // next call for this data source or a reload.
                if (st.execute(sql)) {
                    lastStatements.put(name, st);
                    return st.getResultSet();
                }
                int count = st.getUpdateCount();
                st.close();
                return new Integer(count);
            }
        } catch (Throwable t) {
            if (feedback)
                System.out.println("Error on data source " + name + ": " + t + "\nin statement: " + sql);
            return t;
        }
    }

    /**
     * Runs a parameterised query and reads all its rows, each as an Object[] of column values.
     */
    public static List query(String name, String sql, Object[] params) throws DSRException, SQLException {
        List rows = new ArrayList();
        try (PreparedStatement ps = getPreparedStatement(name, sql)) {
            setParameters(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // JDBC columns count from 1, row array slots from 0.
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++)
                        row[i] = rs.getObject(i + 1);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Runs a parameterised update and gives its update count. */
    public static int update(String name, String sql, Object[] params) throws DSRException, SQLException {
        try (PreparedStatement ps = getPreparedStatement(name, sql)) {
            setParameters(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Runs a parameterised insert and gives the key generated for its first column. */
    public static int insert(String name, String sql, Object[] params) throws DSRException, SQLException {
        try (PreparedStatement ps = getDataSourceConnection(name).prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            setParameters(ps, params);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (!rs.next())
                    throw new DSRException("No key generated by: " + sql);
                // Only the first column of the first key row is read, as an int.
                return rs.getInt(1);
            }
        }
    }

    private static void setParameters(PreparedStatement ps, Object[] params) throws SQLException {
        // A null params array binds nothing; JDBC parameters count from 1.
        for (int i = 0; params != null && i < params.length; i++) {
            if (params[i] == null)
                ps.setNull(i + 1, java.sql.Types.NULL);
            else
                ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * Hooks must be static and take no arguments, as they are invoked with no receiver. Adding the
     * same method twice makes it run twice.
     */
    public static synchronized void addReloadHook(Method m) {
        reloadHooks.add(m);
    }

    /**
     * Closes every connection, so that the next use reads the configuration again, and runs
     * the reload hooks.
     */
    public static void reload() {
        synchronized (DSR.class) {
            for (Iterator i = connections.values().iterator(); i.hasNext();) {
                try {
                    ((Connection) i.next()).close();
                } catch (SQLException e) {
                    // the connection is dropped anyway
                }
            }
            connections.clear();
            // Closing a connection closes its statements, so the kept ones are only forgotten
            // here.
            lastStatements.clear();
        }
        Method[] hooks;
        // Hooks run from a copy and outside the lock: other threads can use DSR meanwhile, and a
        // hook added during the run first runs on the next reload.
        synchronized (DSR.class) {
            hooks = (Method[]) reloadHooks.toArray(new Method[0]);
        }
        for (int i = 0; i < hooks.length; i++) {
            try {
                // A failing hook is reported and the remaining hooks still run.
                hooks[i].invoke(null, new Object[0]);
            } catch (Exception e) {
                System.err.println("DSR reload hook " + hooks[i] + " failed: " + e);
            }
        }
    }

    // ------------------------------------------------------------------ command shell

    public static void setCommandClass(Class c) {
        commandClass = c;
    }

    /**
     * Each entry: a command (a public static method of the command class) and the names of its
     * arguments.
     */
    public static void setCommandHelp(String[][] help) {
        // Only used for the help text; entries are not checked against the command class.
        commandHelp = help;
    }

    /**
     * Runs one shell command: "help", or a static method of the command class named by
     * args[0] with the remaining arguments converted to its parameter types. The result is
     * printed.
     */
    public static void dispatchCommand(String[] args) throws AutoMedException, SQLException {
        if (args.length == 0)
            return;
        // help is matched ignoring case, commands by their exact method name.
        if (args[0].equalsIgnoreCase("help")) {
            System.out.println("commands:");
            for (int i = 0; i < commandHelp.length; i++) {
                StringBuffer sb = new StringBuffer("  " + commandHelp[i][0]);
                for (int j = 1; j < commandHelp[i].length; j++)
                    sb.append(" <").append(commandHelp[i][j]).append('>');
                System.out.println(sb);
            }
            // quit and exit are only listed; this method has no case for them.
            System.out.println("  help\n  quit | exit");
            return;
        }
        // Chosen by name and argument count; among overloads with the same count, the first one
        // getMethods gives wins, in no defined order.
        Method m = findCommand(args[0], args.length - 1);
        Class[] types = m.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++)
            values[i] = convert(args[0], args[i + 1], types[i]);
        Object result;
        try {
            result = m.invoke(null, values);
        } catch (IllegalAccessException e) {
            throw new DSRException("Command " + args[0] + " cannot be called", e);
        } catch (InvocationTargetException e) {
            // Unchecked throwables and the two declared checked types pass through unwrapped; any
            // other checked exception is wrapped.
            Throwable t = e.getTargetException();
            if (t instanceof AutoMedException)
                throw (AutoMedException) t;
            if (t instanceof SQLException)
                throw (SQLException) t;
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            if (t instanceof Error)
                throw (Error) t;
            throw new DSRException("Command " + args[0] + " failed: " + t, t);
        }
        // A void command prints nothing; a null result prints "null".
        if (m.getReturnType() != Void.TYPE)
            System.out.println(format(result));
    }

    private static Method findCommand(String name, int argCount) throws DSRException {
        if (commandClass == null)
            throw new DSRException("No command class set");
        // getMethods includes inherited public methods; only static ones qualify.
        Method[] ms = commandClass.getMethods();
        boolean named = false;
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getName().equals(name) && Modifier.isStatic(ms[i].getModifiers())) {
                named = true;
                if (ms[i].getParameterTypes().length == argCount)
                    return ms[i];
            }
        }
        // named tells a wrong argument count from an unknown name.
        if (named)
            throw new DSRException("Wrong number of arguments for " + name + " (type 'help' for list of commands)");
        throw new DSRException("Unknown command: " + name + " (type 'help' for list of commands)");
    }

    private static Object convert(String command, String value, Class type) throws DSRException {
        try {
            if (type == String.class)
                return value;
            if (type == Integer.TYPE || type == Integer.class)
                return Integer.valueOf(value);
            if (type == Long.TYPE || type == Long.class)
                return Long.valueOf(value);
            if (type == Double.TYPE || type == Double.class)
                return Double.valueOf(value);
            // Boolean.valueOf never fails: any text but "true", ignoring case, gives false, e.g.
            // "yes".
            if (type == Boolean.TYPE || type == Boolean.class)
                return Boolean.valueOf(value);
        } catch (NumberFormatException e) {
            throw new DSRException("Argument \"" + value + "\" of " + command + " is not a number");
        }
        // Any other parameter type, such as char or float, makes the command uncallable from the
        // shell.
        throw new DSRException("Command " + command + " takes an argument of type " + type.getName());
    }

    private static String format(Object result) {
        // Arrays print space-separated, e.g. int[]{1, 2, 3} as "1 2 3", and an empty array as an
        // empty line.
        if (result == null || !result.getClass().isArray())
            return String.valueOf(result);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < Array.getLength(result); i++)
            sb.append(i == 0 ? "" : " ").append(Array.get(result, i));
        return sb.toString();
    }
}
