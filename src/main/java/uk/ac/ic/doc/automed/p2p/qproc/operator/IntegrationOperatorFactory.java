package uk.ac.ic.doc.automed.p2p.qproc.operator;

import java.lang.reflect.Constructor;
import java.util.Map;

import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QueryPlannerResult;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

/**
 * This class is a factory class for creating 
 * integration operator instances.
 */
public class IntegrationOperatorFactory{
		
	//array of integration operator and names
    private static Object[][] OPERATORS=new Object[][]{};
    /**
     * Names cache, built from OPERATORS on the first call to getNames.
     */
    private static String[] names;
        
	private IntegrationOperatorFactory()
    {     
    }
    
    /**
     * Get all operator names in string
     * @return all operator names
     */
    public static String[] getNames(){
        // Built only once, so OPERATORS must be complete before the first call.
        if(names==null){
            names=new String[OPERATORS.length];
            for (int i=0; i<names.length; i++){
                Object[] optDef=OPERATORS[i];
                names[i]=(String)optDef[0];
            }
        }    
    	// The cached array itself is returned, so a caller that changes its entries changes what
    	// later callers see.
    	return names;
    }
    
    public static String getDefaultOperator(){
    	return null;
    }
    
    /**
     * Method to instantiate the query processing operator
     * given its name, a query tree and a join map as input
     * @param name the operator's name
     * @param qtree the query tree to be processed
     * @param jMap the join map
     * @return the operator instance
     */
	public static PlanOperator getInstance(String name, GTree qtree, Map jMap) throws NotFoundException
    {
		//get a reference to the class of the operator
		for(int i=0; i<OPERATORS.length; i++)
        {
			Object[] optDef=OPERATORS[i];
			// Each OPERATORS row is {name, Class}; a row whose name is null throws
			// NullPointerException here.
			if(optDef[0].equals(name))
			{
				Class cls=(Class)optDef[1];
				try{
					// The operator class needs a public constructor taking (GTree, Map);
					// getConstructor finds public constructors only.
					Constructor constructor=cls.getConstructor(new Class[]{GTree.class, Map.class});
					PlanOperator opt=(PlanOperator)constructor.newInstance(new Object[]{qtree, jMap});
					return opt;
				}catch(Exception ex)
				{
					ex.printStackTrace();
					// Any reflection failure, including an exception thrown inside the
					// constructor, is reported as NotFoundException after its stack trace is
					// printed.
					throw new NotFoundException("Could not instantiate class "+cls);
				}
			}
		}
		// An unknown name gives null rather than an exception, so callers must check the result.
		return null;
	}
    
    /**
     * Method to instantiate the query processing operator
     * given its name and a query planner result as input
     * @param name the operator's name
     * @param qpresult the query planner result to be processed
     * @return the operator instance
     */
	public static PlanOperator getInstance(String name, QueryPlannerResult qpresult) throws NotFoundException
    {
		//get a reference to the class of the operator
		for(int i=0; i<OPERATORS.length; i++)
        {
			Object[] optDef=OPERATORS[i];
			if(optDef[0].equals(name))
			{
				Class cls=(Class)optDef[1];
				try{
					// Same lookup as above, but the operator class needs a public constructor
					// taking a QueryPlannerResult.
					Constructor constructor=cls.getConstructor(new Class[]{QueryPlannerResult.class});
					PlanOperator opt=(PlanOperator)constructor.newInstance(new Object[]{qpresult});
					return opt;
				}catch(Exception ex)
				{
					ex.printStackTrace();
					throw new NotFoundException("Could not instantiate class "+cls);
				}
			}
		}
		return null;
	}

 }
