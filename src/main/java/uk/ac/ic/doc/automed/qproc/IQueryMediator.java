package uk.ac.ic.doc.automed.qproc;

/**
 * This is the interface which must be implemented by the query mediator.<br>
 * <br> <i>
 *  It declares no methods.
 * <i> 
 * 
 */
public interface IQueryMediator {
	
}
