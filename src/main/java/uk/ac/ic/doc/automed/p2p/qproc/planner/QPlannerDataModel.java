/*
 * Holds the graph model behind a query-planner view, adding the planner result, the active schema
 * and per-edge user selections to the inherited graph state. Selections are kept in the inherited
 * userData map, keyed by the shape that stands for an edge; each entry is a list without
 * duplicates. Removing a selection also drops the matching value from the inherited objectMap.
 * clear and load keep the planner result in step with the inherited graph state.
 */
package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.p2p.gui.SimplePropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.util.graph.impl.Edge;
import uk.ac.ic.doc.automed.util.graph.impl.GTree;

public class QPlannerDataModel extends DefaultGraphModel {

	private static final long serialVersionUID = 389278167000001002L;

	private QueryPlannerResult qpresult;
	
	protected Object activeSchema;

	public QPlannerDataModel(boolean fork) {
		super(fork);
	}

	public QPlannerDataModel() {
		super();
	}

	public QPlannerDataModel(GTree graph) {
		super(graph);
	}

	public void setQueryPlannerResult(QueryPlannerResult qpresult) {
		this.qpresult = qpresult;
	}

	public QueryPlannerResult getQueryPlannerResult() {
		return this.qpresult;
	}

	/**
	 * Custom extension of this method to add support for user-selections at edge-level
	 *  
	 */
	public void setUserDataByEdge(Edge edgeObj, Object uData) {
		Object shapeID = getShapeByObject(edgeObj);
		if (uData != null) {
			Collection existing = (Collection) userData.get(shapeID);
			if (existing == null) {
				existing = new ArrayList();
				userData.put(shapeID, existing);
			}
			if (uData instanceof Collection) {
				Collection dc = (Collection) uData;
				Iterator it = dc.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					if (!existing.contains(o)) {
						existing.add(o);
					}
				}
			} else {
				if (!existing.contains(uData)) {
					existing.add(uData);
				}
			}
		} else {
			userData.remove(shapeID);
		}
	}

	public Object getUserDataByEdge(Edge edgeObj) {
		Object shapeID = getShapeByObject(edgeObj);
		return userData.get(shapeID);
	}

	/**
	 * Returns the edge's selection after obj has been taken out: the same list minus obj, or the
	 * old single value whose entry has now been removed. If the edge has no shape, nothing is
	 * removed from userData, but objectMap is still searched.
	 */
	public Object removeUserDataByEdge(Edge edge, Object obj) {
		Object shapeID = getShapeByObject(edge);
		Object udata = null;
		if (shapeID != null) {
			udata = userData.get(shapeID);
		}
		if (udata != null) {
			if (udata instanceof Collection) {
				((Collection) udata).remove(obj);
			} else {
				setUserDataByEdge(edge, null);
			}
		}
		// Only the first key whose value equals obj is removed from objectMap.
		Object toRemove = null;
		if (objectMap.containsValue(obj)) {
			Iterator it = objectMap.keySet().iterator();
			while (it.hasNext()) {
				Object k = it.next();
				Object v = objectMap.get(k);
				if (v.equals(obj)) {
					toRemove = k;
					break;
				}
			}
		}
		if (toRemove != null) {
			objectMap.remove(toRemove);
		}
		return udata;
	}

	public void removeUserData() {
		userData.clear();
		objectMap.clear();
	}

	/**
	 * Returns null if the loaded object is not a QPlannerDataModel. Otherwise the loaded model is
	 * returned and its planner result is also copied into this instance.
	 */
	protected QPlannerDataModel load(File file, boolean serialised)
			throws AutoMedException {
		Object modelObj = super.load(file, serialised);
		QPlannerDataModel model = null;
		if (modelObj instanceof QPlannerDataModel) {
			model = (QPlannerDataModel) modelObj;
		}
		// copy state
		if (model != null) {
			qpresult = model.qpresult;
		}
		return model;
	}

	/**
	 * Returns the same field as getQueryPlannerResult.
	 */
	public QueryPlannerResult getPlannerResult() {
		return qpresult;
	}

	/**
	 * Custom extension of this method
	 * 
	 */
	public void clear() {
		// The result's contents are cleared before the reference is dropped, so any other holder
		// of the same result object also sees it emptied.
		super.clear();
		if (qpresult != null) {
			qpresult.clear();
		}
		activeSchema = null;
		qpresult = null;
	}

	public void setActiveSchema(Object s) {
		this.activeSchema = s;
	}

	public Object getActiveSchema() {
		return this.activeSchema;
	}

	public Collection getPropertyObjects() {
		// Built only once. The superclass call must create propObjs before the extra property is
		// appended to it.
		if(propObjs == null) {
			super.getPropertyObjects();
			Collections.addAll(propObjs, new SimplePropertyObject() {
				public String getName() {
					return "active schema";
				}
	
				public Object getValue() {
					// Read each time the property is shown, so later setActiveSchema calls are
					// seen.
					return activeSchema;
				}
			});
		}
		return propObjs;
	}
	
	

}
