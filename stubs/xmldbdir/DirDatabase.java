// Stand-in for a native XML database with an XML:DB driver (the API, org.xmldb.api, comes from
// Maven Central; no registry serves an embeddable database that fits small). A collection is a
// directory of XML files, its documents the *.xml files in it, named by the URI
// xmldb:dir://<directory> (e.g. xmldb:dir:///data/books); XQuery runs on Saxon-HE. Only the
// members the NXDB wrapper calls do work; the others throw NOT_IMPLEMENTED.
package xmldbdir;

import java.io.File;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.Database;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.XMLDBException;

/** The XML:DB driver: register it with DatabaseManager.registerDatabase(new DirDatabase()). */
public class DirDatabase implements Database {

	public String getName() {
		return "dir";
	}

	public String[] getNames() {
		return new String[] { "dir" };
	}

	/** The collection of the directory the URI names, null if there is no such directory. */
	public Collection getCollection(String uri, String user, String password) throws XMLDBException {
		if (!acceptsURI(uri))
			throw new XMLDBException(ErrorCodes.INVALID_URI, uri);
		File dir = new File(uri.substring(uri.indexOf("//") + 2));
		return dir.isDirectory() ? new DirCollection(dir) : null;
	}

	public boolean acceptsURI(String uri) {
		return uri.startsWith("dir://") || uri.startsWith("xmldb:dir://");
	}

	public String getConformanceLevel() {
		return "0";
	}

	public String getProperty(String name) {
		return null;
	}

	public void setProperty(String name, String value) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}
}
