// Stand-in for Overlay Weaver's ow.messaging.MessageHandler, which no registry serves: handles
// an incoming message of one tag and returns the reply (or null).
package ow.messaging;

public interface MessageHandler {
	Message process(Message msg);
}
