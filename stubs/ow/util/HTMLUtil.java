// Stand-in for Overlay Weaver's ow.util.HTMLUtil, which no registry serves: escapes text for
// HTML and gives the web address of a node (its DHT port + 1, where the shell's web server runs).
package ow.util;

import ow.messaging.MessagingAddress;

public final class HTMLUtil {
	private HTMLUtil() {
	}

	public static String stringInHTML(String s) {
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String convertMessagingAddressToURL(MessagingAddress addr) {
		return "http://" + addr.getHostname() + ":" + (addr.getPort() + 1) + "/";
	}
}
