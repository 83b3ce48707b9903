/*
 * Highlights the graph shape under the mouse and hands the same event on to a follow-up command
 * chosen by the shape's type. The shape comes from the event source when that is a GShape, and
 * otherwise from the planner model's current selection. The highlighted copy is recorded as this
 * command's output. The follow-up command is looked up from the active graph UI's command factory.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;

import uk.ac.ic.doc.automed.p2p.gui.graph.GEdge;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphComponent;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;

public class InvokeShapeOnMouseOverCommand extends GCommand {

   


	public InvokeShapeOnMouseOverCommand(GraphViz gviz) {
		super(gviz);
		cmdID = "InvokeShapeOnMouseOver";
	}

	
	public void actionPerformed(ActionEvent e) {
		GraphUI gui = gviz.getActiveGraphUI();
		// The active UI's model is cast to the query-planner model, and may be null; a null model
		// only means the selection fallback below is skipped.
		QPlannerDataModel gmodel = (QPlannerDataModel) gviz.getModel(gui);
		GShape shape = null;
		
		//shape is explicitly specified
		Object src = e.getSource();
		// An explicit shape carried by the event takes priority over whatever the model has
		// selected.
		if (src instanceof GShape)
			shape = (GShape)src;
			
		//get selected shape
		if (shape==null && gmodel != null)
			shape = gmodel.getSelectedShape();
			
		GShape hshape = null;
		if (shape!=null){
			GCommand cmd = null;
		GCommandFactory cmdf = gviz.getCommandFactory(gui);
			
			// The highlight is drawn first and stored with setOutput, so the output is set even
			// when no follow-up command is found.
			hshape = gviz.drawHighlightedShape(gui,shape,null);
			setOutput(hshape);
				
			// The checks run in this order and the first matching type wins. A shape matching none
			// of them is highlighted but triggers no further command.
			if (shape instanceof GNode) { //invoke when mouse over GNode
				cmd = cmdf.getCommand(GNode.class, "HighlightNode");
			} else if (shape instanceof GEdge) { //invoke when mouse over GEdge
				GEdge edge = (GEdge)shape;
				cmd = cmdf.getCommand(GEdge.class, "HighlightEdge");
			} else if (shape instanceof GraphComponent){ //invoke when mouse over MiniGraph
				cmd = cmdf.getCommand(GraphComponent.class, "InvokeComponentOnMouseOver");
			} 
					
			// The original event is forwarded unchanged, so the delegate sees the same source
			// object.
			if (cmd != null)
				cmd.actionPerformed(e);
		}

	  
	}

	
	
}
