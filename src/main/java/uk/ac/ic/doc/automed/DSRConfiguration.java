package uk.ac.ic.doc.automed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Names the DSR configuration file and reads it into one set of connection settings
 * (jdbcdriver, jdbcurl, username, password) per data source name.
 * The file has "keyword value" lines and // comments; "datasource NAME" starts a block.
 * It is looked up as given, then in the home directory, then on the class path.
 */
public class DSRConfiguration {
    public static final String DEFAULT_CONFIG_FILE = "dsr.cfg";

    private static String defaultConfigFileName = DEFAULT_CONFIG_FILE;
    private static Map dataSources;

    public static String getDefaultConfigFileName() {
        return defaultConfigFileName;
    }

    /**
     * A different file name drops the settings read so far, and DSR reconnects and runs its
     * reload hooks.
     */
    public static void setDefaultConfigFileName(String fileName) {
        // The same name is a no-op: nothing is re-read and DSR is not reloaded.
        if (fileName.equals(defaultConfigFileName))
            return;
        defaultConfigFileName = fileName;
        synchronized (DSRConfiguration.class) {
            // Cleared before DSR.reload, so the reconnects read the new file.
            dataSources = null;
        }
        DSR.reload();
    }

    /**
     * The settings of one data source, keyed by the lower-case keywords of the file.
     */
    public static synchronized Properties getDataSource(String name) throws DSRException {
        // Read once and kept; edits to the file are not seen until the name changes. A failed read
        // leaves it unset, so the next call tries again.
        if (dataSources == null)
            dataSources = read(defaultConfigFileName);
        // The stored Properties itself is returned, so changes made to it show in later lookups.
        Properties p = (Properties) dataSources.get(name);
        if (p == null)
            throw new DSRException("No data source \"" + name + "\" in DSR configuration file "
                    + defaultConfigFileName);
        return p;
    }

    private static InputStream open(String fileName) throws IOException {
        File f = new File(fileName);
        if (!f.isFile())
            f = new File(System.getProperty("user.home"), fileName);
        if (f.isFile())
            return new FileInputStream(f);
        InputStream is = DSRConfiguration.class.getClassLoader().getResourceAsStream(fileName);
        if (is == null)
            throw new IOException("file not found");
        return is;
    }

    static Map read(String fileName) throws DSRException {
        Map result = new HashMap();
        Properties current = null;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(open(fileName)))) {
            String l;
            int lineNo = 0;
            while ((l = br.readLine()) != null) {
                lineNo++;
                l = l.trim();
                // Only whole lines starting with // are comments; a // later in a line, as in a
                // JDBC URL, stays in the value.
                if (l.length() == 0 || l.startsWith("//"))
                    continue;
                // Only a space separates keyword from value, not a tab. Example: "JDBCUrl
                // jdbc:postgresql:mdr" sets jdbcurl to "jdbc:postgresql:mdr"; a line without a
                // space gets an empty value.
                int sp = l.indexOf(' ');
                String kw = (sp < 0 ? l : l.substring(0, sp)).toLowerCase();
                String val = sp < 0 ? "" : l.substring(sp + 1).trim();
                if (kw.equals("datasource")) {
                    current = new Properties();
                    // A repeated data source name replaces the earlier block; within a block a
                    // repeated keyword keeps the last value.
                    result.put(val, current);
                } else if (current == null) {
                    throw new DSRException("DSR configuration file " + fileName + " line " + lineNo
                            + ": \"" + kw + "\" before any datasource line");
                } else {
                    current.setProperty(kw, val);
                }
            }
        } catch (IOException ioe) {
            throw new DSRException("Cannot read DSR configuration file " + fileName + ": "
                    + ioe.getMessage(), ioe);
        }
        return result;
    }
}
