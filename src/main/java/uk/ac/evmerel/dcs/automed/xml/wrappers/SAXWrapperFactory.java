package uk.ac.evmerel.dcs.automed.xml.wrappers;

/**
 * Implements {@link XMLWrapperFactory XMLWrapperFactory} for the
 * SAX wrapper. Note that this constructor sets xmldssExtractionMethod
 * to be 2. This value is used in the super class to set up the XMLSchemaDom
 * which will hold the XMLDSS.
 */
public class SAXWrapperFactory extends XMLWrapperFactory {
	/**
	 * This runs after the superclass constructor, so only reads of the field made after
	 * construction see the value 2.
	 */
	public SAXWrapperFactory() {
		xmldssExtractionMethod = 2;
	}
}
