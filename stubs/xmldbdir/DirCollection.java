// Stand-in (see DirDatabase): a collection over a directory of XML files.
package xmldbdir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import net.sf.saxon.s9api.Processor;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.Service;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XMLResource;
import org.xmldb.api.modules.XQueryService;

/** The documents of the collection are the *.xml files of its directory, in name order. */
public class DirCollection implements Collection {
	final File dir;
	final Processor saxon = new Processor(false);
	private boolean open = true;

	DirCollection(File dir) {
		this.dir = dir;
	}

	public String getName() {
		return dir.getName();
	}

	public Service[] getServices() {
		return new Service[] { new DirQueryService(this) };
	}

	/** The XQueryService of the collection; null for any other service. */
	public Service getService(String name, String version) {
		return XQueryService.SERVICE_NAME.equals(name) ? new DirQueryService(this) : null;
	}

	public String[] listResources() {
		String[] names = dir.list((d, n) -> n.endsWith(".xml"));
		Arrays.sort(names);
		return names;
	}

	public int getResourceCount() {
		return listResources().length;
	}

	/** The document of that file name, null if there is none. */
	public Resource getResource(String id) throws XMLDBException {
		File f = new File(dir, id);
		if (!f.isFile())
			return null;
		try {
			return new DirResource(this, id, Files.readString(f.toPath()));
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot read " + f, e);
		}
	}

	public Resource createResource(String id, String type) throws XMLDBException {
		if (!XMLResource.RESOURCE_TYPE.equals(type))
			throw new XMLDBException(ErrorCodes.UNKNOWN_RESOURCE_TYPE, type);
		return new DirResource(this, id, null);
	}

	/** Writes the resource's content to the file of its id. */
	public void storeResource(Resource r) throws XMLDBException {
		try {
			Files.writeString(new File(dir, r.getId()).toPath(), (String) r.getContent());
		} catch (IOException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, "Cannot write " + r.getId(), e);
		}
	}

	public void removeResource(Resource r) throws XMLDBException {
		if (!new File(dir, r.getId()).delete())
			throw new XMLDBException(ErrorCodes.NO_SUCH_RESOURCE, r.getId());
	}

	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}

	public Collection getParentCollection() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public int getChildCollectionCount() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public String[] listChildCollections() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public Collection getChildCollection(String name) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public String createId() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public String getProperty(String name) {
		return null;
	}

	public void setProperty(String name, String value) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}
}
