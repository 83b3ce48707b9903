package uk.ac.evmerel.dcs.automed.qproc.reformulate;

import java.util.Map;

import uk.ac.evmerel.dcs.automed.qproc.QueryProcessorConfiguration;
import uk.ac.ic.doc.automed.reps.Schema;

/**
 * Generates the GAV views that we need to use to reformulate the queries,
 * composed from the atomic view maps of the del, con, ren and ident actions.
 */

public class GAVViewMap extends CompositeViewMap {

	protected GAVViewMap(Schema source, Schema target, QueryProcessorConfiguration qpc) {
		super(source, target, qpc);
	}
	
	@Override
	protected void buildViews()
		throws BuildViewException
	{
		// One atomic view map is built per action code. Each is built for the same source, target
		// and configuration.
		Map delMap = AtomicViewMap.getInstance(_sourceSchema, _targetSchema, _qpc, 2).getViewMap();
		Map conMap = AtomicViewMap.getInstance(_sourceSchema, _targetSchema, _qpc, 5).getViewMap();
		Map renMap = AtomicViewMap.getInstance(_sourceSchema, _targetSchema, _qpc, 3).getViewMap();
		Map identMap = AtomicViewMap.getInstance(_sourceSchema, _targetSchema, _qpc, 6).getViewMap();
		
		// The maps are passed in this fixed order: del, con, ren, ident, matching the class
		// description.
		buildViews(new Map[] { delMap, conMap, renMap, identMap });
	}

}
