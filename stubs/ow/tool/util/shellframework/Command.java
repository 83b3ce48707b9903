// Stand-in for Overlay Weaver's ow.tool.util.shellframework.Command, which no registry serves: a
// shell command. execute returns true when the shell session should end.
package ow.tool.util.shellframework;

public interface Command {
	String[] getNames();

	String getHelp();

	boolean execute(ShellContext context);
}
