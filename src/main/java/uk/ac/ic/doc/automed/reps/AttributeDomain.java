package uk.ac.ic.doc.automed.reps;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ic.doc.automed.qproc.Range;
import uk.ac.ic.doc.automed.wrappers.AutoMedInteger;
import uk.ac.ic.doc.automed.wrappers.AutoMedType;

/***********************************************************************
 *           Class to handle domains for a specific attribute
 **********************************************************************/
public class AttributeDomain implements PersistentObject
{
	/**
	 * The persistent key is the attribute name alone, so two domains for the same attribute share
	 * a key.
	 */
	private String _attribute;
	private AutoMedType _lower;
	private AutoMedType _upper;
	private int _numRanges;
	
	/**
	 * Constructor
	 */
	public AttributeDomain(String attribute, int lower, int upper, int numRanges)
	{
		_attribute = attribute;
		_lower = new AutoMedInteger(lower, 32);
		_upper = new AutoMedInteger(upper, 32);
		_numRanges = numRanges;
	}
	
	public AttributeDomain(String attribute, Range rg, int numRanges)
	{
		_attribute = attribute;
		_lower = rg.getLower();
		_upper = rg.getUpper();
		_numRanges = numRanges;
	}

	/**
	 * @see uk.ac.ic.doc.automed.reps.PersistentObject#getKey()
	 */
	public PersistentKey getKey()
	{
		return new PersistentKey(_attribute, this.getClass()); 
	}

	/**
	 * @see uk.ac.ic.doc.automed.reps.PersistentObject#getPersistentAttributes()
	 */
	public Map getPersistentAttributes()
	{
		Map map = new HashMap();
		map.put("attribute", _attribute);
		// A bound is written only if it is numeric, and it is truncated to an int, so 7.9 is
		// stored as 7.
		String strlower = null;
		String strupper = null;
		if (_lower.isNumeric())
			strlower = (int)(_lower.doubleValue())+"";
		if (_upper.isNumeric())
			strupper = (int)(_upper.doubleValue())+"";
		if (strlower != null) map.put("lower", new Integer(strlower));
		if (strupper != null) map.put("upper", new Integer(strupper));
		map.put("numRanges", new Integer(_numRanges));
		
		return map;
	}
	
	/**
	 * This method constructs an AttributeDomain based on the contents of pa.
	 * The keys used in pa are as listed in the getPersistentAttributes method.
	 * An IllegalArgumentException is thrown if the construction of AttributeDomain is not successful.
	 * 
	 * @param pa A Map containing the values to be used to construct the AttributeDomain
	 * @return Returns the AttributeDomain that has been constructed
	 * @throws IllegalArgumentException
	 */
	public static AttributeDomain deserialise(Map pa) throws IllegalArgumentException
	{
		AttributeDomain ad = null;
		String attributeStr = (String)pa.get("attribute");
		// All four entries must be present as decimal strings such as "-5". If any is missing, or
		// any value fails to parse, IllegalArgumentException is thrown.
		String lowerStr = (String)pa.get("lower");
		String upperStr = (String)pa.get("upper");
		String numRangeStr = (String)pa.get("numRanges");
		
		// check for null values
		if (attributeStr != null && lowerStr != null && upperStr != null && numRangeStr != null)
		{
			try{
				int lower = Integer.parseInt(lowerStr);
				int upper = Integer.parseInt(upperStr);
				int numRanges = Integer.parseInt(numRangeStr);
			
				ad = new AttributeDomain(attributeStr, lower, upper, numRanges);
			}catch(NumberFormatException nfe)
			{
				throw new IllegalArgumentException("Failed to deserialise AttributeDomain due to "
								+nfe.getMessage());
			}
		}else
			throw new IllegalArgumentException("Failed to deserialise AttributeDomain because some required content elements are NULL");
		
		return ad;
	}
	
	public String toString()
	{
		return "[attribute,lower,upper,numRanges]=["+_attribute+","+_lower+","+_upper+","+_numRanges+"]";		
	}
}
