/*
 * Exposes the view map inherited from the GAV reformulation provider, so package code can read it,
 * add entries to it and test string keys; the public constructors pass the target schema first,
 * then the sources, with a new default configuration.
 */
package uk.ac.evmerel.dcs.automed.dataWarehousing.util;

import java.util.HashMap;
import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.evmerel.dcs.automed.qproc.reformulate.GAVQueryReformulationProvider;
import uk.ac.ic.doc.automed.reps.Schema;

class QueryReformulator4DW extends GAVQueryReformulationProvider{
	
	/**
	 * Sets viewmap to a new empty map itself, whereas the other constructors leave it to the
	 * superclass.
	 */
	QueryReformulator4DW(){
		viewmap=new HashMap();
	}
		/**
		 * Wraps the single source schema in a one-element array.
		 */
		public QueryReformulator4DW(Schema souSchema, Schema tarSchema)
			throws Exception {
			super(tarSchema, new Schema[] { souSchema },
					new QueryProcessorConfiguration());
		}
		
		public QueryReformulator4DW(Schema[] souSchemas, Schema tarSchema)
			throws Exception {
			super(tarSchema, souSchemas, new QueryProcessorConfiguration());

		}
		
		protected Map getViewMap(){
			return viewmap;
		}
		/**
		 * putAll replaces any entry already held under the same key.
		 */
		protected void addAViewMap(Map hmap){
			viewmap.putAll(hmap);
		}
		
		protected boolean isMapedObject(String schemaObj){
			return viewmap.containsKey(schemaObj);
		}
}
