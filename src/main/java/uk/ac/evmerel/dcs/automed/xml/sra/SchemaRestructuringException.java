package uk.ac.evmerel.dcs.automed.xml.sra;

import uk.ac.evmerel.dcs.automed.xml.XMLException;

/**
 * An exception resulting from a problem encountered during the schema restructuring phase
 * of data integration.
 */
public class SchemaRestructuringException  extends XMLException{
	
 /**
  * Both constructors hand only the message to XMLException.
  */
 public SchemaRestructuringException (
		 String msg
                                     ){
		 super(msg);
	 }
	 
	 public SchemaRestructuringException(
			 String msg,
			 Exception e)
		 {
		 super(msg);
	}
}
