package uk.ac.ic.doc.automed.p2p.protocol.model;

import java.sql.SQLException;
import java.util.List;

/**
 * An object kept in the P2P directory repository. Each implementation also
 * offers a static createFrom(List data, List metadata) that rebuilds it from
 * the values of getAsList and the column names of getMetaData.
 */
public interface P2PDirectoryObject
{
	/**
	 * Stores the object in the directory repository.
	 */
	boolean persist() throws SQLException;

	/**
	 * @return the values of the object, in the order of getMetaData
	 */
	List getAsList();

	/**
	 * @return the column names of the values
	 */
	List getMetaData();

	boolean isValid();
}
