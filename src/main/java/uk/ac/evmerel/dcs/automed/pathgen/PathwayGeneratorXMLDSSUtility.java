package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.Map;
import java.util.logging.Logger;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.NotFoundException;
import uk.ac.ic.doc.automed.reps.Construct;
import uk.ac.ic.doc.automed.reps.Model;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * This class has the responsibility to apply different BAV primitives in the
 * XMLDSS data model
 * 
 */
public class PathwayGeneratorXMLDSSUtility {
	/**
	 * These are filled once by the static initializer. If the model or a construct is not found,
	 * the stack trace is printed and the field stays null.
	 */
	static Construct xmldssElement;
	static Construct xmldssAttribute;
	static Construct xmldssNestList;
	static Logger logger = QProcLogger.getLogger();
	
	static {
		getXMLDSSConstructs();
	}
	
	protected static void getXMLDSSConstructs() {
		try {
			Model xmldss = Model.getModel("xmldss");
			xmldssElement = xmldss.getConstruct("xmlElement");
			xmldssAttribute = xmldss.getConstruct("xmlAttribute");
			xmldssNestList = xmldss.getConstruct("xmlElementRel");
		} catch (NotFoundException e1) {
			e1.printStackTrace();
		}
	}
	
	protected static Schema applyRenameTransformation(Schema s, String oldName,
			String newName, boolean justChecking) throws Exception {
		SchemaObject so = s.getSchemaObject(oldName);
		// Construct types are compared by identity with the objects obtained from the "xmldss"
		// model.
		if (so.getConstruct() == xmldssElement)
			return s.applyRenameTransformation(so, new Object[] { newName });
		else if (so.getConstruct() == xmldssAttribute) {
			// The owning element is derived from the old scheme, so "<<e,a>>" looks up "<<e>>".
			SchemaObject elementSO = s.getSchemaObject(oldName.substring(0,
					oldName.indexOf(',')) + ">>");
			// Only the attribute part of newName is used, so "<<x,b>>" gives "b". The attribute
			// stays on its old element.
			String attName = newName.substring(newName.indexOf(',') + 1,
					newName.indexOf('>'));
			s = s.applyRenameTransformation(so, new Object[] { elementSO,attName });
			return s;
		} else if (so.getConstruct() == xmldssNestList) {
			// For example, "<<1,p,c>>" gives order "1", parent "p" and child "c". Both elements
			// must already exist in s.
			String order = newName.substring(2, newName.indexOf(','));
			String temp = newName.substring(newName.indexOf(',') + 1);
			String parentName = temp.substring(0, temp.indexOf(','));
			String childName = temp.substring(temp.indexOf(',') + 1,temp.indexOf('>'));
			SchemaObject parentSO = s.getSchemaObject("<<" + parentName + ">>");
			SchemaObject childSO = s.getSchemaObject("<<" + childName + ">>");
			return s.applyRenameTransformation(so, new Object[] { order,parentSO, childSO, "" });
		} else
			throw new Exception("Unsupported construct type for the relational data model: "+so.getConstruct().getName());
	}
	
	/**
	 * The scheme's shape selects the construct. With no comma it is an element. A leading integer,
	 * as in "<<1,p,c>>", makes a nest list. Anything else, as in "<<e,a>>", is an attribute.
	 */
	protected static Schema applyAddTransformation(Schema s, String name,String query, boolean justChecking, Map sourceTargetNameMap, Map targetSourceNameMap) throws Exception {
		//if the name does not have a comma so it is a element
		if (name.indexOf(',') == -1) {
			String temp = name.substring(2, name.length() - 2);
			s = s.applyAddTransformation(xmldssElement,new Object[] { temp },query, null);
			logger.finest("[PathwayGeneratorXMLDSSUtility] Added Element <<"+temp+">> using query "+query);
			return s;
		} else //if the name has a comma so it is a nest list or attribute
			try {
				//if the first part of name is a number, is a nest list
				Integer.parseInt(name.substring(2, name.indexOf(',')));
				String temp = name.substring(2, name.length() - 2);
				String order = temp.substring(0, temp.indexOf(','));
				temp = temp.substring(temp.indexOf(',') + 1);
				// Parent and child must already be in s, which is why callers add target elements
				// before nest lists that use them.
				SchemaObject firstSO = s.getSchemaObject("<<"+ temp.substring(0, temp.indexOf(',')) + ">>");
				temp = temp.substring(temp.indexOf(',') + 1);
				SchemaObject secondSO = s.getSchemaObject("<<" + temp + ">>");
				s = s.applyAddTransformation(xmldssNestList, new Object[] {order, firstSO, secondSO, "_" }, query, null);
				logger.finest("[PathwayGeneratorXMLDSSUtility] Added NestList <<"+order+","+firstSO.getLabel().trim()+","+secondSO.getLabel().trim()+">> using query "+query);
				return s;
			} catch (NumberFormatException e) {
				//if the first part of name is not a number, is an attribute	
				String temp = name.substring(2, name.length() - 2);
				SchemaObject elemSO = s.getSchemaObject("<<"+ temp.substring(0, temp.indexOf(',')) + ">>");
				temp = temp.substring(temp.indexOf(',') + 1);
				s = s.applyAddTransformation(xmldssAttribute, new Object[] {
						"_", elemSO, temp, "_" }, query, null);
				logger.finest("[PathwayGeneratorXMLDSSUtility] Added Attribute <<"+elemSO.getLabel().trim()+","+temp+">> using query "+query);
				return s;
			}
	}
	
	/**
	 * Unlike add, the whole name, including the angle brackets, is passed on. The kind is chosen
	 * by comma count rather than by a numeric prefix.
	 */
	protected static Schema applyExtendTransformation(Schema s, String name, String query, boolean justChecking, Map sourceTargetNameMap, Map targetSourceNameMap) throws Exception {
		//if the name does not have a comma so it is a element
		if (name.indexOf(',') == -1) {
			return s.applyExtendTransformation(xmldssElement,new Object[] { name }, query,null);			
		} else {
			//if the name has a comma, either an attribute or a nest list
			//after that comma if there is another comma then it is a nest list,
			//if there is no comma is an attribute
			
			//temp part after the first comma
			String temp= name.substring(name.indexOf(',')+1);
			if (temp.indexOf(',') == -1)
				return s.applyExtendTransformation(xmldssAttribute, new Object[] { name }, query, null);
			else
				// the parent and child parts of a nest list are not specified here,
				// only the name is passed.
				return s.applyExtendTransformation(xmldssNestList, new Object[] {name}, query, null);
		}
	}

	/**
	 *Delete the construct with delete query on it
	 *
	 */
	protected static Schema applyDeleteTransformation(Schema s, String name, String query, boolean justChecking, Map sourceTargetNameMap, Map targetSourceNameMap) throws Exception {
		// The name must match an object in s exactly, using the decoded "<" and ">" form.
		SchemaObject so = s.getSchemaObject(name);
		s = s.applyDeleteTransformation(so,query, null);
		logger.finest("[PathwayGeneratorXMLDSSUtility] Deleted "+name+" using query "+query);
		return s;
	}
	
	/**
	 *Contract the construct with the given query
	 */
	protected static Schema applyContractTransformation(Schema s, String name, String query, boolean justChecking, Map sourceTargetNameMap, Map targetSourceNameMap) throws Exception {
		SchemaObject so = s.getSchemaObject(name);
		s = s.applyContractTransformation(so,query, null);
		logger.finest("[PathwayGeneratorXMLDSSUtility] Contracted "+name+" using query "+query);
		return s;
	}

}
