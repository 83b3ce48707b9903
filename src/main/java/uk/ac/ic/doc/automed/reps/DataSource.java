package uk.ac.ic.doc.automed.reps;

import java.util.HashMap;
import java.util.Map;

/**
 * The data source behind a schema: the peer holding it, the schema, the source's name (its
 * access method URL), its type (the access protocol) and capability (the wrapper factory
 * features).
 */
public class DataSource implements PersistentObject {
	private final String peer;
	private final String schemaName;
	private final String dsName;
	private final String type;
	private final int capability;

	public DataSource(String peer, String schemaName, String dsName, String type, int capability) {
		this.peer = peer;
		this.schemaName = schemaName;
		this.dsName = dsName;
		this.type = type;
		this.capability = capability;
	}

	public PersistentKey getKey() {
		// Keyed by schema name alone, so two data sources of one schema share a key.
		return new PersistentKey(schemaName, DataSource.class);
	}

	public Map getPersistentAttributes() {
		Map result = new HashMap();
		result.put("peer", peer);
		result.put("schema", schemaName);
		result.put("name", dsName);
		result.put("type", type);
		result.put("capability", new Integer(capability));
		return result;
	}

	public static DataSource deserialise(Map m) {
		Object cap = m.get("capability");
		return new DataSource((String) m.get("peer"), (String) m.get("schema"), (String) m.get("name"),
				(String) m.get("type"), cap == null ? 0 : Integer.parseInt(cap.toString()));
	}

	public String toString() {
		// A null or empty peer is left out of the text.
		return "datasource " + dsName + " (" + type + ") of schema " + schemaName
				+ (peer == null || peer.length() == 0 ? "" : " at " + peer);
	}
}
