/*
 * Shell command that takes a workflow type and an integer feature id, echoes the feature id and
 * clears its two lowest bits.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.apps.MainApp;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;

/** 
 * Example Usage:
 * [automed] execp2p <wf-type> <feature-id>
 *
 */
public class ExecuteP2PFlowCommand implements Command
{
	private static final String[] NAMES = { "execp2p" };
	
	private MainApp app;
	
    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "[automed] execp2p <wf-type> <feature> <public-schema-name>";
    }

    public boolean execute(ShellContext context) {
        AutoMedDHTImpl odht = (AutoMedDHTImpl) context.getOpaqueData();
        PrintStream out = context.getOutputStream();
        String[] args = context.getArguments();
        // Both the type and the feature id are required; fewer than two arguments only print the
        // usage.
        if (args.length < 2) {
            out.print("usage: " + getHelp() + "\r\n");
            out.flush();
            return false;
        }

        StringBuilder sb = new StringBuilder();
        String wft = args[0];
        // parseInt sits outside the try block, so a non-numeric feature id throws out of execute
        // instead of being reported in the buffer.
        int fid = Integer.parseInt(args[1]);

        
        try {
        	
    		sb.append("feature:   ").append(fid).append("\r\n");
        	Peer p = (Peer) Peer.getAutoMedPeer();
        	
        	// clear the handled feature bits
        	if ((fid & 1) == 1) {
        		fid--;
        	}
        	if ((fid & 2) == 2) {
        		fid -= 2;
        	}
        } catch (Exception ex) {
        	sb.append("Exception " + ex.getClass().getName() + ":  " + ex.getMessage());
        	ex.printStackTrace();
        }
        out.print(sb);
        out.flush();
        return false;
	}
}
