package uk.ac.ic.doc.automed.p2p.communication;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * Implementation of a TCP client
 * 
 */
public class TCPClient extends AbstractClient {

	private int _readBufferSize;
	
	private Socket _clientSocket;
	
	/**
	 * Creates a TCP client
	 * 
	 * @param serverHostName
	 * @param serverPort
	 * @param handler
	 * @param readBufferSize size of internal buffer (in bytes) for reading requests
	 * @param props
	 */
	public TCPClient(String serverHostName, int serverPort, RequestListener handler, int readBufferSize, Properties props) {
		super(serverHostName, serverPort, handler, props);
		_readBufferSize = readBufferSize;
	}
	
	/**
	 * Creates a TCP client without a server host name and port
	 * 
	 * @param handler
	 * @param readBufferSize
	 * @param props
	 */
	public TCPClient(RequestListener handler, int readBufferSize, Properties props) {
		// The host starts as null and the port as 0; runAction() connects to whatever they hold
		// when it runs.
		this(null, 0, handler, readBufferSize, props);
	}

	/**
	 * Executes specified request
	 * 
	 * @throws AutoMedException
	 */
	public void runAction() throws AutoMedException {
		try {
			// With nothing to send, no connection is opened.
			if (dataToSend != null) {
				_clientSocket = new Socket(serverHostName, serverPort);
				// The "time_out" property is in milliseconds. When it is missing, zero or
				// negative, 10000 ms is used. A non-numeric value throws NumberFormatException.
				int timeout = -1;
				if (props != null) {
					String timeoutStr = props.getProperty("time_out");
					if (timeoutStr != null) {
						timeout = Integer.parseInt(timeoutStr);
					}
				}
				if (timeout <= 0) {
					timeout = 10000; //10 seconds
				}
				_clientSocket.setSoTimeout(timeout);
				
				// Resolved only so the response handler gets an InetAddress.
				InetAddress serverAddress =
					InetAddress.getByName(serverHostName);
				PrintStream printStream =
					new PrintStream(_clientSocket.getOutputStream());
				if (Debugger.atSectionDebugLevel(3, 9)) {
					Logger.debug(this.getClass(), "runAction()", "sending TCP packet (size = " + dataToSend.length + ") to " + serverHostName + ":" + serverPort +
							" with timeout = " + timeout + " (millisecs) \n\n" +
							new String(dataToSend) + "\n\n");
				}
				// PrintStream never throws IOException; a failed write only sets its error flag.
				printStream.write(dataToSend);
				// Half-closes the socket so the peer sees end of stream, while this side can still
				// read the reply.
				_clientSocket.shutdownOutput();
				
				if (ackExpected) {
					BufferedInputStream bis = new BufferedInputStream(_clientSocket.getInputStream());
		            byte[] response = readBytes(bis);
					if (Debugger.atSectionDebugLevel(3, 9)) {
						Logger.debug(this.getClass(), "runAction()", "received TCP packet (size = " + response.length + "): \n\n" + new String(response) + "\n\n");
					}
					Map handlerElements = new HashMap();
					handlerElements.put(ResponseHandler.OUTPUT_STREAM, printStream);
					handlerElements.put(ResponseHandler.REMOTE_ADDRESS, serverAddress);
	                handlerElements.put(ResponseHandler.SRC_ADDRESS, _clientSocket.getLocalAddress());
					ResponseHandler outputHandler = new ResponseHandler(
							"tcp", handlerElements);
					handler.handleRequest(response, outputHandler);
				}
				_clientSocket.close();
			}
			else if (Debugger.atSectionDebugLevel(3, 9)) {
				Logger.debug(this.getClass(), "runAction()", "No data to send");
			}
		} catch (SocketException se) {
			throw new CommunicationException("Error creating TCP socket on client", se);
		} catch (SocketTimeoutException sto) {
			// When no acknowledgement is expected, a timeout is logged and swallowed.
			if (ackExpected) {
				throw new CommunicationException("Timed out waiting for server's acknowledgement", sto);
			}
			else {
				Logger.debug("TCPClient", "runAction()",
						"Timed out waiting for server's acknowledgement");
				sto.printStackTrace();
			}
		} catch (IOException ioe) {
			throw new CommunicationException("Error running TCP socket on client", ioe);
		} finally {
			if (_clientSocket != null) {
				try {
					_clientSocket.close();
				} catch (IOException e) {
					// ignore errors while closing
				}
			}
		}
	}

	public void handleAction() {
		if (Debugger.atSectionDebugLevel(3, 6)) {
			Logger.debug(this.getClass(), "handleAction()", "Error in running thread " + this.getClass());
		}
	}

	/**
	 * Gets bytes from the input stream, reading it line by line
	 * (line separators are not kept)
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	protected byte[] readBytes(BufferedInputStream is) throws IOException {
		// Line separators are dropped and text uses the default charset, so "a\nb\n" becomes the
		// bytes of "ab".
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader din = new BufferedReader(new InputStreamReader(is));
		
		while ( (line = din.readLine()) != null ) {
		    		sb.append(line);
		}
		sb.trimToSize();
		din = null;
		return sb.toString().getBytes();
	}

	/**
	 * Utility method for reading specified number of bytes from input stream.
	 * The method will continue reading bytes until specified number of bytes 
	 * have been read/filled in 'buf' array or the end of the stream is reached.
	 * 
	 * @param is
	 * @param buf
	 * @throws IOException
	 */
	protected void readBytes(InputStream is, byte[] buf)
			throws IOException {
		// Loops because a single read may return fewer bytes than asked. At end of stream the rest
		// of buf is left as it was. An empty buf returns after one zero-length read.
		int r;
		int bufferSize = buf.length;
		int offSet = 0;
		do {
			if ((r = is.read(buf, offSet, bufferSize - offSet)) == -1) {
				break;
			}
			offSet += r;
		} while (offSet < bufferSize);
	}
}
