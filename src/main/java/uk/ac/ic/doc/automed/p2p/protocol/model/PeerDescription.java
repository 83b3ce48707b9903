package uk.ac.ic.doc.automed.p2p.protocol.model;

import java.sql.SQLException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import uk.ac.ic.doc.automed.p2p.directory.P2PDirectoryRepository;

/**
 * Describes a peer registered in the directory: one row of the peer_info table.
 * Shown in lists by its name.
 */
public class PeerDescription implements P2PDirectoryObject
{
	private String domain;
	private String name;
	private String url;
	private String port;
	private String status;
	private String lastUpdate;
	private String dhtAddress;
	private String description;

	/**
	 * @param name   the peer name
	 * @param domain the domain of the peer, or null when it is not known
	 */
	public PeerDescription(String name, String domain)
	{
		this.name = name;
		this.domain = domain;
	}

	public String getName() { return name; }

	public String getDomain() { return domain; }

	public String getURL() { return url; }

	public void setURL(String url) { this.url = url; }

	/**
	 * The port of the peer's request server, as text.
	 */
	public String getPort() { return port; }

	public void setPort(String port) { this.port = port; }

	public void setStatus(String status) { this.status = status; }

	public void setLastUpdate(String lastUpdate) { this.lastUpdate = lastUpdate; }

	public void setDHTAddress(String dhtAddress) { this.dhtAddress = dhtAddress; }

	public void setDescription(String description) { this.description = description; }

	/**
	 * @return the process address of the peer: its URL as host, its name and, when
	 *         known, its port
	 */
	public PeerProcessDescription getProcessDescription()
	{
		PeerProcessDescription ppd = new PeerProcessDescription(url, name);
		// Only an all-digit port is parsed, so a missing or non-numeric port leaves the process
		// description's port at 0, meaning unknown.
		if (port != null && port.matches("\\d+"))
			ppd.setPort(Integer.parseInt(port));
		return ppd;
	}

	/**
	 * Adds the peer to the directory with its status and last update time;
	 * false when a peer of the same domain, name and url is there already.
	 */
	public boolean persist() throws SQLException
	{
		Properties props = null;
		if (description != null) {
			props = new Properties();
			props.setProperty("description", description);
		}
		// lastUpdate must be the text of a long, or Long.valueOf throws; -1 stands for no update
		// time.
		Long time = lastUpdate != null ? Long.valueOf(lastUpdate) : Long.valueOf(-1);
		// The values are positional: domain, name, url, port, three empty fields, status, time,
		// DHT address. Null text becomes "" and a missing port "-1"; the description goes only in
		// props.
		return P2PDirectoryRepository.getRepository().addPeer(new Object[] {
				str(domain), name, str(url), port != null ? port : "-1", "", "", "",
				str(status), time, str(dhtAddress)}, props);
	}

	private static String str(String s)
	{
		return s == null ? "" : s;
	}

	/**
	 * Must list the values in the same order as getMetaData names them. String.valueOf turns a
	 * missing field into "null".
	 */
	public List getAsList()
	{
		List result = new Vector();
		result.add(String.valueOf(domain));
		result.add(String.valueOf(name));
		result.add(String.valueOf(url));
		result.add(String.valueOf(port));
		result.add(String.valueOf(status));
		result.add(String.valueOf(lastUpdate));
		result.add(String.valueOf(dhtAddress));
		result.add(String.valueOf(description));
		return result;
	}

	public List getMetaData()
	{
		List result = new Vector();
		result.add("domain");
		result.add("name");
		result.add("url");
		result.add("port");
		result.add("status");
		result.add("last_update");
		result.add("dhtAddress");
		result.add("description");
		return result;
	}

	public boolean isValid()
	{
		// Only name and url are required; every other field may be missing.
		return name != null && name.length() > 0 && url != null && url.length() > 0;
	}

	/**
	 * Equal by name, so a description can key a map of peers.
	 */
	public boolean equals(Object o)
	{
		// String.valueOf makes a null name compare as "null", which keeps this consistent with
		// hashCode.
		return (o instanceof PeerDescription) && String.valueOf(name).equals(String.valueOf(((PeerDescription) o).name));
	}

	public int hashCode()
	{
		return String.valueOf(name).hashCode();
	}

	public String toString()
	{
		return name;
	}
}
