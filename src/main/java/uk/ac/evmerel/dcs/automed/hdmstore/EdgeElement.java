package uk.ac.evmerel.dcs.automed.hdmstore;

/**
 * One stored node instance read back from the store: its type, value and data type.
 */
public class EdgeElement extends Span {

	public EdgeElement(String pType, String pValue, String pDataType) {
		super(pType, pValue, 'n', 0, 0, pDataType);
	}

	public String toString() {
		return display();
	}
}
