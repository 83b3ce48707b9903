/*
 * A CommunicationException subtype for a port that cannot be bound; TCPServer raises it when
 * creating its ServerSocket throws BindException.
 */
package uk.ac.ic.doc.automed.p2p.communication;

public class PortInUseException extends CommunicationException {
	public PortInUseException() {
		super();
	}
	
	public PortInUseException(String message) {
		super(message);
	}
	
	public PortInUseException(Throwable cause) {
		super("", cause);
	}
	
	public PortInUseException(String message, Throwable cause) {
		super(message, cause);
	}
}
