/*
 * Runs a keyword lookup for the selected graph shape and shows the matches. actionPerformed
 * captures the selected shape and queues lookUp on the Swing event thread. lookUp builds a keyword
 * from the shape's "data" property and asks the Indexer registered in the application context for
 * matching keys. displayGraphList then clears both schema views and draws one "schema" node per
 * returned name in the left view. Failures and a missing Indexer are shown through gviz.showError.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.PropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.Debugger;

public class LookUpCommand extends GCommand {


	/**
	 * Sets the command identifier and mode fields inherited from GCommand; the factories list this
	 * class by class.
	 */
	public LookUpCommand(GraphViz gviz) {
		super(gviz);

		this.cmdID = "LookUp";
		this.mode = 14;
	}
	
	/**
	 * Graph events are ignored, so the lookup only runs from the menu action.
	 */
	public void eventPerformed(GEvent e) {
		//do nothing
	}


	/** 
	 * ActionListener interface
	 */
	public void actionPerformed(ActionEvent e) {
		DefaultGraphModel gmodel = (DefaultGraphModel) this.gviz.getModel();
		
		// The selection is read now and held in a final local, so the deferred task works on the
		// shape that was selected when the action fired.
		final GShape shape = gmodel.getSelectedShape();

		// invokeLater runs the lookup later on the event dispatch thread, after the current event
		// has been handled.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				lookUp(shape);
			}
		});
	}

	private void lookUp(GShape shape) {
		DefaultGraphModel gmodel = (DefaultGraphModel) this.gviz.getModel();
		
		KQueryMain main = (KQueryMain) this.gviz.getAppContext();

		Debugger.isDebugDetailed(20);
		main.getParameters();
		
		Collection propObjs = shape.getPropertyObjects();
		
		String n = null;
		KRange range = null;
		
		// Only the "data" and "range" properties are used; if several "data" entries exist, the
		// last one read sets the keyword. The range is only printed.
		for (Iterator pit = propObjs.iterator(); pit.hasNext(); ) {
			PropertyObject pobj = (PropertyObject) pit.next();
			
			String name = pobj.getName();
			
			if (name.equals("data")) {
				Object obj = pobj.getValue();
				
				// For a SchemaObject the keyword is its scheme names string with the true flag;
				// any other value uses toString.
				if (obj instanceof SchemaObject) {
					n = ((SchemaObject) obj).getSchemeNamesString(true);
				} else {
					n = obj.toString();
				}
				
			} else if (name.equals("range")) {
				range = (KRange) pobj.getValue();
			}
		}
		
		// With no "data" property the method returns without touching the index or the views.
		if (n == null)
			return;
		
		int feature = 56;

		System.out.println("Looking up: \n keyword: " + n + "\n range: " + range + "\n feature: " + feature);
			
		KQueryMain qtool = (KQueryMain) this.gviz.getAppContext();
		AppContext cxt = qtool.getAppContext();
		
		// The Indexer is found by class in the AppContext; null means none is registered, which is
		// reported as the protocol not being enabled.
		Indexer indexer = (Indexer) cxt.getComponent(Indexer.class);
		
		if (indexer != null) {
			try {
				// Any exception from retrieval is caught and shown; a null result leaves both
				// views unchanged.
				Collection result = indexer.retrieveByKey(n, true);
				
				if (result != null) 
					displayGraphList(result);
				
			} catch (Exception ex) {
				this.gviz.showError("Lookup", "Failed to retrieve keyword", ex);
			}
		
		} else {
			this.gviz.showError("Lookup", "SMR protocol is not enabled", null);			
		}
	}
	
	/**
	 * Each result element must be a String because of the cast below. For results [A, B, C], three
	 * schema nodes are built in iteration order, sharing the left view's properties, and drawn as
	 * a path from (10, 20). An empty result still clears both views.
	 */
	private void displayGraphList(Collection result) {
		GraphUI leftUI = this.gviz.getGraphUI("Schema UI1");
		GraphUI rightUI = this.gviz.getGraphUI("Schema UI2");
		
		this.gviz.clear(leftUI, true);
		this.gviz.clear(rightUI, true);
	
		GNode[] nameNodes = new GNode[result.size()];
		int i = 0;
		Properties props = leftUI.getProperties();

		Iterator it = result.iterator();
		while (it.hasNext()) {
			String nodeName = (String ) it.next();
			
			GNode nnode = new GNode(nodeName, props);
			nnode.setType("schema");
			
			nameNodes[i] = nnode;
			i++;
		}
		
		Point p = new Point(10, 20);
		this.gviz.setPoint(leftUI, p);
		
		this.gviz.drawPath(leftUI, nameNodes, props, false);
		
		this.gviz.setNotification("Schema UI");
	}
	
}
