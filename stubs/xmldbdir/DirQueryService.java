// Stand-in (see DirDatabase): XQuery over the documents of a directory collection, evaluated by
// Saxon-HE; the collection's documents are the query's default collection, collection().
package xmldbdir;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.ResourceCollection;
import net.sf.saxon.resource.XmlResource;
import net.sf.saxon.s9api.DocumentBuilder;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.WhitespaceStrippingPolicy;
import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.xmldb.api.base.Collection;
import org.xmldb.api.base.CompiledExpression;
import org.xmldb.api.base.ErrorCodes;
import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;
import org.xmldb.api.modules.XQueryService;

public class DirQueryService implements XQueryService {
	private DirCollection col;

	DirQueryService(DirCollection col) {
		this.col = col;
	}

	public String getName() {
		return SERVICE_NAME;
	}

	public String getVersion() {
		return "1.0";
	}

	public void setCollection(Collection c) {
		col = (DirCollection) c;
	}

	/**
	 * Runs the query over the documents as they are now: each item of its result becomes a
	 * resource, a node as its XML text, an atomic value as its string value.
	 */
	public ResourceSet query(String query) throws XMLDBException {
		try {
			DocumentBuilder b = col.saxon.newDocumentBuilder();
			b.setWhitespaceStrippingPolicy(WhitespaceStrippingPolicy.ALL);
			List<XmlResource> docs = new ArrayList<>();
			List<String> uris = new ArrayList<>();
			for (String name : col.listResources()) {
				File f = new File(col.dir, name);
				docs.add(new XmlResource(b.build(f).getUnderlyingNode()));
				uris.add(f.toURI().toString());
			}
			String uri = col.dir.toURI().toString();
			col.saxon.getUnderlyingConfiguration().registerCollection(uri, new ResourceCollection() {
				public String getCollectionURI() {
					return uri;
				}

				public Iterator<String> getResourceURIs(XPathContext c) {
					return uris.iterator();
				}

				public Iterator<XmlResource> getResources(XPathContext c) {
					return docs.iterator();
				}

				public boolean isStable(XPathContext c) {
					return true;
				}
			});
			col.saxon.getUnderlyingConfiguration().setDefaultCollection(uri);
			Serializer out = col.saxon.newSerializer();
			out.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
			List<Resource> result = new ArrayList<>();
			for (XdmItem item : col.saxon.newXQueryCompiler().compile(query).load().evaluate())
				result.add(new DirResource(col, null,
						item.isAtomicValue() ? item.getStringValue() : out.serializeNodeToString((XdmNode) item)));
			return new Results(result);
		} catch (SaxonApiException e) {
			throw new XMLDBException(ErrorCodes.VENDOR_ERROR, e.getMessage(), e);
		}
	}

	/** The resources of a query result, in order. */
	private static class Results implements ResourceSet {
		private final List<Resource> items;

		Results(List<Resource> items) {
			this.items = items;
		}

		public Resource getResource(long i) {
			return items.get((int) i);
		}

		public void addResource(Resource r) {
			items.add(r);
		}

		public void addAll(ResourceSet rs) throws XMLDBException {
			for (ResourceIterator i = rs.getIterator(); i.hasMoreResources();)
				items.add(i.nextResource());
		}

		public void removeResource(long i) {
			items.remove((int) i);
		}

		public ResourceIterator getIterator() {
			Iterator<Resource> i = items.iterator();
			return new ResourceIterator() {
				public boolean hasMoreResources() {
					return i.hasNext();
				}

				public Resource nextResource() {
					return i.next();
				}
			};
		}

		public Resource getMembersAsResource() throws XMLDBException {
			throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
		}

		public long getSize() {
			return items.size();
		}

		public void clear() {
			items.clear();
		}
	}

	public ResourceSet queryResource(String id, String query) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public CompiledExpression compile(String query) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public ResourceSet execute(CompiledExpression e) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void declareVariable(String name, Object value) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void setNamespace(String prefix, String uri) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public String getNamespace(String prefix) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void removeNamespace(String prefix) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void clearNamespaces() throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}

	public void setXPathCompatibility(boolean on) {
		throw new UnsupportedOperationException();
	}

	public void setModuleLoadPath(String path) {
		throw new UnsupportedOperationException();
	}

	public String getProperty(String name) {
		return null;
	}

	public void setProperty(String name, String value) throws XMLDBException {
		throw new XMLDBException(ErrorCodes.NOT_IMPLEMENTED);
	}
}
