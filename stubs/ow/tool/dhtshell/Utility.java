// Stand-in for Overlay Weaver's ow.tool.dhtshell.Utility, which no registry serves: turns a
// shell argument into a key. "id:<hex>" gives that ID; any other text gives the SHA-1 of its
// UTF-8 bytes, as the project hashes its keywords.
package ow.tool.dhtshell;

import java.nio.charset.StandardCharsets;

import ow.id.ID;

public final class Utility {
	private Utility() {
	}

	public static ID parseID(String arg, int sizeInByte) {
		if (arg.startsWith("id:"))
			return ID.getID(arg.substring(3), sizeInByte);
		return ID.getSHA1BasedID(arg.getBytes(StandardCharsets.UTF_8), sizeInByte);
	}
}
