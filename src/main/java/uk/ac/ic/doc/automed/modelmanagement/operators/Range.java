package uk.ac.ic.doc.automed.modelmanagement.operators;

import java.util.ArrayList;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessor;
import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.iql.ASG;
import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Pathway;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.reps.Transformation;
import uk.ac.ic.doc.automed.wrappers.SSDFunctionTable;

/**
 * Implements the Range operator. <br>
 * For each add or extend of the input pathway, the transformation query is processed against the
 * first schema of the pathway. The data used for this are provided by an SSDFunctionTable. <br>
 * The result lists, for each such transformation, the scheme of the added object followed by the query.
 */
public class Range extends Operator {

	private QueryProcessorConfiguration qpc;
	private QueryProcessor qp;

	/**
	 * Returns one entry per processed add or extend, each ending in a comma. The result is the
	 * empty string when the pathway has none.
	 */
	public String range(Pathway pw) throws AutoMedException {		 
		this.inputPathway = new ArrayList();
		this.inputPathway.add(pw);
		String result = "";
		Schema schemas[] = pw.getSchemas();
		// The pathway needs at least one schema, and every query is evaluated against the first
		// one.
		sourceSchema = schemas[0];

		SchemaObject currentObject = null;
		qpc = new QueryProcessorConfiguration();			
		qpc.addFunctionTable(new SSDFunctionTable());
		qpc.setCacheStatus(false);
		qpc.setOptimisationState(false);
		qp = new QueryProcessor();
		Schema[] datasources = new Schema[] { sourceSchema };
		String integrationSemantics = "union";
		
		Transformation[] transformations = pw.getTransformations();
		for (int i = 0; i < transformations.length; i++) {
			Transformation t = transformations[i];
			if (t.getActionName().equals("add") || t.getActionName().equals("extend") ) {
				// schemas[i+1] is the schema produced by transformation i, where the added object
				// exists. This relies on there being one more schema than transformations.
				Schema s = schemas[i+1];
				currentObject = t.getSchemaObject(s);
				int constructClass = currentObject.getConstruct().getConstructClass();
				// Objects of construct class 4 produce no entry.
				if (constructClass == 4) {
					continue;
				}
				String head = this.getQueryHead(t);
				String targetQueryVar = getPrincipalVariable(head, constructClass);		
				// ignore transformations for generateGID
				if (targetQueryVar.contains("generateGID")) {					
					continue;
				}
				String query = t.getFunction();
				// A query that fails to parse or process is printed and left out of the result,
				// and the loop goes on with the next transformation.
				try {
					ASG asg = new ASG(query);
					qp.process(asg,sourceSchema,datasources,integrationSemantics,qpc);
					// The scheme string and the processed query are joined with no separator
					// between them.
					result += currentObject.getSchemeNamesString(true) + asg.toString() +",";
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	
}
