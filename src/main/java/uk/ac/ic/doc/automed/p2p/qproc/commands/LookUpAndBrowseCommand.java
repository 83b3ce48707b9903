/*
 * Looks up the selected graph shape's keyword and shows the result in the property editor.
 * actionPerformed captures the selection and defers lookUp to the Swing event thread. lookUp scans
 * the shape's property objects for a "data" keyword and a "range" KRange, then fetches the Indexer
 * from the AppContext singleton. It prints the lookup parameters, or shows an error when no
 * Indexer is registered. Finally it displays the collected objects for the shape under this
 * command's ID. eventPerformed does nothing.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import uk.ac.ic.doc.automed.p2p.AppContext;
import uk.ac.ic.doc.automed.p2p.editor.KQueryMain;
import uk.ac.ic.doc.automed.p2p.gui.PropertyObject;
import uk.ac.ic.doc.automed.p2p.gui.graph.DefaultGraphModel;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.events.GEvent;
import uk.ac.ic.doc.automed.p2p.qproc.KRange;
import uk.ac.ic.doc.automed.p2p.son.index.Indexer;
import uk.ac.ic.doc.automed.reps.SchemaObject;
import uk.ac.ic.doc.automed.util.Debugger;

public class LookUpAndBrowseCommand extends GCommand {
		
	

	public LookUpAndBrowseCommand(GraphViz gviz) {
		super(gviz);
		cmdID="LookUpAndBrowse";
		mode = 30;
	}
	

	
	public void eventPerformed(final GEvent e) {
		
	}
	

	
	public void actionPerformed(final ActionEvent e) {
		
		DefaultGraphModel gmodel = (DefaultGraphModel)gviz.getModel();
		// The shape is captured now, so a selection change before the deferred run does not change
		// which shape is looked up.
		final GShape shape = gmodel.getSelectedShape();
		
		
		//defer the lookup to the event dispatch thread
		SwingUtilities.invokeLater(new Runnable() {
				
				public void run() {
					lookUp(shape);
					
				}
				
		});
	
	}


	private void lookUp(GShape shape) {
		
		DefaultGraphModel gmodel = (DefaultGraphModel)gviz.getModel();
		KQueryMain main = (KQueryMain)gviz.getAppContext();
		
		Debugger.isDebugDetailed(20);
		main.getParameters();
		
		
		Collection propObjs = shape.getPropertyObjects();
		String n = null;
		KRange range=null;
		Iterator pit =propObjs.iterator();
		// When several properties share a name, the last one read wins. A "data" SchemaObject
		// gives its scheme names string; any other value gives its toString.
		while (pit.hasNext()){
			PropertyObject pobj = (PropertyObject)pit.next();
			String name = pobj.getName();
			if (name.equals("data")) {
				Object obj = pobj.getValue();
				if (obj instanceof SchemaObject) {
					n= ((SchemaObject)obj).getSchemeNamesString(true);
				} else {
					n=obj.toString();
				}
			} else if (name.equals("range")) {
				range = (KRange)pobj.getValue();
				
			}
		}
		
		Collection gobjs = new LinkedList();
		// Without a "data" property no index is consulted.
		if (n!=null) {
									
			AppContext cxt = AppContext.getInstance();
				Indexer index = (Indexer)cxt.getComponent(Indexer.class);
				int feature = 8;
				if (index!=null) {
					System.out.println("Looking up: \n keyword: "+n+"\n range: "+range+"\n feature: "+feature);
				boolean materialised=true;
			
				} else {
					gviz.showError("Lookup","SMR protocol is not enabled",null);
				}
			
			
		}
		
		if (gobjs != null ) {
			
			// The property display runs after the lookup, followed by a notification naming the
			// property editor.
			gviz.displayPropertyObjects(shape,cmdID,gobjs,0,null);
			gviz.setNotification("Property Editor");
		}
						
		
		
		else {
		
			gviz.showError("Look up","Could not find any result for keyword",null);
			gmodel.setSelectedShape(null);
			gviz.updateGUI();
			
		}
		
	}
}
