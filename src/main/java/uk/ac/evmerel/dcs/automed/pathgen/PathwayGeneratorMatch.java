/*
 * Applies a match item to a schema: it counts the item's sourceConstruct and targetConstruct
 * children, picks one of four shapes from the counts, and hands the elements to the relational or
 * XMLDSS helper according to the item's "model" attribute. Each shape method returns the schema
 * its helper returns, and any error is thrown on.
 */
package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.List;

import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.xml.utilities.XMLUtilities;
import uk.ac.ic.doc.automed.reps.Schema;

public class PathwayGeneratorMatch {

	/**
	 * Both helpers are created once per instance and kept for every item it handles.
	 */
	PathwayGeneratorMatchRelational ptr = new PathwayGeneratorMatchRelational();
	PathwayGeneratorMatchXMLDSS ptx = new PathwayGeneratorMatchXMLDSS();

	protected PathwayGeneratorMatch() {}

	protected Schema applyTransformation(
			Schema s, 
			Element transformation,
			boolean justChecking) 
	throws Exception 
	{
		String model = transformation.getAttribute("model");

		List sourceConstructs = XMLUtilities.getElementChildren(transformation, "sourceConstruct");
		List targetConstructs = XMLUtilities.getElementChildren(transformation, "targetConstruct");

		// Counts pick the shape: one source and three targets is one-to-many, two sources and two
		// targets many-to-many; an item with no source or no target construct reaches the final
		// throw, which reports both counts.
		if (sourceConstructs.size()==1 && targetConstructs.size()==1)
			return applyOne2OneTransformation(s, (Element)sourceConstructs.get(0), (Element)targetConstructs.get(0), model, justChecking);
		else if (sourceConstructs.size()==1 && targetConstructs.size()>1)
			return applyOne2ManyTransformation(s, (Element)sourceConstructs.get(0), targetConstructs, model, justChecking);
		else if (sourceConstructs.size()>1 && targetConstructs.size()==1)
			return applyMany2OneTransformation(s, sourceConstructs, (Element)targetConstructs.get(0), model, justChecking);
		else if (sourceConstructs.size()>1 && targetConstructs.size()>1)
			return applyMany2ManyTransformation(s, sourceConstructs, targetConstructs, model, justChecking);
		else throw new Exception("Source constructs: " + sourceConstructs.size() + ", target constructs: " + targetConstructs.size());
	}

	
	protected Schema applyOne2OneTransformation( Schema s,
			Element sourceConstruct, Element targetConstruct, String model,
			boolean justChecking) throws Exception 
	{
		// Unlike the BAV dispatch, the model must equal "sql" or "xmldss" exactly, so a name such
		// as "sql2" is rejected here.
		if (model.equals("sql"))
			return ptr.applyOne2OneTransformation(s, sourceConstruct, targetConstruct, justChecking);
		else if (model.equals("xmldss"))
			return ptx.applyOne2OneTransformation(s, sourceConstruct, targetConstruct, justChecking);
		else throw new Exception("Unsupported data model for 1-1 match: " + model);
	}

	protected Schema applyOne2ManyTransformation( Schema s,
			Element sourceConstruct, List targetConstructs, String model,
			boolean justChecking) throws Exception 
	{
		// Same model test as the one-to-one case; only the error message names the shape.
		if (model.equals("sql"))
			return ptr.applyOne2ManyTransformation(s, sourceConstruct, targetConstructs, justChecking);
		else if (model.equals("xmldss"))
			return ptx.applyOne2ManyTransformation(s, sourceConstruct, targetConstructs, justChecking);
		else throw new Exception("Unsupported data model for 1-n match: " + model);
	}

	protected Schema applyMany2OneTransformation( Schema s,
			List sourceConstructs, Element targetConstruct, String model,
			boolean justChecking) throws Exception 
	{
		// The source list is passed whole; how each element is handled is left to the helper.
		if (model.equals("sql"))
			return ptr.applyMany2OneTransformation(s, sourceConstructs, targetConstruct, justChecking);
		else if (model.equals("xmldss"))
			return ptx.applyMany2OneTransformation(s, sourceConstructs, targetConstruct, justChecking);
		else throw new Exception("Unsupported data model for n-1 match: " + model);
	}

	protected Schema applyMany2ManyTransformation( Schema s,
			List sourceConstructs, List targetConstructs, String model,
			boolean justChecking) throws Exception 
	{
		if (model.equals("sql"))
			return ptr.applyMany2ManyTransformation(s, sourceConstructs, targetConstructs, justChecking);
		else if (model.equals("xmldss"))
			return ptx.applyMany2ManyTransformation(s, sourceConstructs, targetConstructs, justChecking);
		else throw new Exception("Unsupported data model for n-m match: " + model);
	}


}
