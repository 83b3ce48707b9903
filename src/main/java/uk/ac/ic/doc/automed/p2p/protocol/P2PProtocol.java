/*
 * Builds and parses a plain-text request format: a request name, the ":::" delimiter, then body
 * parts joined by "~~~". The public build methods delegate to a Request object's buildMessage.
 * parseRequest splits a received string back into a name and parts and hands them to
 * Request.newRequest. The isLegal checks validate peer names, schema names and queries.
 */
package uk.ac.ic.doc.automed.p2p.protocol;

import uk.ac.ic.doc.automed.Util;

public class P2PProtocol {
	
	private static final String buildMessage(String request, String message) {
		return request + P2PConstants.MESSAGE_DELIMITER + message;
	}
	
	/**
	 * For example, request "get_port" with parts ["p1"] yields "get_port:::p1".
	 */
	protected static final String buildMessage(String request, String[] bodyParts) {
		return buildMessage(request, buildMessageBody(bodyParts));
	}
	
	/**
	 * Joins parts with MESSAGE_BODY_DELIMITER: ["s1","s2"] gives "s1~~~s2", a single part comes
	 * back unchanged, and an empty array gives "".
	 */
	private static final String buildMessageBody(String[] parts) {
		String result = "";
		if (parts.length > 0) {
			result = parts[0];
		}
		for (int i = 1; i < parts.length; i++) {
			result += P2PConstants.MESSAGE_BODY_DELIMITER + parts[i];
		}
		return result;
	}
	
	public static final String buildRegisterRequest(String name, int port) {
		return new Request.Register(name, port).buildMessage();
	}
	
	public static final String buildSchemaRequest(String schemaName) {
		return new Request.Schema(schemaName).buildMessage();
	}
	
	public static final String buildPathwayToSourceRequest(String schemaName) {
		return new Request.PathwayToSource(schemaName).buildMessage();
	}
	
	public static final String buildQueryRequest(String schemaName, String query) {
		return new Request.Query(schemaName, query).buildMessage();
	}
	
	public static final String buildPathwayRequest(String fromSchema, String toSchema) {
		return new Request.Pathway(fromSchema, toSchema).buildMessage();
	}
	
	public static String buildPortRequest(String peerName) {
		return new Request.Port(peerName).buildMessage();
	}
	
	public static Request parseRequest(String message){
		String[] messageParts = parseMessage(message);
		String request = messageParts[0];
		String[] bodyParts = new String[0];
		// A message with no body splits into a single element, so bodyParts stays an empty array.
		if (messageParts.length == 2) {
			String body = messageParts[1];
			bodyParts = parseMessageBody(body);
		}
		return Request.newRequest(request, bodyParts);
	}
	
	private static final String[] parseMessageBody(String messageBody) {
		return Util.split(messageBody, P2PConstants.MESSAGE_BODY_DELIMITER);
	}
	
	/**
	 * Returns an array containing the request in the first element and,
	 * if present, the unsplit message body in the second element.
	 * @param message
	 * @return Array of String with the parts of the message.
	 */
	private static final String[] parseMessage(String message) {
		return Util.split(message, P2PConstants.MESSAGE_DELIMITER, 2);
	}
	
	public static boolean isLegalPeerName(String name) {
		// Accepts only non-null, non-empty names with no space character; other whitespace, such
		// as tabs, passes.
		return name != null && name.indexOf(" ") == -1 && name.length() > 0;
	}
	
	public static boolean isLegalSchemaName(String schema) {
		// Rejects empty or whitespace-only names; unlike isLegalPeerName, a null argument throws
		// NullPointerException from trim.
		return schema.trim().length() > 0;
	}
		
	public static boolean isLegalQuery(String query) {
		// Same blank check as for schema names; a null query also throws NullPointerException.
		return query.trim().length() > 0;
	}

}
