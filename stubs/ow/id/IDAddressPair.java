// Stand-in for Overlay Weaver's ow.id.IDAddressPair, which no registry serves: a node of the
// overlay, its ID and the address it listens on.
package ow.id;

import java.io.Serializable;

import ow.messaging.MessagingAddress;

public final class IDAddressPair implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ID id;
	private final MessagingAddress address;

	private IDAddressPair(ID id, MessagingAddress address) {
		this.id = id;
		this.address = address;
	}

	public static IDAddressPair getIDAddressPair(ID id, MessagingAddress address) {
		return new IDAddressPair(id, address);
	}

	public ID getID() {
		return id;
	}

	public MessagingAddress getAddress() {
		return address;
	}

	public boolean equals(Object o) {
		return (o instanceof IDAddressPair) && id.equals(((IDAddressPair) o).id);
	}

	public int hashCode() {
		return id.hashCode();
	}

	public String toString() {
		return address + " (" + id + ")";
	}
}
