// Stand-in for Overlay Weaver's ow.messaging.Signature, which no registry serves: the
// application ID and version that accept messages of every application.
package ow.messaging;

public final class Signature {
	private Signature() {
	}

	public static short getAllAcceptingApplicationID() {
		return (short) -1;
	}

	public static short getAllAcceptingApplicationVersion() {
		return (short) -1;
	}
}
