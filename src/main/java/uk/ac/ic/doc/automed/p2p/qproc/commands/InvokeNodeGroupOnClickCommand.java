package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ic.doc.automed.p2p.gui.GuiConstants;
import uk.ac.ic.doc.automed.p2p.gui.GuiToolKit;
import uk.ac.ic.doc.automed.p2p.gui.graph.GNode;
import uk.ac.ic.doc.automed.p2p.gui.graph.GShape;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.qproc.planner.QPlannerDataModel;

/**
 * Invokes action for a selection of multiple schemas, peers and mappings.
 *
 */
public class InvokeNodeGroupOnClickCommand extends InvokeNodeOnClickCommand {

	public InvokeNodeGroupOnClickCommand(GraphViz gviz) 
	{
		super(gviz);
	    cmdID = "InvokeNodeGroupOnClick";
		mode = 5;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) 
	{
	    GraphUI gui = gviz.getGraphGUI();
	    gui = gviz.getActiveGraphUI();
		QPlannerDataModel gmodel = (QPlannerDataModel)gviz.getModel(gui);
		gviz.getEventQueueManager();
		if (gmodel!=null)
		{
			List shapes = null;
			Object src = e.getSource();
			if (src instanceof List)
				shapes = (List)src;
			if (shapes!=null)
			{
				List lsNames = new ArrayList();
				List lsSchemaNames = new ArrayList();
				// Each selected shape gets a control marker. Peer and schema names are kept in separate lists,
				// and the selection is re-sent after each addition. The final call therefore holds
				// every name of that kind so far.
				for (int i=0;i<shapes.size();i++)
				{
					GShape s = (GShape)shapes.get(i);
					gviz.drawCtrlShape(gui,s);

					String obname = this.getShapeName(s);
					if (obname.startsWith("P<"))
					{
						String pname = GuiToolKit.getPeerName(s);
						lsNames.add(pname);
						this.selectMappingByPeer(lsNames);
					}
					else
					if (obname.startsWith("PS<"))
					{
						String sname = GuiToolKit.getSchemaName(s);
						lsSchemaNames.add(sname);
						this.selectMappingBySchema(lsSchemaNames);
					}
					else
					if (GuiToolKit.isSchemaObjectShape(s))
					{
					    // For a schema-object shape, the click is forwarded to its mapping
					    // container, when one is found.
					    GShape container = gviz.drawCtrlContainer(gui,(GNode)s,GuiConstants.MAPPING_CLASSES);
					    if (container!=null)
					        gviz.getGUIHandler(gui).invokeShapeOnClick(container); //causes the onMouseClick() for this container to execute
					}
				}				
			}
		}
	}

}
