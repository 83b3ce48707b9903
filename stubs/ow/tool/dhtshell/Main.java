// Stand-in for Overlay Weaver's DHT shell program ow.tool.dhtshell.Main (releases before 0.10),
// which no registry serves. start runs init and then the shell it returns on standard input;
// initialize makes the DHT from the command-line options and joins the overlay through the
// contact given as positional arguments (host [port], or host:port).
package ow.tool.dhtshell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;
import ow.id.ID;
import ow.messaging.util.AccessController;
import ow.messaging.util.MessagingUtility;
import ow.tool.dhtshell.commands.ClearCommand;
import ow.tool.dhtshell.commands.HaltCommand;
import ow.tool.dhtshell.commands.HelpCommand;
import ow.tool.dhtshell.commands.InitCommand;
import ow.tool.dhtshell.commands.PutCommand;
import ow.tool.dhtshell.commands.QuitCommand;
import ow.tool.dhtshell.commands.RemoveCommand;
import ow.tool.dhtshell.commands.ResumeCommand;
import ow.tool.dhtshell.commands.StatusCommand;
import ow.tool.dhtshell.commands.SuspendCommand;
import ow.tool.util.shellframework.Interruptible;
import ow.tool.util.shellframework.Shell;
import ow.tool.util.shellframework.ShellServer;

public class Main implements Interruptible {
	private static final Class[] COMMANDS = {InitCommand.class, PutCommand.class, RemoveCommand.class,
		StatusCommand.class, HelpCommand.class, QuitCommand.class, HaltCommand.class, ClearCommand.class,
		SuspendCommand.class, ResumeCommand.class};

	/** The thread that runs start; halt interrupts it. */
	protected Thread mainThread;

	protected Options getInitialOptions() {
		Options o = new Options();
		o.addOption("h", "help", false, "print help");
		o.addOption("d", "directory", true, "working directory");
		o.addOption("i", "id", true, "self ID (hex)");
		o.addOption("m", "statcollector", true, "stat collector host:port");
		o.addOption("t", "transport", true, "messaging transport: UDP | TCP");
		o.addOption("a", "algorithm", true, "routing algorithm");
		o.addOption("r", "routingstyle", true, "routing style: Iterative | Recursive");
		return o;
	}

	protected Options getDHTOptions() {
		Options o = getInitialOptions();
		o.addOption("s", "selfaddress", true, "self address host[:port]");
		o.addOption("N", "no-upnp", false, "disable UPnP address port mapping");
		o.addOption("p", "port", true, "shell port");
		o.addOption("A", "acl", true, "access control list file");
		o.addOption("n", "disablestdin", false, "disable standard input");
		return o;
	}

	/** Runs init and then the shell on standard input, if init gave one. */
	public void start(String[] args) {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		Shell stdioShell = init(args, in, System.out, true);
		if (stdioShell != null)
			stdioShell.run();
	}

	protected Shell init(String[] args, BufferedReader in, PrintStream out, boolean interactive) {
		mainThread = Thread.currentThread();
		try {
			CommandLine cmd = new GnuParser().parse(getDHTOptions(), args);
			DHT dht = initialize((short) 1, (short) 0, "owdhtshell", cmd, DHTFactory.getDefaultConfiguration());
			int port = cmd.hasOption('p') ? Integer.parseInt(cmd.getOptionValue('p')) : -1;
			AccessController ac = cmd.hasOption('A') ? new AccessController(cmd.getOptionValue('A')) : null;
			ShellServer shellServ = new ShellServer(COMMANDS, dht, port, ac);
			shellServ.addInterruptible(this);
			if (cmd.hasOption('n')) {
				try {
					Thread.sleep(Long.MAX_VALUE);
				} catch (InterruptedException e) {
				}
				return null;
			}
			return new Shell(in, out, shellServ, dht, interactive);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Makes the DHT from the options (-d -i -m -t -a -r -s -N) over the given configuration and
	 * joins through the contact in the positional arguments, if any.
	 */
	protected DHT initialize(short applicationID, short applicationVersion, String programName, CommandLine cmd,
		DHTConfiguration config) throws Exception {
		ID selfID = null;
		String v;
		if ((v = cmd.getOptionValue('d')) != null)
			config.setWorkingDirectory(v);
		if ((v = cmd.getOptionValue('i')) != null)
			selfID = ID.getID(v, 20);
		if ((v = cmd.getOptionValue('t')) != null)
			config.setMessagingTransport(v.toUpperCase());
		if ((v = cmd.getOptionValue('a')) != null)
			config.setRoutingAlgorithm(v);
		if ((v = cmd.getOptionValue('r')) != null)
			config.setRoutingStyle(v);
		if ((v = cmd.getOptionValue('s')) != null) {
			MessagingUtility.HostAndPort hp = MessagingUtility.parseHostnameAndPort(v, -1);
			config.setSelfAddress(hp.getHostName());
			if (hp.getPort() > 0)
				config.setSelfPort(hp.getPort());
		}
		if (cmd.hasOption('N'))
			config.setDoUPnPNATTraversal(false);

		DHT dht = DHTFactory.getDHT(applicationID, applicationVersion, config, selfID);

		if ((v = cmd.getOptionValue('m')) != null) {
			MessagingUtility.HostAndPort hp = MessagingUtility.parseHostnameAndPort(v);
			dht.setStatCollectorAddress(hp.getHostName(), hp.getPort());
		}
		System.out.println(programName + ": DHT " + config.getImplementationName() + " ("
			+ config.getRoutingAlgorithm() + ", " + config.getRoutingStyle() + ") on " + dht.getSelfIDAddressPair());

		String[] rest = cmd.getArgs();
		if (rest != null && rest.length > 0) {
			String contact = rest[0];
			if (rest.length > 1)
				dht.joinOverlay(contact, Integer.parseInt(rest[1]));
			else
				dht.joinOverlay(contact);
			System.out.println(programName + ": joined the overlay through " + contact
				+ (rest.length > 1 ? ":" + rest[1] : ""));
		}
		return dht;
	}

	public void interrupt() {
		if (mainThread != null)
			mainThread.interrupt();
	}
}
