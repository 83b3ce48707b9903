/*
 * Builds the popup menu definition for the user graph view. The menu maps each menu label to a
 * collection of JMenuItems. "View" holds two items wired to commands from the command factory of
 * the active view. "Execute" and "Clear" are empty lists. actionPerformed does nothing.
 */
package uk.ac.ic.doc.automed.p2p.qproc.commands;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.p2p.gui.graph.GraphUI;
import uk.ac.ic.doc.automed.p2p.gui.graph.GraphViz;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;
import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommandFactory;

/**
 * Menu definition for the user graph UI
 */
public class MenuUserCommand extends GCommand {

	public MenuUserCommand(GraphViz gviz) {
		super(gviz);
		this.cmdID = "MenuUser";
	}

	/* (non-Javadoc)
	 * @see uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand#getMenuDef()
	 */
	public Map getMenuDef() {
		// A HashMap keeps no insertion order, so the order of the menus depends on how the caller
		// reads the map.
		Map m = new HashMap();

		// When no view is active, the command factory comes from the default graph view.
		GraphUI gui = this.gviz.getActiveGraphUI();
		if (gui == null) {
			gui = this.gviz.getGraphGUI();
		}
		
		GCommandFactory cmdf = this.gviz.getCommandFactory(gui);

		//View Menu
		String lblView = "View";
		Collection itemsV = new ArrayList();
		m.put(lblView, itemsV);

		JMenuItem jmi = null;
		GCommand cmd = null;

		jmi = new JMenuItem("Graph");
		// The command instance itself becomes the item's listener, so clicking the item calls that
		// command's actionPerformed.
		cmd = cmdf.getCommand("ViewGraphModel");
		jmi.addActionListener(cmd);
		itemsV.add(jmi);

		jmi = new JMenuItem("Properties");
		cmd = cmdf.getCommand("GuiProperties");
		jmi.addActionListener(cmd);
		itemsV.add(jmi);

		// This key maps to null rather than to a list of items, unlike every other entry.
		m.put("\u223c", null);

		String lblExecute = "Execute";
		Collection itemsExec = new ArrayList();
		m.put(lblExecute, itemsExec);

		String lblClear = "Clear";
		Collection itemsClear = new ArrayList();
		m.put(lblClear, itemsClear);

		return m;
	}

	public void actionPerformed(ActionEvent e) {
		// do nothing
	}
}
