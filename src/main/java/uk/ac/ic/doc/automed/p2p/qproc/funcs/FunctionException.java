/*
 * Checked error raised when function arguments are missing, miscounted or mistyped.
 */
package uk.ac.ic.doc.automed.p2p.qproc.funcs;

import uk.ac.ic.doc.automed.AutoMedException;

public class FunctionException extends AutoMedException {

	public FunctionException(String msg, Throwable t) {
		super(msg, t);
	}

	public FunctionException(String msg) {
		this(msg,null);
	}
	
}
