package uk.ac.ic.doc.automed.p2p.communication;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.Constants;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.queue.QueueWorker;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * Class representing a UDP Server.
 * 
 * <p>
 * Each runAction() receives one datagram. Fragments of a message sent by
 * {@link UDPClient#sendDatagram} are kept per sender until the end of
 * fragmentation arrives; a whole message is put on a queue served by
 * a pool of worker threads, which hand it to the request listener.
 */
public class UDPServer extends AbstractServer {

	/**
	 * The socket that receives requests and sends the replies
	 */
	protected DatagramSocket serverSocket;

	/**
	 * The queue of received messages waiting for a worker
	 */
	protected Queue msgQueue;

	/**
	 * Fragments received so far, per sender address and port
	 */
	private Map _fragments = new HashMap();

	/**
	 * Constructs a UDP Server
	 * 
	 * @param serverPort
	 * @param handler
	 * @param timeOut
	 * @param numWorkers
	 * @param bufferSize
	 * @throws CommunicationException 
	 */
	public UDPServer(int serverPort, RequestListener handler, int timeOut,
	        int numWorkers, int bufferSize) throws CommunicationException {
		super(serverPort, handler);
		readBufferSize = bufferSize;
		this.timeOut = timeOut;
		this.numWorkers = numWorkers;
		init();
		// Ready only after init has bound the socket and started the workers.
		setReadyState(true);
	}

	/**
	 * Creates the datagram socket and the worker queue
	 * 
	 * @throws CommunicationException
	 */
	protected void init() throws CommunicationException {
		try {
			serverSocket = new DatagramSocket(getServerPort());
		} catch (BindException be) {
			throw new PortInUseException("Port " + getServerPort() + " is already in use", be);
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to create server socket for port " + getServerPort(), ioe);
		}
		// A requested port of 0 is replaced by the port actually bound.
		int actualPort = serverSocket.getLocalPort();
		if (getServerPort() != actualPort) {
			serverPort = actualPort;
		}
		if (Debugger.atSectionDebugLevel(3, 1)) {
			Logger.debug(this.getClass(), "init()", "Created datagram socket " + getServerPort());
		}
		msgQueue = new Queue();
		initQueue();
	}

	/**
	 * Starts the workers that take received messages from the queue
	 */
	protected void initQueue() {
		QueueWorker worker = new QueueWorker(msgQueue, new RequestJobHandler());
		// At least one worker starts even when numWorkers is 0 or negative. All workers share one
		// QueueWorker over one queue.
		for (int i = 0; i < Math.max(1, numWorkers); i++) {
			new TimedThread("UDPServer " + getServerPort() + " worker " + i, 0, worker, true);
		}
	}

	/**
	 * Receives one datagram; a whole message goes on the queue
	 */
	public void runAction() throws AutoMedException {
		// The buffer holds at least RCV_BUFFER_SIZE bytes, whatever readBufferSize is. A new
		// buffer is made for each receive.
		byte[] buf = new byte[Math.max(readBufferSize, Constants.RCV_BUFFER_SIZE)];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			serverSocket.receive(packet);
		} catch (IOException ioe) {
			throw new CommunicationException("Failed to receive datagram on port " + getServerPort(), ioe);
		}
		// Trimmed to the received length, so buffer padding never reaches the listener.
		byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		// Fragments are kept per address and port, so messages from different senders may
		// interleave.
		String sender = packet.getAddress().getHostAddress() + ":" + packet.getPort();
		Vector fragments = (Vector) _fragments.get(sender);
		// The same rules as the client apply. A full-size datagram, or a short one that is not the
		// end message, is stored and nothing is queued.
		if (!UDPClient.isMessageComplete(fragments, data)) {
			if (fragments == null) {
				fragments = new Vector();
				_fragments.put(sender, fragments);
			}
			fragments.add(data);
			return;
		}
		if (fragments != null) {
			// Removed before joining, so the sender's next datagram starts a new message.
			_fragments.remove(sender);
			data = UDPClient.assemble(fragments);
		}
		if (Debugger.atSectionDebugLevel(3, 9)) {
			Logger.debug(this.getClass(), "runAction()", "received request from " + sender + ":\n" + new String(data));
		}
		// The details are data, address and port as a string, in that order. RequestJobHandler
		// reads them by index.
		msgQueue.addJob(new Job(sender, new Object[] {data, packet.getAddress(), packet.getPort() + ""}, null));
	}

	public void handleAction() {
		if (Debugger.atDebugLevel(6)) {
			Logger.debug(this.getClass(), "handleAction()", "Error in running thread");
		}
	}

	/**
	 * Hands a received message to the request listener, with a response
	 * handler that replies through the server socket
	 */
	private class RequestJobHandler implements JobHandler {
		public void handleJob(Job job) throws AutoMedException {
			Object[] details = (Object[]) job.getDetails();
			Map handlerElements = new HashMap();
			// Replies go out through the server socket, so they come from the server's port.
			handlerElements.put(ResponseHandler.OUTPUT_SOCKET, serverSocket);
			handlerElements.put(ResponseHandler.REMOTE_ADDRESS, (InetAddress) details[1]);
			handlerElements.put(ResponseHandler.REMOTE_PORT, details[2]);
			getHandler().handleRequest((byte[]) details[0], new ResponseHandler("udp", handlerElements));
		}
	}
}
