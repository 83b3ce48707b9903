package uk.ac.evmerel.dcs.automed.hdmstore;

/**
 * The name of an edge type of a store's schema with the type in scheme form, e.g. name "column"
 * for type <<column,table>>.
 */
public class EdgeName {

	private String name;
	private String type;

	public EdgeName(String pName, String pType) {
		name = pName;
		type = pType;
	}

	public String name() {
		return name;
	}

	public String type() {
		return type;
	}
}
