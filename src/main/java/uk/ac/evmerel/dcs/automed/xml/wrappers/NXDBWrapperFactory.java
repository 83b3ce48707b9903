package uk.ac.evmerel.dcs.automed.xml.wrappers;

import uk.ac.ic.doc.automed.wrappers.AutoMedWrapper;

public abstract class NXDBWrapperFactory extends XMLWrapperFactory
{	
	/**
	 * Populates the schema of the wrapper: derives the XMLDSS from the NXDB
	 * wrapper, then inserts the XMLDSS into AutoMed.
	 */
	protected void populateSchema(AutoMedWrapper wrapper)
	{
		try
		{
			// The cast is inside the try, so a wrapper that is not an NXDBWrapper is reported as
			// an XMLDSS error.
			XMLDSSNXDB.getXMLDSSNXDB((NXDBWrapper)wrapper, (XMLWrapperFactory)wrapper.getAutoMedWrapperFactory());
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException("Error getting XMLDSS");
		}
		
		// Runs between derivation and insertion, so the model is populated before the XMLDSS is
		// inserted.
		getModel();//this is where the model is populated.
		
		try 
		{
			insertXMLDSS((XMLWrapper)wrapper);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Error inserting XMLDSS");
		}
	}
	
	

}
