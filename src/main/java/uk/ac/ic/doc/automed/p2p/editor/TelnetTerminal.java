package uk.ac.ic.doc.automed.p2p.editor;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A text terminal in an internal frame for one telnet session at a time: what the host sends is
 * appended to the text area, keys typed in it are sent to the host.
 */
public class TelnetTerminal {

	/**
	 * There is one terminal and at most one session per program. connect and disconnect change
	 * these under the class lock. The reader thread, print and send use them without it.
	 */
	private static JTextArea area;
	private static JInternalFrame frame;
	private static TelnetClient client;
	private static OutputStream out;

	private TelnetTerminal() {
	}

	/**
	 * The terminal's frame (one per program).
	 *
	 * @param owner not used
	 * @param closable whether the frame can be closed
	 */
	public static synchronized JInternalFrame createInternalTerminal(Object owner, boolean closable) {
		// The frame is built only on the first call. Later calls ignore closable.
		if (frame == null) {
			area = new JTextArea(24, 80);
			area.setFont(new Font("Monospaced", Font.PLAIN, 12));
			area.setBackground(Color.BLACK);
			area.setForeground(Color.GREEN);
			area.setCaretColor(Color.GREEN);
			area.setEditable(false);
			area.setFocusable(true);
			area.addKeyListener(new KeyAdapter() {
				public void keyTyped(KeyEvent e) {
					send(e.getKeyChar());
				}
			});
			frame = new JInternalFrame("Telnet", true, closable, true, true);
			frame.getContentPane().add(new JScrollPane(area));
			frame.pack();
			frame.setVisible(true);
		}
		return frame;
	}

	/**
	 * Opens a session to host:port; what the host sends appears in the terminal.
	 */
	public static synchronized void connect(String host, int port) {
		// The area is made to exist so that the messages below are shown. Any previous session is
		// closed first.
		createInternalTerminal(null, false);
		disconnect();
		try {
			client = new TelnetClient();
			client.connect(host, port);
			out = client.getOutputStream();
			final InputStream in = client.getInputStream();
			// The reader keeps its own session. Once a newer connect has replaced it, it no longer
			// prints "connection closed".
			final TelnetClient session = client;
			print("[connected to " + host + ":" + port + "]\n");
			Thread reader = new Thread("telnet reader " + host + ":" + port) {
				public void run() {
					byte[] buf = new byte[1024];
					try {
						int n;
						while ((n = in.read(buf)) >= 0) print(new String(buf, 0, n));
					} catch (Exception ex) {
						// the session was closed
					}
					if (session == client) print("\n[connection closed]\n");
				}
			};
			// A daemon thread, so an open session does not keep the JVM running.
			reader.setDaemon(true);
			reader.start();
			area.requestFocusInWindow();
		} catch (Exception ex) {
			client = null;
			out = null;
			print("[failed to connect to " + host + ":" + port + ": " + ex.getMessage() + "]\n");
		}
	}

	/**
	 * Closes the session, if one is open.
	 */
	public static synchronized void disconnect() {
		if (client != null) {
			try {
				client.disconnect();
			} catch (Exception ex) {
				// already closed
			}
			client = null;
			out = null;
			print("[disconnected]\n");
		}
	}

	private static void send(char c) {
		// out is read once, because disconnect may set it to null while a key is being sent.
		OutputStream o = out;
		if (o == null) return;
		try {
			// Enter is sent as CR LF, the telnet line end.
			if (c == '\n') o.write("\r\n".getBytes());
			else o.write(String.valueOf(c).getBytes());
			o.flush();
		} catch (Exception ex) {
			print("[send failed: " + ex.getMessage() + "]\n");
		}
	}

	private static void print(final String s) {
		// Output before the terminal exists is dropped. The append runs on the Swing event thread
		// because the reader thread calls this method too.
		if (area == null) return;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				area.append(s);
				area.setCaretPosition(area.getDocument().getLength());
			}
		});
	}
}
