package uk.ac.ic.doc.automed.p2p.util.telnet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Properties;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.util.Debugger;
import uk.ac.ic.doc.automed.util.Logger;

/**
 * TelnetClient provides a client implementation of Telnet that connects to a server
 * and sends simple commands to it.
 * A Telnet client also reads acknowledgements sent by the Telnet server, like error messages, command outputs, etc.
 */


public class TelnetClient {
    private String host; // location of devices running Telnet servers
    private int port;
    private Properties props;
    /**
     * Null until connect() succeeds; once set it is never cleared.
     */
    private Socket reqSocket; // client request socket

    /**
     * Constructor
     *
     * @param host Host (location) of the Telnet-enabled (server) device
     * @param port Port number of the Telnet service
     * @param props Client properties, e.g. time_out
     */
    public TelnetClient(String host, int port, Properties props) {
        this.host = host;
        this.port = port;
        this.props = props;
    }

    /**
     * Initiates a Telnet client socket on a custom port number
     *
     * @throws Exception
     */
    protected void init()
            throws Exception {
        // open connection to server, which listens on specified port
        reqSocket = new Socket(host, port);
        // The Socket constructor returns only once connected, so this prints whenever init
        // succeeds.
        if (reqSocket.isConnected())
            System.out.println("Connected to " + host + ":" + port);
    }


    public void connect() throws Exception {
        // Opens the socket only once: after disconnect() the closed socket stays set, so connect()
        // does not reopen it and rexec() rejects it.
        if (reqSocket == null)
            init();
    }

    /**
     * Runs Telnet action, i.e. send the command specified by user over to a Telnet socket.
     */
    public void rexec(String cmd, boolean interactive)
            throws Exception {

        // The command is encoded with the platform default charset and sent exactly as given; no
        // line terminator is added.
        try {
            // serialise the whole command text into byte array
            byte[] data = cmd.getBytes();

            if (reqSocket == null || reqSocket.isClosed())
                throw new AutoMedException("Socket has not been initialised or not ready.");

            // setup the timeout for the socket
            int timeout = -1;
            if (props != null) {
                // The value is in milliseconds. A non-numeric value throws NumberFormatException,
                // which none of the handlers below catch. Zero or negative values, like a missing
                // one, become 10000 ms.
                String timeoutStr = props.getProperty("time_out"); // time out in milliseconds
                if (timeoutStr != null)
                    timeout = Integer.parseInt(timeoutStr);
            }
            // set default time out if not explicitly provided
            if (timeout <= 0)
                timeout = 10000; // 10 seconds

            // The timeout bounds each blocking read on the input stream, not the whole exchange.
            reqSocket.setSoTimeout(timeout);

            // write request data (in byte array) to remote peer
            PrintStream printStream = new PrintStream(reqSocket.getOutputStream());
            printStream.write(data);

            if (Debugger.atSectionDebugLevel(3, 1))
                Logger.debug("", "", "Sent command " + cmd);

            // read the result (acknowledgement) sent back from server until the stream ends,
            // so that data larger than a single buffer is read completely
            if (interactive && reqSocket.isConnected()) {
                if (Debugger.atSectionDebugLevel(3, 1))
                    Logger.debug("", "", "Waiting for server's response...");

                // readBytes reads to end of stream, so it returns only after the server closes its
                // side; a server that keeps the connection open runs into the timeout, which is an
                // error in interactive mode.
                BufferedInputStream bis = new BufferedInputStream(reqSocket.getInputStream());
                // The response is only logged, never returned.
                byte[] response = readBytes(bis);
                if (Debugger.atSectionDebugLevel(3, 8))
                    Logger.debug("", "", "received packet (size = " + response.length + "): \n\n" + new String(response) + "\n\n");
            }

        } catch (SocketException se) { // error creating TCP socket
            // SocketException and SocketTimeoutException are both IOException subclasses, so they
            // must be caught before it.
            throw new CommunicationException("Error creating TCP socket on client", se);
        } catch (SocketTimeoutException sto) {
            if (interactive) // during interactive mode, a timeout is an error and must be reported
                throw new CommunicationException("Timed out waiting for server's acknowledgement", sto);
            else { // during non-interactive mode, a timeout is not an error, but it is logged for information
                // The timeout is swallowed and rexec returns normally.
                Logger.debug("TCPClient", "runAction()", "Timed out waiting for server's acknowledgement");
                sto.printStackTrace();
            }
        } catch (IOException ioe) { // error running TCP socket
            throw new CommunicationException("Error running TCP socket on client", ioe);
        }

    }

    /**
     * Terminates connection between client and server.
     * @throws java.lang.Exception
     */
    public void disconnect() throws Exception {
        if (reqSocket != null && reqSocket.isConnected())
            reqSocket.close();
    }

    /**
     * Reads data from server line by line into a buffer and then converts it into a byte array. This is to cope
     * with limit in buffer size, permitting potentially large result coming back from the Telnet server.
     * @param is Input stream
     * @return byte array
     * @throws IOException
     */
    protected byte[] readBytes(BufferedInputStream is) throws IOException {
        // readLine drops line terminators, so lines are joined with no separator: "ok\nready\n"
        // comes back as "okready". Text is decoded and re-encoded with the platform default
        // charset.
        StringBuffer sb = new StringBuffer();

        String line = null;
        BufferedReader din = new BufferedReader(new InputStreamReader(is));
        // append data to buffer
        while ((line = din.readLine()) != null)
            sb.append(line);

        sb.trimToSize();

        din = null; // free reference so that it can be gc

        // convert buffer to byte array before returning it
        return sb.toString().getBytes();
    }



}
