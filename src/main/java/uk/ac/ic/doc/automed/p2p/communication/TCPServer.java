package uk.ac.ic.doc.automed.p2p.communication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Class representing a TCP Server.
 * 
 * <p>
 * When TCP server works, it accepts multiple concurrent requests.  It does not
 * use a single thread to handle an incoming request.  Instead, it uses
 * a pool of worker threads to concurrently serving client requests
 */
public class TCPServer extends AbstractServer {
	/**
	 * the number of worker threads that this server uses.  Normally you want
	 * to use more than one worker thread to support multiple concurrent requests
	 */
	private int _numWorkers;
	private Set _workers;

	/**
	 * The server socket used to accept multiple requests
	 */
	private ServerSocket _serverSocket;

	/**
	 * Constructs a TCP Server
	 * 
	 * @param serverPort
	 * @param handler
	 * @param timeOut
	 * @param numWorkers
	 * @param bufferSize
	 * @throws CommunicationException 
	 */
	public TCPServer(int serverPort, RequestListener handler, int timeOut,
	        int numWorkers, int bufferSize) throws CommunicationException {
		// These fields must be set before init(): makeWorkers() reads numWorkers, and workers read
		// timeOut and readBufferSize.
		super(serverPort, handler );
		readBufferSize = bufferSize;
		this.timeOut = timeOut;
		this.numWorkers = numWorkers;
		init();
		// Marked ready only after the socket is bound and the workers are running.
		setReadyState(true);
	}

	/**
	 * Accepts an incoming connection and hands it to a worker thread
	 */
	public void runAction() throws AutoMedException {
		try {
			// Blocks until one connection arrives; each runAction() call accepts exactly one.
			Socket socket = _serverSocket.accept();
			this.assignSocket(socket);
		}catch( IOException e ){
			Logger.error(e);
			throw new AutoMedException("Failed to accept remote requests",e);
		}
	}

    public void handleAction() {
		if (Debugger.atDebugLevel(6)) {
			Logger.debug(this.getClass(), "handleAction()", "Error in running thread");
		}
    }

	/**
	 * Initialises TCP server
	 * 
	 * @throws CommunicationException
	 */
	private void init() throws CommunicationException {
		try {
			_serverSocket = new ServerSocket(getServerPort());
		} catch( BindException be ){
			// BindException is a subclass of IOException, so it must be caught first.
			throw new PortInUseException("Port "+getServerPort()+" is already in use",be);
		} catch( IOException ioe ) {
			throw new CommunicationException("Failed to create server socket for port "+getServerPort(), ioe);
		}
		int actualPort = getCreatedPort();
		if (Debugger.atSectionDebugLevel(3, 1)) {
			Logger.debug(this.getClass(), "init()", "Created server Socket "+actualPort);
		}
		// A requested port of 0 is replaced by the port actually bound.
		if (getServerPort() != actualPort) {
			serverPort = actualPort;
		}
		makeWorkers();
	}

	private void makeWorkers(){
		_workers = new HashSet();
		// The lock is taken because workers returning from a request add themselves to this set
		// under the same lock.
		synchronized (_workers) {
			for (int i = 0; i < numWorkers; ++i) {
				Worker worker = new Worker(_workers);
				worker.start();
				_workers.add(worker);
			}
		}
	}

	/**
	 * Gets the port that was created
	 * 
	 * @return
	 */
	private int getCreatedPort() throws CommunicationException {
		if (_serverSocket == null) {
			throw new CommunicationException("Server socket not yet created!");
		}
		return _serverSocket.getLocalPort();
	}
	
	/**
	 * Assigns incoming requests to worker threads
	 * 
	 * @param socket
	 */
	private void assignSocket(Socket socket) {
		Worker worker;
		synchronized (_workers) {
			// When every pooled worker is busy, a one-off worker with no pool takes the socket and
			// ends afterwards. Connections are therefore never refused, and with numWorkers of 0
			// every connection gets a new thread.
			if (_workers.isEmpty()) {
				worker = new Worker(null);
				worker.start();
			} else {
				Iterator iter = _workers.iterator();
				worker = (Worker) iter.next();
				// Removed while busy so the same worker is not handed a second socket.
				iter.remove();
			}
		}
		worker.setSocket(socket);
	}

	/**
	 * Class representing a worker thread to handle client tasks concurrently
	 */
	private class Worker extends Thread {
		private Set pool;
		private Socket socket;

		public Worker(Set pool) {
			this.pool = pool;
			this.socket = null;
		}

		/**
		 * Method for thread to start
		 * 
		 * @see java.lang.Runnable#run()
		 */
		public synchronized void run() {
			// run() holds this worker's monitor throughout except inside wait(), so setSocket()
			// can only take effect while the worker is waiting.
			while (true) {
				this.sleep();
				try {
					this.work();
				}catch( CommunicationException ce ) {
					Logger.error(ce);
				}
				// A worker without a pool handles one request and exits.
				if (pool == null) {
					return;
				}
				this.getInPool();
			}
		}

		public synchronized void setSocket(Socket socket) {
			this.socket = socket;
			this.notify();
		}

		public void sleep() {
			try {
				//a socket may already have been assigned before this thread started waiting
				while (socket == null) {
					wait();
				}
			}catch ( InterruptedException e ) {
				Logger.error(e);
				// An interrupted wait terminates the whole process.
				System.exit(-1);
			}
		}

		public void work() throws CommunicationException {
			try {
				InputStream inputStream =
					new BufferedInputStream(socket.getInputStream());
				PrintStream printStream =
					new PrintStream(socket.getOutputStream());
				socket.setSoTimeout( timeOut );
		        byte[] dataReceived = Util.getBytesFromInputStream(
		                inputStream, TCPServer.this.readBufferSize);
				if ( Debugger.atSectionDebugLevel(3, 9) ) {
					Logger.debug(this.getClass(), "work()", "received request:\n"+new String(dataReceived));
				}
				Map handlerElements = new HashMap();
				handlerElements.put(ResponseHandler.OUTPUT_STREAM,
						printStream);
				handlerElements.put(ResponseHandler.REMOTE_ADDRESS,
						socket.getInetAddress());
				// Stored as a String because ResponseHandler parses REMOTE_PORT from one.
				handlerElements.put(ResponseHandler.REMOTE_PORT,
						socket.getPort() + "");
				ResponseHandler outputHandler = new ResponseHandler(
						"tcp", handlerElements);
				
				getHandler().handleRequest(dataReceived, outputHandler);
			} catch (IOException ioe) {
				throw new CommunicationException("Worker failed to process client request", ioe);
			} finally {
				try {
					// The socket is always closed once the handler returns, so any reply must be
					// written inside handleRequest().
					socket.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		public void getInPool() {
			// Cleared before re-entering the pool so that the next sleep() waits for a fresh
			// assignment instead of reusing the closed socket.
			this.socket = null;
			if (pool != null) {
				synchronized (pool) {
					pool.add(this);
				}
			}
		}
	}
}
