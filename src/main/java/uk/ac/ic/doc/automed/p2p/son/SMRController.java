package uk.ac.ic.doc.automed.p2p.son;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Properties;

import uk.ac.ic.doc.automed.p2p.AutoMedPeer;

public interface SMRController {

	/**
	 * The policy values are distinct bits: 1, 2 and 4.
	 */
	public static final int POL_BY_VALUE = 1;
	public static final int POL_BY_OBJECT = 2;
	public static final int POL_BY_OBJECT_AND_VALUE = 4; 

	/**
	 * These are type codes, a separate set from the policy values above.
	 */
	public static final int TYPE_NUMERIC_RANGE = 1;
	public static final int TYPE_METADATA = 2;
		
	/**
	 * Adds a key/value pair to the storage.
	 * @param key - This key will connect the value with it.
	 * @param value - This is the value you want to store.
	 */
	public String put(String key, Serializable value) throws SMRException;

	/**
	 * Returns the objects stored under key "key", representing a type t.
	 */
	public Collection get(String key, Object t) throws SMRException;

	/**
	 * Returns the objects stored under key "key", representing a type t.
	 */
	public Collection get(String key, Object t, boolean isLocal) throws SMRException;

	/**
	 * Makes a query.
	 * @param id - subject id (eg. ontology id)
	 * @param key - the key to be searched.
	 * @param type - structural type of the element.
	 */
	public void query(String id, String key,Object type) throws SMRException;

	/**
	 * Returns the properties this controller was configured with.
	 */
	public Properties getProperties();
	/**
	 * Shows information about SMRController - ie. peer groups, status of the system etc 
	 */
	public void displayStatus(OutputStream out);

	
	/**
	 * The AutoMed peer behind this controller.
	 */
	public AutoMedPeer getPeer();
	
	
	/**
	 * Disconnect from the network
	 */
	public void shutdown();
	
	/**
	 * Return if connected to the network
	 */
	public boolean isConnected();
	
	/**
	 * Returns the address of this peer
	 */
	public String getAddress();
}
