/*
 * Shell command that runs a test class by name through reflection. It loads the class, creates an
 * instance with its no-argument constructor, and calls its public Main(DHT, Object[]) method with
 * this node's DHT and the remaining words.
 */
package uk.ac.ic.doc.automed.p2p.commands;

import java.io.PrintStream;
import java.lang.reflect.Method;

import ow.dht.DHT;
import ow.tool.util.shellframework.Command;
import ow.tool.util.shellframework.ShellContext;

public class InvokeTestCommand implements Command {
    private static final String[] NAMES = { "invoketest" };

    public String[] getNames() {
        return NAMES;
    }

    public String getHelp() {
        return "invoketest <test class>";
    }

    public boolean execute(ShellContext context) {
        context.getShellServer();
        DHT dht = (DHT)context.getOpaqueData();
        PrintStream out = context.getOutputStream();
        String[] args = context.getArguments();
        if (args.length < 1)
        {
        	out.print("usage: " + getHelp() + "\r\n");
        	out.flush();
        	return false;
        }
        
        String cls = args[0];
        out.print("Running test " + cls + "\r\n" );
        
        StringBuffer sb = new StringBuffer();
        try {
        	Class clz = Class.forName(cls);
        	// getMethod finds only public methods, and the name must match "Main" with that
        	// capital letter.
        	Method main = clz.getMethod("Main", new Class[] {DHT.class, Object[].class});
        	Object o = clz.newInstance();//have to make sure class has a no-arg constructor
        	// prepare the arguments
        	String[] margs = null;
        	// Words after the class name become the argument array, so "invoketest a.B x y" passes
        	// {"x","y"}; with only the class name the array is null.
        	if (args.length > 1) {
        		margs = new String[args.length - 1];
        		for (int i = 0; i < args.length - 1; i++) {
        			margs[i] = args[i + 1];
        		}
        	}      	
        	main.invoke(o, new Object[] {dht, margs});
        } catch (Exception ex) {
        	// Any failure in loading, instantiation or the call itself is printed and summarised
        	// in the output.
        	ex.printStackTrace();
        	sb.append("Error running test class" + cls + ". Cause: " + ex.getMessage())
        		.append("\r\n");			
        }
        out.print(sb.toString());
		out.print("\r\n");
		out.flush();
        return false;
    }
}
