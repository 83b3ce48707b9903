/*
 * Shows a window that displays log messages received by a LogServer. Each incoming request is
 * wrapped as a Job and put on _msgQueue, and worker threads running a shared QueueWorker pass it
 * to _jHandler, which appends the decoded text through setConsoleText. If the server's port is in
 * use the process exits with status 0, and any other startup error exits with status 1.
 */
package uk.ac.ic.doc.automed.editor;

import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.communication.AbstractRequestListener;
import uk.ac.ic.doc.automed.p2p.communication.CommunicationException;
import uk.ac.ic.doc.automed.p2p.communication.PortInUseException;
import uk.ac.ic.doc.automed.p2p.communication.RequestListener;
import uk.ac.ic.doc.automed.p2p.communication.ResponseHandler;
import uk.ac.ic.doc.automed.util.LogServer;
import uk.ac.ic.doc.automed.util.queue.Job;
import uk.ac.ic.doc.automed.util.queue.JobHandler;
import uk.ac.ic.doc.automed.util.queue.Queue;
import uk.ac.ic.doc.automed.util.queue.QueueWorker;
import uk.ac.ic.doc.automed.util.thread.TimedThread;

public class LogConsole extends JFrame {

    private JTextArea _logText;
    private JScrollPane _spane;
    private StringBuffer _logMsg;
    private Queue _msgQueue;
    private JobHandler _jHandler;
    /**
     * The number of TimedThread instances created, all running the same QueueWorker.
     */
    private static final int NUM_WORKERS = 2;

    public LogConsole() {
        setTitle("Log server console");
        _logText = TextEditor.getTextArea("Log server started!", false, true, 40, 30);
        _spane = TextEditor.getScrollPane(_logText);
        _logMsg = new StringBuffer();
        _msgQueue = new Queue();
        _jHandler = new JobHandler() {

            public void handleJob(Job job) throws AutoMedException {
                // The job details are the raw bytes handed over by the request listener.
                byte[] dataReceived = (byte[]) (byte[]) job.getDetails();
                setConsoleText(dataReceived);
            }
        };
        QueueWorker worker = new QueueWorker(_msgQueue, _jHandler);
        Vector workerThreads = new Vector();
        if (workerThreads.size() == 0) {
            for (int wi = 0; wi < NUM_WORKERS; wi++) {
                // Every thread is given the same worker, so they all draw jobs from the one queue.
                new TimedThread("worker " + wi, 0, worker, true);
                workerThreads.add(worker);
            }
        }
        RequestListener logHandler = new AbstractRequestListener() {

            private byte[] _data;

            public byte[] handleRequest(byte[] dataReceived, ResponseHandler outputHandler)
                    throws CommunicationException {
                // The listener only enqueues the bytes so the server thread does not wait on the
                // display, and returns null as no reply is sent.
                LogConsole.this._msgQueue.addJob(
                        new Job(
                        null,
                        dataReceived,
                        QueueWorker.getHandlerType(LogConsole.this._jHandler)),
                        LogConsole.this._jHandler);

                return null;
            }

            public byte[] getResponseData() {
                return _data;
            }
        };
        try {
            new LogServer(logHandler);
        } catch (PortInUseException pex) {
            System.exit(0);
        } catch (AutoMedException ex) {
            ex.printStackTrace();
            System.exit(1);
        }
        getContentPane().add(_spane);
    }

    /**
     * Bytes are decoded with the platform default charset and trimmed. The whole log text is reset
     * on every message, one worker at a time.
     */
    private synchronized void setConsoleText(byte[] dataReceived) {
        String msg = new String(dataReceived).trim();
        _logMsg.append("\n").append(msg);
        String newMsg = _logMsg.toString();
        _logText.setText(newMsg);
        // The text always has at least the leading newline, so length minus one is never negative
        // and the caret moves to the newest message.
        _logText.setCaretPosition(newMsg.length() - 1);
    }

    /**
     * Places the console at (0, 400) and ends the process when the window is closed.
     */
    public static void main(String[] args) {
        LogConsole lc = new LogConsole();
        lc.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        lc.setLocation(0, 400);
        lc.pack();
        lc.setVisible(true);
    }
}
