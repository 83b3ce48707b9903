package uk.ac.ic.doc.automed.p2p.communication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import uk.ac.ic.doc.automed.p2p.messages.abstractlayer.AbstractMessage;
import uk.ac.ic.doc.automed.p2p.util.Util;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * A server that accepts socket connections and hands each one to a
 * worker thread taken from a pool. When the pool is empty a temporary
 * worker is created for the connection.
 * 
 */
public abstract class AbstractDaemon implements Runnable
{
	/** The instance of the server socket */ 
	private ServerSocket serverSocket;
	/** The idle workers */
	private Set workers;
	/** The default timeout for a receive operation */
	private int _timeOut;
	/** The server port where server will listen */
	private int _serverPort;
	private int _readBufferSize;
	/** The number of workers to use */
	private int _numWorkers;
	/** The handler used for incoming connections */
	private RequestListener _handler;

	/**
	 */
	public AbstractDaemon(RequestListener handler)
	{
		_handler=handler;
	}

	/**
	 * Inits the server
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException
	{
		// The port is bound before any worker or accept thread starts, so a port conflict throws
		// IOException here and no threads are created.
		serverSocket = new ServerSocket(getDesiredPort());
		Logger.debug("Created Socket " + serverSocket);
		makeWorkers();
		new Thread(this).start();
	}

	/**
	 * Gets the default timeout for a socket receive
	 * 
	 * @return the default  timeout for a socket's receive 
	 */
	public abstract int getTimeOut();

	/**
	 * Gets number of workers for the server
	 * 
	 * @return number of workers
	 */
	public abstract int getWorkersNumber();

	/**
 	 * Gets the port at which the server will listen
 	 * 
 	 * @return the port on which the server will listen
 	 */
	public abstract int getDesiredPort();
	
	/**
	 * Get the size of read buffer 
	 * 
	 * @return readBufferSize
	 */
	public abstract int getBufferSize();

	/**
	 * This will allow to answer to the requests
	 * 
	 * @param message
	 *                the incoming message
	 * @param output
	 *                the resultant output
	 * @throws IOException
	 */
	public abstract void replyToMessage(AbstractMessage message, OutputStream output) throws IOException;

	/**
	 * Gets the local port where Server listen
	 * 
	 * @return the port number to which the server is attached, or -1 if not initialised
	 */
	public int getPort() 
	{
		if (serverSocket==null) 
			return -1;
		else 
			return serverSocket.getLocalPort();
	}
	
	public void run() {
		while (true) operate();//this is intended to run for ever.
	}
	
	/**
	 * An accept failure is logged and the loop accepts again, so the daemon thread never leaves
	 * run().
	 */
	private void operate() {
        try {
            Socket accepted = serverSocket.accept();
            assignSocket(accepted);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private void assignSocket(Socket accepted) 
    {
		Worker bestWorker;  
		// The pool lock is held only while a worker is chosen; the socket is handed over through
		// setSocket after the lock is released.
		synchronized (workers) 
		{ // Well, we need to maybe create some new workers or simple
			// get one of them...
			if (workers.isEmpty()) 
			{
				// If all the workers are busy we create a new one and let it
				// finish his work...
				bestWorker = new Worker(null);
				bestWorker.start();
			}
			else 
			{
				// This worker will be found in the next wait state...
				bestWorker = (Worker) workers.iterator().next();
				// ...so it must be removed from the current list of workers.
				workers.remove(bestWorker);
			}
		}
		bestWorker.setSocket(accepted); // Every worker has its own
										// "socket" field
	}

	private void makeWorkers() 
	{
		workers = new HashSet();
		synchronized (workers) 
		{
			for (int i = 0; i < getWorkersNumber(); i++) 
			{
				// Each pooled worker is started before it is added. It waits for a socket and puts
				// itself back in the pool after each connection.
				Worker worker = new Worker(workers);
				worker.start();
				workers.add(worker);
			}
		}
	}

	// ---------------------------Worker Class Implementation
	// -------------------------//
	private class Worker extends Thread 
	{
		private Set pool;
		private Socket socket;
		
		public Worker(Set pool) 
		{
			this.pool = pool;
			this.socket = null;
		}

		/**
		 * run holds this worker's monitor except while inside wait(), so setSocket blocks while a
		 * connection is being served.
		 */
		public synchronized void run() 
		{
			while (true) 
			{
				sleep();
				try 
				{
					work();
				}
				catch (IOException e) 
				{
					Logger.error(e);
				}
				if (pool == null) break;
				getInPool();
			}
		}

		public synchronized void setSocket(Socket socket)
		{
			this.socket = socket;
			notify();
		}

		public void sleep() 
		{
			try 
			{
				while (socket == null) wait();
			}
			catch (InterruptedException e) 
			{
				Logger.error(e);
				// An interrupt while idle ends the whole process, not just this worker.
				System.exit(-1);
			}
		}

		public void work() throws IOException 
		{
			try {
				InputStream inputStream = new BufferedInputStream(socket.getInputStream());
				PrintStream printStream = new PrintStream(socket.getOutputStream());
				// The read timeout, in milliseconds, is set before the message is read, so a
				// silent client raises SocketTimeoutException instead of holding the worker.
				socket.setSoTimeout(getTimeOut());
				AbstractMessage message = Util.getMessageFromInput(inputStream);
				replyToMessage(message, printStream);
			}
			finally {
				// The socket is closed whether or not the reply succeeded. An IOException then
				// reaches run, which logs it and keeps the worker going.
				socket.close();
			}
		}

		/**
		 * Puts this worker in pool
		 */
		public void getInPool() 
		{
			// The finished socket is dropped before the worker becomes available again.
			socket = null;
			if(pool!=null) 
			{
				synchronized (pool) 
				{
					pool.add(this);
				}
			}
		}
	}
}
