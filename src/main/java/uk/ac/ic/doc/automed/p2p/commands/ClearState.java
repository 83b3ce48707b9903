/*
 * Shell command whose only effect is QPlannerFactory.clear; it reads no arguments and writes only
 * error text.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;

import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

import uk.ac.ic.doc.automed.p2p.Peer;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerFactory;
import uk.ac.ic.doc.automed.p2p.son.dht.AutoMedDHTImpl;

/** 
 * Example Usage:
 * [automed] clearstate
 * 
 * Clears the query planner state, to start a new query.
 *
 */
public class ClearState implements Command {
	
    private static final String[] NAMES = {"clearstate"};

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "[automed] clearstate";
    }

    public boolean execute(ShellContext context) {
        AutoMedDHTImpl odht = (AutoMedDHTImpl) context.getOpaqueData();
        PrintStream out = context.getOutputStream();
        String[] args = context.getArguments();

        StringBuilder sb = new StringBuilder();
        
        // Exceptions are caught and written as class name and message; a successful run prints
        // nothing, so silence means the state was cleared.
        try {
        	Peer p = (Peer) Peer.getAutoMedPeer();
        	clearQueryState();
        } catch (Exception ex) {
        	sb.append("Exception " + ex.getClass().getName() + ":  " + ex.getMessage());
        }
        
        out.print(sb);
        out.flush();
        return false;
	}
    
    private void clearQueryState()
    {
    	QPlannerFactory.clear();
    }
}
