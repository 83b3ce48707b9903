/*
 * Starts a TCP daemon on the log server port from AppToolKit and hands every received request to a
 * RequestListener, so other peers can send log text to this machine. With no argument, the
 * listener prints each payload to standard output and keeps the latest one. The constructor looks
 * up the default domain configuration, creates the daemon, then starts its thread. A port clash is
 * rethrown as it is, and the other caught failures are reduced to one generic AutoMedException.
 */
package uk.ac.ic.doc.automed.util;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AppToolKit;
import uk.ac.ic.doc.automed.p2p.ApplicationPropertyException;
import uk.ac.ic.doc.automed.p2p.AutoMedMessagingHelper;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.PortInUseException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

/**
 * provides capability for other peers to remotely log information to the machine running this logserver
 * i.e. to have remote logging
 * @see Logger
 */

public class LogServer
{
	/**
	 * Listener the daemon calls for each incoming logging request; set once by the constructor
	 * before the daemon is created.
	 */
	private RequestListener _logHandler;
	 
	public LogServer () throws AutoMedException 
	{
		// Default listener: handleRequest prints the bytes decoded with the platform charset and
		// returns null, while getResponseData returns the last payload received.
		this(new AbstractRequestListener() { private byte[] _data;
											public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler) throws CommunicationException							
                                         	{
                                         		System.out.println("LogServer.handleRequest(): \n" + new String(dataReceived));
                                         		_data = dataReceived;
                                         		return null;
                                         	}
											public byte[] getResponseData() {return _data;}
                                         });
	}
	
	
	public LogServer (RequestListener logHandler) throws AutoMedException
	{
		_logHandler = logHandler;
		
		// Cleared by each of the three recoverable catches below, which print their stack trace so
		// that one failure message is thrown after the try block.
		boolean success = true;

                // Only the default domain and network configuration is considered here.

                try
                {
                	String cfgKey = AppToolKit.getConfigKey("default.net_default.domain");
                	// The result is not used, but a failing lookup here ends the constructor
                	// before any daemon or port is created.
                	AppToolKit.getConfig(cfgKey);
                	
                	TimedThread server = AutoMedMessagingHelper.createDaemon
								("logging", "tcp", AppToolKit.getLogServerPort(), _logHandler, true);
                	// No reference to the started thread is kept, so this class offers no way to
                	// stop it.
                	server.startThread();
                }
                catch (PortInUseException pex)
                {
                	// Rethrown unchanged so a caller can tell a busy port apart from the generic
                	// start failure.
                	throw pex;
                }
                catch (CommunicationException ex)
                {
                    success = false;
                    ex.printStackTrace();
                }
                catch (ApplicationPropertyException ex)
                {
                    success = false;
                    ex.printStackTrace();
                }
                catch (AutoMedException ex)
                {
                    success = false;
                    ex.printStackTrace();
                }

                if (!success) throw new AutoMedException("Failed to start log server");
	}
}
