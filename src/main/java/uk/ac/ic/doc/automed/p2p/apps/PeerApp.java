package uk.ac.ic.doc.automed.p2p.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

import uk.ac.ic.doc.automed.AutoMedException;

/**
 * Starts the peer named by its peer id with the options of its row in the peers file: peers.csv
 * in the working directory, else the one shipped with the program. Usage: PeerApp &lt;peer id&gt;
 */
public class PeerApp extends MainApp {

	public static final String PEERS_FILE = "peers.csv";

	public CommandLine readP2POptions(Options existingOpts, String pid)
	throws AutoMedException {
		try {
			File f = new File(PEERS_FILE);
			// A peers.csv in the working directory takes precedence over the one shipped with the
			// program.
			InputStream in = f.exists() ? new FileInputStream(f) : PeerApp.class.getResourceAsStream("/" + PEERS_FILE);
			try {
				return readP2POptions(existingOpts, pid, in);
			} finally {
				// The stream is closed whether or not reading the options succeeds.
				in.close();
			}
		} catch (java.io.IOException ex) {
			throw new AutoMedException("Failed to read " + PEERS_FILE, ex);
		}
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("Usage: PeerApp <peer id>");
			System.exit(1);
		}
		PeerApp app = new PeerApp();
		try {
			app.startApp(args[0]);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.exit(1);
		}
		// Reached only when startApp succeeded. System.exit ends the JVM once the shell returns,
		// even though peer threads still run.
		app.startShell();
		System.exit(0);
	}
}
