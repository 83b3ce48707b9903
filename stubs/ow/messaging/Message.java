// Stand-in for Overlay Weaver's ow.messaging.Message, which no registry serves: a tagged message
// between overlay nodes, sent whole (Java serialisation) over a loopback TCP connection.
package ow.messaging;

import java.io.Serializable;
import java.util.Arrays;

import ow.id.IDAddressPair;

public final class Message implements Serializable {
	private static final long serialVersionUID = 1L;

	private final IDAddressPair source;
	private final int tag;
	private final Serializable[] contents;

	public Message(IDAddressPair source, int tag, Serializable... contents) {
		this.source = source;
		this.tag = tag;
		this.contents = contents;
	}

	public IDAddressPair getSource() {
		return source;
	}

	public int getTag() {
		return tag;
	}

	public Serializable[] getContents() {
		return contents;
	}

	public String toString() {
		return "Message[" + Tag.getNameByNumber(tag) + " from " + source + ": "
			+ (contents == null ? "null" : Arrays.deepToString(contents)) + "]";
	}
}
