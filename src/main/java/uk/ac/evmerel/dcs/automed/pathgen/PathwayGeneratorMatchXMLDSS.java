package uk.ac.evmerel.dcs.automed.pathgen;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.w3c.dom.Element;

import uk.ac.evmerel.dcs.automed.qproc.QProcLogger;
import uk.ac.ic.doc.automed.InconsistentException;
import uk.ac.ic.doc.automed.NotImplementedException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;

/**
 * This is the automatic pathway generator after matching
 *
 */
public class PathwayGeneratorMatchXMLDSS {
	//Map where the first string is the source construct name, and the second is the corresponding
	//target construct name
	Map sourceTargetNameMap = new HashMap();
	//Map where the first string is the target construct name, and the second is the corresponding
	//source construct name
	Map targetSourceNameMap = new HashMap();
	Logger logger = QProcLogger.getLogger();

	protected PathwayGeneratorMatchXMLDSS() {
	}
	
	/**
	 * Names are recorded only after the add, move and delete steps succeed. The current pair is
	 * therefore not yet in the maps while its own dependents are moved, and a thrown exception
	 * leaves both maps unchanged.
	 */
	protected Schema applyOne2OneTransformation(Schema s, Element sourceConstruct, Element targetConstruct,boolean justChecking) throws Exception {
		List sourceConstructs = new LinkedList();
		sourceConstructs.add(sourceConstruct);
		List targetConstructs = new LinkedList();
		targetConstructs.add(targetConstruct);
		
		s = applyMany2ManyTransformation(s,sourceConstructs,targetConstructs,justChecking);
		// Keys and values are decoded the same way applyMany2ManyTransformation decodes names, so
		// later lookups by scheme string match. Only this one-to-one entry point records name
		// pairs.
		sourceTargetNameMap.put(((Element)sourceConstructs.get(0)).getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">"), ((Element)targetConstructs.get(0)).getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">"));
		targetSourceNameMap.put(((Element)targetConstructs.get(0)).getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">"), ((Element)sourceConstructs.get(0)).getAttribute("name").replaceAll("&lt;","<").replaceAll("&gt;",">"));
		
		logger.finest("[PathwayGeneratorMatchXMLDSS] Source/Target name map: "+sourceTargetNameMap);
		logger.finest("[PathwayGeneratorMatchXMLDSS] Target/Source name map: "+targetSourceNameMap);
		
		return s;
	}
	
	protected Schema applyOne2ManyTransformation(Schema s, Element sourceConstruct, List targetConstructs, boolean justChecking) throws Exception {
		List sourceConstructs = new LinkedList();
		sourceConstructs.add(sourceConstruct);
		return applyMany2ManyTransformation(s,sourceConstructs,targetConstructs,justChecking);
	}
	
	protected Schema applyMany2OneTransformation(Schema s, List sourceConstructs, Element targetConstruct, boolean justChecking) throws Exception {
		List targetConstructs = new LinkedList();
		targetConstructs.add(targetConstruct);
		return applyMany2ManyTransformation(s,sourceConstructs,targetConstructs,justChecking);
	}
	
	/**
	 * The order matters. Targets are added first so the target object exists when dependents are
	 * moved onto it. Sources are deleted last, once nothing still hangs off them.
	 */
	protected Schema applyMany2ManyTransformation(Schema s, List sourceConstructs, List targetConstructs, boolean justChecking) throws Exception {
		
		// we have to deal with potential dependencies between the types of
		// constructs.
		
		for (int i = 0; i < targetConstructs.size(); i++) {
			Element targetConstruct = (Element) targetConstructs.get(i);
			String targetScheme = targetConstruct.getAttribute("name");
			targetScheme = targetScheme.replaceAll("&lt;", "<");
			targetScheme = targetScheme.replaceAll("&gt;", ">");
			// Only the first "query" descendant is used. If there is none, item(0) is null and
			// this throws a NullPointerException.
			String addQuery = targetConstruct.getElementsByTagName(
					"query").item(0).getTextContent().trim();
			s = PathwayGeneratorXMLDSSUtility.applyAddTransformation(s, targetScheme,
					addQuery,justChecking, sourceTargetNameMap, targetSourceNameMap);

		}
		
		// Now we see if all the source constructs are elements or not.
		boolean allSourceConstructsAreElements = true;
		// A comma marks an attribute or a nest list, so only names without one are elements.
		for (int i = 0; i < sourceConstructs.size(); i++)
			if (((Element)sourceConstructs.get(i)).getAttribute("name").indexOf(',') != -1)
				allSourceConstructsAreElements = false;
		
		// if all source constructs are elements, we do additional
		// manipulation
		if (allSourceConstructsAreElements) {
			// move dependent schema objects if source and target constructs are
			// both of size 1
			if (sourceConstructs.size() == 1 && targetConstructs.size() == 1) {
				Element sourceConstruct = (Element) sourceConstructs.get(0);
				Element targetConstruct = (Element) targetConstructs.get(0);
				String sourceScheme = sourceConstruct.getAttribute("name");
				sourceScheme = sourceScheme.replaceAll("&lt;", "<");
				sourceScheme = sourceScheme.replaceAll("&gt;", ">");
				String targetScheme = targetConstruct.getAttribute("name");
				targetScheme = targetScheme.replaceAll("&lt;", "<");
				targetScheme = targetScheme.replaceAll("&gt;", ">");
				SchemaObject sourceSO = s.getSchemaObject(sourceScheme);// so
																		// could
																		// come
																		// from
																		// the
																		// original
																		// source
																		// schema
																		// as
																		// well,
																		// not
																		// from
																		// the
																		// intermediate
																		// schema
				SchemaObject targetSO = s.getSchemaObject(targetScheme);
				SchemaObject[] deps = s.getDependentSchemaObjects(sourceSO);
				//move the dependent schema objects of the source construct to
				// reference the target construct
				logger.finest("[PathwayGeneratorMatchXMLDSS] Moving dependent schema objects");
				// Dependents already removed from s are skipped.
				for (int i = 0; i < deps.length; i++)
					if (s.contains(deps[i]))
						s = moveDependentSchemaObjects(s,justChecking,deps[i],targetSO,sourceScheme);
				logger.finest("[PathwayGeneratorMatchXMLDSS] Moved dependent schema objects");
			} else if (sourceConstructs.size() == 1 && targetConstructs.size() > 1) {
				// diverting dependent schema objects from sources to targets is not supported
				throw new NotImplementedException();
			} else if (sourceConstructs.size() > 1 && targetConstructs.size() == 1) {
				// diverting dependent schema objects from sources to targets is not supported
				throw new NotImplementedException();
			}
		}
		
		// When sources and targets both number more than one, no dependents are moved before the
		// sources are deleted.
		for (int i = 0; i < sourceConstructs.size(); i++) {
			Element sourceConstruct = (Element) sourceConstructs.get(i);
			String sourceScheme = sourceConstruct.getAttribute("name");
			sourceScheme = sourceScheme.replaceAll("&lt;", "<");
			sourceScheme = sourceScheme.replaceAll("&gt;", ">");
			String deleteQuery = sourceConstruct
					.getElementsByTagName("query").item(0).getTextContent()
					.trim();
			s = PathwayGeneratorXMLDSSUtility.applyDeleteTransformation(s,
					sourceScheme, deleteQuery,justChecking,targetSourceNameMap,sourceTargetNameMap);
		}

		return s;
	}
	
	/**
	 * Move a dependent schema object (nest list or attribute) of the source
	 * element so that it references the target element
	 * 
	 * @throws Exception
	 */
	protected Schema moveDependentSchemaObjects(Schema s, boolean justChecking, SchemaObject sourceSO, SchemaObject targetSO, String sourceElemName) throws InconsistentException, Exception {
		
		logger.finest("[PathwayGeneratorMatchXMLDSS] Moving dependent schema object "+sourceSO.getSchemeNamesString());
			
		String sourceScheme = sourceSO.getSchemeNamesString(true);
		String targetScheme = targetSO.getSchemeNamesString(true);
		// Note: targetSO.getSchemeNamesString() is NOT sourceScheme with the
		// element part replaced by targetSO's name. So we have to get from
		// targetScheme.
		// targetElemName has no << >>
		String targetElemName = targetScheme.substring(2,targetScheme.length() - 2);
		try {
			// we get here if the dependent object was a nest list. notice that
			// we are only processing nest list renaming when we are
			// renaming/matching elements
			// if we are renaming/matching attributes, renaming/deleting the
			// attribute is enough
			Integer.parseInt(sourceScheme.substring(2, sourceScheme.indexOf(',')));
			String temp = sourceScheme.substring(2, sourceScheme.length() - 2);// temp
																				// has
																				// no
																				// <<
																				// nor
																				// >>
			String order = temp.substring(0, temp.indexOf(','));
			temp = temp.substring(temp.indexOf(',') + 1);
			String so1Name = temp.substring(0, temp.indexOf(','));
			temp = temp.substring(temp.indexOf(',') + 1);
			// The last segment has no comma, so indexOf gives -1 and the whole remainder is kept.
			// For "<<1,a,b>>" this gives order "1", so1Name "a" and so2Name "b".
			String so2Name = temp.substring(temp.indexOf(',') + 1);
			sourceElemName = sourceElemName.substring(2, sourceElemName.length()
					- 2);
			String name;
			// Only the end naming the source element is replaced. With source "a" and target "c",
			// "<<1,a,b>>" becomes "<<1,c,b>>". If both ends name the source, only the parent end
			// is replaced.
			if (so1Name.equals(sourceElemName))
				name = "<<" + order + "," + targetElemName + "," + so2Name
						+ ">>";
			else if (so2Name.equals(sourceElemName))
				name = "<<" + order + "," + so1Name + "," + targetElemName
						+ ">>";
			else
				throw new RuntimeException("Neither parent nor child!");
			// we add the nest list referencing targetSO and delete the one
			// referencing sourceSO
			// we cannot rename check because nest table construct can come from
			// both the source and intermediate schema
			// note that we are not renaming, is just adding/deleting here
			s = PathwayGeneratorXMLDSSUtility.applyAddTransformation(s, name,
					sourceScheme,justChecking, sourceTargetNameMap, targetSourceNameMap);
			// The new nest list is defined by a query on the old one, and the old one is deleted
			// with a query on the new one. Both must coexist in s between these two calls.
			s = PathwayGeneratorXMLDSSUtility.applyDeleteTransformation(s, sourceScheme,name,justChecking,targetSourceNameMap,sourceTargetNameMap);
		} catch (NumberFormatException e) {
			// For "<<country,p1>>" this yields "untry,p1", and the text after its comma, "p1",
			// becomes attName.
			String temp = sourceScheme.substring(4, sourceScheme.length() - 2);
			// attName has no << >>
			String attName = temp.substring(temp.indexOf(',') + 1);
			// update attName
			attName = updateAttributeName(attName, sourceTargetNameMap);
			String targetConstructName = "<<" + targetElemName + "," + attName
					+ ">>";
			/*
			 * update targetConstructName because it may be matched to another
			 * construct. E.g. EdgeCode may be added to ED, and ED->ED may be
			 * added.
			 */
			targetConstructName = updateSchemes(targetConstructName,
					sourceTargetNameMap);
			String queryOnSource = sourceScheme;
			// update the query to replace any old scheme with the new scheme
			// For example, if there is a transformation arc on attributes p1,
			// then some of the queries for p1 or dependent
			// scheme objects may be in terms of country. Update those queries
			// to be in terms of ED.
			queryOnSource = updateSchemes(queryOnSource, sourceTargetNameMap);

			s = PathwayGeneratorXMLDSSUtility.applyAddTransformation(s,
					targetConstructName, queryOnSource,justChecking, sourceTargetNameMap,
					targetSourceNameMap);
			// now delete country. Note that we are not renaming, is just
			// adding/deleting here
			String sourceConstructName = sourceScheme;
			/*
			 * update the scheme as well. E.g. if there is a rename transfor-
			 * mation arc p->p1, country can be mapped to some other scheme
			 * such as code.
			 */
			sourceConstructName = updateSchemes(sourceConstructName,
					sourceTargetNameMap);
			// queryOnTarget will be an object in ED (the target scheme)
			String queryOnTarget = "<<" + targetElemName + "," + attName + ">>";
			// queryOnSource will be that same object but must be mapped to the
			// source schema
			queryOnSource = updateSchemes(queryOnTarget, targetSourceNameMap);
			// The source attribute is deleted with a query on the new attribute, which must
			// already have been added above.
			s = PathwayGeneratorXMLDSSUtility.applyDeleteTransformation(s,
					sourceConstructName, queryOnTarget,justChecking, targetSourceNameMap,
					sourceTargetNameMap);
		}
	
		return s;
	}
	
	/**
	 * Update the string by replacing old names with new names.
	 * 
	 * @param s the string to update
	 * @param m map from old names to new names
	 * @return the updated string
	 */
	protected String updateSchemes(String s, Map m) {
		// Entries are applied one after another in HashMap order, so text produced by one
		// replacement can be rewritten by a later entry.
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = e.getKey().toString();
			// Keys act as regular expressions. Only "$" is escaped; other metacharacters in a name
			// keep their regex meaning. Escaping "$" in the value stops it from being read as a
			// group reference.
			key=key.replaceAll("\\$","\\\\\\$");
			String value = e.getValue().toString();
			value=value.replaceAll("\\$","\\\\\\$");
			s = s.replaceAll(key, value);
		}
		return s;
	}
	
	protected String updateAttributeName(String oldAttName, Map m) {
		Iterator it = m.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			String key = e.getKey().toString();
			// Only attribute or nest-list schemes contain a comma. Element keys are skipped.
			if (key.indexOf(',') != -1) {
				String tempAttName = key.substring(key.indexOf(',') + 1,key.indexOf('>'));
				if (tempAttName.equals(oldAttName)) {
					String value = e.getValue().toString();
					// For example, key "<<country,p>>" with value "<<ED,p1>>" turns "p" into "p1".
					// The first match in map order wins.
					String newAttName = value.substring(value.indexOf(',') + 1,value.indexOf('>'));
					return newAttName;
				}
			}
		}
		return oldAttName;
	}

}
