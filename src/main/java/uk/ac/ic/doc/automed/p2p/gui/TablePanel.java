/*
 * Lays out a bold title above a scrolling PeerTable, with a centred row of buttons underneath.
 */
package uk.ac.ic.doc.automed.p2p.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A title, a scrolling table and a row of buttons.
 */
public class TablePanel extends JPanel {
	private static final long serialVersionUID = 389278167000012203L;

	private JLabel title;

	public TablePanel(PeerTable table, JButton[] buttons, String title) {
		super(new BorderLayout());
		this.title = new JLabel(title);
		this.title.setFont(new Font("Arial", Font.BOLD, 12));
		add(this.title, BorderLayout.NORTH);
		JScrollPane sp = new JScrollPane(table);
		// Sets the table's starting size of 560 by 200 pixels.
		sp.setPreferredSize(new Dimension(560, 200));
		add(sp, BorderLayout.CENTER);
		JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER));
		// A null array or a null entry is skipped, so callers can leave button slots empty.
		if (buttons != null)
			for (int i = 0; i < buttons.length; i++) if (buttons[i] != null) row.add(buttons[i]);
		add(row, BorderLayout.SOUTH);
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}
}
