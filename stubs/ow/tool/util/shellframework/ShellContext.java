// Stand-in for Overlay Weaver's ow.tool.util.shellframework.ShellContext, which no registry
// serves: what a command sees of the shell that runs it.
package ow.tool.util.shellframework;

import java.io.PrintStream;

public final class ShellContext {
	private final ShellServer shellServer;
	private final Shell shell;
	private final Object opaqueData;
	private final PrintStream out;
	private final String command;
	private final String[] arguments;
	private final boolean interactive;

	ShellContext(ShellServer shellServer, Shell shell, Object opaqueData, PrintStream out, String command,
		String[] arguments, boolean interactive) {
		this.shellServer = shellServer;
		this.shell = shell;
		this.opaqueData = opaqueData;
		this.out = out;
		this.command = command;
		this.arguments = arguments;
		this.interactive = interactive;
	}

	public ShellServer getShellServer() {
		return shellServer;
	}

	public Shell getShell() {
		return shell;
	}

	public Object getOpaqueData() {
		return opaqueData;
	}

	public PrintStream getOutputStream() {
		return out;
	}

	public String getCommand() {
		return command;
	}

	public String[] getArguments() {
		return arguments;
	}

	public boolean isInteractive() {
		return interactive;
	}
}
