/*
 * Builds a Swing menu item in one of two ways: from a command, whose label becomes the item text
 * and which also handles the click, or from a plain label with its own listener.
 */
package uk.ac.ic.doc.automed.p2p.gui.graph;

import java.awt.Color;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import uk.ac.ic.doc.automed.p2p.gui.graph.commands.GCommand;

public class GMenuItem extends JMenuItem{
	private static final long serialVersionUID = 389278167000000003L;
	/**
	 * GPopUpMenu turns any item whose text equals this marker into a separator instead of adding
	 * it.
	 */
	public static final String SEPARATOR = "∼";
	private Color color;
	private GCommand cmd;
	public GMenuItem(GCommand cmd){
		this(cmd.getLabel(), null, null, true, cmd);
		this.cmd = cmd;
	}
	public GMenuItem(String label, boolean enabled, ActionListener handler){
		this(label, null, null, enabled, handler);
	}
	private GMenuItem(String label, Icon icon, Color color, boolean enabled, ActionListener cmd){
		super(label, icon);
		if (color != null) super.setForeground(color);
		super.addActionListener(cmd);
		super.setEnabled(enabled);
	}
}
