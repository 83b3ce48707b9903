package uk.ac.evmerel.dcs.automed.xml.sra;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Document;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * <p>
 * An abstract superclass of those initialisation classes
 * that construct the tables required by a SchemaRestructuringAlgorithm object.
 * </p>
 */
public abstract class SRAInitialisation
{
	
	/**
	 * Subclasses that declare their own logger field hide this one. The helpers below take the
	 * logger as a parameter.
	 */
	protected Logger logger = QProcLogger.getLogger();
	
	/**
	 * Constructs a new SRAInitialisation object.
	 */
	SRAInitialisation()
	{
		
	}
	
	/**
	 * Initialise the SRA.
	 * @param sra the SRA instance
	 * @param sourceSchemaEl the source schema
	 * @param sourceUIDXMLDSS the data source instance for the source schema
	 * @param targetSchemaEl the target schema
	 * @param targetUIDXMLDSS the data source instance for the target schema
	 * @param cardinalitiesFile the document holding the cardinalities
	 * @param mappingsFile the mappings document
	 * @throws SchemaRestructuringException
	 */
	abstract void initialise(SchemaRestructuringAlgorithm sra, 
			 				 Schema sourceSchemaEl,
			 				 Document sourceUIDXMLDSS,
			 				 Schema targetSchemaEl,
			 				 Document targetUIDXMLDSS,
			 				 Document cardinalitiesFile,
			 				 Document mappingsFile) 
		throws SchemaRestructuringException;
	
	
	/**
	 * Populates Table I.
	 * @param uidDocument the document representing the schemas UIDs
	 * @param table1 the hashtable I
	 * @param table2 the hashtable II 
	 */
	abstract void populateTablesI(Document uidDocument, Map table1, Map table2);
	
	/**
	 * Methods that populate Table III and IV.
	 * @param sra the SRA instance
	 * @param initialMappingsSources (A->B) the mappings source
	 */
	abstract void populateTablesIIIandIV(SchemaRestructuringAlgorithm sra, Document initialMappingsSources);
	
	/**
	 * Methods that populate Tables II.
	 * @param source the source uid document
	 * @param target the target uid document
	 * @param table1 the hashtable I 
	 * @param table2 the hashtable II 
	 * @param table3 the hashtable III 
	 * @param table4 the hashtable IV 
	 */
	abstract void populateTablesII(Document source, Document target, Map table1, Map table2, Map table3, Map table4);
	
	
	/**
	 * Helper method show contents of a hashmap.
	 * @param m a hashtable to print
	 * @param mName the name of the printed table
	 * @param logger a logger
	 */
	void showHashMap(Map m, String mName, Logger logger)
	{
		// Every entry is iterated even when FINEST is not logged. A List value prints one RHS line
		// per element; any other value prints via toString.
		logger.finest("[SRAUtility] ----------------------");
		logger.finest("[SRAUtility] ---- " + mName + " ----");
		Iterator it = m.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			logger.finest("[SRAUtility] LHS: " + e.getKey());
			Object o = e.getValue();
			if (o instanceof List)
			{
				List l = (List)o;
				for (int i=0; i<l.size(); i++)
					logger.finest("[SRAUtility]   RHS:" + l.get(i));
			}
			else logger.finest("[SRAUtility]   RHS:" + o);
		}
		logger.finest("[SRAUtility] ----------------------");
	}

	
	/**
	 * Helper method to show contents of a hashmap, in particular Table II in the SRA;
	 * used for debugging.
	 * 
	 * @param m
	 *            a hashtable to print
	 * @param mName
	 *            the name of the printed table
	 * @param logger
	 *            a logger
	 */
	void showSRANLMIHashMap(Map m, String mName, Logger logger)
	{
		// Values must be SRAElementRelMappingItem or a List of them; any other value throws
		// ClassCastException.
		logger.finest("[SRAUtility] ----------------------");
		logger.finest("[SRAUtility] ---- " + mName + " ----");
		Iterator it = m.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry e = (Map.Entry)it.next();
			logger.finest("[SRAUtility] LHS: " + e.getKey());
			Object o = e.getValue();
			if (o instanceof List)
			{
				List l = (List)o;
				for (int i=0; i<l.size(); i++)
				{
					// A separator goes between items of the same key only, not before the first
					// one.
					if (i>0)   // if this not the first element of the list, then also print a line
						logger.finest("[SRAUtility] ----------------------");
					SRAElementRelMappingItem nlmi =  (SRAElementRelMappingItem)l.get(i);
					// and print out the values
					logger.finest("[SRAUtility]   RHS: Path type: " + nlmi.getTargetPathType());
					logger.finest("[SRAUtility]   RHS: GUP: " + nlmi.getTargetPathGoingUp());
					logger.finest("[SRAUtility]   RHS: GDP: " + nlmi.getTargetPathGoingDown());
					logger.finest("[SRAUtility]   RHS: Source Parent: " + nlmi.getSourceParentSLI());
					logger.finest("[SRAUtility]   RHS: Source Child: " + nlmi.getSourceChildSLI());
				}
			}
			else 
			{
				// we have a simple mapping; print out the values
				SRAElementRelMappingItem nlmi =  (SRAElementRelMappingItem)o;
				// Same fields as the list case, for a key mapped to a single item.
				logger.finest("[SRAUtility]   RHS: Path type: " + nlmi.getTargetPathType());
				logger.finest("[SRAUtility]   RHS: GUP: " + nlmi.getTargetPathGoingUp());
				logger.finest("[SRAUtility]   RHS: GDP: " + nlmi.getTargetPathGoingDown());
				logger.finest("[SRAUtility]   RHS: Source Parent: " + nlmi.getSourceParentSLI());
				logger.finest("[SRAUtility]   RHS: Source Child: " + nlmi.getSourceChildSLI());
			}
		}
		logger.finest("[SRAUtility] ----------------------");
	}

}
