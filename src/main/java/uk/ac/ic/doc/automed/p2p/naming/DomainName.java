package uk.ac.ic.doc.automed.p2p.naming;

import uk.ac.ic.doc.automed.p2p.DomainNameException;

/**
 * The name of a domain within a P2P network. A domain name is formed by components
 * joined with the period sign, for example "uk.ac.ic_doc.p2pdi"; each component
 * names a domain enclosed in the one named before it, and the network encloses
 * them all.
 */
public class DomainName {

	private String _networkName;
	private String[] _components;

	/**
	 * @param networkName the network the domain belongs to
	 * @param domainName  the dot-separated domain name
	 * @throws DomainNameException if a name or a component is empty or holds
	 *         characters other than letters, digits, "_" and "-"
	 */
	public DomainName(String networkName, String domainName) throws DomainNameException {
		// A network name of only spaces counts as missing.
		if (networkName == null || networkName.trim().length() == 0)
			throw new DomainNameException("Missing network name for domain " + domainName);
		if (domainName == null)
			throw new DomainNameException("Missing domain name in network " + networkName);
		_networkName = networkName;
		// The limit -1 keeps empty trailing parts, so "a." and "" both yield an empty component,
		// which the check below rejects.
		_components = domainName.split("\\.", -1);
		for (int i = 0; i < _components.length; i++) {
			// Each component needs one or more letters, digits, "_" or "-". For example, "ic doc"
			// and "a..b" both throw.
			if (!_components[i].matches("[A-Za-z0-9_\\-]+"))
				throw new DomainNameException("Illegal component \"" + _components[i]
						+ "\" in domain name " + domainName);
		}
	}

	/**
	 * Returns the number of levels above this domain: one for each enclosing
	 * domain, plus the network itself. "p2pdi" has 1, "ic_doc.p2pdi" has 2.
	 */
	public int getNumberOfHigherLevels() {
		// There is one level per component. For example, "uk.ac.ic_doc.p2pdi" gives 4: three
		// enclosing domains plus the network.
		return _components.length;
	}

	public String toString() {
		return _networkName + ":" + String.join(".", _components);
	}
}
