/*
 * Each nested subclass fixes its request name and packs its constructor arguments as body parts.
 * buildMessage hands the name and parts to P2PProtocol for the text form, and newRequest goes the
 * other way, picking the subclass by name and reading the parts by position.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

/**
 * A request of the text protocol of {@link P2PProtocol}: the request name,
 * {@link P2PConstants#MESSAGE_DELIMITER}, then the parts of the body joined by
 * {@link P2PConstants#MESSAGE_BODY_DELIMITER}.
 */
public abstract class Request {

	private String _request;

	private String[] _parts;

	/**
	 * The array is kept as given, not copied, so getBodyParts returns that same array and
	 * buildMessage sees any change made to it.
	 */
	protected Request(String request, String[] parts) {
		_request = request;
		_parts = parts;
	}

	public String getRequest() {
		return _request;
	}

	public String[] getBodyParts() {
		return _parts;
	}

	public String buildMessage() {
		return P2PProtocol.buildMessage(_request, _parts);
	}

	/**
	 * Makes the request of the given name from the parts of a message body.
	 * 
	 * @throws IllegalArgumentException for an unknown request, or too few parts
	 */
	public static Request newRequest(String requestName, String[] bodyParts) {
		// requestName must not be null. Register's second part must be an integer: "8080" gives
		// 8080, while "abc" throws NumberFormatException, itself an IllegalArgumentException.
		if (requestName.equals(P2PConstants.REQUEST_REGISTER_PEER))
			return new Register(part(bodyParts, 0), Integer.parseInt(part(bodyParts, 1)));
		if (requestName.equals(P2PConstants.REQUEST_SCHEMA))
			return new Schema(part(bodyParts, 0));
		if (requestName.equals(P2PConstants.REQUEST_PATHWAY_TO_SOURCE))
			return new PathwayToSource(part(bodyParts, 0));
		if (requestName.equals(P2PConstants.REQUEST_QUERY))
			return new Query(part(bodyParts, 0), part(bodyParts, 1));
		if (requestName.equals(P2PConstants.REQUEST_PATHWAY))
			return new Pathway(part(bodyParts, 0), part(bodyParts, 1));
		if (requestName.equals(P2PConstants.REQUEST_GET_PORT))
			return new Port(part(bodyParts, 0));
		throw new IllegalArgumentException("Unknown request " + requestName);
	}

	/**
	 * Parts beyond those a request reads are ignored; with one part, asking for index 1 fails with
	 * "Request has 1 parts, needs 2".
	 */
	private static String part(String[] parts, int i) {
		if (parts.length <= i)
			throw new IllegalArgumentException("Request has " + parts.length + " parts, needs " + (i + 1));
		return parts[i];
	}

	public static class Register extends Request {
		public Register(String name, int port) {
			// The port travels as text, 8080 as "8080", which newRequest parses back.
			super(P2PConstants.REQUEST_REGISTER_PEER, new String[] {name, port + ""});
		}
	}

	public static class Schema extends Request {
		public Schema(String schemaName) {
			super(P2PConstants.REQUEST_SCHEMA, new String[] {schemaName});
		}
	}

	public static class PathwayToSource extends Request {
		public PathwayToSource(String schemaName) {
			super(P2PConstants.REQUEST_PATHWAY_TO_SOURCE, new String[] {schemaName});
		}
	}

	public static class Query extends Request {
		public Query(String schemaName, String query) {
			super(P2PConstants.REQUEST_QUERY, new String[] {schemaName, query});
		}
	}

	public static class Pathway extends Request {
		public Pathway(String from, String to) {
			super(P2PConstants.REQUEST_PATHWAY, new String[] {from, to});
		}
	}

	public static class Port extends Request {
		public Port(String peerName) {
			super(P2PConstants.REQUEST_GET_PORT, new String[] {peerName});
		}
	}
}
