package uk.ac.ic.doc.automed.p2p.qproc.planner;

import java.util.Map;

import uk.ac.ic.doc.automed.AutoMedException;
import uk.ac.ic.doc.automed.reps.Schema;
import uk.ac.ic.doc.automed.util.graph.impl.Graph;

/**
 * Collects an asynchronous planner result: the query graph, join map and schema, or a failure,
 * given to handleEvent.
 */
public class QPlannerResultListener implements P2PListener {

	private boolean resultAvailable = false;
	private Graph queryGraph;
	private Map jMap;
	private Throwable ex;
	private Schema schema;

	public QPlannerResultListener() {
	}

	public Object[] handleEvent(Object source, Object data)
			throws AutoMedException {
		synchronized (this) {
			if (data != null) {
				if (data instanceof Object[]) {
					Object[] objs = (Object[]) data;
					// Elements are sorted by type. A later element of the same type overwrites an
					// earlier one, and elements of other types are ignored.
					for (int i = 0; i < objs.length; i++) {
						Object obj = objs[i];
						if (obj instanceof Graph) {
							this.queryGraph = (Graph) obj;
						} else if (obj instanceof Map) {
							this.jMap = (Map) obj;
						} else if (obj instanceof Schema) {
							this.schema = (Schema) obj;
						}
					}
				} else if (data instanceof Throwable) {
					this.ex = (Throwable) data;
				}
			}
		}
		// Set even for null or unrecognised data, so callers must check the getters and
		// getException as well as this flag.
		this.resultAvailable = true;
		return null;
	}

	public synchronized boolean isResultAvailable() {
		return this.resultAvailable;
	}

	public Graph getQueryGraph() {
		return this.queryGraph;
	}

	public Map getJoinMap() {
		return this.jMap;
	}

	public Schema getSchema() {
		return this.schema;
	}

	public Throwable getException() {
		return this.ex;
	}

}
