package uk.ac.ic.doc.automed.p2p.qproc.operator;

/**
 *  This interface defines an integration operator used for generating an
 *  execution plan of the target as well as selecting target components (e.g. source)  
 *  that will be involved in the query planning process.
 */
public interface PlanOperator{

    /**
     * Method to apply the operator to the inputs
     * @param objects the values of the parameters
     * @return the output of the operator application
     * @exception OperatorException if there is a problem while performing the operator application
     */
    Object perform(Object[] objects) throws OperatorException;
}
