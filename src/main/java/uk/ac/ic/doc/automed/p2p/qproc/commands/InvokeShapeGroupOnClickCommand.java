/*
 * Responds to a group selection passed as the event's list. It marks the last shape, joins each
 * pair of node shapes with one control line, then repaints once.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Stack;

import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

/**
 * Draws the control lines between pairs of selected shapes.
 *
 */
public class InvokeShapeGroupOnClickCommand extends InvokeNodeOnClickCommand {

	public InvokeShapeGroupOnClickCommand(GraphViz gviz) 
	{
		super(gviz);
		cmdID = "InvokeShapeGroupOnClick";
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
	    GraphUI gui = gviz.getActiveGraphUI();
		List shapes = null;
		Object src = e.getSource();
		if (src instanceof List)
			shapes = (List)src;
		if (shapes!=null)
		{
		    GShape ls = (GShape)shapes.get(shapes.size()-1);
		    gviz.drawCtrlShape(gui, ls, false); //draw a line attached to the last selected shape
			// buf holds the node indices already used as a start, so each unordered pair of nodes
			// gets one line: nodes at 0, 1 and 2 give 0-1, 0-2 and 1-2.
			Stack buf = new Stack();
			for (int i=0;i<shapes.size();i++)
			{
				GShape si = (GShape)shapes.get(i);
				if (si instanceof GNode)
				{
					buf.push(i);
					for (int j=0;j<shapes.size();j++)
					{
						if (!buf.contains(j))
						{
							GShape sj = (GShape)shapes.get(j);
							if (sj instanceof GNode)
							{
							    gviz.drawCtrlShape(gui,(GNode)si,(GNode)sj, false);			
							}
						}
					}
				}
			}
			gviz.repaint(gui);
		}
	}

}
