/*
 * Message-only error raised when the optimiser cannot find a starting solution.
 */
package uk.ac.ic.doc.automed.p2p.qproc.optimise;

import uk.ac.ic.doc.automed.AutoMedException;

public class OptimisationException extends AutoMedException
{
   public OptimisationException (String msg)
   {
   	   super(msg);
   }
}
