// Stand-in for Overlay Weaver's ow.tool.util.shellframework.Interruptible, which no registry
// serves: something a halting shell server interrupts.
package ow.tool.util.shellframework;

public interface Interruptible {
	void interrupt();
}
