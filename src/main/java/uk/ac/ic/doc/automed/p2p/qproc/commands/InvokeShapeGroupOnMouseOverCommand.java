/*
 * Mirrors the group click for mouse-over. The last shape in the event's list is highlighted on its
 * own, each pair of node shapes is highlighted once, and the active view is repainted once at the
 * end.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Stack;

import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;

public class InvokeShapeGroupOnMouseOverCommand extends InvokeNodeOnClickCommand {

	public InvokeShapeGroupOnMouseOverCommand(GraphViz gviz) 
	{
		super(gviz);
		cmdID = "InvokeShapeGroupOnMouseOver";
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
		    gviz.drawHighlightedShape(gui, ls, false); //highlight the last selected shape
			// Indices already pushed are skipped as partners, so three nodes give the pairs 0-1,
			// 0-2 and 1-2; non-node entries are never paired.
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
							    gviz.drawHighlightedShape(gui,(GNode)si,(GNode)sj, false);			
							}
						}
					}
				}
			}
			gviz.repaint(gui);
		}
	}

}
