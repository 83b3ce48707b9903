// Stand-in for Overlay Weaver's ow.dht.impl.DHTMessageFactory, which no registry serves.
package ow.dht.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ow.id.IDAddressPair;
import ow.messaging.Message;
import ow.messaging.Tag;

public final class DHTMessageFactory {
	private DHTMessageFactory() {
	}

	public static Message getDHTReplyMessage(IDAddressPair src, Set existedValues) {
		return new Message(src, Tag.DHT_REPLY.getNumber(), existedValues == null ? null : new HashSet(existedValues));
	}

	public static Message getPutValueInfoMessage(IDAddressPair src, Map keyValuesMap) {
		return new Message(src, Tag.PUT_VALUEINFO.getNumber(), keyValuesMap == null ? null : new HashMap(keyValuesMap));
	}
}
