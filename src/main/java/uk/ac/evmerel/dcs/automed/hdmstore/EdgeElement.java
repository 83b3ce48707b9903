package uk.ac.evmerel.dcs.automed.hdmstore;

/**
 * One stored instance read back from the store: its type, value and data type.
 */
public class EdgeElement {

	private String type;
	private String value;
	private String dataType;

	public EdgeElement(String pType, String pValue, String pDataType) {
		type = pType;
		value = pValue;
		dataType = pDataType;
	}

	public String type() {
		return type;
	}

	public String value() {
		return value;
	}

	public String dataType() {
		return dataType;
	}

	public String toString() {
		return "<<" + type + "," + value + ">>";
	}
}
