/*
 * Applies one BAV transformation element to a schema: applyTransformation picks the operation from
 * the element's "type" attribute, each operation method reads its child elements, and the work
 * goes to the relational helper when the "model" attribute starts with "sql" or to the XMLDSS
 * helper when it starts with "xmldss". Each method returns the schema the helper returns. The two
 * name maps live as long as this object, so every XMLDSS add, extend, delete and contract sees
 * entries left by earlier calls; add and extend pass them source-to-target first, while delete and
 * contract pass them in the reverse order.
 */
package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.reps.Schema;

public class PathwayGeneratorBAV {

	/**
	 * Both helpers are created once per instance; only the XMLDSS one is given the name maps.
	 */
	PathwayGeneratorBAVRelational ptr = new PathwayGeneratorBAVRelational();
	PathwayGeneratorXMLDSSUtility ptx = new PathwayGeneratorXMLDSSUtility();

	/**
	 * Raw maps handed to the XMLDSS helper on each call; this class never reads or clears them
	 * itself.
	 */
	Map sourceTargetNameMap = new HashMap();
	Map targetSourceNameMap = new HashMap();
	
	Logger logger = QProcLogger.getLogger();

	protected PathwayGeneratorBAV() {}

	protected Schema applyTransformation(
			Schema s, 
			Element transformation,
			boolean justChecking) 
	throws Exception 
	{
		// A missing or unknown "type" matches none of the five names and is thrown as unsupported.
		String type = transformation.getAttribute("type");
		if (type.equals("rename")) return applyRenameTransformation(
				s, transformation, justChecking);
		if (type.equals("add")) return applyAddTransformation(
				s, transformation, justChecking);
		if (type.equals("extend")) return applyExtendTransformation(
				s, transformation, justChecking);
		if (type.equals("delete")) return applyDeleteTransformation(
				s, transformation, justChecking);
		if (type.equals("contract")) return applyContractTransformation(
				s, transformation, justChecking);
		throw new Exception("Unsupported operation: " + type);
	}

	protected Schema applyRenameTransformation(Schema s, Element transformation,
			boolean justChecking) throws Exception {
		logger.info("Starting AutoMed rename transformation");
		Schema newS = null;
		String model = transformation.getAttribute("model");
		// Only the first "oldName" and "newName" descendants are read, trimmed; if either is
		// absent, item(0) is null and the call throws a NullPointerException.
		String oldName = transformation.getElementsByTagName(
				"oldName").item(0).getTextContent().trim();
		String newName = transformation.getElementsByTagName(
				"newName").item(0).getTextContent().trim();
		// The prefix test accepts any model name beginning with "sql" or "xmldss"; anything else
		// throws.
		if (model.startsWith("sql"))
			newS = ptr.applyRenameTransformation(s, oldName, newName, justChecking);
		else if (model.startsWith("xmldss"))
			newS = ptx.applyRenameTransformation(s, oldName, newName, justChecking);
		else throw new Exception("Unsupported data model for rename transformation: " + model);
		return newS;
	}

	protected Schema applyAddTransformation( Schema s,
			Element transformation, boolean justChecking)
	throws Exception 
	{
		logger.info("Starting AutoMed add transformation");
		Schema newS = null;
		String model = transformation.getAttribute("model");
		String name = transformation.getElementsByTagName(
				"name").item(0).getTextContent().trim();
		// The relational branch gets no name maps, so only the XMLDSS branch records anything in
		// them.
		String query = transformation.getElementsByTagName(
				"query").item(0).getTextContent().trim();
		if (model.startsWith("sql"))
			newS = ptr.applyAddTransformation(s, name, query, justChecking);
		else if (model.startsWith("xmldss"))
			newS = ptx.applyAddTransformation(s, name, query, justChecking, sourceTargetNameMap, targetSourceNameMap);
		else throw new Exception("Unsupported data model for rename transformation: " + model);
		return newS;
	}

	protected Schema applyExtendTransformation( Schema s,
			Element transformation, boolean justChecking)
	throws Exception 
	{
		logger.info("Starting AutoMed extend transformation");
		Schema newS = null;
		String model = transformation.getAttribute("model");
		String name = transformation.getElementsByTagName(
				"name").item(0).getTextContent().trim();
		String upper = transformation.getElementsByTagName(
				"upper").item(0).getTextContent().trim();
		String lower = transformation.getElementsByTagName(
				"lower").item(0).getTextContent().trim();
		// Extend has no query element; the query is built from the bounds, so lower "Void" and
		// upper "Any" give "Range (Void) (Any)".
		String query = "Range (" + lower + ") (" + upper + ")";
		if (model.startsWith("sql"))
			newS = ptr.applyExtendTransformation(s, name, query, justChecking);
		else if (model.startsWith("xmldss"))
			newS = ptx.applyExtendTransformation(s, name, query, justChecking, sourceTargetNameMap, targetSourceNameMap);
		else throw new Exception("Unsupported data model for rename transformation: " + model);
		return newS;
	}

	protected Schema applyDeleteTransformation( Schema s,
			Element transformation, boolean justChecking)
	throws Exception 
	{
		logger.info("Starting AutoMed delete transformation");
		Schema newS = null;
		String model = transformation.getAttribute("model");
		String name = transformation.getElementsByTagName(
				"name").item(0).getTextContent().trim();
		String query = transformation.getElementsByTagName(
				"query").item(0).getTextContent().trim();
		// The maps go to the XMLDSS helper target-to-source first, the reverse of add and extend.
		if (model.startsWith("sql"))
			newS = ptr.applyDeleteTransformation(s, name, query, justChecking);
		else if (model.startsWith("xmldss"))
			newS = ptx.applyDeleteTransformation(s, name, query, justChecking, targetSourceNameMap, sourceTargetNameMap);
		else throw new Exception("Unsupported data model for rename transformation: " + model);
		return newS;
	}

	protected Schema applyContractTransformation( Schema s,
			Element transformation, boolean justChecking)
	throws Exception 
	{
		logger.info("Starting AutoMed contract transformation");
		Schema newS = null;
		String model = transformation.getAttribute("model");
		String name = transformation.getElementsByTagName(
				"name").item(0).getTextContent().trim();
		String upper = transformation.getElementsByTagName(
				"upper").item(0).getTextContent().trim();
		String lower = transformation.getElementsByTagName(
				"lower").item(0).getTextContent().trim();
		// Built as in extend, with the maps passed in delete's order.
		String query = "Range (" + lower + ") (" + upper + ")";
		if (model.startsWith("sql"))
			newS = ptr.applyContractTransformation(s, name, query, justChecking);
		else if (model.startsWith("xmldss"))
			newS = ptx.applyContractTransformation(s, name, query, justChecking, targetSourceNameMap, sourceTargetNameMap);
		else throw new Exception("Unsupported data model for rename transformation: " + model);
		return newS;
	}

}
