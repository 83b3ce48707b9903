/*
 * On a double-click, the handler's active shape toggles its context; when toggleShapeContext
 * returns false, the shape's properties are shown at the handler's current point instead.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;

public class InvokeShapeOnDoubleClickCommand extends HighlightNodeCommand {

	public InvokeShapeOnDoubleClickCommand(GraphViz gviz) 
	{
		super(gviz);
		cmdID = "InvokeShapeOnDoubleClick";
	}

	@Override
	protected void init() {
		;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
	    GraphUI gui = gviz.getActiveGraphUI();
		QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
		// The shape comes from the view's handler rather than the event source, so the event's
		// contents play no part.
		GShape shape = gviz.getGUIHandler(gui).getActiveShape();
		if (shape!=null)
		{
		    boolean hasContext = gviz.toggleShapeContext(gui,shape);
		    if (!hasContext)
		      gviz.displayProperty(gviz.getGUIHandler(gui).getPoint(),shape);
		}
	}

}
