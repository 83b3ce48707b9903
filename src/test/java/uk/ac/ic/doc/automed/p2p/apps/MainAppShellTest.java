/*
 * Starts a peer through MainApp from an in-memory peers file and talks to its shell server over a
 * socket, checking that help lists the commands. A second test checks how PeerApp.parseArgs treats
 * a literal null cell.
 */
package uk.ac.ic.doc.automed.p2p.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.junit.Test;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.AutoMedPeer;
import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.commands.ClearState;
import uk.ac.ic.doc.automed.p2p.commands.GetCommand;
import uk.ac.ic.doc.automed.p2p.commands.HistoryCommand;
import uk.ac.ic.doc.automed.p2p.commands.LocaldataCommand;
import uk.ac.ic.doc.automed.p2p.commands.QueryCommand;

/**
 * A peer started from its row of a peers file runs the shell server on the port of -p (-n: no
 * shell on standard input); a telnet-style client gets the shell's commands from "help".
 */
public class MainAppShellTest {

	/**
	 * Lets the system pick a free port, then closes the socket so the port can be given to the
	 * peer.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void shellServerAnswersOnItsPortWithTheCommands() throws Exception {
		int shellPort = freePort();
		// peer and DHT only (bits 1 and 2); the domain "nodsp" of p2pcfg-test.xml has no directory peer
		final String csv = "-aPid,-aT,-aW,-aH,-aF,-n,-s,-p\n"
				+ "sh,xml,3,nodsp_shell,p2pcfg-test.xml,,localhost:" + freePort() + "," + shellPort + "\n";
		// The override makes startApp read the CSV string above: a header row of option names,
		// then the row of peer sh, each cell holding the value of the option above it.
		final MainApp app = new MainApp() {
			public CommandLine readP2POptions(Options opts, String pid) throws AutoMedException {
				return readP2POptions(opts, pid, new ByteArrayInputStream(csv.getBytes()));
			}
		};
		// startApp uses the row whose -aPid is sh.
		app.startApp("sh");
		Thread shell = new Thread(app::startShell);
		// A daemon thread, so a shell that never returns cannot keep the test JVM alive.
		shell.setDaemon(true);
		shell.start();
		Socket s = null;
		// Up to 50 tries 100 ms apart, about five seconds, while the shell server starts
		// listening.
		for (int i = 0; s == null && i < 50; i++) {
			try {
				s = new Socket("localhost", shellPort);
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		try {
			// The read timeout makes a missing reply fail the test instead of hanging it.
			s.setSoTimeout(5000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
			// Uses CRLF line ends as a telnet client sends them; halt stops the shell after help
			// has printed.
			out.print("help\r\nhalt\r\n");
			out.flush();
			StringBuilder sb = new StringBuilder();
			String line;
			// Reads up to the halting line, so the collected text is the help output.
			while ((line = in.readLine()) != null && !line.startsWith("halting"))
				sb.append(line).append('\n');
			String help = sb.toString();
			String[] project = { new GetCommand().getHelp(), new LocaldataCommand().getHelp(),
					new QueryCommand().getHelp(), new HistoryCommand().getHelp(), new ClearState().getHelp() };
			for (int i = 0; i < project.length; i++)
				assertTrue(project[i] + " in\n" + help, help.contains(project[i] + "\n"));
			assertTrue(help, help.contains("put") && help.contains("status"));
		} finally {
			s.close();
			shell.join(5000);
			// The peer is looked up by nodsp_shell, the -aH value of the row.
			Peer p = (Peer) AutoMedPeer.getAutoMedPeer("nodsp_shell");
			if (p != null)
				p.shutdown();
		}
	}

	@Test
	public void aNullFirstOptionOfAPeersRowIsDroppedAndTheNextKept() throws Exception {
		Options opts = new Options();
		opts.addOption("a", true, "a");
		opts.addOption("b", true, "b");
		// In the row "null,x", the null cell of -a is dropped and -b still gets x.
		CommandLine[] rows = new PeerApp().parseArgs(null, opts, 0, 0, new ByteArrayInputStream("-a,-b\nnull,x\n".getBytes()));
		assertEquals("x", rows[0].getOptionValue("b"));
		assertFalse(rows[0].hasOption("a"));
	}
}
